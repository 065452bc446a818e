/*
 * Implements SVC's VoicechatSocket over a java.net.DatagramSocket: open binds it, read blocks for
 * one datagram and wraps a trimmed copy with its receipt time and sender, and send writes one
 * datagram. open must run before read, send or getLocalPort; close and isClosed also work on a
 * socket that was never opened.
 */
package com.nortenor.vcmc.svc;

import de.maxhenkel.voicechat.api.RawUdpPacket;
import de.maxhenkel.voicechat.api.VoicechatSocket;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;

/**
 * A plain UDP socket for SVC's voice traffic, for when SVC would use its default one: SvcOutputSocket
 * needs a socket to wrap.
 */
final class SvcUdpSocket implements VoicechatSocket {
    private DatagramSocket socket;

    @Override
    public void open(int port, String bindAddress) throws Exception {
        // A null or blank bind address binds to the wildcard address on the given port.
        socket = new DatagramSocket(bindAddress == null || bindAddress.isBlank()
                ? new InetSocketAddress(port) : new InetSocketAddress(bindAddress, port));
    }

    @Override
    public RawUdpPacket read() throws Exception {
        // A fresh buffer per call; a datagram longer than MAX_DATAGRAM loses its excess bytes, as
        // DatagramSocket discards them.
        byte[] buffer = new byte[SvcLoopbackReceiver.MAX_DATAGRAM];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        socket.receive(packet);
        // The timestamp is taken when receive returns, not when the datagram left its sender.
        long timestamp = System.currentTimeMillis();
        // Only the received length is copied, so getData has no trailing buffer bytes.
        byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
        SocketAddress address = packet.getSocketAddress();
        return new RawUdpPacket() {
            public byte[] getData() {
                return data;
            }

            public long getTimestamp() {
                return timestamp;
            }

            public SocketAddress getSocketAddress() {
                return address;
            }
        };
    }

    @Override
    public void send(byte[] data, SocketAddress address) throws Exception {
        socket.send(new DatagramPacket(data, data.length, address));
    }

    @Override
    public int getLocalPort() {
        return socket.getLocalPort();
    }

    @Override
    public void close() {
        if (socket != null) socket.close();
    }

    @Override
    public boolean isClosed() {
        return socket == null || socket.isClosed();
    }
}
