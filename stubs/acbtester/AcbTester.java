package acbtester;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the eight-slot battery (ACB) tester, a device that is not rebuilt here. It listens
 * on 127.0.0.1:3333, where the app's Transceiver reaches the tester, keeps each connection open
 * until the app closes it, and answers each command from its own state: the plain fields below,
 * which a test or a run sets and reads.
 */
public class AcbTester implements Closeable {

    public static final int PORT = 3333;
    /** The answer to erase, page write and reboot. */
    public static final int OK = 86;
    public static final String NAME_PREFIX = "AKB_TEST_";

    /** One slot's values, in the units that the poll answer carries. */
    public static class Slot {
        /** 0 to 4. */
        public int state;
        /** Tenths of a volt. */
        public int voltage;
        /** Hundredths of an ampere. */
        public int current;
        /** Seconds. */
        public int time;
        /** Tenths of Ah. */
        public int capacity;
        /** 0, 1 bad, 2 good. */
        public int result;
    }

    /** The slots whose blocks the poll answer carries, in its order. */
    private static final int[] BLOCK_ORDER = {4, 5, 6, 7, 3, 2, 1, 0};

    public final Slot[] slots = new Slot[8];
    /** Tenths of Ah. */
    public volatile int capacityLimit;
    public volatile String name = NAME_PREFIX + "01";
    public volatile String version = "1.0";
    public final byte[] image = new byte[65536];
    /** While true, commands are taken but none is answered, as by a device that has hung. */
    public volatile boolean silent;
    /** The first byte of each command received, in order. */
    public final List<Integer> commands = Collections.synchronizedList(new ArrayList<Integer>());

    private final ServerSocket server;
    private final Thread acceptor;
    private final List<Socket> connections = Collections.synchronizedList(new ArrayList<Socket>());

    public AcbTester() throws IOException {
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new Slot();
        }
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, "acb-tester");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Sets slot n's values, in the units of Slot's fields. */
    public void setSlot(int n, int state, int voltage, int current, int time, int capacity, int result) {
        Slot slot = slots[n];
        slot.state = state;
        slot.voltage = voltage;
        slot.current = current;
        slot.time = time;
        slot.capacity = capacity;
        slot.result = result;
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                connections.add(socket);
                Thread connection = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }, "acb-tester-connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            int command;
            while ((command = in.read()) != -1) {
                commands.add(command);
                byte[] answer = answer(command, in);
                if (answer != null && !silent) {
                    out.write(answer);
                    out.flush();
                }
            }
        } catch (IOException e) {
            // the app or close() ended the connection
        } finally {
            connections.remove(socket);
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /**
     * Reads the rest of the command, by its fixed length, and returns the answer; null for a
     * command that the tester does not know.
     */
    private byte[] answer(int command, DataInputStream in) throws IOException {
        switch (command) {
            case 'y':
                return poll();
            case 0x7B:
                return new byte[] {0x7B, (byte) capacityLimit};
            case 0x7A:
                capacityLimit = in.readUnsignedByte();
                return new byte[] {0x7A};
            case 124: {
                byte[] chars = version.getBytes("US-ASCII");
                byte[] answer = new byte[Math.min(chars.length, 9) + 2];
                answer[0] = 124;
                System.arraycopy(chars, 0, answer, 1, answer.length - 2);
                return answer;
            }
            case 125: {
                byte[] chars = new byte[2];
                in.readFully(chars);
                name = NAME_PREFIX + new String(chars, "US-ASCII");
                return new byte[] {125};
            }
            case 2:
                synchronized (image) {
                    Arrays.fill(image, (byte) 0xFF);
                }
                return new byte[] {OK};
            case 1: {
                int page = in.readUnsignedByte();
                byte[] data = new byte[256];
                in.readFully(data);
                synchronized (image) {
                    System.arraycopy(data, 0, image, page * 256, 256);
                }
                return new byte[] {OK};
            }
            case 3:
                return new byte[] {OK};
            default:
                return null;
        }
    }

    private byte[] poll() {
        byte[] answer = new byte[65];
        answer[0] = 'y';
        int b = 1;
        for (int n : BLOCK_ORDER) {
            Slot slot = slots[n];
            answer[b] = (byte) slot.state;
            answer[b + 1] = (byte) slot.voltage;
            answer[b + 2] = (byte) slot.current;
            answer[b + 3] = (byte) (slot.time >> 8);
            answer[b + 4] = (byte) slot.time;
            answer[b + 5] = (byte) (slot.capacity >> 8);
            answer[b + 6] = (byte) slot.capacity;
            answer[b + 7] = (byte) slot.result;
            b += 8;
        }
        return answer;
    }

    /** Stops listening and ends every open connection. */
    @Override
    public void close() throws IOException {
        server.close();
        try {
            acceptor.join(); // the port is free once the thread that waits in accept() has left it
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (connections) {
            for (Socket socket : connections) {
                socket.close();
            }
        }
    }
}
