/*
 * Turns language-file text into Adventure components with MiniMessage, always putting the shared
 * prefix in front; the prefix stays empty until load has run.
 */
package com.miledex.redeemCode;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.configuration.file.FileConfiguration;

public class MessageUtil {
    private static final MiniMessage mm = MiniMessage.miniMessage();
    private static String prefix = "";

    public static void load(FileConfiguration lang) {
        prefix = lang.getString("prefix", "<dark_gray>[<gold>RedeemCode<dark_gray>] <reset>");
    }

    public static Component parse(FileConfiguration lang, String path, String... replacements) {
        String msg = lang.getString("messages." + path, "<red>Missing translation: " + path);
        // Replacements come as key, value pairs, applied in order to every occurrence, so
        // ("%code%", "VIP") turns "Used %code%" into "Used VIP"; an odd count throws on the last
        // key.
        for (int i = 0; i < replacements.length; i += 2) {
            msg = msg.replace(replacements[i], replacements[i + 1]);
        }
        return mm.deserialize(prefix + msg);
    }

    public static Component parseRaw(String text) {
        return mm.deserialize(prefix + text);
    }
}
