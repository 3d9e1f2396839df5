package com.cs.core.i18n;

import com.cs.core.AppProperties;
import com.cs.core.user.UserAccount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import unnamed.AppLogger;
import unnamed.AppUtil;
import unnamed.MessageTags;

/**
 * Class to hold messages for the application. The messages are maintained in
 * <code>.properties</code> file(s). The class gives easy access to the messages
 * from anywhere in the application.
 * The message bundles are named <code>messages.error</code>, <code>messages.label</code>
 * and so on, not <code>messages.properties</code>.
 * <p>
 * The bundle holding a key is chosen from the key's fourth character
 * ('M'/'D'/'E'/'L'/'I' for messages, data, error messages, labels and info)
 * or, failing that, its fifth character ('W'/'I'/'M'/'D'/'R'/'E'/'F' for warnings,
 * info, messages, data, error messages, errors and fatal messages). Keys matching
 * neither are looked up as labels; keys starting with "BRAND" are looked up in the
 * brand bundle.
 * A message text can contain placeholders like %s or %d depending on the
 * substitution that is required at the usage code.
 * </p>
 */
public class AppMessages
{

    public static String errorBundle = "messages.error";
    public static String warnBundle = "messages.warn";
    public static String infoBundle = "messages.info";
    public static String labelBundle = "messages.label";
    public static String dataBundle = "messages.data";
    public static String fatalBundle = "messages.fatal";
    public static String messageBundle = "messages.message";
    public static String errmsgBundle = "messages.errmsg";
    public static String brandBundle = "messages.brand";

	public AppMessages()
	{

	}

	/**
	 * The default language; getBrowserLocale falls back to it. get(key) does not read it.
	 */
	private static String language = AppProperties.get("default.language","en-us");
	private static HashMap<String,String> supportedLocales = AppProperties.getSupportedLocales();
	private static HashMap<String,String> localeCountryMap = AppProperties.loadLocaleCountrymap();
	private static HashMap<String,String> flashLocaleEquivalents = AppProperties.loadFlashLocaleEquivalent();
	private static List<String> messageKeyPrefixes = new ArrayList<String>();

	static
	{
		// The list is comma-separated, and blank entries are skipped. isMessageKey compares only
		// the first three characters of a key, so only three-character prefixes can ever match.
		String[] prefixes = AppProperties.get("message.key.prefixes", "").split(",");
		for (String prefix : prefixes)
		{
			if(AppUtil.isEmpty(prefix.trim()))
				continue;
			messageKeyPrefixes.add(prefix.trim());
		}
	}

	/**
	 * Get the message for the given key with specified substitutions resolved.
	 * Note that language internally defaults to <b>en-us</b>
	 * @param key Message key
	 * @param args Substitution values for the message placeholders
	 * @return The message pertaining to the key in specified locale
	 */
	public static String get(String key, Object... args)
	{
		// "default.language" is read on every call, so changes to the property take effect without
		// a restart.
		return AppMessages.get(new Locale(AppProperties.get("default.language","en-us")), key, args);
	}

	/**
	 * Get the message for the given key in the given language with specified substitutions
	 * resolved.
	 * @param locale Language of the message
	 * @param key Message key
	 * @param args Substitution values for the message placeholders
	 * @return The message pertaining to the key in specified locale
	 */
	public static String get(Locale locale, String key, Object... args)
	{
		return getMessageInternal(locale,false, key, args);
	}

	public static String getMessageInternal(Locale locale,boolean useKey,String key, Object... args)
	{
		String bundleName = "";
		// Null, empty and keys under five characters are returned unchanged, so a null key stays
		// null.
		if(AppUtil.isEmpty(key) || key.length() < 5)
			return key;

		if(key.startsWith("BRAND"))
		{
			return getBrandedMessage(locale,key,args);
		}

		bundleName = getBundleName(key);
		return formatMessage(locale,useKey,bundleName, key, args);

	}

	private static String getBundleName(String key)
	{
		if(AppUtil.isEmpty(key) || key.length() < 5)
			return key;

		char type = 0;
		char severity = 0;

		String bundleName = "";

		// The type code at index 3 takes precedence over the severity code at index 4. For
		// example, "CORLI_USER_IS_NULL..." has 'L' at index 3 and goes to labels. A key with 'X'
		// at index 3 and 'E' at index 4 goes to errorBundle. 'E' at index 3 or 'R' at index 4 both
		// select errmsgBundle.
		type = key.charAt(3);
		bundleName = bundleForTypeCode(type);
		if(!bundleName.isEmpty())
			return bundleName;

		severity = key.charAt(4);
		bundleName = bundleForSeverityCode(severity);
		// If neither position holds a known code, the key is looked up as a label.
		if(bundleName.isEmpty())
			bundleName = labelBundle;


		return bundleName;
	}

