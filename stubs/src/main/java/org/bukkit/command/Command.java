// Paper/Bukkit stand-in: a command that plugin.yml declares
package org.bukkit.command;

public class Command {
    /**
     * Null until set, unlike Bukkit's PluginCommand, whose executor starts as its plug-in.
     */
    private TabExecutor executor;

    public void setExecutor(TabExecutor executor) { this.executor = executor; }
    public TabExecutor getExecutor() { return executor; }
}
