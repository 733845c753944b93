// Stand-in for Paper's API, written for CustomSounds' stand-in server: only the members the plug-in calls.
package org.bukkit;

public class World {
    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