	private static String bundleForTypeCode(char code)
	{
		String bundleName = "";
		switch(code)
		{
		case 'M':
			bundleName = messageBundle;
			break;
		case 'D':
			bundleName = dataBundle;
			break;
		case 'E':
			bundleName = errmsgBundle;
			break;
		case 'L':
			bundleName = labelBundle;
			break;
		case 'I':
			bundleName = infoBundle;
			break;
		}
		return bundleName;
	}

	private static String bundleForSeverityCode(char code)
	{
		String bundleName = "";
		switch(code)
		{
		case 'W':
			bundleName = warnBundle;
			break;
		case 'I':
			bundleName = infoBundle;
			break;
		case 'M':
			bundleName = messageBundle;
			break;
		case 'D':
			bundleName = dataBundle;
			break;
		case 'R':
			bundleName = errmsgBundle;
			break;
		case 'E':
			bundleName = errorBundle;
			break;
		case 'F':
			bundleName = fatalBundle;
			break;
		}
		return bundleName;
	}

	private static String getBrandedMessage(Locale locale, String key, Object[] args)
	{
		String brand = AppProperties.get("app.brand","megha");
		String appMode = AppProperties.get("app.mode");

		// For example, brand "x", mode "server" and key "BRAND_NAME" give "X_SERVER_BRAND_NAME".
		String searchKey = brand+"_"+appMode+"_"+key;
		searchKey = searchKey.toUpperCase();

		// With an Object[] as the fourth argument, this binds to the four-parameter overload
		// without varargs expansion. formatMessage then judges isErrmsg on the prefixed key, so
		// whether error markup appears depends on the brand text.
		return get(locale, brandBundle, searchKey, args);
	}

	/**
	 * Get the message for the given bundle and key in the given language with specified substitutions
	 * resolved.
	 * @param locale Language of the message
	 * @param bundleName Resource bundle name
	 * @param key Message key
	 * @param args Substitution values for the message placeholders
	 * @return The message pertaining to the key in specified locale
	 */
	private static String get(Locale locale, String bundleName, String key, Object... args)
	{
		return formatMessage(locale,false,bundleName,key, args);
	}

	private static String formatMessage(Locale locale,boolean useKey,String bundleName,String key, Object... args)
	{
		ResourceBundle bundle = null;
		if (AppUtil.isEmpty(key))
			return "";

		try
		{
			// A null locale falls back to the AppProperties default. Any failure to load the
			// bundle is swallowed and leaves bundle null.
			if (locale != null)
				bundle = ResourceBundle.getBundle(bundleName,locale);
			else
				bundle = ResourceBundle.getBundle(bundleName,AppProperties.getDefaultLocale());

		}
		catch (Exception ex)
		{
		}

		boolean isErrmsg = false;

		// This uses the same test that routes a key to errmsgBundle. Such messages are wrapped in
		// a red, underlined paragraph with the tag prefix.
		if (errmsgBundle.equals(getBundleName(key)))
			isErrmsg = true;

		// NO KEYS!
		if (bundle == null)
		{
			if (isErrmsg)
			{
				if(useKey)
					return "<p style='color:red'><u>" + MessageTags.getTagPrefix(key) + reconstructKeyFromId(key) + "</u></p>";
				else
					return "<p style='color:red'><u>" + MessageTags.getTagPrefix(key) + key + "</u></p>";
			}
			else
			{
				if(useKey)
					return reconstructKeyFromId(key);
				else
					return key;
			}
		}
		else if (!bundle.containsKey(key))
		{
			// KEY MISSING IN THE REQUESTED CATEGORY; GET IT IN ENGLISH
			bundle = ResourceBundle.getBundle(bundleName,new Locale("en-us"));

			if (!bundle.containsKey(key))
			{
				if (args.length > 0)
				{
					if (isErrmsg)
					{
						if(useKey)
							return "<p style='color:red'><u>" + MessageTags.getTagPrefix(key) + String.format(reconstructKeyFromId(key), args) + "</u></p>";
						else
							return "<p style='color:red'><u>" + MessageTags.getTagPrefix(key) + String.format(key, args) + "</u></p>";
					}
					else
					{
						// When useKey is false, the arguments are dropped and the raw key is
						// returned.
						if(useKey)
							return String.format(reconstructKeyFromId(key), args);
						else
							return key;
					}
				}
				else
				{
					if (isErrmsg)
					{
						if(useKey)
							return "<p style='color:red'><u>" + MessageTags.getTagPrefix(key) + reconstructKeyFromId(key) + "</u></p>";
						else
							return "<p style='color:red'><u>" + MessageTags.getTagPrefix(key) + key + "</u></p>";
					}
					else
					{
						if(useKey)
							return reconstructKeyFromId(key);
						else
							return key;
					}
				}
			}

			// KEY IS PRESENT IN ENGLISH CATEGORY
		}

		String message = null;
		try
		{
			message = bundle.getString(key);
		}
		catch (Exception ex)
		{
			// A failing getString yields the key, or readable text derived from it when useKey is
			// set.
			if(useKey)
				message = reconstructKeyFromId(key);
			else
				message = key;
		}

		if (AppUtil.isEmpty(message))
		{
			if (args.length > 0)
			{
				if (isErrmsg)
				{
					if(useKey)
						return "<p style='color:red'><u>" + MessageTags.getTagPrefix(key) + String.format(reconstructKeyFromId(key), args) + "</u></p>";
					else
						return "<p style='color:red'><u>" + MessageTags.getTagPrefix(key) + key + "</u></p>";
				}
				else
				{
					if(useKey)
						return String.format(reconstructKeyFromId(key), args);
					else
						return key;
				}
			}
			else
			{
				if (isErrmsg)
				{
					if(useKey)
						return "<p style='color:red'><u>" + MessageTags.getTagPrefix(key) + reconstructKeyFromId(key) + "</u></p>";
					else
						return "<p style='color:red'><u>" + MessageTags.getTagPrefix(key) + key + "</u></p>";
				}
				else
				{
					if(useKey)
						return reconstructKeyFromId(key);
					else
						return key;
				}
			}
		}

		if (args != null && args.length > 0)
		{
			try
			{
				if (isErrmsg)
					return "<p style='color:red'><u>" + MessageTags.getTagPrefix(key) + String.format(message, args) + "</u></p>";
				else
					return String.format(message, args);
			}
			catch (Exception ex)
			{
				// formatting failed: append the arguments to the raw message
				for (Object arg: args)
				{
					message = message + "; " + arg;
				}
				return message;
			}
		}

		// Messages are trimmed only on this path, when there are no arguments.
		if (isErrmsg)
			message = "<p style='color:red'><u>" + MessageTags.getTagPrefix(key) + message.trim() + "</u></p>";
		return message.trim();
	}

