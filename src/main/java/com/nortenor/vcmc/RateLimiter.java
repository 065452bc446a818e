/*
 * Counts calls per UUID in a bounded map whose entries expire after 30 seconds without use.
 * acquire drops expired entries first, then returns the caller's running count, or null when a new
 * UUID arrives while the map is full.
 */
package com.nortenor.vcmc;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongSupplier;

final class RateLimiter {
    private static final long MAX_IDLE_NANOS =
            30L * 1000000000L;

    private final int capacity;
    private final LongSupplier clock;
    /**
     * The true flag makes iteration follow access order, so each get or put moves that UUID to the
     * end.
     */
    private final LinkedHashMap<UUID, Window> windows =
            new LinkedHashMap<UUID, Window>(16, 0.75f, true);

    RateLimiter() {
        this(512, new LongSupplier() {
            public long getAsLong() {
                return System.nanoTime();
            }
        });
    }

    RateLimiter(int capacity, LongSupplier clock) {
        if (capacity <= 0)
            throw new IllegalArgumentException(
                    "Invalid channel capacity");
        this.capacity = capacity;
        this.clock = clock;
    }

    Integer acquire(UUID uuid) {
        long now = clock.getAsLong();
        // Entries are in access order, so idle ones are at the front.
        Iterator<Map.Entry<UUID, Window>> iterator =
                windows.entrySet().iterator();
        // The scan stops at the first entry still active, because every later entry was touched
        // more recently.
        while (iterator.hasNext()
                && now - iterator.next().getValue().lastSeen
                        >= MAX_IDLE_NANOS)
            iterator.remove();
        Window window = windows.get(uuid);
        if (window == null) {
            if (windows.size() >= capacity)
                return null;
            window = new Window();
            windows.put(uuid, window);
        }
        window.lastSeen = now;
        // Returns the value before the increment: a new UUID gets 0, then 1, 2 and so on until its
        // entry expires and starts again at 0.
        return Integer.valueOf(window.count++);
    }

    private static final class Window {
        long lastSeen;
        int count;
    }
}
