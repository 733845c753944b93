/*
 * Pairs a player with a locational channel; stopping ends only the current track, destroying shuts
 * the player down, and either way the channel is flushed afterwards.
 */
package me.landelix.customsounds.lavaplayer.types;

import com.sedmelluq.discord.lavaplayer.player.AudioPlayer;

import de.maxhenkel.voicechat.api.audiochannel.LocationalAudioChannel;

public record LocationalAP(String name, LocationalAudioChannel channel, AudioPlayer player) implements ContainerAP {

    @Override
    public void stop() {
        player.stopTrack();
        channel.flush();
    }

    @Override
    public void destroy() {
        player.destroy();
        channel.flush();
    }
}
