/*
 * Builds random strings of a given length from a fixed character table, sharing one Random across
 * calls.
 */
package app.printing;

import java.util.Random;

public class RandomStrings {
    private static char[] alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();
    private static Random random = new Random();

    public static String generate(int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            // nextInt(36) picks only from the first 36 characters, the digits and upper-case
            // letters.
            sb.append(alphabet[random.nextInt(36)]);
        }
        return sb.toString();
    }
}
