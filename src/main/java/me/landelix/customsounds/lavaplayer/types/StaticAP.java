/*
 * Pairs a player with a static channel; stop keeps the player for later tracks, destroy shuts it
 * down, and both finish by flushing the channel.
 */
package me.landelix.customsounds.lavaplayer.types;

import com.sedmelluq.discord.lavaplayer.player.AudioPlayer;

import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;

public record StaticAP(String name, StaticAudioChannel channel, AudioPlayer player) implements ContainerAP {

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
