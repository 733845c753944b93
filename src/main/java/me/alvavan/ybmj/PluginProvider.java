/*
 * Base Bukkit plugin class exposing a BasicLoggerHandler built from this plugin instance.
 */
package me.alvavan.ybmj;

import org.bukkit.plugin.java.JavaPlugin;

public class PluginProvider extends JavaPlugin {
    public final BasicLoggerHandler logger = new BasicLoggerHandler(this);
}
