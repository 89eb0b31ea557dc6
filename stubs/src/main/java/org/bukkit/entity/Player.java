// Stand-in for the Minecraft server's Bukkit API: only what this plug-in calls.
package org.bukkit.entity;

import java.io.PrintStream;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public class Player extends CommandSender {

    private Location location;

    public Player(String name, PrintStream out, Location location) {
        super(name, out);
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    /** Moves the player and prints the new place. */
    public boolean teleport(Location location) {
        this.location = location;
        sendMessage("at " + location);
        return true;
    }
}
