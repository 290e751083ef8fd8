package rs.lib.locale;

import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Log2;
import rs.lib.event.ChangeNotifier;
import rs.lib.json.JsonUtil;
import rs.lib.util.StringUtils;

/**
 * Holds the loaded string tables per locale name and the current locale, and tells listeners
 * through dispatcher when the locale changes.
 */
public class LocaleManager {
    public static ChangeNotifier dispatcher = new ChangeNotifier();
    private static HashMap<String, Map<String, String>> stringsByLocale = new HashMap<String, Map<String, String>>();
    private static String defaultLocale = "en_US";
    private static String currentLocale = "en";
    private static boolean localeApplied = false;

    public static boolean rightToLeft = false;
    public static boolean rtlLanguage = false;

    /**
     * Translates the given key to current locale
     *
     * @param key key
     * @return String translated value for the given key if not found returns key
     */
    public static String translate(String key){
        // A key missing or empty in both the current locale and "en" comes back as the key itself,
        // so the result is never null for a non-null key.
        String result = lookup(key);
        if (TextUtils.isEmpty(result)){
            result = key;
        }
        return result;
    }

    /**
     * Translates the given key and fills its "{n}" placeholders, the same as format.
     */
    public static String translate(String key, String[] args){
        return format(key, args);
    }

    /**
     * Looks for the given key in the current locale
     *
     * @param key key
     * @return String translated value for the given key if not found returns null
     */
    public static String lookup(String key){
        String result = null;
        // An empty string counts as missing, so such entries fall through to the "en" table.
        Map<String, String> strings = stringsByLocale.get(currentLocale);
        if (strings != null){
            result = strings.get(key);
        }
        if (TextUtils.isEmpty(result)){
            // The fallback is always the "en" table, not defaultLocale.
            strings = stringsByLocale.get("en");
            if (strings != null){
                result = strings.get(key);
            }
        }
        return result;
    }

    /**
     * Formats the locale value specified by the 'key' argument - takes the locale value and replaces bracketed expressions
     * with the values from 'args'
     *
     * @param key locale key
     * @param args values for the bracketed expressions
     * @return formatted value
     */
    public static String format(String key, String... args){
        // Placeholders are "{n}" with a zero-based decimal index. For example "{0} of {1}" with
        // args "3" and "5" gives "3 of 5", and "{12}" takes args[12].
        String value = translate(key);

        int length = value.length();
        String index = "";
        String result = "";
        int mode = 0;
        for(int i = 0; i < length; i++) {
            String ch = value.substring(i, i + 1);
            int digit = -1;
            try {
                digit = Integer.parseInt(ch);
            }
            catch (NumberFormatException e) {
            }
            // Inside braces, digits add to the index. A character that is neither a digit nor "}"
            // ends placeholder mode and is copied as plain text, so "{a}" gives "a}".
            if (mode == 1) {
                if (digit != -1) {
                    index = index + digit;
                    continue;
                }
                else if ("}".equals(ch)) {
                    // An empty "{}" fails to parse and stays -1, so it is logged like an
                    // out-of-range index.
                    int argIndex = -1;
                    try {
                        argIndex = Integer.parseInt(index);
                    }
                    catch (NumberFormatException e) {
                    }
                    // A bad or out-of-range index is logged and the placeholder is left out of the
                    // result.
                    if (argIndex < 0 || argIndex + 1 > args.length) {
                        Log2.logError("Unexpected index value, index=" + argIndex + ", arguments.length=" +
                                args.length + ", key=" + key);
                        index = "";
                    }
                    else {
                        result = result + args[argIndex];
                        index = "";
                        mode = 0;
                        continue;
                    }
                    mode = 0;
                    continue;
                }
            }
            // Every "{" is dropped from the output, so there is no way to write a literal brace.
            if ("{".equals(ch))
                mode = 1;
            else {
                result = result + ch;
                mode = 0;
            }
        }
        return result;
    }

