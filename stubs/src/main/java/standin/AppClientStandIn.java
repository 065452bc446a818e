// Stand-in for the VCMC app's direct voice client (the app is not here): takes its offer from the relay
// stand-in's app side, talks to the plugin over UDP on loopback with the direct voice wire format, sends
// Opus-like frames and its state bits, and prints the frames, settings and menus it receives.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class AppClientStandIn implements AutoCloseable {
    private static final int HEADER = 30;
    private final String name;
    private final UUID playerId;
    private final SecretKeySpec key;
    private final byte[] noncePrefix;
    private final DatagramSocket socket;
    private long counter;
    private volatile int settingsVersion;
    /** What it received, as printed: "voice <sender uuid> #<sequence> dx dz <payload>", "settings {...}", "menu {...}". */
    public final List<String> received = new CopyOnWriteArrayList<>();

    /** Opens the client for an offer {"name", "uuid", "port", "serverId", "secret"} of the plugin on that host. */
    public AppClientStandIn(JsonObject offer, String host) throws Exception {
        this.name = offer.get("name").getAsString();
        this.playerId = UUID.fromString(offer.get("uuid").getAsString());
        byte[] secret = Base64.getDecoder().decode(offer.get("secret").getAsString());
        String serverId = offer.get("serverId").getAsString();
        this.key = new SecretKeySpec(hmac(secret, serverId), "AES");
        this.noncePrefix = Arrays.copyOf(hmac(secret, serverId + "-nonce"), 4);
        this.socket = new DatagramSocket();
        socket.connect(new InetSocketAddress(host, offer.get("port").getAsInt()));
        Thread reader = new Thread(this::receive, "app-" + name);
        reader.setDaemon(true);
        reader.start();
    }

    private static byte[] hmac(byte[] secret, String message) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        return mac.doFinal(message.getBytes(StandardCharsets.US_ASCII));
    }

    private Cipher cipher(int mode, long packetCounter) throws Exception {
        byte[] iv = ByteBuffer.allocate(12).put(noncePrefix).putLong(packetCounter).array();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key, new GCMParameterSpec(128, iv));
        return cipher;
    }

    /** Header (magic, version 3, settings version, sender, counter) and the AES-GCM sealed plaintext. */
    public synchronized byte[] seal(byte[] plaintext, long packetCounter) throws Exception {
        ByteBuffer header = ByteBuffer.allocate(HEADER).putInt(0x56434D43).put((byte) 3).put((byte) settingsVersion)
                .putLong(playerId.getMostSignificantBits()).putLong(playerId.getLeastSignificantBits()).putLong(packetCounter);
        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, packetCounter);
        cipher.updateAAD(header.array());
        return ByteBuffer.allocate(HEADER + plaintext.length + 16).put(header.array()).put(cipher.doFinal(plaintext)).array();
    }

    public void sendRaw(byte[] packet) throws Exception {
        socket.send(new DatagramPacket(packet, packet.length));
    }

    private void send(byte[] plaintext) throws Exception {
        long next;
        synchronized (this) {
            next = ++counter;
        }
        sendRaw(seal(plaintext, next));
    }

    /** State bits: 1 muted, 2 deafened, 4 speaking. */
    public void sendState(int bits) throws Exception {
        send(ByteBuffer.allocate(4).putInt(bits).array());
    }

    /** A voice frame: version 1, sequence, four reserved bytes, length, payload. */
    public void sendFrame(int sequence, byte[] payload) throws Exception {
        send(ByteBuffer.allocate(8 + payload.length).put((byte) 1).put((byte) sequence).putInt(0)
                .putShort((short) payload.length).put(payload).array());
    }

    private void receive() {
        byte[] buffer = new byte[65535];
        while (!socket.isClosed()) {
            try {
                DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
                socket.receive(datagram);
                ByteBuffer packet = ByteBuffer.wrap(buffer, 0, datagram.getLength());
                packet.position(6);
                UUID sender = new UUID(packet.getLong(), packet.getLong());
                Cipher cipher = cipher(Cipher.DECRYPT_MODE, packet.getLong());
                cipher.updateAAD(buffer, 0, HEADER);
                byte[] plain = cipher.doFinal(buffer, HEADER, datagram.getLength() - HEADER);
                String line;
                if (sender.getMostSignificantBits() == 0 && sender.getLeastSignificantBits() == 0) {
                    JsonObject control = JsonParser.parseString(new String(plain, StandardCharsets.UTF_8)).getAsJsonObject();
                    if (control.has("version")) settingsVersion = control.get("version").getAsInt();
                    line = control.get("type").getAsString() + " " + control;
                } else {
                    ByteBuffer frame = ByteBuffer.wrap(plain);
                    UUID speaker = new UUID(frame.getLong(), frame.getLong());
                    int sequence = frame.getInt();
                    float dx = frame.getFloat();
                    float dz = frame.getFloat();
                    frame.getShort();
                    byte[] payload = new byte[frame.getShort()];
                    frame.get(payload);
                    line = "voice " + speaker + " #" + sequence + " " + dx + " " + dz + " " + new String(payload, StandardCharsets.UTF_8);
                }
                received.add(line);
                System.out.println("[app " + name + "] " + line);
            } catch (Exception e) {
                if (!socket.isClosed()) System.out.println("[app " + name + "] dropped a packet: " + e);
            }
        }
    }

    @Override
    public void close() {
        socket.close();
    }

    /** Usage: AppClientStandIn <relay url> <room id> <player name>; then lines: say <text> | state <bits> | quit. */
    public static void main(String[] args) throws Exception {
        String key = args[2].toLowerCase().replaceAll("[^a-z0-9_]", "");
        JsonObject offer = null;
        while (offer == null) {
            try (var in = new URL(args[0] + "/app/" + args[1]).openStream()) {
                JsonObject room = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                if (room.has("offers") && room.getAsJsonObject("offers").has(key)) offer = room.getAsJsonObject("offers").getAsJsonObject(key);
            }
            if (offer == null) Thread.sleep(500);
        }
        try (AppClientStandIn client = new AppClientStandIn(offer, "127.0.0.1")) {
            int[] state = {0};
            client.sendState(0);
            Thread keepAlive = new Thread(() -> {
                while (true) {
                    try {
                        Thread.sleep(2000);
                        client.sendState(state[0]);
                    } catch (Exception e) {
                        return;
                    }
                }
            });
            keepAlive.setDaemon(true);
            keepAlive.start();
            System.out.println("[app " + client.name + "] connected; lines: say <text> | state <bits: 1 muted, 2 deafened, 4 speaking> | quit");
            BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            int sequence = 0;
            for (String line; (line = console.readLine()) != null && !line.equals("quit"); ) {
                if (line.startsWith("say ")) client.sendFrame(sequence++ % 100, line.substring(4).getBytes(StandardCharsets.UTF_8));
                else if (line.startsWith("state ")) client.sendState(state[0] = Integer.parseInt(line.substring(6).trim()));
            }
        }
    }
}
