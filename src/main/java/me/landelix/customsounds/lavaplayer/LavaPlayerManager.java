/*
 * Keeps named audio players for the voice chat's locational, static and entity channels, each
 * pairing a lavaplayer AudioPlayer with its channel in one of three lists. Creating one makes the
 * player from the shared manager and attaches a ListenerAP, which streams the player's frames into
 * the channel once a track starts. Later calls find a player by name, ignoring case, to load a
 * track, send raw data, stop or destroy it, and onDeinit destroys and clears them all.
 */
package me.landelix.customsounds.lavaplayer;

import com.sedmelluq.discord.lavaplayer.player.AudioLoadResultHandler;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayer;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.player.DefaultAudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.source.AudioSourceManagers;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.track.AudioPlaylist;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;

import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.LocationalAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import me.alvavan.ybmj.BasicManagerHandler;
import me.alvavan.ybmj.PluginProvider;
import me.landelix.customsounds.lavaplayer.types.ContainerAP;
import me.landelix.customsounds.lavaplayer.types.EntityAP;
import me.landelix.customsounds.lavaplayer.types.LocationalAP;
import me.landelix.customsounds.lavaplayer.types.StaticAP;

public class LavaPlayerManager extends BasicManagerHandler {

    /**
     * One manager creates every player and resolves every identifier passed to loadTrack.
     */
    private final AudioPlayerManager manager;

    /**
     * Names are unique within each list but not across lists, so one name may exist in all three;
     * single-target lookups check locational, entity, then static.
     */
    private final List<EntityAP> entityAPS = new ArrayList<>();
    private final List<LocationalAP> locationalAPS = new ArrayList<>();
    private final List<StaticAP> staticAPS = new ArrayList<>();

    public LavaPlayerManager(PluginProvider plugin) {
        super(plugin);
        this.manager = new DefaultAudioPlayerManager();
    }

    /**
     * Only the local source is registered, so only identifiers that source can resolve will load.
     */
    @Override
    protected void onInit() {
        AudioSourceManagers.registerLocalSource(manager);
    }

    @Override
    protected void onDeinit() {
        destroyAll();
    }

    /**
     * Logs and returns false without creating anything if a locational player already has this
     * name, ignoring case; the other two lists are not checked.
     */
    public boolean createAudioPlayer(String name, LocationalAudioChannel channel) {
        if (getLocationalByName(name) != null) {
            plugin.logger.warning("LocationalAP with name '" + name + "' already exists!");
            return false;
        }

        AudioPlayer player = manager.createPlayer();
        player.addListener(new ListenerAP(plugin, channel, name));

        locationalAPS.add(new LocationalAP(name, channel, player));
        return true;
    }

    public boolean createAudioPlayer(String name, StaticAudioChannel channel) {
        if (getStaticByName(name) != null) {
            plugin.logger.warning("StaticAP with name '" + name + "' already exists!");
            return false;
        }

        AudioPlayer player = manager.createPlayer();
        player.addListener(new ListenerAP(plugin, channel, name));

        staticAPS.add(new StaticAP(name, channel, player));
        return true;
    }

    public boolean createAudioPlayer(String name, EntityAudioChannel channel) {
        if (getEntityByName(name) != null) {
            plugin.logger.warning("EntityAP with name '" + name + "' already exists!");
            return false;
        }

        AudioPlayer player = manager.createPlayer();
        player.addListener(new ListenerAP(plugin, channel, name));

        entityAPS.add(new EntityAP(name, channel, player));
        return true;
    }

    /**
     * Keeps each locational player whose location, shifted by 0.5 on every axis, is within the
     * initial channel's distance, inclusive. Example: initial at (10, 64, 10), distance 4, player
     * at (12, 64, 10), which shifts to (12.5, 64.5, 10.5), about 2.6 away, so it is kept.
     */
    public List<LocationalAP> getNearLocationalAP(LocationalAP initial) {
        return locationalAPS.stream().filter(ap -> {
            Position initialLoc = initial.channel().getLocation();
            float initialDistance = initial.channel().getDistance();
            Position apLoc = ap.channel().getLocation();
            double distance = Math.sqrt(Math.pow(apLoc.getX()+0.5 - initialLoc.getX(), 2) + Math.pow(apLoc.getY()+0.5 - initialLoc.getY(), 2) + Math.pow(apLoc.getZ()+0.5 - initialLoc.getZ(), 2));
            return distance <= initialDistance;
        }).toList();
    }

    /**
     * The 0.5 shift applies only to the stored channels' locations, never to pos.
     */
    public List<LocationalAP> getNearPosition(Position pos, float distance) {
        return locationalAPS.stream().filter(ap -> {
            Position loc = ap.channel().getLocation();
            double outDistance = Math.sqrt(Math.pow(loc.getX()+0.5 - pos.getX(), 2) + Math.pow(loc.getY()+0.5 - pos.getY(), 2) + Math.pow(loc.getZ()+0.5 - pos.getZ(), 2));
            return outDistance <= distance;
        }).toList();
    }

    public LocationalAP getLocationalByName(String name) {
        return findAudioPlayer(locationalAPS, name).orElse(null);
    }