    /**
     * Sets locale as current
     *
     * @param name name of the locale in the form "ru" or "ru-RU"
     */
    public static void setLocale(String name) {
        currentLocale = name;
        localeApplied = true;
        // Only a hyphen at position 2 is split off. "ar-SA" becomes "ar" and counts as
        // right-to-left, while "ar_SA" stays whole and does not.
        String language = getLanguage(name);
        rtlLanguage = StringUtils.isEqual(language, "ar") || StringUtils.isEqual(language, "fa");
        rightToLeft = rtlLanguage;
        // Listeners are notified after all fields are updated, so they read the new locale and
        // direction.
        dispatcher.dispatch(null);
    }

    /**
     * Loads all locale key-value pairs from a resource identified by 'path' argument.
     * The resource must contain correct json string of type: '{key1: "value1", key2: "value2" ... }
     * @param path asset path
     * @param locale name of locale to load
     */
    public static void loadLocale(String path, String locale){
        // If reading or parsing fails, the error is logged and any table already loaded for this
        // locale is kept.
        JSONObject json = null;
        try {
            json = JsonUtil.readFromAsset(path);
        } catch (IOException e){
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json == null){
            Log2.logError("locale was not found, path=" + path);
        } else {
            try {
                putStrings(locale, json);
            } catch (JSONException e){
                e.printStackTrace();
            }
        }

    }

    public static String getLocale() {
        return currentLocale;
    }

    public static void setDefaultLocale(String value) {
        defaultLocale = value;
    }

    public static String getDefaultLocale() {
        return defaultLocale;
    }

    public static String getLanguage(String locale){
        // Null and "" are returned unchanged. "ru-RU" gives "ru", while "fil-PH" has no hyphen at
        // 2 and is returned whole.
        if (locale == null || locale.equals("") || locale.indexOf("-") != 2){
            return locale;
        }
        return locale.substring(0,2);
    }

    public static void putStrings(String locale, JSONObject json) throws JSONException {
        Map<String, String> strings =  parseStrings(json);
        // Replaces the whole table for this locale, with no merge into earlier keys.
        stringsByLocale.put(locale, strings);
    }

    private static Map<String, String> parseStrings(JSONObject json) throws JSONException{
        HashMap<String, String> strings = new HashMap<String, String>();
        String key;
        String value;
        for(Iterator iter = json.keys(); iter.hasNext();){
            key = (String)iter.next();
            Object valueObj = json.get(key);
            // Only string values are kept. Numbers, booleans, arrays and nested objects are
            // skipped.
            if (valueObj instanceof String){
                value = (String)valueObj;
                strings.put(key, value);
            }
        }
        return strings;
    }

    public static boolean isEnglishUs() {
        return ("en-US".equals(getDefaultLocale()));
    }

    public static boolean isBritishEnglish() {
        String locale = getDefaultLocale();
        return ("en-UK".equals(locale) || "en-GB".equals(locale));
    }

    public static boolean isRussianOrUkrainian(){
        boolean result = false;
        // Checks defaultLocale, not the current locale.
        String languageCode = getLanguage(getDefaultLocale());
        if (languageCode != null) {
            languageCode = languageCode.toLowerCase(Locale.getDefault());
            result = "ru".equals(languageCode) || "uk".equals(languageCode);
        }
        return result;
    }

    public static boolean isFinnish(){
        String languageCode = getLanguage(getDefaultLocale());
        if (languageCode == null) return false;
        return "fi".equals(languageCode.toLowerCase(Locale.getDefault()));
    }

    public static boolean isLocaleSet() {
        return localeApplied;
    }

    public static String getFinishLabel() {
        String language = getLanguage(currentLocale);
        // English and Russian use the "Done" key. Every other language uses "Finish".
        if ("en".equals(language) || "ru".equals(language)){
            return translate("Done");
        } else {
            return translate("Finish");
        }
    }
}
