/*
 * Declares settings as immutable values built through Builder. modify copies every field into a
 * fresh Builder, so a variant can change one property without touching the original. Only the
 * factories set the default value, by writing the builder's field directly.
 */
package oracle.dbtools.plugin.api.conf;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * The declaration of a setting: its type, its default, its description, and whether it is global
 * and secure. Declarations are static {@code @Named} fields of {@code @Provides} classes.
 */
public final class ConfigurationSetting {
    private final Class<?> type;
    private final Object defaultValue;
    private final Translatable description;
    private final boolean global;
    private final boolean secure;

    private ConfigurationSetting(Builder builder) {
        this.type = builder.type;
        this.defaultValue = builder.defaultValue;
        this.description = builder.description;
        this.global = builder.global;
        this.secure = builder.secure;
    }

    public static Builder setting() {
        return new Builder();
    }

    public static ConfigurationSetting setting(Object defaultValue) {
        // The type comes from the default's class, so setting(8080) is an Integer setting and
        // setting(false) a Boolean one; a null default throws NullPointerException here, which the
        // typed overload avoids.
        Builder builder = new Builder().type(defaultValue.getClass());
        builder.defaultValue = defaultValue;
        return builder.build();
    }

    public static ConfigurationSetting setting(Object defaultValue, Translatable description) {
        // Builds once to fix type and default, then adds the description through a copy.
        return setting(defaultValue).modify().description(description).build();
    }

    public static <T> ConfigurationSetting setting(Class<T> type, T defaultValue) {
        Builder builder = new Builder().type(type);
        builder.defaultValue = defaultValue;
        return builder.build();
    }

    public Builder modify() {
        // global and secure carry over, so a variant keeps them unless they are changed.
        Builder builder = new Builder().type(type).description(description).global(global).secure(secure);
        builder.defaultValue = defaultValue;
        return builder;
    }

    public Class<?> type() {
        return type;
    }

    public Object defaultValue() {
        return defaultValue;
    }

    public Translatable description() {
        return description;
    }

    public boolean global() {
        return global;
    }

    public boolean secure() {
        return secure;
    }

    public static final class Builder {
        /**
         * A builder from setting() with nothing set yields a String setting with no default or
         * description, neither global nor secure.
         */
        private Class<?> type = String.class;
        private Object defaultValue;
        private Translatable description;
        private boolean global;
        private boolean secure;

        public Builder type(Class<?> type) {
            this.type = type;
            return this;
        }

        public Builder description(Translatable description) {
            this.description = description;
            return this;
        }

        public Builder global(boolean global) {
            this.global = global;
            return this;
        }

        public Builder secure(boolean secure) {
            this.secure = secure;
            return this;
        }

        public ConfigurationSetting build() {
            return new ConfigurationSetting(this);
        }
    }
}
