// Stand-in for the Simple Voice Chat API (not served by any registry we reach): only the members VCMC calls.
package de.maxhenkel.voicechat.api.packets;

import java.util.UUID;

public interface SoundPacket extends Packet, ConvertablePacket {
    UUID getChannelId();

    UUID getSender();

    byte[] getOpusEncodedData();

    long getSequenceNumber();

    interface Builder<T extends Builder<T, P>, P extends SoundPacket> {
        P build();
    }
}
