/*
 * Builds a servlet's DispatchMetaData from its class annotations. Each PathTemplate in the
 * Dispatches annotation is turned into a RoutePattern by RoutePatterns and stored under that
 * pattern. A class without Dispatches, or one its settings switch off, yields an empty
 * DispatchMetaData rather than null.
 */
package oracle.dbtools.http.dispatch;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import jakarta.inject.Inject;

import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.InstanceProvider;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.DisabledBy;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Reads a servlet's {@link Dispatches} templates. A servlet that its {@link EnabledBy} or
 * {@link DisabledBy} settings switch off gets none; a setting that is not set counts as false.
 */
@Provides
public class MetaDataFactory {
    private final RoutePatterns routes;
    private final InstanceLocator settings;

    @Inject
    MetaDataFactory(RoutePatterns routes, InstanceLocator settings) {
        this.routes = routes;
        this.settings = settings;
    }

    public DispatchMetaData forType(Class<?> type) {
        ListMultimap<RoutePattern, PathTemplateMetaData> templates = ArrayListMultimap.create();
        Dispatches dispatches = type.getAnnotation(Dispatches.class);
        if (dispatches != null && enabled(type)) {
            for (PathTemplate template : dispatches.value()) {
                RoutePattern pattern = routes.routePattern(template.value());
                // A ListMultimap keeps every template, so two templates with the same pattern, for
                // instance for different methods, are both stored.
                templates.put(pattern, new PathTemplateMetaData(template, pattern));
            }
        }
        return new DispatchMetaData(templates);
    }

    /**
     * Every EnabledBy setting must be true and no DisabledBy setting may be true. With EnabledBy a
     * and a unset, the servlet is off; with DisabledBy b and b unset, it is on. The check stops at
     * the first setting that fails.
     */
    private boolean enabled(Class<?> type) {
        EnabledBy enabledBy = type.getAnnotation(EnabledBy.class);
        DisabledBy disabledBy = type.getAnnotation(DisabledBy.class);
        for (String name : enabledBy == null ? new String[0] : enabledBy.value()) {
            if (!setting(name)) {
                return false;
            }
        }
        for (String name : disabledBy == null ? new String[0] : disabledBy.value()) {
            if (setting(name)) {
                return false;
            }
        }
        return true;
    }

    private boolean setting(String name) {
        InstanceProvider<Boolean> value = settings.select(TypeQualifier.named(Boolean.class, name));
        // A setting is looked up as a Boolean instance named after it. When no such instance is
        // available, it reads as false.
        return value.isAvailable() && value.get();
    }
}
