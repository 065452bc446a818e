/*
 * Lays out and reads voice packet bytes and seals them with AES-GCM. There are three kinds of
 * frame. parseFrame reads the short v1 frame. The write methods lay out direct and native frames,
 * each as a single payload or a two-payload batch, in caller-supplied buffers. encryptPacket,
 * parseHeader and decryptPacket handle the encrypted envelope. A sender derives keys with
 * deriveKeys, writes a frame, then encrypts it; a receiver runs parseHeader and passes its result
 * to decryptPacket. Multi-byte fields are big-endian throughout, and each thread reuses its own
 * cipher pair.
 */
package com.nortenor.vcmc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class VoiceFrameCodec {
    /**
     * A version byte, a sequence byte, four skipped bytes and a two-byte payload length.
     */
    static final int V1_HEADER_BYTES = 8;

    /**
     * Sender UUID (16 bytes), sequence (4), x and y floats (4 each), then control version and
     * control bits (1 each). That makes 30 bytes before the length field or the batch entries.
     */
    static final int DIRECT_SINGLE_HEADER_BYTES = 30;
    static final int DIRECT_OPUS_MAX_PAYLOAD_BYTES = 1200;

    private static final int MAGIC = 0x56434D43; // "VCMC"
    private static final int VERSION_V1 = 1;
    private static final int VERSION_V3 = 3;
    /**
     * Magic (4 bytes), version (1), control version (1), sender UUID (16) and counter (8). These
     * 30 bytes are sent in the clear but authenticated as GCM associated data.
     */
    private static final int CIPHER_HEADER_BYTES = 30;
    private static final int AUTH_TAG_BYTES = 16;
    /**
     * Ceiling for a whole sealed packet, header and tag included. It is enforced by validateBatch
     * and fitsPacketLimit.
     */
    private static final int MAX_PACKET_BYTES = 1400;
    private static final int NATIVE_BATCH_MARKER = 0x8002;
    /**
     * Cipher objects are not safe to share across threads, so each thread lazily gets its own
     * encryptor, decryptor and IV buffer. initialValue cannot throw a checked exception, so a
     * creation failure is wrapped here and unwrapped in getCiphers.
     */
    private static final ThreadLocal<GcmCiphers> ciphers = new ThreadLocal<GcmCiphers>() {
        @Override
        protected GcmCiphers initialValue() {
            try {
                return new GcmCiphers();
            } catch (GeneralSecurityException e) {
                throw new CipherUnavailableException(e);
            }
        }
    };

    static final class OpusPacket {
        final int sequence;
        final byte[] payload;

        OpusPacket(int sequence, byte[] payload) {
            this.sequence = sequence;
            this.payload = payload;
        }
    }

    static final class VoiceHeader {
        final int version;
        final UUID senderId;
        final long counter;

        VoiceHeader(int version, UUID senderId, long counter) {
            this.version = version;
            this.senderId = senderId;
            this.counter = counter;
        }
    }

    static final class CipherKeys {
        final SecretKeySpec key;
        final byte[] nonce;

        CipherKeys(SecretKeySpec key, byte[] nonce) {
            this.key = key;
            this.nonce = nonce;
        }
    }

    private static final class GcmCiphers {
        final Cipher encryptor;
        final Cipher decryptor;
        /**
         * Rewritten by writeIv before every init, so its contents only matter to the call in
         * progress.
         */
        final byte[] iv = new byte[12];

        GcmCiphers() throws GeneralSecurityException {
            this.encryptor = Cipher.getInstance("AES/GCM/NoPadding");
            this.decryptor = Cipher.getInstance("AES/GCM/NoPadding");
        }
    }

    private static final class CipherUnavailableException extends RuntimeException {
        CipherUnavailableException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Example: a 108-byte array with version 1, sequence 7 and length 100 yields a 100-byte
     * payload. A version other than 1, a sequence above 100, a zero or over-limit length, or any
     * byte count after the header other than the stated length returns null.
     */
    static OpusPacket parseFrame(byte[] data) {
        if (data == null || data.length < V1_HEADER_BYTES)
            return null;

        ByteBuffer input = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        int version = input.get() & 0xFF;
        int sequence = input.get() & 0xFF;
        input.getInt();
        int payloadLength = input.getShort() & 0xFFFF;
        if (version != VERSION_V1 || sequence > 100 || payloadLength <= 0
                || payloadLength > DIRECT_OPUS_MAX_PAYLOAD_BYTES
                || input.remaining() != payloadLength) {
            return null;
        }

        byte[] payload = new byte[payloadLength];
        input.get(payload);
        return new OpusPacket(sequence, payload);
    }

    static int writeDirectOpusFrame(UUID senderId, int sequence, float x, float y,
            int controlVersion, int controlBits, byte[] opusPayload, byte[] target) {
        // The total is header, two length bytes and payload, e.g. 30 + 2 + 100 = 132 for a
        // 100-byte payload. The null guard keeps this line from throwing before validation runs.
        int length = DIRECT_SINGLE_HEADER_BYTES + 2 + (opusPayload == null ? 0 : opusPayload.length);
        if (senderId == null || opusPayload == null || opusPayload.length <= 0
                || opusPayload.length > DIRECT_OPUS_MAX_PAYLOAD_BYTES
                || target == null || target.length < length) {
            throw new IllegalArgumentException("Invalid direct Opus frame");
        }
        writeLong(target, 0, senderId.getMostSignificantBits());
        writeLong(target, 8, senderId.getLeastSignificantBits());
        writeInt(target, 16, sequence);
        writeInt(target, 20, Float.floatToRawIntBits(x));
        writeInt(target, 24, Float.floatToRawIntBits(y));
        target[28] = (byte) controlVersion;
        target[29] = (byte) controlBits;
        // The payload length goes in as two big-endian bytes at offsets 30 and 31, and the payload
        // starts at offset 32.
        target[30] = (byte) (opusPayload.length >>> 8);
        target[31] = (byte) opusPayload.length;
        System.arraycopy(opusPayload, 0, target, 32, opusPayload.length);
        return length;
    }

    static int writeDirectOpusBatch(UUID senderId, int sequence, float x, float y,
            int controlVersion, int controlBits, byte[] first, byte[] second, byte[] target) {
        int opusBytes = sumLengths(first, second);
        // The six bytes are the two-byte batch marker plus a two-byte length before each payload.
        // For example, payloads of 80 and 90 bytes give 30 + 6 + 170 = 206.
        int length = DIRECT_SINGLE_HEADER_BYTES + 6 + opusBytes;
        // Unlike the single-frame writer, this check also rejects a batch whose sealed form would
        // exceed MAX_PACKET_BYTES.
        validateBatch(senderId, first, second, target, length);
        writeLong(target, 0, senderId.getMostSignificantBits());
        writeLong(target, 8, senderId.getLeastSignificantBits());
        writeInt(target, 16, sequence);
        writeInt(target, 20, Float.floatToRawIntBits(x));
        writeInt(target, 24, Float.floatToRawIntBits(y));
        target[28] = (byte) controlVersion;
        target[29] = (byte) controlBits;
        writeBatchEntries(target, DIRECT_SINGLE_HEADER_BYTES, first, second);
        return length;
    }

    static int writeNativeOpusFrame(UUID senderId, int sequence, float x, float y, float z,
            int controlVersion, boolean hasCosmetics, int bubbleColor, int namePlateColor,
            byte[] opusPayload, byte[] target) {
        // UUID, sequence and three coordinates fill 32 bytes. Then come the control version, two
        // optional colour bytes and the two-byte length: 37 bytes with cosmetics, 35 without.
        int headerLength = 32 + 1 + (hasCosmetics ? 2 : 0) + 2;
        int length = headerLength + (opusPayload == null ? 0 : opusPayload.length);
        if (senderId == null || opusPayload == null || opusPayload.length <= 0
                || opusPayload.length > DIRECT_OPUS_MAX_PAYLOAD_BYTES
                || target == null || target.length < length) {
            throw new IllegalArgumentException("Invalid native direct Opus frame");
        }
        writeLong(target, 0, senderId.getMostSignificantBits());
        writeLong(target, 8, senderId.getLeastSignificantBits());
        writeInt(target, 16, sequence);
        writeInt(target, 20, Float.floatToRawIntBits(x));
        writeInt(target, 24, Float.floatToRawIntBits(y));
        writeInt(target, 28, Float.floatToRawIntBits(z));

        int offset = 32;
        target[offset++] = (byte) controlVersion;
        // When hasCosmetics is set, the colour bytes shift the length field and payload two bytes
        // later.
        if (hasCosmetics) {
            target[offset++] = (byte) bubbleColor;
            target[offset++] = (byte) namePlateColor;
        }
        target[offset++] = (byte) (opusPayload.length >>> 8);
        target[offset++] = (byte) opusPayload.length;
        System.arraycopy(opusPayload, 0, target, offset, opusPayload.length);
        return length;
    }

    static int writeNativeOpusBatch(UUID senderId, int sequence, float x, float y, float z,
            int controlVersion, boolean hasCosmetics, int bubbleColor, int namePlateColor,
            byte[] first, byte[] second, byte[] target) {
        // There is no length field here. writeBatchEntries adds the marker and both lengths, which
        // the +6 below accounts for.
        int headerLength = 32 + 1 + (hasCosmetics ? 2 : 0);
        int length = headerLength + 6 + sumLengths(first, second);
        validateBatch(senderId, first, second, target, length);
        writeLong(target, 0, senderId.getMostSignificantBits());
        writeLong(target, 8, senderId.getLeastSignificantBits());
        writeInt(target, 16, sequence);
        writeInt(target, 20, Float.floatToRawIntBits(x));
        writeInt(target, 24, Float.floatToRawIntBits(y));
        writeInt(target, 28, Float.floatToRawIntBits(z));

        int offset = 32;
        target[offset++] = (byte) controlVersion;
        if (hasCosmetics) {
            target[offset++] = (byte) bubbleColor;
            target[offset++] = (byte) namePlateColor;
        }
        writeBatchEntries(target, offset, first, second);
        return length;
    }

    static boolean fitsPacketLimit(boolean nativeRelay, boolean hasCosmetics,
            byte[] first, byte[] second) {
        // Lets a caller check a pair before building, using the batch writers' sizes. With
        // cosmetics on a native relay, the two payloads may total at most 1400 - 30 - 16 - 41 =
        // 1313 bytes; on a direct relay the limit is 1318.
        if (!isValidPayload(first) || !isValidPayload(second))
            return false;
        int cosmeticBytes = hasCosmetics ? 2 : 0;
        int packetLength = nativeRelay
                ? 32 + 1 + cosmeticBytes + 6 + first.length + second.length
                : DIRECT_SINGLE_HEADER_BYTES + 6 + first.length + second.length;
        // the batch is sent encrypted: cipher header in front, GCM tag behind
        return CIPHER_HEADER_BYTES + packetLength + AUTH_TAG_BYTES <= MAX_PACKET_BYTES;
    }

    /**
     * Only a 4-byte array counts. Its big-endian value is masked to the low three bits, so
     * {0,0,0,0x0D} gives 5, and any other length gives 0.
     */
    static int readTrailingBits(byte[] data) {
        if (data == null || data.length != 4)
            return 0;
        int value = ((data[0] & 0xFF) << 24)
                | ((data[1] & 0xFF) << 16)
                | ((data[2] & 0xFF) << 8)
                | (data[3] & 0xFF);
        return value & 0x07;
    }

    /**
     * Runs HMAC-SHA256 twice, keyed by the shared secret. The server id alone gives a 32-byte AES
     * key, and the server id plus -nonce gives a digest whose first four bytes become the fixed IV
     * prefix.
     */
    static CipherKeys deriveKeys(byte[] sharedSecret, String serverId) throws GeneralSecurityException {
        byte[] keyBytes = hmacSha256(sharedSecret, serverId.getBytes(StandardCharsets.US_ASCII));
        byte[] nonceSeed = hmacSha256(sharedSecret, (serverId + "-nonce").getBytes(StandardCharsets.US_ASCII));
        return new CipherKeys(new SecretKeySpec(keyBytes, "AES"),
                Arrays.copyOf(nonceSeed, 4));
    }

    static int encryptPacket(UUID senderId, int version, long counter,
            byte[] plaintext, int plaintextOffset, int plaintextLength,
            CipherKeys keys, byte[] target) throws GeneralSecurityException {
        // The offset test is written as offset > length - plaintextLength because offset +
        // plaintextLength could overflow. target must hold 30 + plaintextLength + 16 bytes.
        if (senderId == null || plaintext == null || keys == null || target == null
                || plaintextOffset < 0 || plaintextLength < 0
                || plaintextOffset > plaintext.length - plaintextLength
                || target.length < CIPHER_HEADER_BYTES + plaintextLength + AUTH_TAG_BYTES) {
            throw new GeneralSecurityException("Invalid direct encryption buffer");
        }
        // The header has to be in place before updateAAD reads it, since those 30 bytes are what
        // the tag covers.
        writeHeader(target, senderId, version, counter);
        GcmCiphers cipherSet = getCiphers();
        // The IV is the four-byte nonce prefix followed by the eight-byte counter, twelve bytes in
        // all, so each counter value gives a distinct IV under one key.
        writeIv(cipherSet.iv, keys.nonce, counter);
        cipherSet.encryptor.init(Cipher.ENCRYPT_MODE, keys.key, new GCMParameterSpec(128, cipherSet.iv));
        cipherSet.encryptor.updateAAD(target, 0, CIPHER_HEADER_BYTES);
        // The ciphertext and the 16-byte tag land right after the header. For example, 206
        // plaintext bytes produce 222 bytes there and a return value of 252.
        int encrypted = cipherSet.encryptor.doFinal(plaintext, plaintextOffset, plaintextLength,
                target, CIPHER_HEADER_BYTES);
        if (encrypted != plaintextLength + AUTH_TAG_BYTES) {
            throw new GeneralSecurityException("Unexpected GCM output length");
        }
        return CIPHER_HEADER_BYTES + encrypted;
    }

    /**
     * Relies on a header that parseHeader accepted for this same packet, because its counter
     * rebuilds the IV. A changed header or body, or a wrong key, makes doFinal throw
     * AEADBadTagException, which is a GeneralSecurityException.
     */
    static byte[] decryptPacket(byte[] packet, VoiceHeader header, CipherKeys keys)
            throws GeneralSecurityException {
        GcmCiphers cipherSet = getCiphers();
        writeIv(cipherSet.iv, keys.nonce, header.counter);
        cipherSet.decryptor.init(Cipher.DECRYPT_MODE, keys.key, new GCMParameterSpec(128, cipherSet.iv));
        cipherSet.decryptor.updateAAD(packet, 0, CIPHER_HEADER_BYTES);
        return cipherSet.decryptor.doFinal(packet, CIPHER_HEADER_BYTES,
                packet.length - CIPHER_HEADER_BYTES);
    }

    static VoiceHeader parseHeader(byte[] packet) {
        // Anything shorter than header plus tag, i.e. under 46 bytes, cannot hold a sealed packet
        // and returns null.
        if (packet == null || packet.length < CIPHER_HEADER_BYTES + AUTH_TAG_BYTES)
            return null;
        ByteBuffer input = ByteBuffer.wrap(packet).order(ByteOrder.BIG_ENDIAN);
        int magic = input.getInt();
        int version = input.get() & 0xFF;
        if (magic != MAGIC || version != VERSION_V3)
            return null;
        int controlVersion = input.get() & 0xFF;
        // Read as two longs, most significant first, mirroring writeHeader.
        UUID senderId = new UUID(input.getLong(), input.getLong());
        long counter = input.getLong();
        // A zero or negative counter is refused.
        if (counter <= 0)
            return null;
        // VoiceHeader.version receives the control version from byte 5; the envelope version from
        // byte 4 was only checked above.
        return new VoiceHeader(controlVersion, senderId, counter);
    }

    private static void writeHeader(byte[] target, UUID senderId, int controlVersion, long counter) {
        writeInt(target, 0, MAGIC);
        target[4] = VERSION_V3;
        target[5] = (byte) controlVersion;
        writeLong(target, 6, senderId.getMostSignificantBits());
        writeLong(target, 14, senderId.getLeastSignificantBits());
        writeLong(target, 22, counter);
    }

    private static void writeIv(byte[] target, byte[] nonce, long counter) {
        System.arraycopy(nonce, 0, target, 0, 4);
        writeLong(target, 4, counter);
    }

    private static void writeInt(byte[] target, int offset, int value) {
        target[offset] = (byte) (value >>> 24);
        target[offset + 1] = (byte) (value >>> 16);
        target[offset + 2] = (byte) (value >>> 8);
        target[offset + 3] = (byte) value;
    }

    /**
     * Counts null as zero, so the length can be computed before validateBatch rejects the null.
     */
    private static int sumLengths(byte[] first, byte[] second) {
        return (first == null ? 0 : first.length) + (second == null ? 0 : second.length);
    }

    private static void validateBatch(UUID senderId, byte[] first, byte[] second,
            byte[] target, int length) {
        if (senderId == null || !isValidPayload(first) || !isValidPayload(second)
                || target == null || target.length < length
                || CIPHER_HEADER_BYTES + length + AUTH_TAG_BYTES > MAX_PACKET_BYTES) {
            throw new IllegalArgumentException("Invalid direct Opus batch");
        }
    }

    private static boolean isValidPayload(byte[] payload) {
        return payload != null && payload.length > 0
                && payload.length <= DIRECT_OPUS_MAX_PAYLOAD_BYTES;
    }

    private static void writeBatchEntries(byte[] target, int offset, byte[] first, byte[] second) {
        // Writes the marker as two bytes, then each payload preceded by its two-byte big-endian
        // length. target must already be sized, as validateBatch ensures.
        target[offset++] = (byte) (NATIVE_BATCH_MARKER >>> 8);
        target[offset++] = (byte) NATIVE_BATCH_MARKER;
        target[offset++] = (byte) (first.length >>> 8);
        target[offset++] = (byte) first.length;
        System.arraycopy(first, 0, target, offset, first.length);
        offset += first.length;
        target[offset++] = (byte) (second.length >>> 8);
        target[offset++] = (byte) second.length;
        System.arraycopy(second, 0, target, offset, second.length);
    }

    private static void writeLong(byte[] target, int offset, long value) {
        target[offset] = (byte) (value >>> 56);
        target[offset + 1] = (byte) (value >>> 48);
        target[offset + 2] = (byte) (value >>> 40);
        target[offset + 3] = (byte) (value >>> 32);
        target[offset + 4] = (byte) (value >>> 24);
        target[offset + 5] = (byte) (value >>> 16);
        target[offset + 6] = (byte) (value >>> 8);
        target[offset + 7] = (byte) value;
    }

    private static GcmCiphers getCiphers() throws GeneralSecurityException {
        // The first get on a thread runs initialValue. Its wrapped failure becomes a checked
        // GeneralSecurityException here, so callers handle a single exception type.
        try {
            return ciphers.get();
        } catch (CipherUnavailableException e) {
            throw new GeneralSecurityException("AES/GCM unavailable", e.getCause());
        }
    }

    private static byte[] hmacSha256(byte[] key, byte[] message) throws GeneralSecurityException {
        // A new Mac is created per call; only deriveKeys uses it.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(message);
    }
}
