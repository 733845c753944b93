/*
 * Simple Voice Chat plugin that extends the inherited LavaPlayerManager. It wires server start,
 * stop and microphone events to its own init, deinit and listener fan-out. Audio players are kept
 * under string keys: the formatted location for locational players, the entity id as text for
 * entity players, or a caller-given name. Each create method builds a channel with a fresh random
 * UUID, optionally sets its volume category, and hands it to the inherited createAudioPlayer(name,
 * channel). The location and entity overloads of sendData, loadTrack, lookup, stop and destroy
 * rebuild the same keys.
 */
package me.landelix.customsounds;

import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.LocationalAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.alvavan.ybmj.LegacyTextHandler;
import me.alvavan.ybmj.PluginProvider;
import me.landelix.customsounds.lavaplayer.LavaPlayerManager;
import me.landelix.customsounds.lavaplayer.types.EntityAP;
import me.landelix.customsounds.lavaplayer.types.LocationalAP;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.jetbrains.annotations.NotNull;

public class VoicechatManager extends LavaPlayerManager implements VoicechatPlugin {
    private final PluginProvider plugin;
    /**
     * Set only in onInit, and every channel factory below dereferences it, so players can be
     * created only after the voice chat server has started.
     */
    private VoicechatServerApi api;

    /**
     * Called in the order added. Adding a listener twice makes it run twice, and removeListener
     * removes one occurrence.
     */
    private final List<VoicechatLifecycleListener> listeners = new ArrayList<>();

    public VoicechatManager(PluginProvider plugin) {
        super(plugin);
        this.plugin = plugin;
    }

    @Override
    public String getPluginId() {
        // Same string as the Bukkit plugin name that CustomSoundsAPI looks up.
        return "CustomSounds";
    }

    /**
     * Invoked by Simple Voice Chat once CustomSounds passes this manager to registerPlugin.
     */
    public void registerEvents(EventRegistration reg) {
        reg.registerEvent(VoicechatServerStartedEvent.class, this::onInit);
        reg.registerEvent(VoicechatServerStoppedEvent.class, this::onDeinit);
        reg.registerEvent(MicrophonePacketEvent.class, this::onMicrophone);
    }

    /**
     * The API is stored before init() runs, and listeners are told only after init() has returned.
     */
    private void onInit(VoicechatServerStartedEvent event) {
        api = event.getVoicechat();

        init();

        listeners.forEach(l -> l.onVoicechatServerStarted(event));
    }

    /**
     * Listeners run before deinit(), while the manager has not yet been torn down. deinit() is
     * also called from the plugin's onDisable.
     */
    private void onDeinit(VoicechatServerStoppedEvent event) {
        listeners.forEach(l -> l.onVoicechatServerStopped(event));

        deinit();
    }


    /**
     * Packets are only passed on to listeners; nothing is played from here.
     */
    private void onMicrophone(MicrophonePacketEvent event) {
        listeners.forEach(l -> l.onMicrophonePacket(event));
    }

    public void addListener(VoicechatLifecycleListener listener) {
        listeners.add(listener);
    }

    public void removeListener(VoicechatLifecycleListener listener) {
        listeners.remove(listener);
    }

    /**
     * Keyed by the entity id as text, so id 42 gives the name "42". Entity players therefore share
     * key space with named players.
     */
    public boolean createAudioPlayer(Entity entity) {
        EntityAudioChannel channel = createEntityChannel(entity);
        if (channel == null) {
            plugin.logger.severe("Failed to create EntityAudioChannel for entity: " + entity);
            return false;
        }
        return createAudioPlayer(String.valueOf(entity.getEntityId()), channel);
    }

    /**
     * Same as above, but the volume category is set before the player is registered.
     */
    public boolean createAudioPlayer(Entity entity, String volume_category) {
        EntityAudioChannel channel = createEntityChannel(entity);
        if (channel == null) {
            plugin.logger.severe("Failed to create EntityAudioChannel for entity: " + entity);
            return false;
        }
        channel.setCategory(volume_category);
        return createAudioPlayer(String.valueOf(entity.getEntityId()), channel);
    }

    /**
     * Uses the caller's name as the key, so the entity overloads that derive the key from
     * getEntityId find it only if name equals that id.
     */
    public boolean createAudioPlayer(String name, Entity entity) {
        EntityAudioChannel channel = createEntityChannel(entity);
        if (channel == null) {
            plugin.logger.severe("Failed to create EntityAudioChannel for entity: " + entity);
            return false;
        }
        return createAudioPlayer(name, channel);
    }

    public boolean createAudioPlayer(String name, Entity entity, String volume_category) {
        EntityAudioChannel channel = createEntityChannel(entity);
        if (channel == null) {
            plugin.logger.severe("Failed to create EntityAudioChannel for entity: " + entity);
            return false;
        }
        channel.setCategory(volume_category);
        return createAudioPlayer(name, channel);
    }

    /**
     * Keyed by formatLocation(location), which getLocational, stopByLocation and the Location
     * forms of loadTrack and sendData also use. The distance is fixed on the channel at creation.
     */
    public boolean createAudioPlayer(Location location, float distance) {
        LocationalAudioChannel channel = createLocationalChannel(location, distance);
        if (channel == null) {
            plugin.logger.severe("Failed to create LocationalAudioChannel for location: " + location);
            return false;
        }
        return createAudioPlayer(LegacyTextHandler.formatLocation(location), channel);
    }

