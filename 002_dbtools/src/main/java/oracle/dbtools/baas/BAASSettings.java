/*
 * Declares the configuration settings of the fusabase feature. Each public String constant is a
 * setting key, and the @Named private field next to it carries that setting's metadata: default
 * value, description, type, and the secure, modify or global flags. The public default constants
 * expose the same values the settings are built from. The four OAuth client keys are composed from
 * one shared configuration key.
 */
package oracle.dbtools.baas;

import static oracle.dbtools.plugin.api.conf.ConfigurationSetting.setting;

import jakarta.inject.Named;

import java.util.concurrent.TimeUnit;

import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.Translatable;

@Provides
public abstract class BAASSettings {

    /**
     * Builds a translatable description from BAASMessages, passing the varargs through unchanged.
     */
    private static final Translatable message(String messageId, Object... arguments) {
        return BAASMessages.from(messageId, arguments);
    }

    final public static String BAAS_ENC_KEY = "fusabase.secret.encKey";
    /**
     * No default is given; secure(true) together with the TextSecret type marks the value as a
     * secret.
     */
    @Named(BAAS_ENC_KEY)
    private static final ConfigurationSetting _BAAS_ENC_KEY = //
            setting() //
                    .description(message("BAAS_ENCRYPTION_KEY_DESCRIPTION")) //
                    .secure(true) //
                    .type(TextSecret.class) //
                    .build();

    final public static String BAAS_FEATURE = "feature.fusabase";
    /**
     * The feature is off unless configured. BAASXMLResourceServlet is enabled by this key, so its
     * routes stay inactive by default. It is global: the servlets' switches are read from the
     * global settings, so the fusabase command writes it there.
     */
    final public static boolean BAAS__FEATURE_DEFAULT = false;
    /**
     * Unlike the timeout settings below, this one is built from both its false default and a
     * description.
     */
    @Named(BAAS_FEATURE)
    private static final ConfigurationSetting _BAAS_FEATURE = //
            setting(BAAS__FEATURE_DEFAULT, message("BAAS_CONFIGURATION_LEVEL_DESCRIPTION")) //
                    .modify() //
                    .global(true) //
                    .build();

    final public static String HTTP_CONNECT_TIMEOUT = "fusabase.http.connectTimeout";
    /**
     * Ten seconds. This and the other timeouts below are built from their default alone, with no
     * description.
     */
    final public static TimeDuration HTTP_CONNECT_TIMEOUT_DEFAULT = new TimeDuration(10, TimeUnit.SECONDS);
    @Named(HTTP_CONNECT_TIMEOUT)
    private static final ConfigurationSetting _HTTP_CONNECT_TIMEOUT = //
            setting(HTTP_CONNECT_TIMEOUT_DEFAULT) //
            .modify() //
            .build();

    final public static String HTTP_REQUEST_TIMEOUT = "fusabase.http.requestTimeout";
    final public static TimeDuration HTTP_REQUEST_TIMEOUT_DEFAULT = new TimeDuration(45, TimeUnit.SECONDS);
    @Named(HTTP_REQUEST_TIMEOUT)
    private static final ConfigurationSetting _HTTP_REQUEST_TIMEOUT = //
            setting(HTTP_REQUEST_TIMEOUT_DEFAULT) //
                    .modify() //
                    .build();

    final public static String OCI_OBJECT_TRANSFER_TIMEOUT = "fusabase.oci.objectTransferTimeout";
    /**
     * Five minutes.
     */
    final public static TimeDuration OCI_OBJECT_TRANSFER_TIMEOUT_DEFAULT = new TimeDuration(5, TimeUnit.MINUTES);
    @Named(OCI_OBJECT_TRANSFER_TIMEOUT)
    private static final ConfigurationSetting _OCI_OBJECT_TRANSFER_TIMEOUT = //
            setting(OCI_OBJECT_TRANSFER_TIMEOUT_DEFAULT) //
                    .modify() //
                    .build();