	/**
	 * Applies only to keys that contain '_' and start with a configured prefix; the first six
	 * characters are dropped. For example, "CORLI_USER_IS_NULL" becomes "User is null". Results of
	 * one or two characters stay lower-case.
	 */
	private static String reconstructKeyFromId(String key)
	{
		if (key.contains("_") && isMessageKey(key))
		{
			String s = key.substring(6);
			// Reverses the &lt;COL&gt; and &lt;EQ&gt; substitutions made by generateKey.
			s = s.replaceAll("<COL>",":").replaceAll("<EQ>","=").replaceAll("_"," ");
			s = s.trim().toLowerCase();
			if(s.length() > 2)
			{
				String firstChar = s.substring(0,1);
				s = firstChar.toUpperCase()+s.substring(1);
			}
			return s;
		}
		return key;
	}

	/**
	 * @param key Message key
	 * @return true if the key is longer than 6 characters and starts with one of
	 * the configured message key prefixes
	 */
	public static boolean isMessageKey(String key)
	{
		if(key != null && key.length() > 6 && messageKeyPrefixes.contains(key.substring(0,3)))
			return true;
		return false;
	}


	/**
	 * Generate message key by concatenating the prefix string and the upper-cased
	 * source text, with spaces replaced by underscores, '=' by &lt;EQ&gt; and ':' by &lt;COL&gt;. E.g., <br>
	 * prefix="MULO_", srcText="Session renewed for 1.5min" <br>
	 * generateKey(prefix, srcText) would be <b>MULO_SESSION_RENEWED_FOR_1.5MIN</b>
	 * @param prefix Key prefix
	 * @param srcText Text to be replaced
	 * @return Message key generated
	 */
	public static String generateKey(String prefix, String srcText)
	{
		// If either argument is empty, srcText is returned unchanged.
		if(AppUtil.isEmpty(prefix) || AppUtil.isEmpty(srcText))
			return srcText;
		srcText = srcText.toUpperCase();
		String key = prefix.concat(
				srcText.replace(" ", "_").replace("=","<EQ>").replace(":","<COL>").replace("\\N", "\\n").replace("\\T", "\\t"));
		return key;
	}

