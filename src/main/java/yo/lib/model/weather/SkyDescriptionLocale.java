/*
 * Translates comma-separated sky descriptions one token at a time. Each token is split into an
 * optional intensity word, a descriptor, the phenomenon, a postfix and a trailing "In Vicinity",
 * and each piece is translated through LocaleManager. The lookup tables are built lazily. Results
 * are cached per source text until a locale change, whose listener is registered on the first call
 * to get.
 */
package yo.lib.model.weather;

import java.util.HashMap;
import java.util.Map;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.LocaleManager;

/**
 * Translation support for sky descriptions.
 */
public class SkyDescriptionLocale {

    /**
     * Registered with LocaleManager on the first get and never removed.
     */
    private static EventListener onLocaleChange;

    private static Map<String, String> ourPrefix0;
    private static Map<String, String> ourPrefix;
    private static Map<String, String> ourPostfix;
    private static Map<String, String> ourPhenom;

    /**
     * Descriptor expected at the end of a token. At the moment "In Vicinity"
     */
    public static String ourLastDescriptor = "In Vicinity";
    /**
     * Locale key for the last descriptor.
     */
    public static String ourLastDescriptorKey = "In Vicinity";


    /**
     * Cache from source text to localized text. A null description maps to null, which looks like
     * a miss, so it is recomputed on each call.
     */
    private static HashMap<String, String> ourTextToLocalMap = new HashMap<>();

    /**
     * Results are cached until the locale changes.
     * @param sourceDescription Description as it was given by met service.
     * @return localized Description
     */
    public static String get(String sourceDescription) {
        if (onLocaleChange == null) {
            onLocaleChange = new EventListener() {
                @Override
                public void onEvent(Event e) {
                    ourTextToLocalMap.clear();
                }
            };
            LocaleManager.dispatcher.add(onLocaleChange);
        }
        String localCaption = ourTextToLocalMap.get(sourceDescription);
        if (localCaption == null) {
            localCaption = getImpl(sourceDescription);
            ourTextToLocalMap.put(sourceDescription, localCaption);
        }
        return localCaption;
    }

    private static String getImpl(String sourceDescription) {

        if (sourceDescription != null) {
            // "Light Rain, Mist" splits into "Light Rain" and " Mist". Each is localized (leading
            // space trimmed) and joined again with ", ".
            String[] tokens = sourceDescription.split(",");
            sourceDescription = "";
            String sep = ", ";
            for (int i = 0; i < tokens.length; i++) {
                String token = getLocalToken(tokens[i]);
                if (!"".equals(sourceDescription)) sourceDescription += sep;
                sourceDescription += token;
            }
        }
        return sourceDescription;
    }

    /**
     * Strips pieces in a fixed order: intensity prefix, descriptor prefix, trailing "In Vicinity",
     * then the postfix. The rest must exactly match a phenomenon key. For example, "Heavy Freezing
     * Rain Showers In Vicinity" leaves "Rain", with "Shower" as the postfix key.
     */
    private static String getLocalToken(String token) {
        String localPrefix0 = null;
        token = token.trim();
        // trying to find the prefix0 descriptor and remove it from token

        Map<String, String> prefix0Map = getPrefix0Map();
        for (String key : prefix0Map.keySet()) {
            // Only a match at the start of the token counts. The first matching key in the map's
            // iteration order is stripped, even when it has no translation, in which case the key
            // itself is shown.
            if (token.indexOf(key) == 0) {
                String s = prefix0Map.get(key);
                String ss = LocaleManager.translate(s);
                if (ss != null) s = ss;
                else s = key;
                localPrefix0 = s;
                token = token.substring(key.length()).trim();
                break;
            }
        }

        // trying to find the prefix descriptor and remove it from token
        String localPrefix = null;
        Map<String, String> prefixMap = getPrefixMap();
        for (String key : prefixMap.keySet()) {
            if (token.indexOf(key) == 0) {
                String s = prefixMap.get(key);
                String ss = LocaleManager.translate(s);
                if (ss != null) s = ss;
                else s = key;
                localPrefix = s;
                token = token.substring(key.length()).trim();
                break;
            }
        }

        String localPostfix = null;
        String localSuffix = null;
        int i = token.lastIndexOf(ourLastDescriptor);
        // The descriptor is stripped only when it ends the token. If its key has no translation,
        // the suffix is dropped from the result.
        if ((i == token.length() - ourLastDescriptor.length()) && i != -1) {
            localSuffix = LocaleManager.translate(ourLastDescriptorKey);
            token = token.substring(0, i).trim();
        }

        if (!"Snow Showers".equals(token)) {
            // "Snow Showers" is translated as a whole, without splitting off the postfix
            Map<String, String> postfixMap = getPostfixMap();
            for (String key : postfixMap.keySet()) {
                i = token.lastIndexOf(key);
                // i != 0 keeps a bare "Showers" or "Drizzle" token whole, so it is looked up as a
                // phenomenon instead of being left empty.
                if ((float) i == token.length() - key.length() && i != -1 && i != 0) {

                    String s = postfixMap.get(key);
                    token = token.substring(0, i).trim();
                    String ss = LocaleManager.translate(s);
                    if (ss != null) s = ss;
                    else s = key;
                    localPostfix = s;
                    break;
                }
            }
        }

        String localPhenom;
        String phenomKey;
        Map<String, String> phenomMap = getPhenomMap();
        // Phenomena are looked up by exact text. An unknown token, or one whose key has no
        // translation, stays in its source wording, and the unknown case is logged.
        phenomKey = phenomMap.get(token);
        if (phenomKey != null) {
            localPhenom = LocaleManager.translate(phenomKey);
            if (localPhenom != null) token = localPhenom;
        } else {
            Log2.error("LocalSkyDescription. Unexpected phenom: \"" + "" + "\", token: \"" + token + "\", key=" + phenomKey);
        }

        // Pieces are joined with single spaces in the order intensity, descriptor, phenomenon,
        // postfix, vicinity.
        String result = "";
        if (localPrefix0 != null) result += localPrefix0 + " ";
        if (localPrefix != null) result += localPrefix + " ";
        result += token;
        if (localPostfix != null) result = result + " " + localPostfix;
        if (localSuffix != null) result = result + " " + localSuffix;
        return result;
    }

