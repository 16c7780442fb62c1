/*
 * Validates and canonicalizes App Check platform tokens and provider keys of the form
 * "<platform>|<appId>". The platform must be "web" or "and" after trimming and lowercasing, and
 * the appId must be exactly 32 hex digits, which are lowercased. Each public parser rebuilds the
 * canonical key first and throws IllegalArgumentException on any bad part; isValidProviderKey
 * turns that exception into false.
 */
package oracle.dbtools.baas.appcheck;

import java.util.Locale;

/**
 * App Check key and platform mapping utilities.
 */
public final class AppCheckKeyUtils {
    private AppCheckKeyUtils() {}

    /**
     * Example: " WEB " trims and lowercases to "web"; "android" is rejected because only the short
     * token "and" is accepted.
     */
    public static String normalizePlatform(String token) {
        if (token == null || token.isBlank()) {
            throw new IllegalArgumentException("platform is required");
        }
        String normalized = token.trim().toLowerCase(Locale.ROOT);
        switch (normalized) {
            case "web", "and" -> {
                return normalized;
            }
            default -> {
                throw new IllegalArgumentException(
                        "Unsupported platform token: " + token + ". Allowed: web, and");
            }
        }
    }

    /**
     * Example: ("And", " ABCDEF0123456789ABCDEF0123456789 ") gives
     * "and|abcdef0123456789abcdef0123456789".
     */
    public static String providerKeyFor(String platform, String appId) {
        return normalizePlatform(platform) + "|" + canonicalizeAppId(appId);
    }

    public static boolean isValidProviderKey(String providerId) {
        try {
            canonicalizeProviderKey(providerId);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static String canonicalizeProviderKey(String providerId) {
        if (providerId == null || providerId.isBlank()) {
            throw new IllegalArgumentException("providerId is required");
        }

        // The -1 limit keeps trailing empty fields, so "web|" yields two parts and then fails the
        // appId check, while "web|x|y" yields three and is rejected here.
        String[] parts = providerId.trim().split("\\|", -1);
        if (parts.length != 2) {
            throw new IllegalArgumentException(
                    "providerId must be <platform>|<appId>, where platform is web or and and appId is 32 hex chars");
        }

        String platform = normalizePlatform(parts[0]);
        String appId = canonicalizeAppId(parts[1]);
        return platform + "|" + appId;
    }

    public static String platformFromProviderKey(String providerId) {
        String key = canonicalizeProviderKey(providerId);
        int firstSep = key.indexOf('|');
        return firstSep > 0 ? key.substring(0, firstSep) : key;
    }

    /**
     * Works on the canonical form, so the last part is always the lowercased 32-hex appId.
     */
    public static String appIdFromProviderKey(String providerId) {
        String key = canonicalizeProviderKey(providerId);
        String[] parts = key.split("\\|", -1);
        return parts[parts.length - 1];
    }

    /**
     * The regex demands the whole trimmed string be 32 hex digits; 31 or 33 characters, or a "g",
     * throw.
     */
    private static String canonicalizeAppId(String appId) {
        if (appId == null || appId.isBlank()) {
            throw new IllegalArgumentException("appId is required");
        }
        String normalizedAppId = appId.trim();
        if (!normalizedAppId.matches("[A-Fa-f0-9]{32}")) {
            throw new IllegalArgumentException("appId must be 32 hex characters");
        }
        return normalizedAppId.toLowerCase(Locale.ROOT);
    }
}
