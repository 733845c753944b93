/*
 * Handles the player-only /customsounds command. execute dispatches on the first argument to
 * play3d or stopsound. play3d validates a file in the data folder, parses coordinates, distance
 * and volume, then has the shared VoicechatManager play the file at a block. stopsound stops every
 * locational sound, the sound at one block, or a sound by name. Coordinates are floored to whole
 * blocks so play and stop for the same block build equal locations and therefore the same manager
 * key. suggest completes the same argument positions, and canUse gates everything on the node from
 * permission().
 */
package me.landelix.customsounds;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import me.alvavan.ybmj.LegacyTextHandler;
import me.alvavan.ybmj.PluginProvider;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jspecify.annotations.Nullable;

public class CustomSoundsCommand implements BasicCommand {
    /**
     * Supplies the data folder that holds playable files, and the loggers.
     */
    private final PluginProvider plugin;
    private final VoicechatManager voicechatManager;

    public CustomSoundsCommand(PluginProvider plugin, VoicechatManager voicechatManager) {
        this.plugin = plugin;
        this.voicechatManager = voicechatManager;
    }

    @Override
    public void execute(CommandSourceStack source, String[] args) {
        CommandSender sender = source.getSender();

        // Non-players are refused because relative coordinates default to the player's position
        // and the world is taken from the player.
        if (sender instanceof Player player) {
            if (args.length < 1) {
                LegacyTextHandler.sendFormattedMessage(player, "<red>Использование: /customsounds <play3d|stopsound> [args...]");
                return;
            }

            // Subcommand matching is case-insensitive, so PLAY3D and play3d behave alike.
            String subcommand = args[0].toLowerCase();

            switch (subcommand) {
                case "play3d":
                    handlePlay3D(player, args);
                    break;
                case "stopsound":
                    handleStopSound(player, args);
                    break;
                default:
                    LegacyTextHandler.sendFormattedMessage(player, "<red>Неизвестная подкоманда. Используйте: play3d, stopsound");
                    break;
            }
        } else {
            LegacyTextHandler.sendFormattedMessage(sender, "<red>Команду может выполнить только игрок.");
        }
    }

    /**
     * Needs the six positional arguments args[1] to args[6]; extras are ignored. Each check
     * returns early with its own message, so nothing is created until every input has parsed.
     */
    private void handlePlay3D(Player player, String[] args) {
        if (args.length < 7) {
            LegacyTextHandler.sendFormattedMessage(player, "<red>Использование: /customsounds play3d <filename> <x> <y> <z> <distance> <volume>");
            return;
        }

        String filename = args[1];
        Path dataFolder = plugin.getDataFolder().toPath().toAbsolutePath().normalize();
        // Both paths are absolute and normalized so startsWith compares like with like. For
        // example, "../other/a.mp3" normalizes to a sibling of the data folder and fails the
        // check.
        Path soundFile = dataFolder.resolve(filename).normalize();

        // Only files inside the plugin's data folder may be played
        if (!soundFile.startsWith(dataFolder) || !Files.exists(soundFile)) {
            LegacyTextHandler.sendFormattedMessage(player, "<red>Файл не найден или недействителен: " + filename);
            return;
        }

        double x, y, z;
        try {
            // Each axis falls back to the player's own coordinate for the ~ forms, then is floored
            // to the block. For example, ~2 with the player at X 10.7 gives 12.7, then 12.
            x = Math.floor(parseCoordinate(args[2], player.getLocation().getX()));
            y = Math.floor(parseCoordinate(args[3], player.getLocation().getY()));
            z = Math.floor(parseCoordinate(args[4], player.getLocation().getZ()));
        } catch (NumberFormatException e) {
            LegacyTextHandler.sendFormattedMessage(player, "<red>Неверный формат координат.");
            return;
        }

        float distance;
        try {
            // Must be above zero; it is only used if a new player has to be created below.
            distance = Float.parseFloat(args[5]);
            if (distance <= 0) {
                LegacyTextHandler.sendFormattedMessage(player, "<red>Дистанция должна быть положительной.");
                return;
            }
        } catch (NumberFormatException e) {
            LegacyTextHandler.sendFormattedMessage(player, "<red>Неверный формат дистанции.");
            return;
        }

        int volume;
        try {
            // A positive whole number, passed unchanged to loadTrack.
            volume = Integer.parseInt(args[6]);
            if (volume <= 0) {
                LegacyTextHandler.sendFormattedMessage(player, "<red>Громкость должна быть положительной.");
                return;
            }
        } catch (NumberFormatException e) {
            LegacyTextHandler.sendFormattedMessage(player, "<red>Неверный формат громкости.");
            return;
        }

        // Always the player's current world; the command takes no world argument.
        Location location = new Location(player.getWorld(), x, y, z);

        try {
            // An existing locational player at this block is reused, so a distance given now does
            // not change it. The boolean from createAudioPlayer is not checked here; loadTrack
            // below reports the failure instead.
            if (voicechatManager.getLocational(location) == null) {
                voicechatManager.createAudioPlayer(location, distance);
            }

            // The absolute path string is the identifier handed to the track loader.
            String filePath = soundFile.toAbsolutePath().toString();

            // Plays at the location key used above, so the track reaches the player created or
            // found for this block; false means no player could be made there.
            if (!voicechatManager.loadTrack(filePath, location, volume)) {
                LegacyTextHandler.sendFormattedMessage(player, "<red>Произошла ошибка при воспроизведении звука.");
                return;
            }

            LegacyTextHandler.sendFormattedMessage(player, "<green>Звук воспроизводится в точке " + LegacyTextHandler.formatLocation(location));
        } catch (Exception e) {
            plugin.getLogger().severe("Error playing sound: " + e.getMessage());
            LegacyTextHandler.sendFormattedMessage(player, "<red>Произошла ошибка при воспроизведении звука.");
        }
    }

