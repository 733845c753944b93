// Stand-in for the Simple Voice Chat API: only the members CustomSounds calls.
package de.maxhenkel.voicechat.api;

public interface BukkitVoicechatService {
    void registerPlugin(VoicechatPlugin plugin);
}
