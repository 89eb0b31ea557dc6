// Stand-in for the Minecraft server's Bukkit API: only what this plug-in calls.
package org.bukkit;

public class World {

    private final String name;

    World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
