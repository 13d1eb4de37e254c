package oracle.cloud.connectivity.l10n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class ConnectivityResourceBundle
{
  /**
   * The bundle is looked up by this base name, so it has to match the package and name of the
   * properties files, whatever package this class is in.
   */
  public static final String CONNECTIVITYRESOURCE_BUNDLE = "oracle.cloud.adapter.l10n.connectivity.ConnectivityResourceBundle";

  /**
   * Resource bundle keys. The list of error keys maintained manually. The string value can be anything. But it is easy to keep the string value same as that of the key value.
   */
  public static final String ERR_INVALID_CURL_OPTION = "oauth.invalid.curl.option";
  public static final String ERR_MALFORMED_URI = "oauth.malformed.url";
  public static final String ERR_AUTH_ACCESS_INVALID_USAGE = "auth.access.invalid.usage";
  
  /**
   * Gets the resource bundle depending on the current locale setting in the JVM. Please note the resource bundle doesn't support dynamic refreshing by user settings from browser.
   * 
   * @return resource bundle depending on locale
   */
  public static ResourceBundle getBundle()
  {
    // The JVM default locale is read on every call, so changing it affects the next lookup.
    // ResourceBundle caches loaded bundles itself.
    return ResourceBundle.getBundle(CONNECTIVITYRESOURCE_BUNDLE, Locale.getDefault());
  }

  /**
   * Gets the resource bundle by locale specification
   * 
   * @param locale
   * @return resource bundle for specified locale
   */
  public static ResourceBundle getBundle(Locale locale)
  {
    return ResourceBundle.getBundle(CONNECTIVITYRESOURCE_BUNDLE, locale);
  }

  /**
   * Gets the string from the resource bundle depending on the current locale setting in the JVM.
   * 
   * @param key
   * @return string from the resource bundle
   */
  public static String getString(String key)
  {
    if (getBundle() == null)
    {
      return key;
    }
    // A key absent from the bundle throws MissingResourceException rather than returning the key.
    return getBundle().getString(key);
  }

  /**
   * Gets the string from the resource bundle by locale specification
   * 
   * @param locale
   * @param key
   * @return string from the resource bundle for specified locale
   */
  public static String getString(Locale locale, String key)
  {
    if (getBundle(locale) == null)
    {
      return key;
    }
    return getBundle(locale).getString(key);
  }

  /**
   * Gets the string from the resource bundle depending on the current locale setting in the JVM, the message will be formatted if any parameters are provided, the
   * message format is the one commonly used by I18N to fill in runtime parameters.
   * 
   * @param key
   * @param params
   * @return formatted string
   */
  public static String getString(String key, Object... params)
  {
    String msg = getString(key);
    if (params != null && params.length > 0)
    {
      // Placeholders are filled by index, e.g. "Bad option {0}" with "x" gives "Bad option x". A
      // single quote escapes text, so a literal apostrophe must be written twice. With no params
      // the text is returned as is, quotes still doubled.
      msg = MessageFormat.format(msg, params);
    }
    return msg;
  }

  /**
   * Gets the string from the resource bundle by locale specification, the message will be formatted if any parameters are provided, the message format is the one
   * commonly used by I18N to fill in runtime parameters.
   * 
   * @param key
   * @param params
   * @return formatted string
   */
  public static String get(Locale locale, String key, Object... params)
  {
    String msg = getString(locale, key);
    if (params != null && params.length > 0)
    {
      msg = MessageFormat.format(msg, params);
    }
    return msg;
  }
}