    /**
     * Branch order matters: "all" is checked first, then four or more arguments are read as
     * coordinates, otherwise args[1] is a name. For example, "stopsound ~ ~ ~" stops the block the
     * player stands in, and "stopsound intro" calls stopByName("intro"). A non-numeric args[1]
     * with four or more arguments goes down the coordinate path and fails with the coordinate
     * message.
     */
    private void handleStopSound(Player player, String[] args) {
        if (args.length < 2) {
            LegacyTextHandler.sendFormattedMessage(player, "<red>Использование: /customsounds stopsound <name|all|<x> <y> <z>>");
            return;
        }

        // Lowercased only for the "all" test; the name branch uses args[1] unchanged.
        String arg1 = args[1].toLowerCase();
        if (arg1.equals("all")) {
            voicechatManager.stopAllLocational();
            LegacyTextHandler.sendFormattedMessage(player, "<green>Все локационные звуки остановлены.");
        } else if (args.length >= 4) {
            try {
                // Floored exactly as in handlePlay3D so the key matches the one the sound was
                // started under.
                double x = Math.floor(parseCoordinate(args[1], player.getLocation().getX()));
                double y = Math.floor(parseCoordinate(args[2], player.getLocation().getY()));
                double z = Math.floor(parseCoordinate(args[3], player.getLocation().getZ()));
                Location location = new Location(player.getWorld(), x, y, z);
                voicechatManager.stopByLocation(location);
                // stopByLocation returns nothing, so the message cannot confirm that a sound
                // existed.
                LegacyTextHandler.sendFormattedMessage(player, "<green>Звук в точке '<yellow>" + LegacyTextHandler.formatLocation(location) + "<green>' остановлен (если существовал).");
            } catch (NumberFormatException e) {
                LegacyTextHandler.sendFormattedMessage(player, "<red>Неверный формат координат.");
            }
        } else {
            String name = args[1];
            voicechatManager.stopByName(name);
            LegacyTextHandler.sendFormattedMessage(player, "<green>Звук с именем '<yellow>" + name + "<green>' остановлен (если существовал).");
        }
    }

    /**
     * Relative syntax: "~" alone returns defaultValue, "~n" adds n, and anything else is absolute.
     * With defaultValue 64.0, "~" gives 64.0, "~-3" gives 61.0 and "70.5" gives 70.5. Invalid
     * numbers, including "~abc", throw NumberFormatException, which the callers turn into a player
     * message.
     */
    private double parseCoordinate(String arg, double defaultValue) throws NumberFormatException {
        if (arg.startsWith("~")) {
            if (arg.length() == 1) {
                return defaultValue;
            } else {
                double offset = Double.parseDouble(arg.substring(1));
                return defaultValue + offset;
            }
        } else {
            return Double.parseDouble(arg);
        }
    }

    @Override
    public Collection<String> suggest(CommandSourceStack source, String[] args) {
        // args.length counts the argument being completed, so 1 means the subcommand itself.
        if (args.length == 1) {
            return List.of("play3d", "stopsound");
        } else if (args.length >= 2) {
            String subcommand = args[0].toLowerCase();
            switch (subcommand) {
                case "play3d":
                    return suggestPlay3D(args);
                case "stopsound":
                    return suggestStopSound(args);
                default:
                    return List.of();
            }
        }
        return List.of();
    }

    private Collection<String> suggestPlay3D(String[] args) {
        // Positions line up with handlePlay3D: 2 is the filename, 3 to 5 the coordinates, 6 the
        // distance and 7 the volume.
        switch (args.length) {
            case 2:
                // Lists only the top level of the data folder and offers names ending in .mp3,
                // ignoring case; try-with-resources closes the stream. If the folder cannot be
                // listed, for example because it does not exist, a warning is logged and an empty
                // list is returned.
                try (Stream<Path> files = Files.list(plugin.getDataFolder().toPath())) {
                    return files
                            .filter(p -> p.getFileName().toString().toLowerCase().endsWith(".mp3"))
                            .map(p -> p.getFileName().toString())
                            .collect(Collectors.toList());
                } catch (IOException e) {
                    plugin.logger.warning("Не удалось получить список файлов: " + e.getMessage());
                    return List.of();
                }
            case 3:
            case 4:
            case 5:
                return List.of("~", "~0", "~1", "~10");
            case 6:
                return List.of("16", "32", "64", "128");
            case 7:
                return List.of("0", "50", "100", "150");
            default:
                return List.of();
        }
    }

    private Collection<String> suggestStopSound(String[] args) {
        if (args.length == 2) {
            // The angle-bracket entries are literal hints for the coordinate form, not values.
            return List.of("all", "<x>");
        } else if (args.length == 3) {
            return List.of("<y>");
        } else if (args.length == 4) {
            return List.of("<z>");
        }
        return List.of();
    }

    @Override
    public boolean canUse(CommandSender sender) {
        return sender.hasPermission(permission());
    }

    @Override
    public @Nullable String permission() {
        return "customsounds.use";
    }
}
