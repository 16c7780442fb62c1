package oracle.dbtools.auth;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Key constants and lookups for the auth message bundle. Each constant's value is the bundle key
 * it names.
 */
public class AuthMessages {
	public static final String JWT_PROFILE_MODE = "JWT_PROFILE_MODE";
	public static final String JWKS_ALLOWED_HOST_SUFFIXES = "JWKS_ALLOWED_HOST_SUFFIXES";
	public static final String CredentialsLockTimeDescription = "CredentialsLockTimeDescription";
	public static final String NOT_AUTHORIZED = "NOT_AUTHORIZED";
	public static final String JWT_PROFILE_JWK_URL = "JWT_PROFILE_JWK_URL";
	public static final String JWKS_READ_TIMEOUT = "JWKS_READ_TIMEOUT";
	public static final String JWT_PROFILE_ALLOWED_ROLES = "JWT_PROFILE_ALLOWED_ROLES";
	public static final String BearerTokens_3 = "BearerTokens.3";
	public static final String JWKS_MAX_SIZE = "JWKS_MAX_SIZE";
	public static final String PAR_ENABLED = "PAR_ENABLED";
	public static final String JWT_PROFILE_AUDIENCE = "JWT_PROFILE_AUDIENCE";
	public static final String JWT_PROFILE_DB_ACCESS_CLIENT_SECRET = "JWT_PROFILE_DB_ACCESS_CLIENT_SECRET";
	public static final String JWT_PROFILE_DEEPSEC_MODE = "JWT_PROFILE_DEEPSEC_MODE";
	public static final String JWT_PROFILE_AUTHORIZATION_SERVER_URL = "JWT_PROFILE_AUTHORIZATION_SERVER_URL";
	public static final String JWT_PROFILE_DB_ACCESS_SCOPE = "JWT_PROFILE_DB_ACCESS_SCOPE";
	public static final String CredentialsFileDescription = "CredentialsFileDescription";
	public static final String INVALID_MAC_KEY = "INVALID_MAC_KEY";
	public static final String JWT_ALLOWED_AGE = "JWT_ALLOWED_AGE";
	public static final String INVALID_ENCRYPTION_KEY = "INVALID_ENCRYPTION_KEY";
	public static final String JWT_PROFILE_DEEPSEC_ENABLED = "JWT_PROFILE_DEEPSEC_ENABLED";
	public static final String CredentialsAttemptsDescription = "CredentialsAttemptsDescription";
	public static final String JWT_PROFILE_ENABLED = "JWT_PROFILE_ENABLED";
	public static final String JWT_PROFILE_ALLOWED_SCOPES = "JWT_PROFILE_ALLOWED_SCOPES";
	public static final String JWKS_ALLOWED_URLS = "JWKS_ALLOWED_URLS";
	public static final String JWT_PROFILE_DB_ACCESS_TOKEN_ENDPOINT = "JWT_PROFILE_DB_ACCESS_TOKEN_ENDPOINT";
	public static final String JWKS_MIN_INTERVAL = "JWKS_MIN_INTERVAL";
	
	public static final String BearerTokens_0 = "BearerTokens.0";
	public static final String JWT_ALLOWED_SKEW = "JWT_ALLOWED_SKEW";
	public static final String BearerTokens_2 = "BearerTokens.2";
	public static final String BearerTokens_1 = "BearerTokens.1";
	public static final String JWKS_CONNECTION_TIMEOUT = "JWKS_CONNECTION_TIMEOUT";
	public static final String JWT_PROFILE_ISSUER = "JWT_PROFILE_ISSUER";
	public static final String JWT_PROFILE_ROLE_CLAIM = "JWT_PROFILE_ROLE_CLAIM";
	public static final String JWT_PROFILE_DB_ACCESS_CLIENT_ID = "JWT_PROFILE_DB_ACCESS_CLIENT_ID";
	public static final String INVALID_CREDENTIALS = "INVALID_CREDENTIALS";
    
    /**
     * The name of the auth message bundle.
     */ 
    private static final String BUNDLE_NAME = "oracle.dbtools.auth.AuthMessages"; // internal use
    
    /**
     * The singleton instance of the message bundle.
     */ 
    private static final AuthMessages INSTANCE = new AuthMessages(); // internal use
    
