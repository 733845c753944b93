// Stand-in for a running Simple Voice Chat server, for CustomSounds' stand-in server: it keeps the
// channels plug-ins make, counts the frames sent into them, prints what it does and fires the events
// plug-ins register for. No audio is decoded or sent to any client.
package standin;

import de.maxhenkel.voicechat.api.BukkitVoicechatService;
import de.maxhenkel.voicechat.api.Entity;
import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.ServerLevel;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.AudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.LocationalAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Handlers run only when start, stop or microphone is called, each event matched by its exact
 * class, and the channels only tally frames, bytes and flushes and print a line per flush, with
 * isClosed fixed at false.
 */
public class StandInVoicechat implements BukkitVoicechatService, VoicechatServerApi, EventRegistration {
    public final List<VoicechatPlugin> plugins = new ArrayList<>();
    public final List<Channel> channels = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, List<Consumer<Object>>> handlers = new HashMap<>();

    @Override
    public void registerPlugin(VoicechatPlugin plugin) {
        plugins.add(plugin);
        plugin.registerEvents(this);
    }

    @Override
    public <T> void registerEvent(Class<T> eventClass, Consumer<T> handler) {
        handlers.computeIfAbsent(eventClass, c -> new ArrayList<>()).add(e -> handler.accept(eventClass.cast(e)));
    }

    private void fire(Class<?> eventClass, Object event) {
        handlers.getOrDefault(eventClass, List.of()).forEach(h -> h.accept(event));
    }

    public void start() {
        fire(VoicechatServerStartedEvent.class, (VoicechatServerStartedEvent) () -> this);
    }

    public void stop() {
        fire(VoicechatServerStoppedEvent.class, new VoicechatServerStoppedEvent() {
        });
    }

    /** Delivers a packet as if a player had spoken. */
    public void microphone(byte[] opusData) {
        MicrophonePacket packet = () -> opusData;
        fire(MicrophonePacketEvent.class, (MicrophonePacketEvent) () -> packet);
    }

    @Override
    public EntityAudioChannel createEntityAudioChannel(UUID channelId, Entity entity) {
        return add(new EntityChannel(channelId, "entity " + ((org.bukkit.entity.Entity) ((Wrapped) entity).of()).getEntityId()));
    }

    @Override
    public LocationalAudioChannel createLocationalAudioChannel(UUID channelId, ServerLevel level, Position position) {
        // The level argument is ignored in this stub, while the real server uses it to place the
        // sound in that world, so channels here carry only a position.
        return add(new LocationalChannel(channelId, position));
    }

    @Override
    public StaticAudioChannel createStaticAudioChannel(UUID channelId) {
        return add(new StaticChannel(channelId, "static"));
    }

    private <C extends Channel> C add(C channel) {
        channels.add(channel);
        System.out.println("[voicechat] made " + channel.describe());
        return channel;
    }

    @Override
    public Entity fromEntity(Object entity) {
        return new Wrapped(entity);
    }

    @Override
    public ServerLevel fromServerLevel(Object level) {
        return new Wrapped(level);
    }

    @Override
    public Position createPosition(double x, double y, double z) {
        return new Pos(x, y, z);
    }

    record Wrapped(Object of) implements Entity, ServerLevel {
    }

    record Pos(double getX, double getY, double getZ) implements Position {
    }

    public abstract static class Channel implements AudioChannel {
        public final UUID id;
        public final String kind;
        public volatile String category;
        /** Totals since the channel was made. */
        public int frames, bytes, flushes;
        private int flushedFrames, flushedBytes;

        Channel(UUID id, String kind) {
            this.id = id;
            this.kind = kind;
        }

        String describe() {
            return kind + " channel" + (category == null ? "" : " (" + category + ")");
        }

        @Override
        public synchronized void send(byte[] opusData) {
            frames++;
            bytes += opusData.length;
        }

        @Override
        public synchronized void flush() {
            flushes++;
            System.out.println("[voicechat] flushed " + describe() + ": " + (frames - flushedFrames) + " frames, "
                    + (bytes - flushedBytes) + " bytes");
            flushedFrames = frames;
            flushedBytes = bytes;
        }

        @Override
        public boolean isClosed() {
            return false;
        }

        @Override
        public void setCategory(String category) {
            this.category = category;
        }
    }

    static class EntityChannel extends Channel implements EntityAudioChannel {
        EntityChannel(UUID id, String kind) {
            super(id, kind);
        }
    }

    static class StaticChannel extends Channel implements StaticAudioChannel {
        StaticChannel(UUID id, String kind) {
            super(id, kind);
        }
    }

    public static class LocationalChannel extends Channel implements LocationalAudioChannel {
        private final Position position;
        private volatile float distance;

        LocationalChannel(UUID id, Position position) {
            super(id, "locational");
            this.position = position;
        }

        @Override
        String describe() {
            return super.describe() + " at " + position.getX() + " " + position.getY() + " " + position.getZ()
                    + ", distance " + distance;
        }

        @Override
        public Position getLocation() {
            return position;
        }

        @Override
        public float getDistance() {
            return distance;
        }

        @Override
        public void setDistance(float distance) {
            this.distance = distance;
        }
    }
}
