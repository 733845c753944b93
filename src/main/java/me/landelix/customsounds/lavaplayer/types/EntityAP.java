/*
 * Pairs a player with an entity channel; stop ends the current track but keeps the player, destroy
 * shuts it down, and both then flush the channel.
 */
package me.landelix.customsounds.lavaplayer.types;

import com.sedmelluq.discord.lavaplayer.player.AudioPlayer;

import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;

public record EntityAP(String name, EntityAudioChannel channel, AudioPlayer player) implements ContainerAP {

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