    /**
     * The auth message bundle for the default locale.
     */ 
    private final ResourceBundle m_bundle; // internal use
	private AuthMessages() {
        // Look up the resource bundle for the messages
        ClassLoader loader = AuthMessages.class.getClassLoader();
        // The bundle is resolved once, with the default locale at construction time. Later changes
        // to the default locale do not affect getString, format or getBundle().
        m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), loader);
	}
	/**
     * Creates a delayed translation message.
     * 
     * @param messageId         The message id.
     * @return The TranslatableMessage for the message with the specified id.
     */
    public static TranslatableMessage from(String messageId)
    {
        // An empty argument array means the message text is used with nothing substituted.
        return from(messageId, new Object[ 0 ]);
    }

    /**
     * Creates a delayed translation message.
     * 
     * @param messageId         The message id.
     * @param arguments         The arguments.
     * @return The TranslatableMessage for the message with the specified id.
     */
    public static TranslatableMessage from(String messageId, Object... arguments)
    {
        // This passes the owning class and the id rather than resolved text, so the text can be
        // looked up in this bundle when it is needed.
        return new TranslatableMessage(AuthMessages.class, messageId, "", arguments);
    }

    /**
     * Gets the message with the specified id.
     * 
     * @param key                   The message id.
     * @return The message.
     */
    protected String getStringImpl(String key)
    {
        try
        {
            return m_bundle.getString(key);
        }
        catch (MissingResourceException e)
        {
            // A missing key yields a marker such as "!NOT_AUTHORIZED!" instead of throwing.
            // Callers always get a string, and the gap is visible in output.
            return "!" + key + "!"; 
        }
    }

    /**
     * Gets the message with the specified id.
     * 
     * @param key                   The message id.
     * @return The message.
     */
    public static String getString(String key)
    {
        return INSTANCE.getStringImpl(key);
    }

    /**
     * Gets the message with the specified id.
     * 
     * @param key                   The message id.
     * @return The message.
     */
    public static String get(String key)
    {
        return getString(key);
    }

    /**
     * Formats the message with the specified id.
     * 
     * @param key       The message id.
     * @param arguments The message arguments.
     * @return The formatted message.
     */
    protected String formatImpl(String key, Object... arguments)
    {
        try
        {
            // The text is a MessageFormat pattern, so {0} placeholders are substituted and single
            // quotes escape. A malformed pattern throws IllegalArgumentException, which is not
            // caught here.
            return MessageFormat.format(m_bundle.getString(key), arguments);
        }
        catch (MissingResourceException e)
        {
            // When the key is missing, the arguments are dropped and only the marker is returned.
            return "!" + key + "!";
        }
    }

    /**
     * Formats the message with the specified id.
     * 
     * @param key       The message id.
     * @param arguments The message arguments.
     * @return The formatted message.
     */
    public static String format(String key, Object... arguments)
    {
        return INSTANCE.formatImpl(key, arguments);
    }

    /**
     * Gets the integer message with the specified id.
     *
     * @param key                   The message id.
     * @return The message.
     */
    public final Integer getIntegerImpl(String key)
    {
        String s = getStringImpl(key);

        // A single-letter value returns its character code, so "A" gives 65. Other values must
        // parse as decimal. A missing key yields "!KEY!", which makes Integer.valueOf throw
        // NumberFormatException.
        if (s.length() == 1 && Character.isLetter(s.charAt(0)))
            return new Integer(s.charAt(0));

        return Integer.valueOf(s);
    }

    /**
     * Gets the integer message with the specified id.
     *
     * @param key                   The message id.
     * @return The message.
     */
    public static Integer getInteger(String key)
    {
        return INSTANCE.getIntegerImpl(key);
    }

    
    /**
     * Gets the resource bundle for the specified locale.
     *
     * @param locale					The locale.
     * @return The resource bundle for the specified locale.
     */
    public static ResourceBundle getBundle(Locale locale)
    {
        ClassLoader loader = AuthMessages.class.getClassLoader();

        // A null locale falls back to the current default locale, not the one captured at
        // construction.
        return ResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.getDefault() : locale, loader);
    }

    /**
     * Gets the resource bundle for the default locale.
     *
     * @return The resource bundle for the default locale.
     */
    public static ResourceBundle getBundle()
    {
        // This returns the bundle resolved at class initialisation, not one for the current
        // default locale.
        return INSTANCE.m_bundle;
    }

	    

}
