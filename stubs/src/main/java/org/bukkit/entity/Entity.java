// Stand-in for Paper's API, written for CustomSounds' stand-in server: only the members the plug-in calls.
package org.bukkit.entity;

public interface Entity {
    int getEntityId();
}
