// Stand-in for Paper's API, written for CustomSounds' stand-in server: only the members the plug-in calls.
package io.papermc.paper.command.brigadier;

import java.util.Collection;

import org.bukkit.command.CommandSender;

/**
 * Abstract here; in Paper, suggest, canUse and permission have defaults.
 */
public interface BasicCommand {
    void execute(CommandSourceStack source, String[] args);

    Collection<String> suggest(CommandSourceStack source, String[] args);

    boolean canUse(CommandSender sender);

    String permission();
}
