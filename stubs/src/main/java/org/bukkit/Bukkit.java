// Paper/Bukkit stand-in: static access to the running server
package org.bukkit;

import org.bukkit.command.CommandSender;

public final class Bukkit {
    /**
     * Assigned directly, lacking the once-only check of Bukkit's setServer.
     */
    static Server server;

    public static OfflinePlayer getOfflinePlayer(String name) { return server.getOfflinePlayer(name); }
    public static CommandSender getConsoleSender() { return server.console; }
    public static boolean dispatchCommand(CommandSender sender, String line) { return server.dispatchCommand(sender, line); }
}
