/*
 * Plugin entry point that writes default lang.yml and codes.yml on first run, keeps them loaded in
 * memory for both commands, and owns the database manager from enable to disable. onEnable loads
 * files before the database and commands because both command classes read this state. reloadFiles
 * swaps in fresh configurations and refreshes the message prefix.
 */
package com.miledex.redeemCode;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class RedeemCode extends JavaPlugin {
    private DatabaseManager dbManager;
    private FileConfiguration lang;
    private File langFile;
    private FileConfiguration codes;
    private File codesFile;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        loadCustomFiles();

        dbManager = new DatabaseManager(this);
        dbManager.connect();

        // RedeemCommand reads the cooldown from config.yml while it is being built, so
        // saveDefaultConfig must already have run.
        getCommand("redeem").setExecutor(new RedeemCommand(this, dbManager));
        getCommand("redeemcode").setExecutor(new RedeemAdminCommand(this, dbManager));
    }

    @Override
    public void onDisable() {
        if (dbManager != null) {
            dbManager.disconnect();
        }
    }

    public void loadCustomFiles() {
        langFile = new File(getDataFolder(), "lang.yml");
        if (!langFile.exists()) {
            saveResource("lang.yml", false);
        }
        lang = YamlConfiguration.loadConfiguration(langFile);
        // Must follow loading lang so messages sent afterwards carry the configured prefix.
        MessageUtil.load(lang);

        codesFile = new File(getDataFolder(), "codes.yml");
        if (!codesFile.exists()) {
            saveResource("codes.yml", false);
        }
        codes = YamlConfiguration.loadConfiguration(codesFile);
    }

    public void reloadFiles() {
        reloadConfig();
        // Reuses the File objects set by loadCustomFiles, so that method must have run first.
        lang = YamlConfiguration.loadConfiguration(langFile);
        codes = YamlConfiguration.loadConfiguration(codesFile);
        MessageUtil.load(lang);
    }

    public FileConfiguration getLang() { return lang; }
    public FileConfiguration getCodes() { return codes; }
}
