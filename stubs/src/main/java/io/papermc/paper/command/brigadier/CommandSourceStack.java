// Stand-in for Paper's API, written for CustomSounds' stand-in server: only the members the plug-in calls.
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

public interface CommandSourceStack {
    CommandSender getSender();
}
