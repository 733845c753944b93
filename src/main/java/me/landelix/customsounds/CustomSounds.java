/*
 * Plugin entry point. On enable it looks up the Simple Voice Chat Bukkit service. Only when that
 * service is present does it create one VoicechatManager, register it with the service and bind
 * the customsounds command to it. On disable it tears that manager down.
 */
package me.landelix.customsounds;

import de.maxhenkel.voicechat.api.BukkitVoicechatService;

import me.alvavan.ybmj.PluginProvider;

public final class CustomSounds extends PluginProvider {
    private BukkitVoicechatService service;
    private VoicechatManager manager;

    @Override
    public void onEnable() {
        this.service = getServer().getServicesManager().load(BukkitVoicechatService.class);
        if (service != null) {
            this.manager = new VoicechatManager(this);
            service.registerPlugin(manager);
            registerCommand("customsounds", new CustomSoundsCommand(this, manager));
        } else logger.severe("Simple Voice Chat is not installed!");
    }

    @Override
    public void onDisable() {
        // service is non-null exactly when onEnable created the manager, so this check keeps
        // deinit from running on a null manager.
        if (service != null) {
            manager.deinit();
        }
    }

    /**
     * Returns null when the voice chat service was absent at enable time.
     */
    public VoicechatManager manager() {
        return manager;
    }
}
