package me.alvavan.ybmj;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

/**
 * Turns MiniMessage text into legacy colour codes for senders, and gives locations the text players
 * see, which also serves as the registry name of a locational player.
 */
public final class LegacyTextHandler {
    private LegacyTextHandler() {
    }

    public static void sendFormattedMessage(CommandSender sender, String text) {
        // MiniMessage tags become § codes, e.g. "<green>ok" becomes "§aok".
        sender.sendMessage(LegacyComponentSerializer.legacySection().serialize(MiniMessage.miniMessage().deserialize(text)));
    }

    /**
     * World name and whole-block coordinates, e.g. "world 10 64 10", the same for every location in
     * one block.
     */
    public static String formatLocation(Location location) {
        // Floor before the cast so negative coordinates round down to their block: -0.5 gives -1,
        // where a cast alone gives 0.
        return location.getWorld().getName() + " " + (int) Math.floor(location.getX()) + " "
                + (int) Math.floor(location.getY()) + " " + (int) Math.floor(location.getZ());
    }
}
