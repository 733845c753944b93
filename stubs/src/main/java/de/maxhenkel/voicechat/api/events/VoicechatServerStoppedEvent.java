// Stand-in for the Simple Voice Chat API: only the members CustomSounds calls.
package de.maxhenkel.voicechat.api.events;

public interface VoicechatServerStoppedEvent {
}
