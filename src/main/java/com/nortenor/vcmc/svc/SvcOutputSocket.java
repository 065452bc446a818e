/*
 * Wraps another voice chat socket so that each outgoing packet first passes through a
 * per-recipient transform. Opening, reading, port lookup and closing go straight to the wrapped
 * socket unchanged.
 */
package com.nortenor.vcmc.svc;

import de.maxhenkel.voicechat.api.RawUdpPacket;
import de.maxhenkel.voicechat.api.VoicechatSocket;

import java.net.SocketAddress;
import java.util.Objects;

final class SvcOutputSocket implements VoicechatSocket {
    /**
     * A null result from apply drops the packet for that recipient, and any exception it throws
     * propagates out of send.
     */
    interface Transform {
        byte[] apply(byte[] packet, SocketAddress recipient) throws Exception;
    }

    private final VoicechatSocket delegate;
    private final Transform transform;

    SvcOutputSocket(VoicechatSocket delegate, Transform transform) {
        // Both arguments are required, so a null fails here at construction rather than on the
        // first send.
        this.delegate = Objects.requireNonNull(delegate);
        this.transform = Objects.requireNonNull(transform);
    }

    @Override
    public void open(int port, String host) throws Exception {
        delegate.open(port, host);
    }

    @Override
    public RawUdpPacket read() throws Exception {
        return delegate.read();
    }

    @Override
    public void send(byte[] packet, SocketAddress recipient) throws Exception {
        byte[] transformed = transform.apply(packet, recipient);
        if (transformed != null) delegate.send(transformed, recipient);
    }

    @Override
    public int getLocalPort() {
        return delegate.getLocalPort();
    }

    @Override
    public void close() {
        delegate.close();
    }

    @Override
    public boolean isClosed() {
        return delegate.isClosed();
    }
}
