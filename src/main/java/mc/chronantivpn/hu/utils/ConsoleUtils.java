package mc.chronantivpn.hu.utils;

/**
 * Writes one line to the console of either host, with its colour codes translated.
 */
public class ConsoleUtils {

    public static void sendInfo(final String text) {
        System.out.println(ColorUtils.getTranslateAlternateColorCodes(text));
    }

    public static void sendError(final String text) {
        System.err.println(ColorUtils.getTranslateAlternateColorCodes(text));
    }
}
