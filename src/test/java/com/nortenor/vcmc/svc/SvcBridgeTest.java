/*
 * Checks the two SVC bridge pieces on their own. First the plugin's wrapped output socket and
 * SvcProximityRanges, which swaps in a listener's forced hearing distance on entity sound packets.
 * Then SvcLoopbackReceiver, run against a Backend that is a loopback UDP fake of the voice server,
 * through one handshake, sound delivery, a decoding failure and the cleanup after it.
 */
package com.nortenor.vcmc.svc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortenor.vcmc.Host;

import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;
import de.maxhenkel.voicechat.api.packets.SoundPacket;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;
import standin.StandInVoicechat;

class SvcBridgeTest {
    @Test
    void svcTrafficGoesThroughTheWrappedSocketAndKeepsTheListenersForcedDistance() throws Exception {
        try (Host host = new Host()) {
            StandInVoicechat voicechat = StandInVoicechat.install(host.server);
            host.start();
            voicechat.start();
            // The plugin replaces the mod's socket with its own, and a 3-byte datagram sent
            // through it still arrives whole.
            assertTrue(voicechat.socket() instanceof SvcOutputSocket);
            try (DatagramSocket client = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
                client.setSoTimeout(5000);
                voicechat.socket().send(new byte[]{7, 8, 9}, client.getLocalSocketAddress());
                DatagramPacket received = new DatagramPacket(new byte[16], 16);
                client.receive(received);
                assertEquals(3, received.getLength());
            }

            StandInPlayer steve = host.join("Steve");
            StandInPlayer alex = host.join("Alex");
            host.command(host.server.getConsoleSender(), "force-distance Alex 10");
            SvcProximityRanges ranges = ((SvcVoiceInterop) host.plugin.getVoiceInterop()).ranges();
            EntitySoundPacket toAlex = voicechat.sendEntitySound(steve.getUniqueId(), alex.getUniqueId(), 1, 48f);
            // Alex has a forced distance of 10, so the packet's 48 is replaced with 10.
            assertEquals(10f, ((EntitySoundPacket) ranges.apply(alex.getUniqueId(), toAlex)).getDistance());
            // A second apply returns the very packet it was given.
            assertSame(toAlex, ranges.apply(alex.getUniqueId(), toAlex));
            EntitySoundPacket toSteve = voicechat.sendEntitySound(alex.getUniqueId(), steve.getUniqueId(), 2, 48f);
            // Steve has no forced distance, so his packet passes unchanged.
            assertSame(toSteve, ranges.apply(steve.getUniqueId(), toSteve));
        }
    }

    /** A fake SVC server on loopback: answers authenticate (5) with 6, the check (9) with 10, then sends sound (2). */
    private static final class Backend implements SvcLoopbackReceiver.Backend {
        /**
         * Loopback socket on a free port; endpoint() hands its address to the receiver.
         */
        final DatagramSocket server;
        /**
         * Holds each secret passed to cleanup, in call order.
         */
        final List<String> cleanups = new CopyOnWriteArrayList<>();
        /**
         * Volatile because the test thread sets it while the receiver's threads call decode.
         */
        volatile boolean broken;

        Backend() throws Exception {
            server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            // Replies by the first byte: 5 gets 6, 9 gets 10, 8 gets 2 (a sound), anything else
            // gets no reply. The thread ends once a receive or send throws, as when the socket is
            // closed.
            Thread thread = new Thread(() -> {
                byte[] buffer = new byte[64];
                while (!server.isClosed()) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        server.receive(packet);
                        byte reply = (byte) (buffer[0] == 5 ? 6 : buffer[0] == 9 ? 10 : buffer[0] == 8 ? 2 : 0);
                        if (reply != 0) server.send(new DatagramPacket(new byte[]{reply}, 1, packet.getSocketAddress()));
                    } catch (Exception closed) {
                        return;
                    }
                }
            });
            // Daemon so a thread left running cannot keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }

        public boolean isNative(UUID playerId) {
            // No player counts as native, and every connection counts as owned, so the receiver
            // handles all of them.
            return false;
        }

        public InetSocketAddress endpoint() {
            return (InetSocketAddress) server.getLocalSocketAddress();
        }

        public Object createSecret(UUID playerId) {
            return "secret-" + playerId;
        }

        public boolean ownsConnection(UUID playerId, SocketAddress localAddress) {
            return true;
        }

        public void cleanup(UUID playerId, SocketAddress localAddress, Object secret, boolean preserveInstalled) {
            cleanups.add(String.valueOf(secret));
        }

        public byte[] control(Object secret, UUID sender, int type) {
            // The control datagram is the type alone, so the fake server can answer by its first
            // byte.
            return new byte[]{(byte) type};
        }

        public SvcLoopbackReceiver.Decoded decode(Object secret, byte[] datagram) throws Exception {
            if (broken) throw new IllegalStateException("bad packet");
            // Only a first byte of 2 decodes to a sound; other replies carry none.
            SoundPacket sound = datagram[0] == 2 ? sound() : null;
            return new SvcLoopbackReceiver.Decoded(datagram[0], sound, null);
        }

        private static SoundPacket sound() {
            // The proxy answers getDistance with 48 and every other method with null.
            return (SoundPacket) java.lang.reflect.Proxy.newProxyInstance(SoundPacket.class.getClassLoader(),
                    new Class<?>[]{EntitySoundPacket.class}, (proxy, method, args) -> method.getName().equals("getDistance") ? 48f : null);
        }
    }

    @Test
    void theLoopbackReceiverHandshakesDeliversSoundAndDropsAFailedSession() throws Exception {
        Backend backend = new Backend();
        List<UUID> heard = new CopyOnWriteArrayList<>();
        List<String> warnings = new CopyOnWriteArrayList<>();
        Logger logger = Logger.getLogger("svc-test");
        // The logger stops passing records to its parents, so warnings are collected only in the
        // list.
        logger.setUseParentHandlers(false);
        logger.addHandler(new java.util.logging.Handler() {
            public void publish(java.util.logging.LogRecord record) {
                warnings.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        UUID player = UUID.randomUUID();
        SvcLoopbackReceiver receiver = new SvcLoopbackReceiver(backend, (id, sound) -> heard.add(id), logger, 4);
        try {
            // Reconciling with the player's id opens a session, which handshakes with the Backend
            // before sound arrives.
            receiver.reconcile(Set.of(player));
            long deadline = System.currentTimeMillis() + 8000;
            while ((heard.isEmpty() || !receiver.isReceiving(player)) && System.currentTimeMillis() < deadline) Thread.sleep(20);
            assertTrue(receiver.isReceiving(player));
            assertEquals(player, heard.get(0));

            // From now on every decode throws, which must end the session.
            backend.broken = true;
            deadline = System.currentTimeMillis() + 8000;
            while (receiver.isReceiving(player) && System.currentTimeMillis() < deadline) Thread.sleep(20);
            assertFalse(receiver.isReceiving(player));
            // The failure gives exactly one warning.
            assertEquals(List.of("[VCMC/SVC] A local audio receiver failed; affected SVC audio is paused until it reconnects."), warnings);
            // The next reconcile cleans up the failed session once with its secret.
            receiver.reconcile(Set.of(player));
            assertEquals(List.of("secret-" + player), backend.cleanups);
            receiver.reconcile(Set.of(player));
            // A further reconcile does not bring the session back at once.
            assertFalse(receiver.isReceiving(player));
        } finally {
            receiver.close();
            backend.server.close();
        }
    }
}
