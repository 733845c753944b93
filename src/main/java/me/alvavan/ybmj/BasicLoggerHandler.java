package me.alvavan.ybmj;

/**
 * Writes to the plugin's own logger, looked up at each message since the plugin's logger is only
 * set up after its fields are.
 */
public class BasicLoggerHandler {
    private final PluginProvider plugin;

    public BasicLoggerHandler(PluginProvider plugin) {
        this.plugin = plugin;
    }

    public void severe(String message) {
        plugin.getLogger().severe(message);
    }

    public void warning(String message) {
        plugin.getLogger().warning(message);
    }
}
