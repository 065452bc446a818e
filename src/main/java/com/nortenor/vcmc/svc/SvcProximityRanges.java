/*
 * Records a proximity radius for each receiver and sound packet, then later narrows the packet to
 * that radius when the packet's own distance is larger. Entries are keyed by receiver, sender,
 * channel, sequence number and packet kind. Each entry is consumed once by apply and ignored once
 * it is more than three seconds old. remember must run before apply for the same packet. expire
 * prunes stale entries, and the map holds at most 16384, evicting the oldest insertion when full.
 */
package com.nortenor.vcmc.svc;

import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;
import de.maxhenkel.voicechat.api.packets.SoundPacket;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.LongSupplier;

final class SvcProximityRanges {
    private static final long TTL_MS = 3000L;
    private static final int CAPACITY = 16_384;

    /**
     * Insertion order makes the first key the oldest, which the capacity eviction relies on.
     */
    private final Map<Key, Entry> pending = new LinkedHashMap<>();
    private final LongSupplier now;

    SvcProximityRanges() {
        this(System::currentTimeMillis);
    }

    SvcProximityRanges(LongSupplier now) {
        this.now = now;
    }

    synchronized void remember(UUID receiver, SoundPacket packet,
                               boolean proximity, float distance) {
        Key key = new Key(receiver, packet);
        // Any earlier entry for this key is dropped first, so a call that stores nothing still
        // clears a stale radius.
        pending.remove(key);
        // Only positive, finite distances for proximity sound are stored; a distance of 0 or NaN
        // records nothing.
        if (!proximity || !Float.isFinite(distance) || distance <= 0f) return;
        if (!(packet instanceof EntitySoundPacket
                || packet instanceof LocationalSoundPacket)) return;
        if (pending.size() >= CAPACITY) {
            Iterator<Key> iterator = pending.keySet().iterator();
            iterator.next();
            iterator.remove();
        }
        pending.put(key, new Entry(distance, now.getAsLong()));
    }

    SoundPacket apply(UUID receiver, SoundPacket packet) {
        Entry entry;
        synchronized (this) {
            // Removing the entry under the lock makes it single-use; the rest runs unlocked
            // because the entry's fields are final.
            entry = pending.remove(new Key(receiver, packet));
        }
        // An entry created at 1000 and read at 4001 is 3001 ms old, so the packet is returned
        // unchanged; at exactly 3000 ms it still applies.
        if (entry == null || now.getAsLong() - entry.createdAt > TTL_MS) return packet;
        // The radius only narrows: with distance 10 and radius 24 the packet is returned as is,
        // while radius 8 builds a copy with distance 8.
        if (packet instanceof EntitySoundPacket entity && entity.getDistance() > entry.radius) {
            return entity.entitySoundPacketBuilder()
                    .distance(entry.radius).build();
        }
        if (packet instanceof LocationalSoundPacket location && location.getDistance() > entry.radius) {
            return location.locationalSoundPacketBuilder()
                    .distance(entry.radius).build();
        }
        return packet;
    }

    synchronized void expire() {
        long deadline = now.getAsLong() - TTL_MS;
        // Removes exactly the entries that apply would treat as expired, those more than TTL_MS
        // old.
        pending.values().removeIf(entry -> entry.createdAt < deadline);
    }

    synchronized void clear() {
        pending.clear();
    }

    private static final class Key {
        final UUID receiver;
        final UUID sender;
        final UUID channel;
        final long sequence;
        final int kind;

        Key(UUID receiver, SoundPacket packet) {
            this.receiver = receiver;
            this.sender = packet.getSender();
            this.channel = packet.getChannelId();
            this.sequence = packet.getSequenceNumber();
            // Kind separates entity, locational and other packets that share sender, channel and
            // sequence.
            this.kind = packet instanceof EntitySoundPacket ? 1
                    : packet instanceof LocationalSoundPacket ? 2 : 3;
        }

        @Override
        public boolean equals(Object value) {
            if (!(value instanceof Key other)) return false;
            return sequence == other.sequence && kind == other.kind
                    && Objects.equals(receiver, other.receiver)
                    && Objects.equals(sender, other.sender)
                    && Objects.equals(channel, other.channel);
        }

        @Override
        public int hashCode() {
            return Objects.hash(receiver, sender, channel, sequence, kind);
        }
    }

    private static final class Entry {
        final float radius;
        final long createdAt;

        Entry(float radius, long createdAt) {
            this.radius = radius;
            this.createdAt = createdAt;
        }
    }
}
