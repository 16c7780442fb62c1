package oracle.dbtools.baas;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Access to the BAAS message resource bundle.
 */
public class BAASMessages {

	/**
	 * Keys into the BAASMessages resource bundle; each constant's value equals its own name.
	 */
	public static final String HDR_PROMPT_UNINSTALL_OPTION = "HDR_PROMPT_UNINSTALL_OPTION"; 
	public static final String BAAS_COMMAND_DESCRIPTION = "BAAS_COMMAND_DESCRIPTION"; 
	public static final String PROMPT_EUSC_CLIENT_SECRET = "PROMPT_EUSC_CLIENT_SECRET"; 
	public static final String EUSC_OAUTH_SCOPE_DESCRIPTION = "EUSC_OAUTH_SCOPE_DESCRIPTION"; 
	public static final String PROMPT_EUSC_CLIENT_ID = "PROMPT_EUSC_CLIENT_ID"; 
	public static final String BAAS_CONFIGURATION_LEVEL_DESCRIPTION = "BAAS_CONFIGURATION_LEVEL_DESCRIPTION"; 
	public static final String BAAS_ENCRYPTION_KEY_DESCRIPTION = "BAAS_ENCRYPTION_KEY_DESCRIPTION"; 
	public static final String OPT_UNINSTALL_METADATA_AND_COMPONENTS = "OPT_UNINSTALL_METADATA_AND_COMPONENTS"; 
	public static final String PRODUCT_NAME = "PRODUCT_NAME"; 
	public static final String DESCRIP_ADMIN_USER_OPTION = "DESCRIP_ADMIN_USER_OPTION"; 
	public static final String BAAS_UNINSTALL_DESCRIPTION = "BAAS_UNINSTALL_DESCRIPTION"; 
	public static final String PRODUCT_VERSION = "PRODUCT_VERSION"; 
	public static final String OPT_UNINSTALL_KEEP_METADATA = "OPT_UNINSTALL_KEEP_METADATA"; 
	public static final String BAAS_INSTALL_DESCRIPTION = "BAAS_INSTALL_DESCRIPTION"; 
	public static final String EUSC_OAUTH_TOKEN_ENDPOINT_DESCRIPTION = "EUSC_OAUTH_TOKEN_ENDPOINT_DESCRIPTION"; 
	public static final String EUSC_OAUTH_CLIENT_SECRET_DESCRIPTION = "EUSC_OAUTH_CLIENT_SECRET_DESCRIPTION"; 
	public static final String PROMPT_EUSC_APP_ID = "PROMPT_EUSC_APP_ID"; 
	public static final String EUSC_OAUTH_CLIENT_ID_DESCRIPTION = "EUSC_OAUTH_CLIENT_ID_DESCRIPTION"; 
	public static final String PROMPT_EUSC_SCOPE = "PROMPT_EUSC_SCOPE"; 
	public static final String PROMPT_EUSC_IDCS_DOMAIN_URL = "PROMPT_EUSC_IDCS_DOMAIN_URL"; 
	public static final String BAAS_ENABLE_EUSC_DESCRIPTION = "BAAS_ENABLE_EUSC_DESCRIPTION"; 

	private static final String BUNDLE_NAME = "oracle.dbtools.baas.BAASMessages"; //$NON-NLS-1$
	//the single instance backing the static methods
	private static final BAASMessages INSTANCE = new BAASMessages();

	private final ResourceBundle m_bundle;
	
	/*
	 * Private constructor; use the static methods.
	 */
	private BAASMessages() {
		// Uses this class's loader, and the default locale at class initialization stays fixed for
		// every static lookup.
		m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), BAASMessages.class.getClassLoader() );
	}
    
    /**
     * A TranslatableMessage is a kind of factory for a Message. It will construct a corresponding
     * Message on demand, based on the resource's ID. For example
     * 
     * <pre>
     * static final TranslatableMessage FAILED = BAASMessages.from(&quot;FAILED&quot;);
     * </pre>
     * 
     * The default signature is for messages with no variable arguments.
     */
    public static TranslatableMessage from( final String messageId ) {
        return from(messageId, new Object[0]);
    }
    
    /**
     * A TranslatableMessage is a kind of factory for a Message. It will construct a corresponding
     * Message on demand, based on the resource's ID. For example
     * 
     * <pre>
     * static final TranslatableMessage TOO_LONG = BAASMessages.from(&quot;TOO_LONG&quot;, foo.length(), 5);
     * </pre>
     * 
     * This signature is for messages with variable arguments.
     */
    public static TranslatableMessage from( final String messageId, final Object... additionalContext ) {
        return new TranslatableMessage(BAASMessages.class, messageId, "", additionalContext); //$NON-NLS-1$
    }

    protected String getStringImpl(String key) 
    {
        try 
        {
            return m_bundle.getString(key);
        }
        catch (MissingResourceException e)
        {
            // A missing key yields the key wrapped in exclamation marks, for example
            // "!PRODUCT_NAME!", instead of throwing.
            return "!" + key + "!"; //$NON-NLS-1$ //$NON-NLS-2$
        }
    }
    
    public static String getString(String key)
    {
    	return INSTANCE.getStringImpl(key);
    }
    
    public static String get(String key)
    {
        return getString(key);
    }
    

    /**
     * Returns a formatted string for the given key from the resource bundle.
     * 
     * @param key
     * @param arguments
     * @return string formatted with arguments
     */
    protected String formatImpl(String key, Object... arguments) {
        try {
            // MessageFormat rules apply: placeholders are written {0}, {1}, and a single quote
            // starts quoting, so a literal apostrophe must be doubled.
            return MessageFormat.format(m_bundle.getString(key), arguments);
        } catch (MissingResourceException e) {
            return "!" + key + "!"; //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }
    
    /**
     * A one-letter value returns its character code, so "A" gives 65. Any other value is parsed as
     * an int, which throws NumberFormatException for non-numeric text, including the "!key!"
     * returned for a missing key.
     */
    public final Integer getIntegerImpl(String key) {        
        String s = getStringImpl(key);
        if (s.length() == 1 && Character.isLetter(s.charAt(0))) return(new Integer(s.charAt(0)));
        return(Integer.valueOf(s));
    }
	
    public static Integer getInteger(String key)
    {
    	return INSTANCE.getIntegerImpl(key);
    }    
            
    /**
     * Returns the bundle for the given locale, or the default locale if null
     */
    public static ResourceBundle getBundle(Locale locale) {
        // A null locale falls back to the default. Each call does a new lookup, unlike getBundle()
        // with no argument, which returns the bundle loaded when the class initialized.
        return ResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.getDefault() : locale, BAASMessages.class.getClassLoader() );
    }

    /**
     * Returns the bundle being used by this class
     */
    public static ResourceBundle getBundle() {
        return INSTANCE.m_bundle;
    }
    
	
}
