/*
 * Translates message keys into strings from classpath properties bundles chosen by the locale that
 * Utils reports. translate calls loadBundles, which fills a shared static Hashtable only once. It
 * loads the locale-specific bundle first and then fills any gaps from the default bundle, so
 * locale values take priority.
 */
package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public final class LocalizedStrings {
    private static Hashtable cache = null;
    private static String[] languages = { "en", "de", "es", "pt", "fr", "tr" };

    /**
     * Returns the position of the locale's lowercased two-letter prefix in languages, for example
     * "de_DE" gives 1. It returns -1 when the locale is null, shorter than two characters, or not
     * listed.
     */
    private static int languageIndex() {
        int i = 0;
        String locale = Utils.getLocale();
        if (locale != null && locale.length() >= 2) {
            String loc = locale.substring(0, 2).toLowerCase();
            i = languages.length;

            for(int index = 0; index < i; ++index) {
                if (loc.equals(languages[index])) {
                    return index;
                }
            }

            return -1;
        } else {
            return -1;
        }
    }

    public static String getLanguage() {
        int idx;
        // Both index 0 and -1 fall back to languages[0], so an unlisted locale reports "en".
        return (idx = languageIndex()) > 0 ? languages[idx] : languages[0];
    }

    private static void loadBundles() {
        // A non-null cache means an earlier call finished loading, because a failure resets it to
        // null.
        if (cache != null) {
            return;
        }

        cache = new Hashtable();
        int idx = languageIndex();

        try {
            InputStream is;
            // Index 0 ("en") skips the locale bundle and uses only the default file.
            if (idx > 0) {
                // Locale-specific bundle
                String file = "/resource_" + languages[idx] + ".properties";
                is = (new LocalizedStrings()).getClass().getResourceAsStream(file);

                try {
                    Utils.loadProperties(is, cache);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw new RuntimeException(ex.toString() + ":"
                            + ex.getMessage());
                } finally {
                    is.close();
                }
            }

            // Default bundle
            is = (new LocalizedStrings()).getClass().getResourceAsStream(
                    "/resource.properties");

            try {
                Hashtable temp = new Hashtable();
                Utils.loadProperties(is, temp);

                // Add any missing values from default bundle
                Enumeration keys = temp.keys();

                while(keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();

                    // Keys already loaded from the locale bundle are not overwritten.
                    if (cache.get(key) == null) {
                        cache.put(key, temp.get(key));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new RuntimeException(ex.toString() + ":"
                        + ex.getMessage());
            } finally {
                is.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            cache = null; // loaded again on the next call
            throw new RuntimeException(ex.toString() + ":" + ex.getMessage());
        }
    }

    public static String translate(String key) {
        loadBundles();
        String value = null;

        try {
            value = (String)cache.get(key);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A key with no entry is returned unchanged as its own display text.
        if (value == null) {
            return key;
        } else {
            return(value);
        }
    }
}
