package com.nortenor.vcmc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

final class DeliveryTracker {

    /** Lifetime of a delivery in milliseconds. */
    private static final long EXPIRY_MS = 60_000;

    enum ConsumeResult { ACKNOWLEDGED, EXPIRED, STALE }

    /** Immutable record identifying one queued delivery. */
    static final class Token {
        final String owner;
        final String target;
        final long seq;
        final long expiry;
        private Token(String owner, String target, long seq, long expiry) {
            this.owner = owner;
            this.target = target;
            this.seq = seq;
            this.expiry = expiry;
        }
    }

    private static final class Pending {
        final Token token;
        /** When the next (re)transmit is due, in clock milliseconds. */
        long nextDue;
        int attempt;
        Pending(Token token, long nextDue) {
            this.token = token;
            this.nextDue = nextDue;
        }
    }

    /** Retry delays between transmissions (milliseconds) */
    private static final long[] BACKOFF_MS = { 1_000, 2_000, 4_000, 5_000 };

    private final LongSupplier clock;
    /** Keyed by the lower-cased owner. */
    private final Map<String, Pending> entries = new LinkedHashMap<>();
    private long sequence;

    DeliveryTracker() {
        // System.nanoTime()-basiert, unabhängig von der verstellbaren Systemuhr
        this(() -> TimeUnit.NANOSECONDS.toMillis(System.nanoTime()));
    }

    DeliveryTracker(LongSupplier clock) {
        this.clock = clock;
    }

    /**
     * Registers a delivery of the target for an owner and returns its token.
     * An identical unexpired entry is reused, so repeated calls cannot reset
     * its retry timer.
     */
    Token issue(String owner, String target) {
        long now = clock.getAsLong();
        String key = keyOf(owner);
        Pending current = entries.get(key);
        if (current != null && current.token.target.equals(target) && now < current.token.expiry) {
            return current.token;
        }
        Token token = new Token(owner, target, ++sequence, now + EXPIRY_MS);
        entries.put(key, new Pending(token, now));
        return token;
    }

    /** Collects every due entry and advances its retry state. */
    List<Token> pollDue() {
        long now = clock.getAsLong();
        List<Token> due = new ArrayList<>();
        for (Pending pending : entries.values()) {
            if (now >= pending.token.expiry || now < pending.nextDue) continue;
            due.add(pending.token);
            pending.nextDue = now + BACKOFF_MS[pending.attempt];
            pending.attempt = Math.min(pending.attempt + 1, BACKOFF_MS.length - 1);
        }
        return due;
    }

    /** Drops every entry whose expiry has passed and returns their tokens. */
    List<Token> removeExpired() {
        long now = clock.getAsLong();
        List<Token> expired = new ArrayList<>();
        Iterator<Pending> iterator = entries.values().iterator();
        while (iterator.hasNext()) {
            Pending pending = iterator.next();
            if (now >= pending.token.expiry) {
                expired.add(pending.token);
                iterator.remove();
            }
        }
        return expired;
    }

    /**
     * Consumes a token. A token superseded by a newer entry for the same owner
     * is stale. A matching entry is removed and reported as expired if its
     * expiry has passed.
     */
    ConsumeResult consume(Token token) {
        Pending current = entries.get(keyOf(token.owner));
        if (current == null || current.token.seq != token.seq) return ConsumeResult.STALE;
        entries.remove(keyOf(token.owner));
        return clock.getAsLong() >= token.expiry ? ConsumeResult.EXPIRED : ConsumeResult.ACKNOWLEDGED;
    }

    void clear() {
        entries.clear();
    }

    private static String keyOf(String owner) {
        return owner.toLowerCase(Locale.ROOT);
    }
}
