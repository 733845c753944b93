// Stand-in for the Simple Voice Chat API: only the members CustomSounds calls.
package de.maxhenkel.voicechat.api;

public interface Position {
    double getX();

    double getY();

    double getZ();
}
