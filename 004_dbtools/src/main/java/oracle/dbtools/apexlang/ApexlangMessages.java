/*
 * Resolves localized message text for the apexlang code from one properties-style resource bundle,
 * whose keys are the public string constants below. A single eager instance loads the bundle once
 * for the default locale, and the static helpers delegate to it. Lookups for absent keys return
 * the key wrapped in exclamation marks instead of throwing. The from methods only package a key
 * and its arguments into a TranslatableMessage without reading the bundle, while getBundle(Locale)
 * loads a separate bundle for another locale.
 */
package oracle.dbtools.apexlang;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

public class ApexlangMessages {
    

	// messages
    public static final String ApexVersionInvalid = "ApexVersionInvalid";
	public static final String InvalidImportParameter = "InvalidImportParameter";
	public static final String SubscriptionMappingsMustBeJsonObject = "SubscriptionMappingsMustBeJsonObject";
	public static final String SubscriptionModeMustBeInteger = "SubscriptionModeMustBeInteger";
	public static final String InvalidFileExtension = "InvalidFileExtension";
	public static final String OrdsSessionAuthError = "OrdsSessionAuthError";
    public static final String InvalidFormatException = "InvalidFormatException";
    public static final String InvalidWorkspaceOrSchema = "InvalidWorkspaceOrSchema";
    public static final String ERROR_PROCESSING_REQUEST ="ERROR_PROCESSING_REQUEST";
    public static final String APEXlangImportFileNotFound = "APEXlangImportFileNotFound";
    public static final String APEXlangInvalidImportFileType = "APEXlangInvalidImportFileType";
    

    /**
     * Base name resolved through this class's own class loader, so the properties files must be
     * visible to that loader.
     */
    private static final String BUNDLE_NAME = "oracle.dbtools.apexlang.ApexlangMessages"; //$NON-NLS-1$

    /**
     * Created during class initialization, so the bundle is read once with the default locale
     * current at that moment; if no bundle exists, getBundle throws MissingResourceException and
     * class initialization fails.
     */
    private static final ApexlangMessages INSTANCE = new ApexlangMessages();
    private final ResourceBundle m_bundle;
    private ApexlangMessages()
    {
      m_bundle = ResourceBundle.getBundle(BUNDLE_NAME,
                                        Locale.getDefault(),
                                        ApexlangMessages.class.getClassLoader());
    }

    public static TranslatableMessage from(String messageId)
    {
      // Delegates with an empty argument array so both overloads build the message the same way.
      return from(messageId, new Object[0] );
    }

    public static TranslatableMessage from(String messageId, Object... arguments)
    {
      // No bundle lookup happens here; the message carries this class, the id and the arguments
      // for later resolution.
      return new TranslatableMessage(ApexlangMessages.class, messageId, "", arguments);
    }

    
	protected String getStringImpl(String key) {
        try {
            return m_bundle.getString(key);
        } catch (MissingResourceException e) {
            // A missing key yields a visible marker rather than an exception, e.g. key "Foo"
            // returns "!Foo!".
            return '!' + key + '!';
        }
    }

    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

	public static String get(String key) {
		return getString(key);
	}

    protected String formatImpl(String key, Object... arguments) {
        try {
            // The bundle text is a MessageFormat pattern with {0}, {1} placeholders; a missing key
            // returns the marker unformatted.
            return MessageFormat.format(m_bundle.getString(key), arguments);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }

    public final Integer getIntegerImpl(String key) {
    String s = getStringImpl(key);
    // A single-letter value yields its character code, e.g. "A" gives 65; anything else must parse
    // as an integer, so a missing key's "!key!" marker throws NumberFormatException.
    if(s.length() == 1 && Character.isLetter(s.charAt(0))) {
      return new Integer(s.charAt(0));
    }
    else {
      return Integer.valueOf(s);
    }  
    }

    public static Integer getInteger(String key) {
         return INSTANCE.getIntegerImpl(key);
    }
    
    public static ResourceBundle getBundle( Locale locale )
    {
      // A null locale falls back to the default locale, and the result is loaded separately from
      // the cached bundle that getBundle() returns.
      return ResourceBundle.getBundle(BUNDLE_NAME,
                                      locale != null ? locale : Locale.getDefault(),
                                      ApexlangMessages.class.getClassLoader());
    }
    
	public static ResourceBundle getBundle() {
		return INSTANCE.m_bundle;
	}
}
