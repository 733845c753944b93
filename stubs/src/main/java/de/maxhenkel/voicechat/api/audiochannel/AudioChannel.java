// Stand-in for the Simple Voice Chat API: only the members CustomSounds calls.
package de.maxhenkel.voicechat.api.audiochannel;

public interface AudioChannel {
    void send(byte[] opusData);

    void flush();

    boolean isClosed();

    void setCategory(String category);
}
