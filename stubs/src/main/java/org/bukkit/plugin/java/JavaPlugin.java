// Stand-in for the Minecraft server's Bukkit API: only what this plug-in calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {

    private File configFile;
    private Logger logger;
    private FileConfiguration config;

    /** Called by the stand-in server that loads the plug-in, before onEnable. */
    public void init(String name, File dataFolder) {
        configFile = new File(dataFolder, "config.yml");
        logger = new Logger(name, null) {
        };
    }

    /** Loads config.yml from the data folder on the first call. */
    public FileConfiguration getConfig() {
        if (config == null) {
            config = FileConfiguration.load(configFile);
        }
        return config;
    }

    public void saveConfig() {
        getConfig().save(configFile);
    }

    public Logger getLogger() {
        return logger;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return null;
    }
}
