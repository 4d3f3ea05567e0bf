package net.minecraft.network;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the game's Connection: one socket to the other side carrying length-prefixed
 * frames (a kind byte and a body). The stand-in's own protocol, not the game's: hello, channels,
 * players, positions and custom payloads.
 */
public class Connection {
    public static final int HELLO = 0;
    public static final int CHANNELS = 1;
    public static final int PLAYERS = 2;
    public static final int PAYLOAD = 3;
    public static final int POSITION = 4;

    /** A received frame. */
    public record Frame(int kind, FriendlyByteBuf body) {
    }

    private final Socket socket;
    private final DataOutputStream out;
    private final ConcurrentLinkedQueue<Frame> received = new ConcurrentLinkedQueue<>();
    private volatile boolean open = true;

    public Connection(Socket socket) throws IOException {
        this.socket = socket;
        this.out = new DataOutputStream(socket.getOutputStream());
        DataInputStream in = new DataInputStream(socket.getInputStream());
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    int length = in.readInt();
                    int kind = in.readUnsignedByte();
                    byte[] body = new byte[length];
                    in.readFully(body);
                    received.add(new Frame(kind, new FriendlyByteBuf(body)));
                }
            } catch (IOException closed) {
                open = false;
            }
        }, "Netty Client IO");
        reader.setDaemon(true);
        reader.start();
    }

    public synchronized void send(int kind, FriendlyByteBuf body) {
        if (!open) return;
        byte[] bytes = body.toByteArray();
        try {
            out.writeInt(bytes.length);
            out.writeByte(kind);
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            open = false;
        }
    }

    /** The next received frame, or null. */
    public Frame poll() {
        return received.poll();
    }

    /** Open until the other side closes and every received frame was taken. */
    public boolean isConnected() {
        return open || !received.isEmpty();
    }

    public void disconnect() {
        open = false;
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
