/*
 * Loads user-interface text for one language into a fixed table of 132 numbered slots, and reads
 * the list of available languages into two parallel arrays. loadLanguage first fills every slot
 * with a placeholder and then overwrites the slots named by numeric keys in that language's
 * strings.ini resource, so callers can index strings without null checks. loadLanguageList parses
 * lang.ini by hand, drops comments and lines without a key, and publishes keys[i] and values[i] as
 * matching pairs.
 */
package app.ui;

import java.io.IOException;
import java.util.Vector;

import app.core.KeyValue;
import app.core.SplineResampler;
import app.text.CharSource;

public final class LocaleStrings {
    public static String[] strings = null;
    private static String language = null;
    public static String[] keys = null;
    public static String[] values = null;

    public static void loadLanguage(String language) throws IOException {
        LocaleStrings.language = language;
        // The slot count is fixed. A key outside 0..131, or a key that is not a number, throws
        // inside the read loop below, and that entry is skipped.
        strings = new String[132];

        int index;
        for(index = 0; index < 132; ++index) {
            // Slot 7 starts as "#7", so a string missing from the file shows its index on screen.
            strings[index] = new StringBuffer().append("#").append(Integer.toString(index)).toString();
        }

        SplineResampler reader = new SplineResampler(new StringBuffer().append("/lang/").append(LocaleStrings.language).append("/strings.ini").toString());

        KeyValue entry;
        while((entry = reader.readEntry()) != null) {
            try {
                index = Integer.parseInt(entry.key);
                // If a key appears twice, the later value overwrites the earlier one.
                strings[index] = entry.value;
            } catch (Exception ignored) {
            }
        }

        reader.close();
    }

    public static boolean loadLanguageList() {
        Vector entries = new Vector();

        try {
            CharSource source = CharSource.open("/lang/lang.ini");

            while(source.available() > 0) {
                String line = "";

                while(source.available() > 0) {
                    char ch = source.readChar();
                    if(ch == '\n') {
                        break;
                    }

                    if(ch == '\t') {
                        ch = ' ';
                    }

                    if(ch != '\r') {
                        line = new StringBuffer().append(line).append(ch).toString();
                    }
                }

                // Strip ';' comments
                int commentIndex = line.indexOf(';');
                if(commentIndex >= 0) {
                    line = line.substring(0, commentIndex);
                }

                // Keep only "key=value" lines with a non-empty key
                String trimmed;
                // commentIndex is reused here to hold the position of '='. Requiring it to be
                // above zero drops lines such as "=x" that have no key.
                if ((trimmed = line.trim()).length() > 0
                        && (commentIndex = trimmed.indexOf('=')) > 0) {
                    entries.addElement(trimmed);
                }
            }

            source.close();
        } catch (Exception e) {
            e.printStackTrace();
            // On any read failure, keys and values keep whatever arrays they held before.
            return false;
        }

        values = new String[entries.size()];
        keys = new String[entries.size()];

        for(int i = 0; i < values.length; ++i) {
            String entry = (String)entries.elementAt(i);
            int separatorIndex = entry.indexOf("=");


            keys[i] = entry.substring(0, separatorIndex).trim();
            // Only the first '=' splits the entry, so "en = A=B" gives the key "en" and the value
            // "A=B".
            values[i] = entry.substring(separatorIndex + 1).trim();
        }

        return true;
    }

}
