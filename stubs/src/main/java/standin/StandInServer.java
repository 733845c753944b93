// Stand-in for a Paper server, enough to run CustomSounds: it loads the plug-in that plugin.yml names,
// offers the voice chat stand-in, enables the plug-in and starts voice chat, then runs the lines typed
// on standard input as one player. Nothing of Minecraft itself is simulated.
package standin;

import de.maxhenkel.voicechat.api.BukkitVoicechatService;
import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInServer extends Server {
    public final World world = new World("world");
    public final StandInPlayer player = new StandInPlayer(new Location(world, 0.5, 64, 0.5), Set.of("customsounds.use"));
    /** Null when started as if voice chat were not installed. */
    public final StandInVoicechat voicechat;
    public final JavaPlugin plugin;

    /** Loads and enables the plug-in whose plugin.yml is on the class path, with its data folder under workDir. */
    public StandInServer(File workDir, boolean voicechatInstalled) throws Exception {
        Bukkit.setServer(this);
        Map<String, String> description = new HashMap<>();
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                String[] pair = line.split(":", 2);
                // Reads only unindented "key: value" lines; unlike Paper's YAML loading, quotes
                // and trailing comments stay in the value.
                if (pair.length == 2 && !line.startsWith(" ")) description.put(pair[0], pair[1].strip());
            }
        }
        String name = description.get("name");
        plugin = (JavaPlugin) Class.forName(description.get("main")).getDeclaredConstructor().newInstance();
        File dataFolder = new File(workDir, "plugins/" + name);
        dataFolder.mkdirs();
        plugin.init(this, dataFolder, name);
        getPluginManager().register(name, plugin);
        voicechat = voicechatInstalled ? new StandInVoicechat() : null;
        if (voicechat != null) getServicesManager().register(BukkitVoicechatService.class, voicechat);
        plugin.onEnable();
        if (voicechat != null) voicechat.start();
    }

    /** "label args..." runs a command as the player; "?label args..." prints its suggestions. */
    public void type(String line) {
        boolean suggest = line.startsWith("?");
        String[] words = line.substring(suggest ? 1 : 0).split(" ", -1);
        BasicCommand command = commands.get(words[0]);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        CommandSourceStack source = () -> player;
        if (command == null || !command.canUse(player)) {
            player.sendMessage("Unknown command or no permission: " + words[0]);
        } else if (suggest) {
            System.out.println("[suggestions] " + String.join(", ", command.suggest(source, args)));
        } else {
            command.execute(source, args);
        }
    }

    public void stop() {
        if (voicechat != null) voicechat.stop();
        plugin.onDisable();
    }

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%n");
        StandInServer server = new StandInServer(new File("."), !List.of(args).contains("--no-voicechat"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) server.type(line);
        }
        server.stop();
        System.exit(0);
    }

    /** The one player, standing still; every message it receives is printed and kept. */
    public static class StandInPlayer implements Player {
        public final List<String> messages = new CopyOnWriteArrayList<>();
        private final Location location;
        private final Set<String> permissions;

        public StandInPlayer(Location location, Set<String> permissions) {
            this.location = location;
            this.permissions = permissions;
        }

        @Override
        public boolean hasPermission(String permission) {
            return permissions.contains(permission);
        }

        @Override
        public void sendMessage(String message) {
            messages.add(message);
            System.out.println("[player] " + message);
        }

        @Override
        public int getEntityId() {
            // Fixed at 1; a Paper server gives each entity its own id.
            return 1;
        }

        @Override
        public Location getLocation() {
            return location;
        }

        @Override
        public World getWorld() {
            return location.getWorld();
        }
    }
}