    public static Map<String, String> getPrefix0Map() {
        if (ourPrefix0 == null) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("Light", "Light");
            map.put("Heavy", "Heavy");
            ourPrefix0 = map;
        }
        return ourPrefix0;
    }

    public static Map<String, String> getPrefixMap() {
        if (ourPrefix == null) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("Shallow", "Shallow");
            map.put("Partial", "Partial");
            map.put("Patches", "Patches");
            map.put("Freezing", "Freezing");
            map.put("Blowing", "Blowing");
            map.put("Low Drifting", "Low Drifting");
            ourPrefix = map;
        }
        return ourPrefix;
    }

    public static Map<String, String> getPostfixMap() {
        if (ourPostfix == null) {
            HashMap<String, String> map = new HashMap<String, String>();
            // The value "Shower" is the locale key, while "Showers" is the text matched in the
            // description.
            map.put("Showers", "Shower");
            map.put("Drizzle", "Drizzle");
            ourPostfix = map;
        }
        return ourPostfix;
    }

    public static Map<String, String> getPhenomMap() {
        if (ourPhenom == null) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("Clear", "Clear");
            map.put("Fair", "Fair");
            map.put("Cloudy", "Cloudy");
            // Map values are locale keys, so different source texts can share one: "Overcast" is
            // shown as "Cloudy", and three spellings lead to "Rain And Thunder".
            map.put("Overcast", "Cloudy");
            map.put("Rain", "Rain");
            map.put("Sleet", "Sleet");
            map.put("Snow", "Snow");
            map.put("Showers", "Shower");
            map.put("Hail", "Hail");
            map.put("Thunderstorm", "Thunderstorm");
            map.put("Fog", "Fog");
            map.put("Mist", "Mist");
            map.put("Smoke", "Smoke");
            map.put("Sand", "Sand");
            map.put("Haze", "Haze");
            map.put("Spray", "Spray");
            map.put("Drizzle", "Drizzle");
            map.put("Snow And Thunder", "Snow And Thunder");
            map.put("Thunderstorm Rain", "Rain And Thunder");
            map.put("Thunderstorms and Rain", "Rain And Thunder");
            map.put("Sleet Showers", "Sleet Showers");
            map.put("Snow Showers", "Snow Showers");
            map.put("Partly Cloudy", "Partly Cloudy");
            map.put("Mostly Cloudy", "Mostly Cloudy");
            map.put("Showers With Thunder", "Shower With Thunder");
            map.put("Rain And Thunder", "Rain And Thunder");
            map.put("Snow Grains", "Snow Grains");
            map.put("Ice Crystals", "Ice Crystals");
            map.put("Ice Pellets", "Ice Pellets");
            map.put("Small Hail", "Small Hail");
            map.put("Unknown Precipitation", "Unknown Precipitation");
            map.put("Volkanic Ash", "Volkanic Ash");
            map.put("Widespread Dust Haze", "Widespread Dust Haze");
            map.put("Well Developed Dust / Sand Whirls", "Sand Whirls");
            map.put("Scattered Clouds", "Scattered Clouds");
            ourPhenom = map;
        }
        return ourPhenom;
    }


}
