package mc.chronantivpn.hu.utils;

import net.md_5.bungee.api.ChatColor;

public class ColorUtils {

    /**
     * Turns '&' colour codes into section signs; null stays null.
     */
    public static String getTranslateAlternateColorCodes(final String text) {
        return text == null ? null : ChatColor.translateAlternateColorCodes('&', text);
    }
}