	public static String generateKeyAndReplace(Locale locale,String prefix,String text)
	{
		// The key is generated twice: once to test that it exists and once to fetch it. A missing
		// key returns the original text.
		return AppMessages.exists(generateKey(prefix, text), locale) ? AppMessages.get(locale, generateKey(prefix, text))
				: text;
	}
	/**
	 * Check if a message with the given key exists. If no locale or a null
	 * locale is given, the default locale set in application properties is used.
	 * @param key Message key
	 * @param locales Variable-argument. If specified, has to be first element
	 * @return true if the key exists else false
	 */
	public  static boolean exists(String key, Locale... locales)
	{
		Locale lc = null;

		// Only the first locale is used; any further ones are ignored.
		if(locales.length>0 && locales[0] != null)
			lc = locales[0];
		else
			lc = AppProperties.getDefaultLocale();

		if(AppMessages.exists(lc,key))
			return true;
		else
			return false;
	}

	private static boolean exists(Locale locale, String key)
	{
		if (AppUtil.isEmpty(key)|| key.length() < 5)
			return false;

		String bundleName = getBundleName(key);

		return AppMessages.exists(locale, bundleName, key);

	}
	private static boolean exists(Locale locale,String bundleName, String key)
	{
		ResourceBundle bundle = null;

		if (AppUtil.isEmpty(key))
			return false;

		try
		{
			if (locale != null)
				bundle = ResourceBundle.getBundle(bundleName, locale);
			else
				bundle = ResourceBundle.getBundle(bundleName);
		}
		catch (Exception ex)
		{

		}

		if (bundle == null)
			return false;

		if (bundle.containsKey(key))
			return true;
		else
			return false;
	}



	/**
	 * Get the english version for the given key with specified substitutions
	 * resolved.
	 * @param key Message key
	 * @param args Substitution values for the message placeholders
	 * @return The message pertaining to the key in specified locale
	 */
	public static String getEnglish(String key, Object... args)
	{
		return AppMessages.get(new Locale("en-us"), key, args);
	}

	@SuppressWarnings("unchecked")
	public static HashSet<String> getBundleKeys(String bundleName)
	{
		return (HashSet<String>)ResourceBundle.getBundle(bundleName, AppProperties.getDefaultLocale()).keySet();
	}

	/**
	 * Returns user's Locale object based on the language preference.
	 * @return the user's locale, the default application locale if the user
	 * is unknown, or null if the user has no locale set
	 */
	public static Locale getUserLocale(String userName)
	{
		// An unknown user gets the default application locale. A known user with no locale set
		// gets null.
		UserAccount user = UserAccount.getByName(userName);
		if(user == null)
		{
			AppLogger.info("CORLI_USER_IS_NULL_IN_APPMESSAGE_CLASS_RETURNING_DEFAULT_LOCALE");
			return getDefaultAppLocale();
		}else
		{
			if(user.getLocale() != null)
				return user.getLocale();
		}
		return null;
	}

	public static Locale getBrowserLocale(String acceptLanguageHeader)
	{
		if(acceptLanguageHeader != null)
		{
			// Each call works on its own copy, so one caller's header never changes another's result.
			String language = AppMessages.language;
			if(acceptLanguageHeader.contains(","))
			{
				// Entries are taken in header order, and the first supported one wins; ";q="
				// weights are cut off and ignored. A bare language such as "fr" is mapped through
				// localeCountryMap.
				for(String lc : acceptLanguageHeader.split(","))
				{
					if(lc.contains(";"))
					{
						lc = lc.substring(0,lc.indexOf(";"));
					}
					lc = lc.trim().toLowerCase();

					if(AppMessages.supportedLocales.containsKey(lc))
					{
						language = lc;
						break;
					}else if(!lc.contains("-") && AppMessages.localeCountryMap.containsKey(lc))
					{
						language = AppMessages.localeCountryMap.get(lc);
						break;
					}
				}
			}else
			{
				if(acceptLanguageHeader.contains(";"))
				{
					acceptLanguageHeader = acceptLanguageHeader.substring(0,acceptLanguageHeader.indexOf(";"));
				}
				acceptLanguageHeader = acceptLanguageHeader.toLowerCase();

				if(AppMessages.supportedLocales.containsKey(acceptLanguageHeader))
				{
					language = acceptLanguageHeader;
				}else if(!acceptLanguageHeader.contains("-") && AppMessages.localeCountryMap.containsKey(acceptLanguageHeader))
				{
					language = AppMessages.localeCountryMap.get(acceptLanguageHeader);
				}
			}
			// If no entry matched, this returns the default language.
			return new Locale(language);
		}
		return null;
	}

	/**
	 * default application locale , which contains language as well as country
	 * @return the default locale from the application properties
	 */
	public static Locale getDefaultAppLocale()
	{
		return AppProperties.getDefaultLocale();
	}

	public static String getFlashLocaleEquivalent(String locale)
	{
		// Returns null when the locale has no configured equivalent.
		return flashLocaleEquivalents.get(locale);
	}
}
