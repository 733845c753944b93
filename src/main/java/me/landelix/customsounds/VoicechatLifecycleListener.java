/*
 * Callback interface for code that wants VoicechatManager's voice chat server start, stop and
 * microphone packet events. Every method defaults to doing nothing, so implementers override only
 * what they need.
 */
package me.landelix.customsounds;

import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;

public interface VoicechatLifecycleListener {
    default void onVoicechatServerStarted(VoicechatServerStartedEvent event) {
    }

    default void onVoicechatServerStopped(VoicechatServerStoppedEvent event) {
    }

    default void onMicrophonePacket(MicrophonePacketEvent event) {
    }
}
