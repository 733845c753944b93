/*
 * Exercises the plugin end to end through a StandInServer, which each test builds afresh in a
 * JUnit temporary directory with voice chat present and stops afterwards. Tests either type
 * command lines as the server's one player and read back its last message, or call the manager
 * directly. Playback runs on other threads, so checks that depend on audio are polled with await
 * until they hold or ten seconds pass. The copied tone.mp3 track and the block at 10 64 10 are
 * shared by most tests.
 */
package me.landelix.customsounds;

import static org.junit.jupiter.api.Assertions.*;

import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sun.management.UnixOperatingSystemMXBean;

import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;
import io.papermc.paper.command.brigadier.BasicCommand;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.landelix.customsounds.lavaplayer.types.ContainerAP;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;
import standin.StandInVoicechat;
import standin.StandInVoicechat.Channel;

class CustomSoundsTest {
    @TempDir
    Path dir;
    StandInServer server;
    StandInVoicechat voicechat;
    VoicechatManager manager;
    /**
     * Absolute path of the copied track inside the plugin's data folder, in the form loadTrack
     * takes.
     */
    String track;
    /**
     * The block whose formatted name is "world 10 64 10"; most locational players here sit on it.
     */
    Location block;

    @BeforeEach
    void enable() throws Exception {
        // Constructing the server loads, enables and starts the plugin, so the manager exists as
        // soon as this returns.
        server = new StandInServer(dir.toFile(), true);
        voicechat = server.voicechat;
        manager = ((CustomSounds) server.plugin).manager();
        // The folder plugins/CustomSounds exists only after the server constructor has run mkdirs,
        // so the copy has to follow it. A fresh temporary directory per test keeps Files.copy from
        // meeting an existing file.
        track = dir.resolve("plugins/CustomSounds/tone.mp3").toString();
        Files.copy(getClass().getResourceAsStream("/tone.mp3"), Path.of(track));
        block = new Location(server.world, 10, 64, 10);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Ten seconds in nanoseconds; the condition is polled every 10 ms until then.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            // Fails with "timed out" instead of looping forever when the condition never holds.
            assertTrue(System.nanoTime() < end, "timed out");
            Thread.sleep(10);
        }
    }

    static void awaitPlaying(ContainerAP ap) throws InterruptedException {
        // A non-null playing track means the player has really started the file, which may happen
        // only after loadTrack has returned.
        await(() -> ap.player().getPlayingTrack() != null);
    }

    static Channel channel(ContainerAP ap) {
        return (Channel) ap.channel();
    }

    /**
     * The command the plugin registered under the label "customsounds", or null if none was
     * registered.
     */
    BasicCommand command() {
        return server.commands.get("customsounds");
    }

    String lastMessage() {
        // The newest message, so each check reads the reply to the command typed just before it;
        // this throws if the player has received none.
        return server.player.messages.get(server.player.messages.size() - 1);
    }

    @Test
    void enableRegistersTheManagerAndCommandOnlyWithVoicechat() throws Exception {
        // Exactly one voice chat plugin is registered, and it is the manager.
        assertEquals(List.of(manager), voicechat.plugins);
        assertInstanceOf(CustomSoundsCommand.class, command());

        List<LogRecord> records = new ArrayList<>();
        // This is the logger name that JavaPlugin.init takes from plugin.yml, so the handler sees
        // the plugin's own records.
        Logger logger = Logger.getLogger("CustomSounds");
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                records.add(record);
            }

            public void flush() {
            }

            public void close() {
            }
        };
        logger.addHandler(handler);
        // A second server without voice chat replaces the static Bukkit server. The handler is
        // removed right after, so only that server's start-up is captured.
        StandInServer without = new StandInServer(dir.toFile(), false);
        logger.removeHandler(handler);
        assertEquals(Level.SEVERE, records.get(0).getLevel());
        assertEquals("Simple Voice Chat is not installed!", records.get(0).getMessage());
        assertTrue(without.commands.isEmpty());
    }

    @Test
    void play3dStreamsTheFileToALocationalChannelAtTheBlockCentre() throws Exception {
        // The arguments are x y z, then distance 16 and volume 100.
        server.type("customsounds play3d tone.mp3 10 64 10 16 100");
        // §a is the green legacy colour code produced from the MiniMessage text; the location part
        // is formatted by LegacyTextHandler.formatLocation.
        assertEquals("§aЗвук воспроизводится в точке world 10 64 10", lastMessage());
        StandInVoicechat.LocationalChannel channel = (StandInVoicechat.LocationalChannel) voicechat.channels.get(0);
        Position centre = channel.getLocation();
        // The whole-block coordinates 10 64 10 plus 0.5 on each axis put the channel at the block
        // centre, 10.5 64.5 10.5.
        assertEquals(List.of(10.5, 64.5, 10.5, 16f), List.of(centre.getX(), centre.getY(), centre.getZ(), channel.getDistance()));
        await(() -> channel.flushes > 0);
        // 2 s of audio at 20 ms per frame is about 100 frames; the threshold of 80 leaves room for
        // timing but still fails on a cut-short stream.
        assertTrue(channel.frames > 80, "a 2 s track gives about 100 frames of 20 ms, got " + channel.frames);

        // 10.7 and 10.2 floor to the same block, 10 64 10, so the existing channel is reused and
        // no second one is opened.
        server.type("customsounds play3d tone.mp3 10.7 64 10.2 32 100");
        assertEquals(1, voicechat.channels.size());
        awaitPlaying(manager.getLocational(block));
    }

    @Test
    void aTrackStartedAtALaterPositionKeepsRealTime() throws Exception {
        manager.createAudioPlayer(block, 16);
        ContainerAP ap = manager.getLocational(block);
        // Playback begins asynchronously, so awaitPlaying waits for it on the next line.
        manager.loadTrack(track, block, 100);
        awaitPlaying(ap);
        // A clone started 1500 ms in checks that a seek does not make frames arrive faster than
        // real time.
        AudioTrack later = ap.player().getPlayingTrack().makeClone();
        later.setPosition(1500);
        int before = channel(ap).frames;
        long started = System.nanoTime();
        ap.player().playTrack(later);
        await(() -> channel(ap).frames >= before + 10);
        long took = (System.nanoTime() - started) / 1_000_000;
        // 10 frames of 20 ms should take about 200 ms; under 120 ms means frames ran ahead of real
        // time, and over 1000 ms means they stalled.
        assertTrue(took > 120 && took < 1000, "10 frames of 20 ms took " + took + " ms");
    }

    @Test
    void stopsoundStopsByAllByBlockAndByName() throws Exception {
        manager.createAudioPlayer(block, 16);
        manager.createAudioPlayer("radio", new Location(server.world, 0, 0, 0), 16);
        // Each pair holds a registry name and a stopsound argument. The block's formatted name is
        // stopped with "all", then by its coordinates, and the named locational player "radio" is
        // stopped as "Radio", so names are expected to match regardless of case.
        for (String[] target : new String[][]{{"world 10 64 10", "all"}, {"world 10 64 10", "10 64 10"}, {"radio", "Radio"}}) {
            ContainerAP ap = manager.getLocationalByName(target[0]);
            manager.loadTrack(track, target[0], 100);
            awaitPlaying(ap);
            server.type("customsounds stopsound " + target[1]);
            assertNull(ap.player().getPlayingTrack(), target[1]);
            assertTrue(lastMessage().startsWith("§a"));
        }
    }

    @Test
    void completionListsSubcommandsMp3FilesAndValues() throws Exception {
        // A file that is not an mp3, in the same folder, must not be offered for completion.
        Files.writeString(dir.resolve("plugins/CustomSounds/notes.txt"), "");
        Map<String, List<String>> expected = Map.of(
                "", List.of("play3d", "stopsound"),
                "play3d ", List.of("tone.mp3"),
                "play3d tone.mp3 1 ", List.of("~", "~0", "~1", "~10"),
                "play3d tone.mp3 1 2 3 ", List.of("16", "32", "64", "128"),
                "play3d tone.mp3 1 2 3 16 ", List.of("0", "50", "100", "150"),
                "stopsound ", List.of("all", "<x>"),
                "stopsound 1 2 ", List.of("<z>"),
                "jump ", List.of());
        expected.forEach((line, suggestions) -> {
            // split with limit -1 keeps the trailing empty word, so "play3d " yields ["play3d",
            // ""], with the empty last word being the one completed. The empty line "" yields
            // [""], which completes the subcommand.
            Collection<String> got = command().suggest(() -> server.player, line.split(" ", -1));
            assertEquals(suggestions, List.copyOf(got), line);
        });

        // This cast succeeds only on a Unix-like JVM, so this check needs such a platform.
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long open = os.getOpenFileDescriptorCount();
        for (int i = 0; i < 50; i++) {
            command().suggest(() -> server.player, new String[]{"play3d", ""});
        }
        // 50 completions that list the folder must raise the open descriptor count by fewer than
        // 25, or directory listings are left open.
        assertTrue(os.getOpenFileDescriptorCount() < open + 25, "completing file names leaves directories open");
    }

    @Test
    void onlySendersWithThePermissionMayUseTheCommand() {
        assertTrue(command().canUse(server.player));
        // A player with an empty permission set lacks customsounds.use.
        assertFalse(command().canUse(new StandInServer.StandInPlayer(block, Set.of())));
    }

    @Test
    void apiReachesTheEnabledPluginsManager() {
        assertSame(manager, CustomSoundsAPI.api().manager());
    }

    @Test
    void listenersHearVoicechatAndStopDestroysEveryPlayer() {
        List<String> heard = new ArrayList<>();
        manager.addListener(new VoicechatLifecycleListener() {
            public void onVoicechatServerStarted(VoicechatServerStartedEvent event) {
                heard.add("start");
            }

            public void onVoicechatServerStopped(VoicechatServerStoppedEvent event) {
                // Records whether "radio" still exists at the moment the stop event reaches
                // listeners.
                heard.add("stop, radio " + (manager.getStaticByName("radio") != null));
            }

            public void onMicrophonePacket(MicrophonePacketEvent event) {
                heard.add("packet " + event.getPacket().getOpusEncodedData().length);
            }
        });
        VoicechatLifecycleListener removed = new VoicechatLifecycleListener() {
            public void onMicrophonePacket(MicrophonePacketEvent event) {
                heard.add("removed");
            }
        };
        manager.addListener(removed);
        // The listener is added and removed before any event, so "removed" must never be heard.
        manager.removeListener(removed);
        manager.createAudioPlayer("radio");
        manager.createAudioPlayer(block, 16);

        // A 3-byte packet, so the listener records "packet 3".
        voicechat.microphone(new byte[3]);
        voicechat.stop();
        // Stopping voice chat destroys static and locational players alike.
        assertNull(manager.getStaticByName("radio"));
        assertNull(manager.getLocational(block));
        voicechat.start();
        // True shows the name is free again after the restart.
        assertTrue(manager.createAudioPlayer("radio"));
        // The order follows the events; "radio true" means listeners hear the stop before players
        // are destroyed.
        assertEquals(List.of("packet 3", "stop, radio true", "start"), heard);
    }

    @Test
    void playersOfOtherPluginsAreNamedFedAndPlayed() throws Exception {
        Location spot = new Location(server.world, 5, 70, 5);
        assertTrue(manager.createAudioPlayer(server.player, "music"));
        // The name "radio" is accepted both here for a static player and on the next line for a
        // locational one.
        assertTrue(manager.createAudioPlayer("radio", "music"));
        assertTrue(manager.createAudioPlayer("radio", spot, 8, "music"));
        assertTrue(manager.createAudioPlayer("1"));
        // Refused because "radio" already exists and names compare without regard to case. A
        // second player for the same entity, or a second locational "radio", is refused too.
        assertFalse(manager.createAudioPlayer("RADIO"));
        assertFalse(manager.createAudioPlayer(server.player));
        assertFalse(manager.createAudioPlayer("radio", spot, 8));

        Channel entity = channel(manager.getEntity(server.player));
        Channel locational = channel(manager.getLocationalByName("radio"));
        Channel statics = channel(manager.getStaticByName("radio"));
        assertEquals(List.of("music", "music", "music"), List.of(entity.category, locational.category, statics.category));

        MicrophonePacket packet = () -> new byte[5];
        // The bytes are expected at the locational "radio" and not at the static one, whose frame
        // count stays 0.
        assertTrue(manager.sendData(new byte[4], "radio"));
        assertTrue(manager.sendData(packet, "1"));
        assertTrue(manager.sendData(packet, server.player));
        assertFalse(manager.sendData(new byte[4], "nobody"));
        // Expected totals: the locational channel holds one 4-byte frame, the entity channel two
        // frames totalling 10 bytes, and the static "radio" channel nothing.
        assertEquals(List.of(1, 4, 2, 10, 0), List.of(locational.frames, locational.bytes, entity.frames, entity.bytes, statics.frames));

        assertTrue(manager.loadTrack(track, "radio", 50));
        awaitPlaying(manager.getLocationalByName("radio"));
        // With both players named "radio", loadTrack plays on the locational one and leaves the
        // static one silent.
        assertNull(manager.getStaticByName("radio").player().getPlayingTrack());
        assertFalse(manager.loadTrack(track, "nobody", 50));
    }

    @Test
    void playersStopAndAreDestroyedByNameLocationAndEntity() throws Exception {
        manager.createAudioPlayer(block, 16);
        manager.createAudioPlayer(server.player);
        manager.createAudioPlayer("radio");
        List<ContainerAP> players = List.of(manager.getLocational(block), manager.getEntity(server.player), manager.getStaticByName("radio"));
        manager.loadTrack(track, block, 100);
        manager.loadTrack(track, server.player, 100);
        manager.loadTrack(track, "radio", 100);
        for (ContainerAP ap : players) {
            awaitPlaying(ap);
        }
        manager.stopByLocation(block);
        manager.stopByEntity(server.player);
        // An upper-case name still stops the static "radio".
        manager.stopByName("RADIO");
        for (ContainerAP ap : players) {
            assertNull(ap.player().getPlayingTrack(), ap.name());
        }

        manager.destroyByLocation(block);
        manager.destroyByEntity(server.player);
        manager.destroyByName("radio");
        assertNull(manager.getLocational(block));
        assertNull(manager.getEntity(server.player));
        assertNull(manager.getStaticByName("radio"));
    }

    @Test
    void nearbyPlayersAreFoundWithinTheDistance() {
        Location a = new Location(server.world, 0, 64, 0);
        Location b = new Location(server.world, 3, 64, 0);
        manager.createAudioPlayer(a, 4);
        manager.createAudioPlayer(b, 4);
        manager.createAudioPlayer(new Location(server.world, 20, 64, 0), 4);
        // a and b are 3 blocks apart, within distance 4, and the result includes a itself; the
        // player at x 20 is too far away.
        assertEquals(List.of(manager.getLocational(a), manager.getLocational(b)), manager.getNearLocationalAP(manager.getLocational(a)));
        // The point is b's block centre. a's centre, 0.5 64.5 0.5, is 3 away, which is beyond
        // radius 2, so only b is returned.
        assertEquals(List.of(manager.getLocational(b)), manager.getNearPosition(voicechat.createPosition(3.5, 64.5, 0.5), 2));
    }

    @Test
    void disableDestroysThePlayers() throws Exception {
        manager.createAudioPlayer(block, 16);
        manager.loadTrack(track, block, 100);
        ContainerAP ap = manager.getLocational(block);
        awaitPlaying(ap);
        // Disabling directly, ahead of the later stop(), must halt playback and drop the registry
        // entry.
        server.plugin.onDisable();
        assertNull(ap.player().getPlayingTrack());
        assertNull(manager.getLocational(block));
    }

    @Test
    void commandRefusesBadArguments() throws Exception {
        // Created next to the data folder, so "../x.mp3" names a real file that the command must
        // still refuse.
        Files.writeString(dir.resolve("plugins/x.mp3"), "");
        Map<String, String> refusals = Map.ofEntries(
                Map.entry("", "Использование: /customsounds <play3d"),
                Map.entry("jump", "Неизвестная подкоманда"),
                Map.entry("play3d tone.mp3 1 2 3 16", "Использование: /customsounds play3d"),
                Map.entry("stopsound", "Использование: /customsounds stopsound"),
                Map.entry("play3d missing.mp3 1 2 3 16 100", "Файл не найден"),
                Map.entry("play3d ../x.mp3 1 2 3 16 100", "Файл не найден"),
                Map.entry("play3d tone.mp3 1 ~a 3 16 100", "Неверный формат координат"),
                Map.entry("stopsound 1 2 z", "Неверный формат координат"),
                Map.entry("play3d tone.mp3 1 2 3 0 100", "Дистанция должна быть положительной"),
                Map.entry("play3d tone.mp3 1 2 3 far 100", "Неверный формат дистанции"),
                Map.entry("play3d tone.mp3 1 2 3 16 0", "Громкость должна быть положительной"),
                Map.entry("play3d tone.mp3 1 2 3 16 loud", "Неверный формат громкости"));
        refusals.forEach((args, message) -> {
            // strip turns the empty case into "customsounds" with no arguments, rather than one
            // empty argument.
            server.type(("customsounds " + args).strip());
            // §c is the red legacy colour code; only the start of each message is compared.
            assertTrue(lastMessage().startsWith("§c" + message), args + ": " + lastMessage());
        });
        // None of the refused commands may have opened a voice chat channel.
        assertTrue(voicechat.channels.isEmpty());

        List<String> console = new ArrayList<>();
        // A sender that is not a Player but holds every permission must be refused, even for
        // "stopsound all".
        command().execute(() -> new CommandSender() {
            public boolean hasPermission(String permission) {
                return true;
            }

            public void sendMessage(String message) {
                console.add(message);
            }
        }, new String[]{"stopsound", "all"});
        assertEquals(List.of("§cКоманду может выполнить только игрок."), console);
    }

    @Test
    void relativeCoordinatesAreTakenFromThePlayerAndFlooredToTheBlock() {
        // The player stands at 0.5 64 0.5.
        server.type("customsounds play3d tone.mp3 ~ ~-2 ~10.7 16 100");
        // ~ gives 0.5, which floors to 0; ~-2 gives 62; ~10.7 gives 11.2, which floors to 11.
        assertEquals("§aЗвук воспроизводится в точке world 0 62 11", lastMessage());
        assertNotNull(manager.getLocational(new Location(server.world, 0, 62, 11)));
        // 0.5 floors to 0, 64 - 2.5 = 61.5 floors to 61, and 0.5 + 0.2 = 0.7 floors to 0, giving
        // world 0 61 0.
        server.type("customsounds stopsound ~ ~-2.5 ~0.2");
        assertTrue(lastMessage().contains("world 0 61 0"), lastMessage());
    }
}