    /**
     * Location lookups find this player only if name equals formatLocation(location).
     */
    public boolean createAudioPlayer(String name, Location location, float distance) {
        LocationalAudioChannel channel = createLocationalChannel(location, distance);
        if (channel == null) {
            plugin.logger.severe("Failed to create LocationalAudioChannel for location: " + location);
            return false;
        }
        return createAudioPlayer(name, channel);
    }

    public boolean createAudioPlayer(Location location, float distance, String volume_category) {
        LocationalAudioChannel channel = createLocationalChannel(location, distance);
        if (channel == null) {
            plugin.logger.severe("Failed to create LocationalAudioChannel for location: " + location);
            return false;
        }
        channel.setCategory(volume_category);
        return createAudioPlayer(LegacyTextHandler.formatLocation(location), channel);
    }

    public boolean createAudioPlayer(String name, Location location, float distance, String volume_category) {
        LocationalAudioChannel channel = createLocationalChannel(location, distance);
        if (channel == null) {
            plugin.logger.severe("Failed to create LocationalAudioChannel for location: " + location);
            return false;
        }
        channel.setCategory(volume_category);
        return createAudioPlayer(name, channel);
    }

    /**
     * A static channel has no position, so this player is reachable only by its name.
     */
    public boolean createAudioPlayer(String name) {
        StaticAudioChannel channel = createStaticChannel();
        if (channel == null) {
            plugin.logger.severe("Failed to create StaticAudioChannel");
            return false;
        }
        return createAudioPlayer(name, channel);
    }

    public boolean createAudioPlayer(String name, String volume_category) {
        StaticAudioChannel channel = createStaticChannel();
        if (channel == null) {
            plugin.logger.severe("Failed to create StaticAudioChannel");
            return false;
        }
        channel.setCategory(volume_category);
        return createAudioPlayer(name, channel);
    }

    /**
     * Forwards the packet's Opus-encoded bytes unchanged to the player under the derived key;
     * nothing is decoded here.
     */
    public boolean sendData(@NotNull MicrophonePacket packet, String name) {
        return sendData(packet.getOpusEncodedData(), name);
    }

    public boolean sendData(@NotNull MicrophonePacket packet, Location loc) {
        return sendData(packet.getOpusEncodedData(), LegacyTextHandler.formatLocation(loc));
    }

    public boolean sendData(@NotNull MicrophonePacket packet, @NotNull Entity entity) {
        return sendData(packet.getOpusEncodedData(), String.valueOf(entity.getEntityId()));
    }

    public boolean sendData(byte[] data, Location loc) {
        return sendData(data, LegacyTextHandler.formatLocation(loc));
    }

    public boolean sendData(byte[] data, @NotNull Entity entity) {
        return sendData(data, String.valueOf(entity.getEntityId()));
    }

    /**
     * Translate the location or entity into its key, then defer to the inherited name-based
     * loadTrack for the result.
     */
    public boolean loadTrack(String identifier, Location loc, int volume) {
        return loadTrack(identifier, LegacyTextHandler.formatLocation(loc), volume);
    }

    public boolean loadTrack(String identifier, @NotNull Entity entity, int volume) {
        return loadTrack(identifier, String.valueOf(entity.getEntityId()), volume);
    }

    /**
     * Uses the same formatted-location key as creation, so the location must be built the same
     * way, for example floored as the command does.
     */
    public LocationalAP getLocational(Location location) {
        return getLocationalByName(LegacyTextHandler.formatLocation(location));
    }

    public EntityAP getEntity(@NotNull Entity entity) {
        return getEntityByName(String.valueOf(entity.getEntityId()));
    }

    public void stopByLocation(Location location) {
        stopByName(LegacyTextHandler.formatLocation(location));
    }

    public void stopByEntity(@NotNull Entity entity) {
        stopByName(String.valueOf(entity.getEntityId()));
    }

    /**
     * Destroy variants derive keys exactly like the stop variants.
     */
    public void destroyByLocation(Location location) {
        destroyByName(LegacyTextHandler.formatLocation(location));
    }

    public void destroyByEntity(@NotNull Entity entity) {
        destroyByName(String.valueOf(entity.getEntityId()));
    }

    private EntityAudioChannel createEntityChannel(Entity entity) {
        // A fresh UUID per call, so repeated calls for the same entity create separate channels.
        UUID uuid = UUID.randomUUID();
        return api.createEntityAudioChannel(uuid, api.fromEntity(entity));
    }

    /**
     * Expects block coordinates: location (10, 64, -3) puts the source at (10.5, 64.5, -2.5). If
     * the API returns no channel, null is passed back without setting a distance.
     */
    private LocationalAudioChannel createLocationalChannel(@NotNull Location location, float distance) {
        UUID uuid = UUID.randomUUID();
        // Place the sound source at the center of the block
        LocationalAudioChannel channel = api.createLocationalAudioChannel(
                uuid,
                api.fromServerLevel(location.getWorld()),
                api.createPosition(location.getX() + 0.5, location.getY() + 0.5, location.getZ() + 0.5)
        );
        if (channel == null) {
            return null;
        }
        channel.setDistance(distance);
        return channel;
    }

    private StaticAudioChannel createStaticChannel() {
        // A static channel needs only an id, with no world or position.
        UUID uuid = UUID.randomUUID();
        return api.createStaticAudioChannel(uuid);
    }
}
