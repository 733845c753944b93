// Stand-in for Paper's API, written for CustomSounds' stand-in server: only the members the plug-in calls.
package org.bukkit.command;

public interface CommandSender {
    boolean hasPermission(String permission);

    void sendMessage(String message);
}
