package me.alvavan.ybmj;

/**
 * Base of the plugin's managers: init() and deinit() run the subclass's own start and stop steps.
 */
public abstract class BasicManagerHandler {
    protected final PluginProvider plugin;

    protected BasicManagerHandler(PluginProvider plugin) {
        this.plugin = plugin;
    }

    /**
     * Each call runs onInit again; nothing here records whether it already ran.
     */
    public void init() {
        onInit();
    }

    public void deinit() {
        onDeinit();
    }

    protected abstract void onInit();

    protected abstract void onDeinit();
}
