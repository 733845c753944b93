// Stand-in for Paper's API, written for CustomSounds' stand-in server: only the members the plug-in calls.
package org.bukkit;

import io.papermc.paper.command.brigadier.BasicCommand;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;

public class Server {
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    /** Commands registered by plug-ins, by label. */
    public final Map<String, BasicCommand> commands = new HashMap<>();

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }
}
