/*
 * Implements the /redeemcode admin command: after one redeem.admin check it routes the first
 * argument to reload, info, create, addcmd or reset. The info, create and addcmd paths read and
 * edit the plugin's in-memory codes configuration and write it back to codes.yml. Reset instead
 * goes through the database and reports its result from a main-thread task. Code names are
 * upper-cased for YAML lookups and lower-cased for the database, matching how RedeemCommand stores
 * them.
 */
package com.miledex.redeemCode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RedeemAdminCommand implements TabExecutor {
    private final RedeemCode plugin;
    private final DatabaseManager db;

    public RedeemAdminCommand(RedeemCode plugin, DatabaseManager db) {
        this.plugin = plugin;
        this.db = db;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // The permission check covers every subcommand, reload included.
        if (!sender.hasPermission("redeem.admin")) {
            sender.sendMessage(MessageUtil.parseRaw("<red>You do not have permission to use this command."));
            return true;
        }

        if (args.length == 0) {
            sendHelpMessage(sender);
            return true;
        }

        // Lower-casing makes subcommand names case-insensitive; unknown names fall through to the
        // help text.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "reload":
                plugin.reloadFiles();
                sender.sendMessage(MessageUtil.parse(plugin.getLang(), "reload_success"));
                break;

            case "info":
                if (args.length < 2) {
                    sender.sendMessage(MessageUtil.parseRaw("<red>Usage: /redeemcode info <code>"));
                    return true;
                }
                // Code arguments are upper-cased because codes.yml keys are looked up in upper
                // case, so info vip finds codes.VIP.
                showCodeInfo(sender, args[1].toUpperCase());
                break;

            case "create":
                if (args.length < 2) {
                    sender.sendMessage(MessageUtil.parseRaw("<red>Usage: /redeemcode create <code>"));
                    return true;
                }
                createCode(sender, args[1].toUpperCase());
                break;

            case "addcmd":
                if (args.length < 3) {
                    sender.sendMessage(MessageUtil.parseRaw("<red>Usage: /redeemcode addcmd <code> <command...>"));
                    return true;
                }
                addCommandToCode(sender, args[1].toUpperCase(), buildString(args, 2));
                break;

            case "reset":
                if (args.length < 3) {
                    sender.sendMessage(MessageUtil.parseRaw("<red>Usage: /redeemcode reset <player> <code>"));
                    return true;
                }
                // The player name is passed unchanged; only the code is normalised.
                resetPlayerCode(sender, args[1], args[2].toUpperCase());
                break;

            default:
                sendHelpMessage(sender);
                break;
        }
        return true;
    }

    private void sendHelpMessage(CommandSender sender) {
        sender.sendMessage(MessageUtil.parseRaw("<gold>--- RedeemCode Admin Help ---"));
        sender.sendMessage(MessageUtil.parseRaw("<yellow>/redeemcode reload <gray>- Reloads config files"));
        sender.sendMessage(MessageUtil.parseRaw("<yellow>/redeemcode info <code> <gray>- View code details"));
        sender.sendMessage(MessageUtil.parseRaw("<yellow>/redeemcode create <code> <gray>- Creates a basic code"));
        sender.sendMessage(MessageUtil.parseRaw("<yellow>/redeemcode addcmd <code> <cmd> <gray>- Adds a command to a code"));
        sender.sendMessage(MessageUtil.parseRaw("<yellow>/redeemcode reset <player> <code> <gray>- Resets player usage"));
    }

    private void showCodeInfo(CommandSender sender, String code) {
        FileConfiguration codes = plugin.getCodes();
        String path = "codes." + code;

        if (!codes.contains(path)) {
            sender.sendMessage(MessageUtil.parseRaw("<red>Code '" + code + "' does not exist."));
            return;
        }

        sender.sendMessage(MessageUtil.parseRaw("<gold>--- Info for: <aqua>" + code + " <gold>---"));
        // Shows -1 when the key is absent, which means no limit, since RedeemCommand skips the
        // global check for -1.
        sender.sendMessage(MessageUtil.parseRaw("<yellow>Max Global Uses: <white>" + codes.getInt(path + ".max-global-uses", -1)));
        // None appears only when the key is absent; a code made by create has an empty permission
        // and shows an empty value.
        sender.sendMessage(MessageUtil.parseRaw("<yellow>Permission: <white>" + codes.getString(path + ".permission", "None")));

        List<String> commands = codes.getStringList(path + ".rewards.commands");
        sender.sendMessage(MessageUtil.parseRaw("<yellow>Commands (" + commands.size() + "):"));
        for (String cmd : commands) {
            sender.sendMessage(MessageUtil.parseRaw(" <gray>- " + cmd));
        }
    }

    private void createCode(CommandSender sender, String code) {
        FileConfiguration codes = plugin.getCodes();
        String path = "codes." + code;

        // Refuses duplicates so an existing code's rewards are never overwritten.
        if (codes.contains(path)) {
            sender.sendMessage(MessageUtil.parseRaw("<red>Code already exists!"));
            return;
        }

        // These defaults give an unlimited, permission-free code with no commands and one chat
        // message naming the code.
        codes.set(path + ".max-global-uses", -1);
        codes.set(path + ".permission", "");
        codes.set(path + ".rewards.commands", new ArrayList<String>());
        codes.set(path + ".rewards.messages", List.of("<green>You redeemed " + code + "!"));

        // The new code stays in the in-memory configuration even if the save fails, so it can be
        // redeemed until a reload replaces the configuration from disk.
        saveCodesConfig(sender);
        sender.sendMessage(MessageUtil.parseRaw("<green>Successfully created basic code: <aqua>" + code));
    }

    private void addCommandToCode(CommandSender sender, String code, String cmdString) {
        FileConfiguration codes = plugin.getCodes();
        String path = "codes." + code;

        if (!codes.contains(path)) {
            sender.sendMessage(MessageUtil.parseRaw("<red>Code does not exist!"));
            return;
        }

        // The list is read, extended and set back so the new command runs after the existing ones;
        // the same command may be added more than once.
        List<String> commands = codes.getStringList(path + ".rewards.commands");
        commands.add(cmdString);
        codes.set(path + ".rewards.commands", commands);

        saveCodesConfig(sender);
        sender.sendMessage(MessageUtil.parseRaw("<green>Added command to <aqua>" + code + "<green>: " + cmdString));
    }

    private void resetPlayerCode(CommandSender sender, String targetName, String code) {
        // Looks the player up by name, so the target need not be online.
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
        if (target.getUniqueId() == null) {
            sender.sendMessage(MessageUtil.parse(plugin.getLang(), "player_not_found"));
            return;
        }

        // Redemptions are stored under the lower-case code
        db.removeRedemption(target.getUniqueId(), code.toLowerCase()).thenAccept(wasRemoved -> {
            // The database answers on its own schedule; the reply is moved onto the main thread
            // before messaging the sender.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (wasRemoved) {
                    // reset_success receives %code% and %player%, while reset_not_used receives
                    // only %player%.
                    sender.sendMessage(MessageUtil.parse(plugin.getLang(), "reset_success", "%code%", code, "%player%", target.getName()));
                } else {
                    sender.sendMessage(MessageUtil.parse(plugin.getLang(), "reset_not_used", "%player%", target.getName()));
                }
            });
        });
    }

    private void saveCodesConfig(CommandSender sender) {
        try {
            // Writes the whole in-memory codes configuration, replacing any hand edits made to the
            // file since the last load or reload.
            plugin.getCodes().save(new File(plugin.getDataFolder(), "codes.yml"));
        } catch (IOException e) {
            sender.sendMessage(MessageUtil.parseRaw("<red>Failed to save codes.yml! Check console."));
            // Failure is reported both to the sender and to the server log.
            plugin.getLogger().severe("Failed to save codes.yml: " + e.getMessage());
        }
    }

    private String buildString(String[] args, int start) {
        StringBuilder builder = new StringBuilder();
        for (int i = start; i < args.length; i++) {
            // Adds a space after every argument except the last: for addcmd VIP give %player%
            // diamond from index 2 it yields "give %player% diamond" with no trailing space.
            builder.append(args[i]).append(i == args.length - 1 ? "" : " ");
        }
        return builder.toString();
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (args.length == 1) {
            return List.of("reload", "info", "create", "addcmd", "reset");
        } else if (args.length == 2 && (args[0].equalsIgnoreCase("info") || args[0].equalsIgnoreCase("addcmd")) || args.length == 3 && args[0].equalsIgnoreCase("reset")) {
            if (plugin.getCodes().getConfigurationSection("codes") != null) {
                // Keys are returned as stored, without filtering by what has been typed so far.
                return new ArrayList<>(plugin.getCodes().getConfigurationSection("codes").getKeys(false));
            }
        }
        return Collections.emptyList();
    }
}