    final public static String OCI_OBJECT_TRANSFER_TIMEOUT_BYTES_PER_MINUTE = "fusabase.oci.objectTransferTimeoutBytesPerMinute";
    /**
     * 10_485_760 is 10 × 1024 × 1024, so the default is 10 MiB per minute. It is a plain long, not
     * a TimeDuration.
     */
    final public static long OCI_OBJECT_TRANSFER_TIMEOUT_BYTES_PER_MINUTE_DEFAULT = 10_485_760L;
    @Named(OCI_OBJECT_TRANSFER_TIMEOUT_BYTES_PER_MINUTE)
    private static final ConfigurationSetting _OCI_OBJECT_TRANSFER_TIMEOUT_BYTES_PER_MINUTE = //
            setting(OCI_OBJECT_TRANSFER_TIMEOUT_BYTES_PER_MINUTE_DEFAULT) //
                    .modify() //
                    .build();

    final public static String OCI_MAX_OBJECT_TRANSFER_TIMEOUT = "fusabase.oci.maxObjectTransferTimeout";
    /**
     * Thirty minutes, six times the five-minute object transfer default above.
     */
    final public static TimeDuration OCI_MAX_OBJECT_TRANSFER_TIMEOUT_DEFAULT = new TimeDuration(30, TimeUnit.MINUTES);
    @Named(OCI_MAX_OBJECT_TRANSFER_TIMEOUT)
    private static final ConfigurationSetting _OCI_MAX_OBJECT_TRANSFER_TIMEOUT = //
            setting(OCI_MAX_OBJECT_TRANSFER_TIMEOUT_DEFAULT) //
                    .modify() //
                    .build();

    final public static String EUSC_OAUTH_CONFIGURATION_KEY = "baas-eusc";
    /**
     * Each OAuth key is a prefix plus this shared key, so the client id key is
     * oauth:client_id:baas-eusc and the secret key is oauth:client_secret:baas-eusc.
     */
    final public static String EUSC_OAUTH_CLIENT_ID = "oauth:client_id:" + EUSC_OAUTH_CONFIGURATION_KEY;

    /**
     * The client id, scope and token endpoint have no default and are not marked secure. Only the
     * client secret is marked secure.
     */
    @Named(EUSC_OAUTH_CLIENT_ID)
    private static final ConfigurationSetting _EUSC_OAUTH_CLIENT_ID = //
            setting() //
                    .description(message("EUSC_OAUTH_CLIENT_ID_DESCRIPTION")) //
                    .build();


    final public static String EUSC_OAUTH_CLIENT_SECRET = "oauth:client_secret:" + EUSC_OAUTH_CONFIGURATION_KEY;

    /**
     * Secure and typed as TextSecret, which is the same treatment the encryption key gets.
     */
    @Named(EUSC_OAUTH_CLIENT_SECRET)
    private static final ConfigurationSetting _EUSC_OAUTH_CLIENT_SECRET = //
            setting() //
                    .description(message("EUSC_OAUTH_CLIENT_SECRET_DESCRIPTION")) //
                    .secure(true) //
                    .type(TextSecret.class) //
                    .build();

    final public static String EUSC_OAUTH_SCOPE = "oauth:scope:" + EUSC_OAUTH_CONFIGURATION_KEY;

    @Named(EUSC_OAUTH_SCOPE)
    private static final ConfigurationSetting _EUSC_OAUTH_SCOPE = //
            setting() //
                    .description(message("EUSC_OAUTH_SCOPE_DESCRIPTION")) //
                    .build();

    final public static String EUSC_OAUTH_TOKEN_ENDPOINT = "oauth:token_endpoint:" + EUSC_OAUTH_CONFIGURATION_KEY;

    @Named(EUSC_OAUTH_TOKEN_ENDPOINT)
    private static final ConfigurationSetting _EUSC_OAUTH_TOKEN_ENDPOINT = //
            setting() //
                    .description(message("EUSC_OAUTH_TOKEN_ENDPOINT_DESCRIPTION")) //
                    .build();
    final public static String EUSC_OAUTH_DEFAULT_SCOPE = "OracleDBDB_ACCESS_SCOPE";


}
