// Stand-in for the Simple Voice Chat API: only the members CustomSounds calls.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.LocationalAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;

import java.util.UUID;

public interface VoicechatServerApi {
    EntityAudioChannel createEntityAudioChannel(UUID channelId, Entity entity);

    LocationalAudioChannel createLocationalAudioChannel(UUID channelId, ServerLevel level, Position position);

    StaticAudioChannel createStaticAudioChannel(UUID channelId);

    Entity fromEntity(Object entity);

    ServerLevel fromServerLevel(Object level);

    Position createPosition(double x, double y, double z);
}
