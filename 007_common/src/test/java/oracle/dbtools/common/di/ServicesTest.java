/*
 * Exercises the Services dependency injection container against a fixed list of classes. The cases
 * are constructor injection of a named configuration setting, an @Optional dependency, a List of
 * every implementation in priority order, and an application-scoped instance. scope builds a root
 * container from the listed types with the given SecureConfiguration. Child containers built from
 * it keep their own instances and share the application-scoped ones. Further cases check how
 * missing or failing dependencies show up as unavailability, as exceptions or as null.
 */
package oracle.dbtools.common.di;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.List;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.types.TypeDependencyNotAvailableException;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.plugin.api.types.TypeReflections;

import org.junit.jupiter.api.Test;

class ServicesTest {
    interface Step {
    }

    /**
     * The expected order First, Early, Late shows that ring 0 comes before ring 1, and that within
     * a ring value 9 comes before value 1.
     */
    @Priority(ring = 1, value = 5)
    static class Late implements Step {
    }

    @Priority(ring = 0, value = 1)
    static class Early implements Step {
    }

    @Priority(ring = 0, value = 9)
    static class First implements Step {
    }

    interface Missing {
    }

    interface Store {
    }

    /**
     * MissingStore outranks PlainStore but cannot be built, because nothing implements Missing, so
     * acquiring Store must fall back to PlainStore.
     */
    @Priority(ring = 0, value = 9)
    static class MissingStore implements Store {
        @Inject
        MissingStore(Missing missing) {
        }
    }

    @Priority(ring = 1, value = 5)
    static class PlainStore implements Store {
    }

    static class Settings {
        @Named("size")
        static final ConfigurationSetting SIZE = ConfigurationSetting.setting(4);
    }

    @ApplicationScoped
    static class Shared {
    }

    static class User {
        final int size;
        final Missing missing;
        final List<Step> steps;
        final Shared shared;

        @Inject
        User(@Named("size") Integer size, @Optional Missing missing, List<Step> steps, Shared shared) {
            this.size = size;
            this.missing = missing;
            this.steps = steps;
            this.shared = shared;
        }
    }

    static class NeedsMissing {
        @Inject
        NeedsMissing(Missing missing) {
        }
    }

    static class Broken {
        /**
         * This constructor always throws, so building Broken fails even though it has no
         * dependencies.
         */
        Broken() throws Exception {
            throw new Exception("not configured");
        }
    }

    static class UsesBroken {
        final Broken broken;

        @Inject
        UsesBroken(@Optional Broken broken) {
            this.broken = broken;
        }
    }

    /**
     * Every type the container may build must appear in this list, and the settings are registered
     * as the SecureConfiguration instance.
     */
    private static Services scope(SecureConfiguration settings) {
        TypeReflections types = TypeReflections.of(List.of(Late.class, Early.class, First.class, Settings.class,
                Shared.class, User.class, NeedsMissing.class, Broken.class, UsesBroken.class, MissingStore.class, PlainStore.class));
        return Services.builder(types).set(SecureConfiguration.class, settings).build();
    }

    @Test
    void constructorsReceiveSettingsOptionalsCollectionsAndScopedInstances() {
        // The configuration holds the text 12, which reaches the Integer parameter as the number
        // 12.
        Services root = scope(ConfigurationMap.builder().add("size", "12").build());
        Services request = root.child().build();
        User user = request.acquire(User.class);
        assertEquals(12, user.size);
        assertNull(user.missing);
        assertEquals(List.of(First.class, Early.class, Late.class), user.steps.stream().map(Object::getClass).toList());
        // A second acquire from the same child returns the same User, while a sibling child builds
        // its own.
        assertSame(user, request.acquire(User.class));
        User other = root.child().build().acquire(User.class);
        assertNotSame(user, other);
        // Shared is @ApplicationScoped, so both child containers receive one and the same
        // instance.
        assertSame(user.shared, other.shared);
    }

    @Test
    void theDeclaredDefaultStandsWhenTheSettingIsAbsent() {
        assertEquals(4, scope(ConfigurationMap.empty()).acquire(User.class).size);
    }

    @Test
    void aTypeWhoseDependencyIsMissingIsNotAvailable() {
        Services root = scope(ConfigurationMap.empty());
        // select reports that NeedsMissing is unavailable without building it. newInstance then
        // fails with one exception type for a type whose dependency is unmet, and acquire with
        // another for a type that nothing provides.
        assertFalse(root.select(TypeQualifier.type(NeedsMissing.class)).isAvailable());
        assertThrows(TypeDependencyNotAvailableException.class, () -> root.newInstance(NeedsMissing.class));
        assertThrows(MissingDependencyException.class, () -> root.acquire(Missing.class));
        // An @Optional parameter receives null when its type's constructor throws, while acquiring
        // Broken directly raises DependencyInjectionException.
        assertNull(root.acquire(UsesBroken.class).broken);
        assertThrows(DependencyInjectionException.class, () -> root.acquire(Broken.class));
        assertInstanceOf(PlainStore.class, root.acquire(Store.class));
    }
}
