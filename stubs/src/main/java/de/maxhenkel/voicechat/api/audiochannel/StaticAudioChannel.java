// Stand-in for the Simple Voice Chat API: only the members CustomSounds calls.
package de.maxhenkel.voicechat.api.audiochannel;

public interface StaticAudioChannel extends AudioChannel {
}
