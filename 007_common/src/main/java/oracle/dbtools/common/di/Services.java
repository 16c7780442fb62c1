/*
 * Resolves constructor parameters by reflection across a chain of scopes. Each lookup first tries
 * the values, named values and suppliers of this scope and its parents, then the provider types
 * that TypeReflections reports. Most methods take a create flag: with false they only check that a
 * value could be had and return Boolean.TRUE or the UNAVAILABLE marker, with true they build it.
 * resolve, resolveType and construct call one another recursively, and a per-thread set catches
 * cycles. Built instances are cached in a scope's instances map under a lock on that map.
 */
package oracle.dbtools.common.di;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.InstanceProvider;
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeDependencyNotAvailableException;
import oracle.dbtools.plugin.api.types.TypeLocator;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.plugin.api.types.TypeReflection;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * A scope of the dependency-injection container: the application scope, or a request scope
 * beneath it, kept in the request attribute {@link #SERVICES_ATTRIBUTE}. Types are built through
 * their {@link Inject} constructor (or their only one); each parameter is found by its type and
 * {@link Named} qualifier, where a name that nothing provides is a setting of the scope's
 * {@link SecureConfiguration}, its declared default standing when the settings lack it. An
 * {@code @Optional} parameter is null when nothing provides it or its provider cannot be built.
 * {@code @ApplicationScoped} types have one instance in the application scope, the others one in
 * each scope that asks for them.
 */
public final class Services implements InstanceLocator {
    /**
     * The key is this class's fully qualified name.
     */
    public static final String SERVICES_ATTRIBUTE = Services.class.getName();

    /**
     * Private marker compared by identity, so no set, supplied or built value can ever be mistaken
     * for it.
     */
    private static final Object UNAVAILABLE = new Object();

    private final TypeReflections types;
    private final Services parent;
    private final Map<Class<?>, Object> values;
    private final Map<String, Object> named;
    /**
     * value does not store what a supplier returns, so every lookup with create true calls the
     * supplier again.
     */
    private final Map<Class<?>, Function<Services, ?>> supplied;
    /**
     * Each supplier is paired with the class it declares it makes, which named checks against the
     * requested type before calling it.
     */
    private final Map<String, Map.Entry<Class<?>, Function<Services, ?>>> namedSupplied;
    /**
     * Accessed only inside blocks synchronized on this map, because threads resolving in the same
     * scope share it.
     */
    private final Map<Class<?>, Object> instances = new HashMap<>();
    /**
     * A child scope takes its parent's map, so only the application scope reads the declared
     * settings.
     */
    private final Map<String, ConfigurationSetting> settings;
    /**
     * Per thread, so another thread building the same class at the same time is not taken for a
     * cycle.
     */
    private final ThreadLocal<Set<Class<?>>> building = ThreadLocal.withInitial(HashSet::new);

    private Services(Builder builder) {
        this.types = builder.types;
        this.parent = builder.parent;
        this.values = new LinkedHashMap<>(builder.values);
        this.named = new LinkedHashMap<>(builder.named);
        this.supplied = new LinkedHashMap<>(builder.supplied);
        this.namedSupplied = new LinkedHashMap<>(builder.namedSupplied);
        this.settings = parent != null ? parent.settings : declaredSettings(types);
    }

    /**
     * putIfAbsent keeps the first setting met for a name; a later one with the same name is
     * ignored.
     */
    private static Map<String, ConfigurationSetting> declaredSettings(TypeReflections types) {
        Map<String, ConfigurationSetting> settings = new HashMap<>();
        for (Instances.Qualified<ConfigurationSetting> q : types.singletons().qualifiedInstances(ConfigurationSetting.class)) {
            settings.putIfAbsent(q.qualifier().name(), q.get());
        }
        return settings;
    }

    /**
     * The application scope over the given types.
     */
    public static Builder builder(TypeReflections types) {
        return new Builder(types, null);
    }

    /**
     * A scope beneath this one, such as a request's.
     */
    public Builder child() {
        return new Builder(types, this);
    }

    public TypeReflections types() {
        return types;
    }

    /**
     * The instance of the given type.
     * @throws MissingDependencyException when nothing in the scope provides it
     */
    public <T> T acquire(Class<T> type) {
        // isAvailable runs a full dry resolution first, so a missing dependency throws before
        // anything is built; get then resolves again with create true.
        InstanceProvider<T> provider = select(type);
        if (!provider.isAvailable()) {
            throw new MissingDependencyException(type);
        }
        return provider.get();
    }

    /**
     * The instances of every type that the qualifier selects, in priority order.
     * @param availableOnly skip the types whose dependencies cannot be met, rather than fail
     */
    public <T> List<T> acquireAll(TypeQualifier<T> qualifier, boolean availableOnly) {
        List<T> result = new ArrayList<>();
        for (TypeReflection<? extends T> type : types.selectType(qualifier)) {
            // Abstract types are skipped. With availableOnly, each type is dry-resolved and
            // dropped on UNAVAILABLE; otherwise a type that cannot be built throws from the
            // creating call.
            if (concrete(type.type()) && !(availableOnly && resolveType(type.type(), false) == UNAVAILABLE)) {
                result.add(qualifier.type().cast(resolveType(type.type(), true)));
            }
        }
        return result;
    }

    /**
     * A new instance of the given class, whether or not it is a provided type.
     */
    public <T> T newInstance(Class<T> type) {
        // Calls construct directly and skips the instances cache, so every call builds a new
        // object, even of an application-scoped type; its dependencies are still resolved and
        // cached as usual.
        Object value = construct(type, true);
        return type.cast(value);
    }

    @Override
    public <T> InstanceProvider<T> select(TypeQualifier<T> qualifier) {
        return new InstanceProvider<T>() {
            @Override
            public boolean isAvailable() {
                return find(qualifier, false) != UNAVAILABLE;
            }

            @Override
            public T get() {
                return qualifier.type().cast(find(qualifier, true));
            }
        };
    }

    private Object find(TypeQualifier<?> qualifier, boolean create) {
        // An exact qualifier takes a set or supplied value first, then the first known type, else
        // builds the class itself when it is concrete.
        if (qualifier.exact()) {
            Object value = value(qualifier.type(), create);
            if (value != null) {
                return value;
            }
            TypeReflection<?> known = first(qualifier);
            return known != null ? resolveType(known.type(), create) : resolveClass(qualifier.type(), create);
        }
        // A non-exact qualifier resolves like a constructor parameter with no owner, so an unnamed
        // Log comes out as the logger of Services.
        return resolve(qualifier.type(), qualifier.type(), qualifier.name(), null, create);
    }

    private TypeReflection<?> first(TypeQualifier<?> qualifier) {
        for (TypeReflection<?> type : types.selectType(qualifier)) {
            return type;
        }
        return null;
    }

    /**
     * A value set or supplied in this scope or a scope above it; a supplied one is only asked for
     * when it is to be used.
     */
    private Object value(Class<?> type, boolean create) {
        // First pass looks for an exact key from this scope upward, so a child's value shadows its
        // parent's; within one scope a set value wins over a supplier.
        for (Services scope = this; scope != null; scope = scope.parent) {
            Object value = scope.values.get(type);
            if (value != null) {
                return value;
            }
            Function<Services, ?> supplier = scope.supplied.get(type);
            if (supplier != null) {
                // In check mode Boolean.TRUE means a supplier exists without calling it; when
                // creating, the supplier gets this asking scope, not the scope that holds it.
                return create ? supplier.apply(this) : Boolean.TRUE;
            }
        }
        // Second pass accepts any set value that is an instance of the type, such as a value set
        // under a class answering a request for its interface; suppliers are not tried here, and
        // the nearest scope's first-set match wins.
        for (Services scope = this; scope != null; scope = scope.parent) {
            for (Object value : scope.values.values()) {
                if (type.isInstance(value)) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * A named value of the wrong type, or a null one, is passed over and the search goes on
     * upward. Within a scope a named value is tried before a named supplier, which matches when
     * its declared class is the requested type or a subtype of it.
     */
    private Object named(String name, Class<?> type, boolean create) {
        for (Services scope = this; scope != null; scope = scope.parent) {
            Object value = scope.named.get(name);
            if (type.isInstance(value)) {
                return value;
            }
            Map.Entry<Class<?>, Function<Services, ?>> supplier = scope.namedSupplied.get(name);
            if (supplier != null && type.isAssignableFrom(supplier.getKey())) {
                return create ? supplier.getValue().apply(this) : Boolean.TRUE;
            }
        }
        return null;
    }

    /**
     * Finds the value for a parameter, or {@link #UNAVAILABLE}; with create false, only checks that
     * it can be had.
     */
    private Object resolve(Class<?> raw, Type generic, String name, Class<?> owner, boolean create) {
        // In check mode a collection parameter always counts as available; when creating it gets
        // every available provider of the element type, which may be none.
        if (raw == Iterable.class || raw == Collection.class || raw == List.class || raw == Set.class) {
            if (!create) {
                return Boolean.TRUE;
            }
            List<?> all = acquireAll(TypeQualifier.provides(elementType(generic)), true);
            // A Set parameter gets a LinkedHashSet that keeps the priority order of the list;
            // Iterable, Collection and List get the list itself.
            return raw == Set.class ? new LinkedHashSet<>(all) : all;
        }
        if (raw == Services.class || raw == InstanceLocator.class) {
            return this;
        }
        if (raw == TypeReflections.class || raw == TypeLocator.class) {
            return types;
        }
        // A name is tried in this order: a named value or supplier, a logger of that name, a
        // provider type qualified by the name whose dependencies can be met, and last a
        // configuration setting.
        if (name != null) {
            Object value = named(name, raw, create);
            if (value != null) {
                return value;
            }
            if (raw == Log.class) {
                return Log.named(name);
            }
            for (TypeReflection<?> type : types.selectType(TypeQualifier.named(raw, name))) {
                // The dry run comes first, so a named type whose dependencies fail is skipped in
                // favour of the next one or the setting instead of throwing.
                if (resolveType(type.type(), false) != UNAVAILABLE) {
                    return resolveType(type.type(), create);
                }
            }
            return setting(name, raw);
        }
        if (raw == Log.class) {
            // An unnamed Log is the logger of the class whose constructor declares the parameter.
            return Log.get(owner == null ? Services.class : owner);
        }
        Object value = value(raw, create);
        if (value != null) {
            return value;
        }
        // Unnamed fallback: the first concrete provider, in selectType order, whose dependencies
        // can be met.
        for (TypeReflection<?> type : types.selectType(TypeQualifier.provides(raw))) {
            if (concrete(type.type()) && resolveType(type.type(), false) != UNAVAILABLE) {
                return resolveType(type.type(), create);
            }
        }
        return UNAVAILABLE;
    }

    /**
     * SecureConfiguration is itself resolved as a set or supplied value of the asking scope. When
     * it or its entry is missing, the declared default applies, and a null default leaves the
     * parameter UNAVAILABLE; a value found is converted to the parameter's type.
     */
    private Object setting(String name, Class<?> type) {
        SecureConfiguration conf = (SecureConfiguration) value(SecureConfiguration.class, true);
        Object value = conf == null ? null : conf.get(name);
        if (value == null) {
            ConfigurationSetting declared = settings.get(name);
            value = declared == null ? null : declared.defaultValue();
        }
        return value == null ? UNAVAILABLE : PrimitiveTypes.valueOf(value, type);
    }

    /**
     * Takes the first type argument: a class as it is, a parameterized argument by its raw class
     * (List<Map<K,V>> gives Map), and anything else, or a raw generic, gives Object.
     */
    private static Class<?> elementType(Type generic) {
        if (generic instanceof ParameterizedType) {
            Type arg = ((ParameterizedType) generic).getActualTypeArguments()[0];
            if (arg instanceof Class) {
                return (Class<?>) arg;
            }
            if (arg instanceof ParameterizedType) {
                return (Class<?>) ((ParameterizedType) arg).getRawType();
            }
        }
        return Object.class;
    }

    private static boolean concrete(Class<?> type) {
        return !type.isInterface() && !Modifier.isAbstract(type.getModifiers());
    }

    /**
     * A known type's instance, kept in the application scope or in this one.
     */
    private Object resolveType(Class<?> type, boolean create) {
        // Application-scoped types are cached in the topmost scope, reached by walking parent to
        // the top; other types are cached in the asking scope, so each request scope gets its own
        // instance.
        TypeReflection<?> reflection = first(TypeQualifier.type(type));
        Services scope = this;
        if (reflection != null && reflection.applicationScoped()) {
            while (scope.parent != null) {
                scope = scope.parent;
            }
        }
        // A cached instance answers both modes; in check mode it counts as available without its
        // dependencies being checked again.
        synchronized (scope.instances) {
            Object existing = scope.instances.get(type);
            if (existing != null) {
                return existing;
            }
        }
        // scope.construct resolves an application-scoped type's dependencies from the application
        // scope, so the request's values are not visible to it. Building outside the lock lets two
        // threads both build; putIfAbsent keeps the first one stored and both callers receive it,
        // while check results are never cached.
        Object built = scope.construct(type, create);
        if (create && built != UNAVAILABLE) {
            synchronized (scope.instances) {
                Object existing = scope.instances.putIfAbsent(type, built);
                return existing != null ? existing : built;
            }
        }
        return built;
    }

    private Object resolveClass(Class<?> type, boolean create) {
        return concrete(type) ? construct(type, create) : UNAVAILABLE;
    }

    /**
     * Builds an instance; with create false, only checks that its dependencies can be met.
     */
    private Object construct(Class<?> type, boolean create) {
        // Parameters are resolved with the same create flag, so a dry run walks the whole
        // dependency tree without instantiating anything.
        Constructor<?> constructor = constructor(type);
        if (constructor == null) {
            if (create) {
                throw new TypeDependencyNotAvailableException("No injectable constructor: " + type.getName());
            }
            return UNAVAILABLE;
        }
        Set<Class<?>> inProgress = building.get();
        // A class already in this thread's set means a cycle: building A adds A, resolving its
        // parameter B adds B, and B's parameter A then fails to add. In check mode the type is
        // unavailable; when creating it throws.
        if (!inProgress.add(type)) {
            if (!create) {
                return UNAVAILABLE;
            }
            throw new DependencyInjectionException("Circular dependency on " + type.getName(), null);
        }
        try {
            Object[] args = new Object[constructor.getParameterCount()];
            Annotation[][] annotations = constructor.getParameterAnnotations();
            for (int i = 0; i < args.length; i++) {
                String name = null;
                boolean optional = false;
                for (Annotation a : annotations[i]) {
                    if (a instanceof Named) {
                        name = ((Named) a).value();
                    } else if (a instanceof Optional) {
                        optional = true;
                    }
                }
                Object value;
                try {
                    value = resolve(constructor.getParameterTypes()[i], constructor.getGenericParameterTypes()[i],
                            name, type, create);
                } catch (DependencyInjectionException | TypeDependencyNotAvailableException e) {
                    // an optional dependency whose provider cannot be built is left out
                    if (!optional) {
                        throw e;
                    }
                    // The failure is logged at fine level only, and the parameter then takes the
                    // optional path below and becomes null.
                    Log.get(type).fine(e);
                    value = UNAVAILABLE;
                }
                if (value == UNAVAILABLE) {
                    // An unavailable required parameter throws when creating, naming the type, the
                    // parameter's class and any name; in check mode it makes the whole type
                    // unavailable.
                    if (!optional) {
                        if (create) {
                            throw new TypeDependencyNotAvailableException(type.getName() + " needs "
                                    + constructor.getParameterTypes()[i].getName() + (name == null ? "" : " named " + name));
                        }
                        return UNAVAILABLE;
                    }
                    value = null;
                }
                args[i] = value;
            }
            if (!create) {
                // Check mode stops here with every parameter resolved and the constructor never
                // called.
                return Boolean.TRUE;
            }
            constructor.setAccessible(true);
            return constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // Runtime exceptions from the constructor body pass through unchanged; checked ones
            // are wrapped with the class name.
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new DependencyInjectionException("Cannot build " + type.getName(), cause);
        } catch (ReflectiveOperationException e) {
            throw new DependencyInjectionException("Cannot build " + type.getName(), e);
        } finally {
            // Removing the class in finally keeps the per-thread set right after a failure, so a
            // later attempt is not taken for a cycle.
            inProgress.remove(type);
        }
    }

    /**
     * Chooses in this order: a constructor annotated with Inject, else the only declared one, else
     * a no-argument one; null when there is none or the class is abstract. With several Inject
     * constructors, whichever reflection lists first wins.
     */
    private static Constructor<?> constructor(Class<?> type) {
        if (!concrete(type)) {
            return null;
        }
        Constructor<?>[] constructors = type.getDeclaredConstructors();
        for (Constructor<?> c : constructors) {
            if (c.isAnnotationPresent(Inject.class)) {
                return c;
            }
        }
        if (constructors.length == 1) {
            return constructors[0];
        }
        for (Constructor<?> c : constructors) {
            if (c.getParameterCount() == 0) {
                return c;
            }
        }
        return null;
    }

    /**
     * Calls the given action on each instance held in this scope that is of the given type.
     */
    public <T> void forEachInstance(Class<T> type, Consumer<T> action) {
        // The instances are copied under the lock and the action runs outside it, so the action
        // may resolve more instances here without disturbing the loop; only this scope's cache is
        // visited, not its parents'.
        List<Object> held;
        synchronized (instances) {
            held = new ArrayList<>(instances.values());
        }
        for (Object o : held) {
            if (type.isInstance(o)) {
                action.accept(type.cast(o));
            }
        }
    }

    /**
     * Sets the values of a new scope.
     */
    public static final class Builder {
        private final TypeReflections types;
        private final Services parent;
        private final Map<Class<?>, Object> values = new LinkedHashMap<>();
        private final Map<String, Object> named = new LinkedHashMap<>();
        private final Map<Class<?>, Function<Services, ?>> supplied = new LinkedHashMap<>();
        private final Map<String, Map.Entry<Class<?>, Function<Services, ?>>> namedSupplied = new LinkedHashMap<>();

        private Builder(TypeReflections types, Services parent) {
            this.types = types;
            this.parent = parent;
        }

        /**
         * A second set for the same type replaces the first; in the built scope a set value wins
         * over a supplier of the same type.
         */
        public <T> Builder set(Class<T> type, T value) {
            values.put(type, value);
            return this;
        }

        /**
         * A value made only when something in the scope, or beneath it, asks for it; the supplier
         * gets the scope that asks.
         */
        public <T> Builder supply(Class<T> type, Function<Services, T> supplier) {
            supplied.put(type, supplier);
            return this;
        }

        /**
         * A named value made only when something asks for it, as {@link #supply} makes a typed one.
         */
        public <T> Builder supply(String name, Class<T> type, Function<Services, T> supplier) {
            namedSupplied.put(name, Map.entry(type, supplier));
            return this;
        }

        public Builder named(String name, Object value) {
            named.put(name, value);
            return this;
        }

        public Services build() {
            // The scope copies these maps, so changing the builder afterwards does not affect
            // scopes already built.
            return new Services(this);
        }
    }
}
