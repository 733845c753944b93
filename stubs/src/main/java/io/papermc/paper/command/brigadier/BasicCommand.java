// Stand-in for Paper's API, written for CustomSounds' stand-in server: only the members the plug-in calls.
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.List;

import org.bukkit.command.CommandSender;

public interface BasicCommand {
    void execute(CommandSourceStack source, String[] args);

    default Collection<String> suggest(CommandSourceStack source, String[] args) {
        return List.of();
    }

    default boolean canUse(CommandSender sender) {
        return permission() == null || sender.hasPermission(permission());
    }

    default String permission() {
        return null;
    }
}
