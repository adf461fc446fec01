/*
 * Rewrites the Western digits 0-9 of a text as the Persian digits U+06F0 to U+06F9, as the app's
 * own messages write them; every other character stays as it is.
 */
package ir.telrolix.englishsongs;

public class ArabicUtil {

    public static String convertDigits(String text) {
        StringBuilder result = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            result.append(c >= '0' && c <= '9' ? (char) ('\u06F0' + (c - '0')) : c);
        }
        return result.toString();
    }
}
