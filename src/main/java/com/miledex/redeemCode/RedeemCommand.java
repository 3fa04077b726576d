/*
 * Handles a player's /redeem. It checks that the code exists in codes.yml and that the player
 * holds its permission, then applies a per-player cooldown. After that it asks the database in
 * turn for the global use count, for this player's past use and finally to record the redemption.
 * Only once the record succeeds are the code's console commands and messages run, back on the
 * server's main thread.
 */
package com.miledex.redeemCode;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RedeemCommand implements TabExecutor {
    private final RedeemCode plugin;
    private final DatabaseManager db;
    /**
     * Maps a player to the time in milliseconds when their cooldown ends; entries drop out by
     * themselves once the cache expiry passes.
     */
    private final Cache<UUID, Long> cooldowns;

    public RedeemCommand(RedeemCode plugin, DatabaseManager db) {
        this.plugin = plugin;
        this.db = db;

        int cooldownSeconds = plugin.getConfig().getInt("cooldown", 5);
        // The expiry is fixed at the value read here, while the stored end time rereads the
        // setting on each use, so after a reload the shorter of the two decides when a player may
        // try again.
        this.cooldowns = Caffeine.newBuilder()
                .expireAfterWrite(cooldownSeconds, TimeUnit.SECONDS)
                .build();
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageUtil.parse(plugin.getLang(), "only_players"));
            return true;
        }

        if (args.length != 1) {
            player.sendMessage(MessageUtil.parseRaw("<red>Usage: /redeem <code>"));
            return true;
        }

        String inputCode = args[0].toUpperCase();
        UUID uuid = player.getUniqueId();

        FileConfiguration codesConfig = plugin.getCodes();
        String path = "codes." + inputCode;

        if (!codesConfig.contains(path)) {
            player.sendMessage(MessageUtil.parse(plugin.getLang(), "invalid_code"));
            return true;
        }

        String requiredPerm = codesConfig.getString(path + ".permission", "");
        // An empty or absent permission lets anyone use the code.
        if (!requiredPerm.isEmpty() && !player.hasPermission(requiredPerm)) {
            player.sendMessage(MessageUtil.parse(plugin.getLang(), "no_permission_code"));
            return true;
        }

        Long cooldownEnd = cooldowns.getIfPresent(uuid);
        if (cooldownEnd != null) {
            // Whole seconds rounded down: with 4.7 s left the player sees 4, and with under one
            // second left remaining is 0, so the attempt goes through.
            long remaining = (cooldownEnd - System.currentTimeMillis()) / 1000;
            if (remaining > 0) {
                player.sendMessage(MessageUtil.parse(plugin.getLang(), "cooldown", "%time%", String.valueOf(remaining)));
                return true;
            }
        }
        // The cooldown starts on every attempt that reaches this point, including ones later
        // refused for usage limits or an earlier redemption.
        cooldowns.put(uuid, System.currentTimeMillis() + (plugin.getConfig().getInt("cooldown", 5) * 1000L));

        int maxGlobalUses = codesConfig.getInt(path + ".max-global-uses", -1);

        // Check global usage limit, then whether this player already redeemed the code
        db.getGlobalUses(inputCode.toLowerCase()).thenAccept(globalUses -> {
            // A limit of -1 means unlimited; with a limit of 10 and 10 recorded uses the code is
            // refused.
            if (maxGlobalUses != -1 && globalUses >= maxGlobalUses) {
                player.sendMessage(MessageUtil.parse(plugin.getLang(), "max_uses_reached"));
                return;
            }

            db.hasRedeemed(uuid, inputCode.toLowerCase()).thenAccept(hasRedeemed -> {
                if (hasRedeemed) {
                    player.sendMessage(MessageUtil.parse(plugin.getLang(), "already_used"));
                    return;
                }

                // Record the redemption first; it is refused when others took the last use meanwhile
                db.addRedemption(uuid, inputCode.toLowerCase(), maxGlobalUses).thenAccept(added -> {
                    if (!added) {
                        player.sendMessage(MessageUtil.parse(plugin.getLang(), "max_uses_reached"));
                        return;
                    }

                    // Sync execution back into the main thread to dispatch commands safely
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        // Execute YAML commands
                        List<String> commands = codesConfig.getStringList(path + ".rewards.commands");
                        for (String cmd : commands) {
                            // Each command runs as the console with %player% replaced by the
                            // redeemer's name, so "give %player% diamond" gives diamonds to
                            // whoever redeemed.
                            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.replace("%player%", player.getName()));
                        }

                        // Show YAML messages
                        List<String> messages = codesConfig.getStringList(path + ".rewards.messages");
                        for (String msg : messages) {
                            player.sendMessage(MessageUtil.parseRaw(msg.replace("%player%", player.getName())));
                        }

                        player.sendMessage(MessageUtil.parse(plugin.getLang(), "redeem_success"));
                    });
                });
            });
        });

        return true;
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // No suggestions are offered, so tab completion never lists code names to players.
        return Collections.emptyList();
    }
}
