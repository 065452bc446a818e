// Stand-in for the Simple Voice Chat API (not served by any registry we reach): only the members VCMC calls.
package de.maxhenkel.voicechat.api.packets;

public interface EntitySoundPacket extends SoundPacket {
    float getDistance();

    interface Builder<T extends Builder<T>> extends SoundPacket.Builder<T, EntitySoundPacket> {
        T distance(float distance);
    }
}
