/*
 * Lets other plugins reach the running manager. api() looks up the plugin registered as
 * CustomSounds and wraps it, returning null if it is missing or belongs to another class.
 */
package me.landelix.customsounds;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public final class CustomSoundsAPI {
    private final CustomSounds plugin;

    private CustomSoundsAPI(CustomSounds plugin) {
        this.plugin = plugin;
    }

    /**
     * Null if the voice chat service was absent when the plugin enabled.
     */
    public VoicechatManager manager() {
        return plugin.manager();
    }

    public static CustomSoundsAPI api() {
        Plugin p = Bukkit.getPluginManager().getPlugin("CustomSounds");
        if (p instanceof CustomSounds) {
            return new CustomSoundsAPI((CustomSounds) p);
        }
        return null;
    }
}
