/*
 * A Bukkit plugin that stores named player home locations in a MySQL table and provides four
 * commands: set a home, teleport to it, delete it and list all homes, plus tab completion of home
 * names. onEnable writes default config entries, reads the database settings into fields,
 * colour-translates chat messages into a map and creates the table. Every command handler and the
 * tab completer first call openConnection, which replaces the shared connection field, and then
 * query by the sender's player name. Errors are caught in each handler, shown to the player and
 * logged, and onDisable closes whichever connection is current.
 */
package alrerix.multiplehomes;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class MultipleHomes extends JavaPlugin {

    /**
     * Shared by every handler. Each openConnection call closes the previous instance, and closing
     * a JDBC connection also closes the statements and result sets made from it.
     */
    private Connection connection;
    private String host;
    private String database;
    private String username;
    private String password;
    private int port;
    /**
     * Maps each key in the messages config section to its text, with & colour codes already
     * translated. For example, "&aHome set successfully!" becomes green text. A key that is not
     * present yields null.
     */
    private Map<String, String> messages;

    @Override
    public void onEnable() {
        // addDefault only fills keys missing from config.yml. copyDefaults(true) followed by
        // saveConfig writes them out, so a first run produces a file with placeholder credentials
        // to edit.
        FileConfiguration config = getConfig();
        config.addDefault("database.host", "host");
        config.addDefault("database.port", 3306);
        config.addDefault("database.database", "database");
        config.addDefault("database.username", "username");
        config.addDefault("database.password", "password");
        config.options().copyDefaults(true);
        saveConfig();

        // These are read after the defaults are registered, so an unset key gives the placeholder
        // value rather than null, and the port falls back to 3306.
        host = config.getString("database.host");
        port = config.getInt("database.port");
        database = config.getString("database.database");
        username = config.getString("database.username");
        password = config.getString("database.password");

        messages = new HashMap<>();
        // On a first run the section does not exist, so it is created to give the message defaults
        // a place to attach.
        ConfigurationSection messagesSection = config.getConfigurationSection("messages");
        if (messagesSection == null) {
            messagesSection = config.createSection("messages");
        }
        
        // The defaults use & colour codes and the %error% and %homes% placeholders, which the
        // command handlers replace with text.
        messagesSection.addDefault("sethome", "&aHome set successfully!");
        messagesSection.addDefault("sethome-name", "&cPlease enter a name for your home.");
        messagesSection.addDefault("home-exists", "&cYou already have a home with that name set.");
        messagesSection.addDefault("home-teleport", "&aTeleporting to home...");
        messagesSection.addDefault("homes-list", "&eYour homes: %homes%");
        messagesSection.addDefault("homes-none", "&cYou have not set any homes.");
        messagesSection.addDefault("delhome", "&aHome deleted successfully!");
        messagesSection.addDefault("delhome-none", "&cYou do not have a home with that name set.");
        messagesSection.addDefault("homeerror-retrieve", "&cAn error occurred while retrieving your homes: %error% ");
        messagesSection.addDefault("teleport-error", "&cAn error occurred while teleporting to your home: %error%");
        messagesSection.addDefault("world-null", "&cThe world for this home no longer exists.");
        messagesSection.addDefault("home-namenone", "&cYou do not have a home with that name set.");
        messagesSection.addDefault("home-argument", "&cPlease enter the name of the home you want to teleport to.");
        messagesSection.addDefault("sethome-error", "&cAn error occurred while setting your home: %error%");
        messagesSection.addDefault("delhome-name", "&cPlease specifiy which home you would like to delete.");
        messagesSection.addDefault("delhome-error", "&cAn error occurred while deleting your home: %error%");
        
        // A second copy and save is needed to persist the message defaults, which were added after
        // the first save.
        config.options().copyDefaults(true);
        saveConfig();
        
        getLogger().info("MultipleHomes V1.2 has been loaded!");

        // Only direct children of the messages section are read. Each value is translated once
        // here, so the handlers can send map entries as they are.
        for (String messageKey : messagesSection.getKeys(false)) {
            String message = messagesSection.getString(messageKey);
            messages.put(messageKey, ChatColor.translateAlternateColorCodes('&', message));
        }
        

        // A failure here is logged and not rethrown, so the plugin stays enabled. Each later
        // command opens its own connection and reports its own error.
        try {
            openConnection();
            // The table has no key or unique constraint. One name per player is kept only by the
            // existence check in sethome.
            PreparedStatement statement = connection.prepareStatement("CREATE TABLE IF NOT EXISTS homes (player varchar(255), name varchar(255), x double, y double, z double, yaw float, pitch float, world varchar(255))");
            statement.executeUpdate();
        } catch (Exception e) {
            getLogger().severe("An error occurred while connecting to the database most likely due to an improper config, please input your database credentials into the config. Error Message: " + e.getMessage());
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("sethome")) {
            if (sender instanceof Player) {
                Player p = (Player) sender;
                // Only args[0] is used as the home name, and any further arguments are ignored.
                if (args.length == 0) {
                    p.sendMessage(messages.get("sethome-name"));
                    return true;
                }
                try {
                    openConnection();
                    // Rows are keyed by p.getName(), the current player name, together with the
                    // home name. If a match exists nothing is inserted, so an existing home cannot
                    // be overwritten until it is deleted.
                    PreparedStatement statement = connection.prepareStatement("SELECT name FROM homes WHERE player = ? AND name = ?");
                    statement.setString(1, p.getName());
                    statement.setString(2, args[0]);
                    ResultSet results = statement.executeQuery();
                    if (!results.next()) {
                        statement = connection.prepareStatement("INSERT INTO homes (player, name, x, y, z, yaw, pitch, world) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
                        statement.setString(1, p.getName());
                        statement.setString(2, args[0]);
                        // The location is stored as separate coordinate and rotation columns plus
                        // the world name, which the home command reassembles into a Location.
                        statement.setDouble(3, p.getLocation().getX());
                        statement.setDouble(4, p.getLocation().getY());
                        statement.setDouble(5, p.getLocation().getZ());
                        statement.setFloat(6, p.getLocation().getYaw());
                        statement.setFloat(7, p.getLocation().getPitch());
                        statement.setString(8, p.getLocation().getWorld().getName());
                        statement.executeUpdate();
                        p.sendMessage(messages.get("sethome"));
                    } else {
                        p.sendMessage(messages.get("home-exists"));
                    }
                } catch (Exception e) {
                    // String.valueOf turns a null exception message into the text "null", because
                    // String.replace throws NullPointerException when given a null replacement.
                    p.sendMessage(messages.get("sethome-error").replace("%error%", String.valueOf(e.getMessage())));
                    getLogger().severe("An error occurred while setting a home for player '" + p.getName() + "': " + e.getMessage());
                }
            } else {
                sender.sendMessage("You must be a player to use this command.");
            }
            return true;
        }

        if (command.getName().equalsIgnoreCase("home")) {
            if (sender instanceof Player) {
                Player p = (Player) sender;
                if (args.length == 0) {
                    p.sendMessage(messages.get("home-argument"));
                    return true;
                }
                try {
                    openConnection();
                    PreparedStatement statement = connection.prepareStatement("SELECT x, y, z, yaw, pitch, world FROM homes WHERE player = ? AND name = ?");
                    statement.setString(1, p.getName());
                    statement.setString(2, args[0]);
                    ResultSet results = statement.executeQuery();
                    // Only the first matching row is read.
                    if (results.next()) {
                        double x = results.getDouble("x");
                        double y = results.getDouble("y");
                        double z = results.getDouble("z");
                        float yaw = results.getFloat("yaw");
                        float pitch = results.getFloat("pitch");
                        String worldName = results.getString("world");
                        // Bukkit.getWorld returns null when no loaded world has the stored name,
                        // and that case sends the world-null message instead of teleporting.
                        World world = Bukkit.getWorld(worldName);
                        if (world != null) {
                            // For example, the row (10.5, 64.0, -3.2, 90.0, 0.0, "world") becomes
                            // a location in that world at those coordinates, facing yaw 90 with
                            // level pitch.
                            Location homeLocation = new Location(world, x, y, z, yaw, pitch);
                            p.teleport(homeLocation);
                            p.sendMessage(messages.get("home-teleport"));
                        } else {
                            p.sendMessage(messages.get("world-null"));
                        }
                    } else {
                        p.sendMessage(messages.get("home-namenone"));
                    }
                } catch (Exception e) {
                    p.sendMessage(messages.get("teleport-error").replace("%error%", e.getMessage()));
                    getLogger().severe("An error occurred while teleporting player '" + p.getName() + "' to their home: " + e.getMessage());
                }
            } else {
                sender.sendMessage("You must be a player to use this command.");
            }
            return true;
        }

        if (command.getName().equalsIgnoreCase("delhome")) {
            if (sender instanceof Player) {
                Player p = (Player) sender;
                if (args.length == 0) {
                    p.sendMessage(messages.get("delhome-name"));
                    return true;
                }
                try {
                    openConnection();
                    PreparedStatement statement = connection.prepareStatement("SELECT name FROM homes WHERE player = ? AND name = ?");
                    statement.setString(1, p.getName());
                    statement.setString(2, args[0]);
                    // The existence check only chooses between the success message and the
                    // delhome-none message.
                    ResultSet results = statement.executeQuery();
                    if (results.next()) {
                        // This swaps in a new connection, which closes the one that produced
                        // results. The result set is not read after this point.
                        openConnection();
                        // Removes every row matching the player and name.
                        statement = connection.prepareStatement("DELETE FROM homes WHERE player = ? AND name = ?");
                        statement.setString(1, p.getName());
                        statement.setString(2, args[0]);
                        statement.executeUpdate();
                        p.sendMessage(messages.get("delhome"));
                    } else {
                        p.sendMessage(messages.get("delhome-none"));
                    }
                } catch (Exception e) {
                    p.sendMessage(messages.get("delhome-error").replace("%error%", e.getMessage()));
                    getLogger().severe("An error occurred while deleting a home for player '" + p.getName() + "': " + e.getMessage());
                }
            } else {
                sender.sendMessage("You must be a player to use this command.");
            }
            return true;
        }

        if (command.getName().equalsIgnoreCase("homes")) {
            if (sender instanceof Player) {
                Player p = (Player) sender;
                try {
                    openConnection();
                    // No ORDER BY is used, so names appear in whatever order the database returns.
                    // For example, homes "base" and "farm" are shown as "Your homes: base, farm".
                    PreparedStatement statement = connection.prepareStatement("SELECT name FROM homes WHERE player = ?");
                    statement.setString(1, p.getName());
                    ResultSet results = statement.executeQuery();
                    List<String> homeNames = new ArrayList<>();
                    while (results.next()) {
                        homeNames.add(results.getString("name"));
                    }
                    if (homeNames.isEmpty()) {
                        p.sendMessage(messages.get("homes-none"));
                    } else {
                        p.sendMessage(messages.get("homes-list").replace("%homes%", String.join(", ", homeNames)));
                    }
                } catch (Exception e) {
                    p.sendMessage(messages.get("homeerror-retrieve").replace("%error%", e.getMessage()));
                    getLogger().severe("An error occurred while retrieving homes for player '" + p.getName() + "': " + e.getMessage());
                }
            } else {
                sender.sendMessage("You must be a player to use this command.");
            }
            return true;
        }
        
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (command.getName().equalsIgnoreCase("sethome") || command.getName().equalsIgnoreCase("home") || command.getName().equalsIgnoreCase("delhome")) {
            if (sender instanceof Player) {
                Player p = (Player) sender;
                if (args.length == 1) {
                    try {
                        openConnection();
                        PreparedStatement statement = connection.prepareStatement("SELECT name FROM homes WHERE player = ?");
                        statement.setString(1, p.getName());
                        ResultSet results = statement.executeQuery();
                        List<String> homeNames = new ArrayList<>();
                        while (results.next()) {
                            homeNames.add(results.getString("name"));
                        }
                        return homeNames;
                    } catch (Exception e) {
                    	// This message is sent as plain text, without the colour translation used
                    	// for configured messages, and execution then falls through to the empty
                    	// list.
                    	p.sendMessage("An error occurred while retrieving your homes: " + e.getMessage());
                        getLogger().severe("An error occurred while retrieving homes for player '" + p.getName() + "' for tab completion: " + e.getMessage());
                    }
                }
            }
        }

        // An empty list means no suggestions. It is returned for other commands, non-player
        // senders, other argument positions and errors.
        return Collections.emptyList();
    }

    @Override
    public void onDisable() {
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Closes the previous connection and replaces the connection field with a fresh one on every
     * call, built from the fields read in onEnable, so it must not run before them. Callers catch
     * the Exception it throws when the driver or server is unavailable.
     */
    public void openConnection() throws Exception {
        if (connection != null) {
            connection.close();
        }
        Class.forName("com.mysql.jdbc.Driver");
        connection = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + database, username, password);
    }
    
}