    public StaticAP getStaticByName(String name) {
        return findAudioPlayer(staticAPS, name).orElse(null);
    }

    public EntityAP getEntityByName(String name) {
        return findAudioPlayer(entityAPS, name).orElse(null);
    }

    /**
     * Stopped players stay in their lists and can be given new tracks; only the destroy methods
     * remove them.
     */
    public void stopAll() {
        stopAllLocational();
        stopAllStatic();
        stopAllEntity();
    }

    public void stopAllLocational() {
        locationalAPS.forEach(ap -> ap.stop());
    }

    public void stopAllStatic() {
        staticAPS.forEach(ap -> ap.stop());
    }

    public void stopAllEntity() {
        entityAPS.forEach(ap -> ap.stop());
    }

    /**
     * Acts on a match in every list, so a name shared across kinds stops all of them.
     */
    public void stopByName(String name) {
        findAudioPlayer(locationalAPS, name).ifPresent(LocationalAP::stop);
        findAudioPlayer(entityAPS, name).ifPresent(EntityAP::stop);
        findAudioPlayer(staticAPS, name).ifPresent(StaticAP::stop);
    }

    /**
     * Each list is cleared after its players are destroyed, so no later lookup can return a
     * destroyed player.
     */
    public void destroyAll() {
        destroyAllLocational();
        destoryAllStatic();
        destoryAllEntity();
    }

    public void destroyAllLocational() {
        locationalAPS.forEach(ap -> ap.destroy());
        locationalAPS.clear();
    }

    public void destoryAllStatic() {
        staticAPS.forEach(ap -> ap.destroy());
        staticAPS.clear();
    }

    public void destoryAllEntity() {
        entityAPS.forEach(ap -> ap.destroy());
        entityAPS.clear();
    }

    /**
     * Like stopByName, this hits a match in each list, destroying it and then dropping it from its
     * list.
     */
    public void destroyByName(String name) {
        findAudioPlayer(locationalAPS, name).ifPresent(ap -> {
            ap.destroy();
            locationalAPS.remove(ap);
        });
        findAudioPlayer(entityAPS, name).ifPresent(ap -> {
            ap.destroy();
            entityAPS.remove(ap);
        });
        findAudioPlayer(staticAPS, name).ifPresent(ap -> {
            ap.destroy();
            staticAPS.remove(ap);
        });
    }

    /**
     * Sends the bytes straight to the first matching channel, bypassing its player; returns false
     * with a warning when no list has the name.
     */
    public boolean sendData(byte[] data, String name) {
        ContainerAP containerAP = findAudioPlayer(locationalAPS, name).orElse(null);
        if (containerAP == null) containerAP = findAudioPlayer(entityAPS, name).orElse(null);
        if (containerAP == null) containerAP = findAudioPlayer(staticAPS, name).orElse(null);

        if (containerAP != null) {
            containerAP.channel().send(data);
            return true;
        }

        plugin.logger.warning("AudioPlayer with name '" + name + "' not found.");
        return false;
    }

    /**
     * True only means a load was started; whether a track is found and played is decided later in
     * the handler.
     */
    public boolean loadTrack(String identifier, String name, int volume) {
        Optional<AudioPlayer> playerOpt = findAudioPlayer(locationalAPS, name).map(ContainerAP::player);
        if (playerOpt.isEmpty()) playerOpt = findAudioPlayer(entityAPS, name).map(ContainerAP::player);
        if (playerOpt.isEmpty()) playerOpt = findAudioPlayer(staticAPS, name).map(ContainerAP::player);

        if (playerOpt.isPresent()) {
            loadTrack(identifier, playerOpt.get(), volume);
            return true;
        }

        plugin.logger.warning("AudioPlayer with name '" + name + "' not found.");
        return false;
    }

    /**
     * Volume is set even if the load later fails. loadItem returns at once and the handler runs
     * when loading ends, possibly on another thread; a loaded track replaces whatever the player
     * was playing.
     */
    public void loadTrack(String identifier, AudioPlayer player, int volume) {
        player.setVolume(volume);

        this.manager.loadItem(identifier, new AudioLoadResultHandler() {
            @Override
            public void trackLoaded(AudioTrack track) {
                player.playTrack(track);
            }

            @Override
            public void playlistLoaded(AudioPlaylist playlist) {
                // A playlist without a selected track is logged as no audio instead of playing its
                // first entry.
                AudioTrack track = playlist.getSelectedTrack();

                if (track == null) {
                    plugin.logger.warning("No audio found!");
                    return;
                }

                player.playTrack(track);
            }

            @Override
            public void noMatches() {
                plugin.logger.warning("No audio found!");
            }

            @Override
            public void loadFailed(FriendlyException exception) {
                plugin.logger.severe(exception.getMessage());
            }
        });
    }

    /**
     * A null name matches nothing, since equalsIgnoreCase returns false for null.
     */
    public <T extends ContainerAP> Optional<T> findAudioPlayer(List<T> list, String name) {
        return list.stream()
                .filter(ap -> ap.name().equalsIgnoreCase(name))
                .findFirst();
    }
}
