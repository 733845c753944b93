package me.landelix.customsounds.lavaplayer;

import com.sedmelluq.discord.lavaplayer.player.AudioPlayer;
import com.sedmelluq.discord.lavaplayer.player.event.AudioEventAdapter;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackEndReason;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackState;
import com.sedmelluq.discord.lavaplayer.track.playback.AudioFrame;

import de.maxhenkel.voicechat.api.audiochannel.AudioChannel;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import me.alvavan.ybmj.PluginProvider;

/**
 * Feeds decoded frames from an audio player into one voice chat channel, naming the player in its
 * log messages.
 */
public class ListenerAP extends AudioEventAdapter {

    private final PluginProvider plugin;

    private final AudioChannel channel;
    private final String name;

    public ListenerAP(PluginProvider plugin, AudioChannel channel, String name) {
        this.plugin = plugin;
        this.channel = channel;
        this.name = name;
    }

    @Override
    public void onTrackStart(AudioPlayer player, AudioTrack track) {
        // Each track start gets its own sending thread; it ends when the channel closes, the track
        // finishes, stops or is replaced, or the thread is interrupted.
        new Thread(() -> {
            AudioFrame frame;
            long start = 0;

            try {
                while (!channel.isClosed() && player.getPlayingTrack() == track &&
                        !Thread.currentThread().isInterrupted() && track.getState() != AudioTrackState.FINISHED) {

                    // A short poll returns null while no frame is ready; the loop then checks its
                    // stop conditions again.
                    if (Objects.isNull(frame = player.provide(5, TimeUnit.MILLISECONDS))) {
                        continue;
                    }

                    channel.send(frame.getData());

                    // Sleeps until the frame's timecode is due, e.g. a frame at 400 ms, sent 380
                    // ms after start, waits 20 ms, so the channel is not flooded faster than real
                    // time. The first sent frame, and one more than 100 ms off its due time after
                    // a gap or a jump in position, marks the wall clock start of its own timecode,
                    // so pacing is measured from then.
                    long now = System.currentTimeMillis();
                    long wait = start + frame.getTimecode() - now;
                    if (Math.abs(wait) > 100) {
                        start = now - frame.getTimecode();
                    } else if (wait > 0) {
                        TimeUnit.MILLISECONDS.sleep(wait);
                    }
                }
            } catch (InterruptedException e) {
                plugin.logger.warning("Track " + track.getIdentifier() + " in player " + name + " got InterruptedException its stop most likely");
                // Restores the interrupt flag after logging, because catching the exception clears
                // it.
                Thread.currentThread().interrupt();
            } catch (Throwable e) {
                plugin.logger.severe("Track " + track.getIdentifier() + " in player " + name + " got Throwable Exception: " + e.getMessage());
            }
        }).start();
    }

    @Override
    public void onTrackEnd(AudioPlayer player, AudioTrack track, AudioTrackEndReason endReason) {
        // Flushes whatever the channel still holds, whatever the reason the track ended.
        channel.flush();
    }

    @Override
    public void onTrackException(AudioPlayer player, AudioTrack track, FriendlyException exception) {
        plugin.logger.severe(exception.getMessage());
    }
}
