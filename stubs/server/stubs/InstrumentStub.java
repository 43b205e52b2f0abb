// Stand-in for the measuring instrument (TCP, 192.168.0.68:50000 in the app),
// written from com.example.util.CommandBuilder, net.valroza.SocketReceiver and the activities that parse its replies.
package stubs;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Commands (app -> instrument): FD CD CS N body, N = whole length in one byte.
 * Replies (instrument -> app): FD CD CS Lhi Llo body, L = whole length; CS = low byte of the sum of all other bytes.
 * <pre>
 *   sync   FD CD D5 06 00 05            -> FD CD CS 00 L 05 ascii.. 00    (device number at bytes 6..L-2; L = 7 when empty)
 *   params FD CD CS 19 01 01 t 02 g 03 r 04 s (ints big-endian) -> ack FD CD CS 00 06 FF
 *   arm    FD CD D6 0A 01 00 00 00 00 01 -> ack
 *   status FD CD 10 06 00 40            -> FD CD CS 00 07 40 0x            (x = 1 ready, 0 not yet)
 *   reset  FD CD D5 0A 01 00 00 00 00 00 -> ack
 *   fetch  FD CD CF 06 00 FF            -> FD CD CS 10 06 FF + 1024 x (24-bit two's complement little-endian, 00)
 *   battery FD CD D6 06 00 06           -> FD CD CS 00 07 06 percent
 * </pre>
 * Run: java stubs/server/stubs/InstrumentStub.java port deviceNumber|"" batteryPercent pileLengthM waveSpeedMps
 */
public class InstrumentStub {

    public static final int SAMPLES = 1024;
    public static final int DATA_LENGTH = 6 + SAMPLES * 4; // 4102

    public static void main(String[] args) throws Exception {
        if (args.length != 5) {
            System.err.println("usage: java stubs/server/stubs/InstrumentStub.java <port> <deviceNumber|\"\"> <batteryPercent> <pileLengthM> <waveSpeedMps>");
            System.exit(2);
        }
        Instrument ins = start(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]),
                Double.parseDouble(args[3]), Double.parseDouble(args[4]));
        ins.verbose = true;
        System.out.println("InstrumentStub listening on 127.0.0.1:" + ins.port()
                + " (device number \"" + args[1] + "\", battery " + args[2] + "%, pile " + args[3] + " m, wave speed " + args[4] + " m/s)");
        System.out.flush();
        Thread.currentThread().join(); // runs until killed
    }

    /** Starts the stand-in on 127.0.0.1:port (0 = any free port) and returns at once. */
    public static Instrument start(int port, String deviceNumber, int batteryPercent, double pileLengthM, double waveSpeedMps) throws IOException {
        Instrument ins = new Instrument(deviceNumber, batteryPercent, pileLengthM, waveSpeedMps);
        ins.open(port);
        return ins;
    }

    /**
     * The samples the instrument records for one hammer blow: a half-sine pulse of 1 ms starting at 0.3 ms with a
     * smaller undershoot after it, and an echo from the pile toe 2L/c later (0.4 of the pulse), all scaled by the
     * gain. t is the interval as sent (microseconds x 20), so one sample is t/20 us. blow (1, 2, ...) changes the
     * hammer's force a little (5 % steps, repeating every 4 blows) so successive blows can be told apart.
     */
    public static int[] computeSamples(int t, int gain, double pileLengthM, double waveSpeedMps, int blow) {
        double dtUs = Math.max(t, 1) / 20.0;
        double amplitude = 100000.0 * Math.max(gain, 1) * (1 + 0.05 * ((Math.max(blow, 1) - 1) % 4));
        double t0 = 300, width = 1000; // us
        double echoUs = waveSpeedMps > 0 ? 2 * pileLengthM / waveSpeedMps * 1e6 : -1;
        int[] out = new int[SAMPLES];
        for (int i = 0; i < SAMPLES; i++) {
            double us = i * dtUs;
            double v = amplitude * halfSine(us - t0, width) - 0.15 * amplitude * halfSine(us - t0 - width, width);
            if (echoUs > 0) {
                v += 0.4 * amplitude * halfSine(us - t0 - echoUs, width);
            }
            long r = Math.round(v);
            out[i] = (int) Math.max(-0x800000, Math.min(0x7FFFFF, r));
        }
        return out;
    }

    private static double halfSine(double x, double width) {
        return x >= 0 && x < width ? Math.sin(Math.PI * x / width) : 0;
    }

    /** A running stand-in. Settings may be changed while it runs; the getters report what it saw and sent. */
    public static class Instrument {
        private volatile String deviceNumber;
        private volatile int batteryPercent;
        private final double pileLengthM;
        private final double waveSpeedMps;
        private volatile int notReadyPolls = 2;
        private volatile int replyDelayMs = 5;
        private volatile boolean ackBeforeNumber;
        volatile boolean verbose;

        private ServerSocket server;
        private Thread acceptThread;
        private final List<Socket> sockets = Collections.synchronizedList(new ArrayList<Socket>());
        private final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
        private final List<int[]> sent = Collections.synchronizedList(new ArrayList<int[]>());
        private volatile int[] lastParams;
        private final AtomicInteger fetchCount = new AtomicInteger();
        private final AtomicInteger blowCount = new AtomicInteger();
        private final AtomicInteger connectionCount = new AtomicInteger();
        private final AtomicInteger badChecksums = new AtomicInteger();

        Instrument(String deviceNumber, int batteryPercent, double pileLengthM, double waveSpeedMps) {
            this.deviceNumber = deviceNumber == null ? "" : deviceNumber;
            this.batteryPercent = batteryPercent;
            this.pileLengthM = pileLengthM;
            this.waveSpeedMps = waveSpeedMps;
        }

        void open(int port) throws IOException {
            server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            acceptThread = new Thread(this::acceptLoop, "InstrumentStub-accept");
            acceptThread.setDaemon(true);
            acceptThread.start();
        }

        public int port() {
            return server.getLocalPort();
        }

        /** Closes the port and every open connection; when it returns, the port refuses connections. */
        public void stop() {
            try {
                server.close();
            } catch (IOException ignored) {
            }
            try {
                acceptThread.join(2000); // the listening socket is only released once accept() has returned
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            synchronized (sockets) {
                for (Socket s : sockets) {
                    try {
                        s.close();
                    } catch (IOException ignored) {
                    }
                }
                sockets.clear();
            }
        }

        public void setDeviceNumber(String number) { deviceNumber = number == null ? "" : number; }
        public void setBatteryPercent(int percent) { batteryPercent = percent; }
        /** How many status polls after ARM answer "not yet" before the blow comes (default 2). */
        public void setNotReadyPolls(int n) { notReadyPolls = n; }
        /**
         * Wait before each reply (default 5 ms, like a device's own latency). The app records which reply it
         * expects only after send() has handed the command to its pool, so an instant reply could race it.
         */
        public void setReplyDelayMs(int ms) { replyDelayMs = ms; }
        /** While on, each connection's first sync gets an ack (a reply with no number) before the number. */
        public void setAckBeforeNumber(boolean on) { ackBeforeNumber = on; }

        /** The last parameters received: {t (us x 20), gain, trigger, sensor type}, or null. */
        public int[] lastParams() { int[] p = lastParams; return p == null ? null : p.clone(); }
        /** FETCH commands answered so far (over all connections). */
        public int fetchCount() { return fetchCount.get(); }
        /** Hammer blows so far (statuses that turned ready). */
        public int blowCount() { return blowCount.get(); }
        /** The samples of the last FETCH reply, or null. */
        public int[] lastSamples() { synchronized (sent) { return sent.isEmpty() ? null : sent.get(sent.size() - 1).clone(); } }
        /** The samples of the FETCH replies (the latest 256), oldest first. */
        public List<int[]> sentSamples() { synchronized (sent) { return new ArrayList<>(sent); } }
        /** Names of the commands received, in order: SYNC, PARAMS, ARM, STATUS, RESET, FETCH, BATTERY, UNKNOWN. */
        public List<String> commands() { synchronized (commands) { return new ArrayList<>(commands); } }
        public int connectionCount() { return connectionCount.get(); }
        /** Commands whose CS byte did not match (they are answered anyway). */
        public int badChecksums() { return badChecksums.get(); }

        private void acceptLoop() {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    int number = connectionCount.incrementAndGet();
                    sockets.add(s);
                    Thread t = new Thread(() -> serve(s), "InstrumentStub-conn-" + number);
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return; // closed by stop()
                }
            }
        }

        /** One connection = one screen of the app; its acquisition state is its own. */
        private void serve(Socket s) {
            Session session = new Session();
            try (Socket sock = s) {
                InputStream in = sock.getInputStream();
                OutputStream out = sock.getOutputStream();
                while (true) {
                    byte[] cmd = readCommand(in);
                    byte[] reply = handle(session, cmd);
                    if (reply != null) {
                        pause(replyDelayMs);
                        synchronized (out) {
                            out.write(reply);
                            out.flush();
                        }
                    }
                }
            } catch (EOFException | SocketException e) {
                // the app closed the connection, or stop()
            } catch (IOException e) {
                log("connection error: " + e);
            } finally {
                sockets.remove(s);
            }
        }

        /** Reads FD CD CS N and N-4 more bytes; skips bytes until FD CD if the stream got out of step. */
        private byte[] readCommand(InputStream in) throws IOException {
            int prev = readByte(in);
            while (true) {
                int b = readByte(in);
                if (prev == 0xFD && b == 0xCD) {
                    break;
                }
                prev = b;
            }
            int cs = readByte(in);
            int n = readByte(in);
            if (n < 4) {
                n = 4;
            }
            byte[] cmd = new byte[n];
            cmd[0] = (byte) 0xFD;
            cmd[1] = (byte) 0xCD;
            cmd[2] = (byte) cs;
            cmd[3] = (byte) n;
            for (int i = 4; i < n; i++) {
                cmd[i] = (byte) readByte(in);
            }
            return cmd;
        }

        private static void pause(int ms) {
            if (ms > 0) {
                try {
                    Thread.sleep(ms);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        private static int readByte(InputStream in) throws IOException {
            int b = in.read();
            if (b < 0) {
                throw new EOFException();
            }
            return b;
        }

        private byte[] handle(Session session, byte[] c) {
            if ((checksum(c) & 0xFF) != (c[2] & 0xFF)) {
                badChecksums.incrementAndGet();
                log("bad checksum in " + hex(c));
            }
            int n = c.length;
            String name = "UNKNOWN";
            byte[] reply = null;
            if (n == 6 && c[4] == 0) {
                switch (c[5] & 0xFF) {
                    case 0x05:
                        name = "SYNC";
                        reply = deviceNumberReply();
                        if (ackBeforeNumber && !session.synced) {
                            byte[] ack = ack(), both = Arrays.copyOf(ack, ack.length + reply.length);
                            System.arraycopy(reply, 0, both, ack.length, reply.length);
                            reply = both;
                        }
                        session.synced = true;
                        break;
                    case 0x06:
                        name = "BATTERY";
                        reply = packet(0x06, new byte[]{(byte) batteryPercent});
                        break;
                    case 0x40:
                        name = "STATUS";
                        reply = packet(0x40, new byte[]{(byte) (session.status() ? 1 : 0)});
                        break;
                    case 0xFF:
                        name = "FETCH";
                        reply = dataReply(session);
                        break;
                    default:
                        break;
                }
            } else if (n == 10 && c[4] == 1) {
                if (c[9] == 1) {
                    name = "ARM";
                    session.arm();
                } else {
                    name = "RESET";
                    session.armed = false; // parameters and samples stay
                }
                reply = ack();
            } else if (n == 0x19 && c[4] == 1 && c[5] == 1 && c[10] == 2 && c[15] == 3 && c[20] == 4) {
                name = "PARAMS";
                session.params = new int[]{int32(c, 6), int32(c, 11), int32(c, 16), int32(c, 21)};
                lastParams = session.params.clone();
                reply = ack();
            }
            commands.add(name);
            log("<- " + name + " " + hex(c) + (reply == null ? "  (no reply)" : "  -> " + (reply.length > 16 ? reply.length + " bytes" : hex(reply))));
            return reply;
        }

        private byte[] deviceNumberReply() {
            byte[] ascii = deviceNumber.getBytes(StandardCharsets.US_ASCII);
            byte[] body = new byte[ascii.length + 1]; // the app reads bytes 6 .. L-2: one byte follows the number
            System.arraycopy(ascii, 0, body, 0, ascii.length);
            return packet(0x05, body);
        }

        private byte[] dataReply(Session session) {
            int[] samples = session.samples != null ? session.samples : new int[SAMPLES];
            byte[] body = new byte[SAMPLES * 4];
            for (int i = 0; i < SAMPLES; i++) {
                int v = samples[i] & 0xFFFFFF;
                body[4 * i] = (byte) v;
                body[4 * i + 1] = (byte) (v >> 8);
                body[4 * i + 2] = (byte) (v >> 16);
                body[4 * i + 3] = 0;
            }
            synchronized (sent) {
                if (sent.size() >= 256) {
                    sent.remove(0); // a long looping run keeps only the latest replies
                }
                sent.add(samples.clone());
            }
            fetchCount.incrementAndGet();
            return packet(0xFF, body);
        }

        private byte[] ack() {
            return packet(0xFF, new byte[0]);
        }

        /** FD CD CS Lhi Llo kind body; L = 6 + body length. */
        private static byte[] packet(int kind, byte[] body) {
            int len = 6 + body.length;
            byte[] p = new byte[len];
            p[0] = (byte) 0xFD;
            p[1] = (byte) 0xCD;
            p[3] = (byte) (len >> 8);
            p[4] = (byte) len;
            p[5] = (byte) kind;
            System.arraycopy(body, 0, p, 6, body.length);
            p[2] = (byte) checksum(p);
            return p;
        }

        /** Sum of every byte but the one at index 2. */
        private static int checksum(byte[] p) {
            int sum = 0;
            for (int i = 0; i < p.length; i++) {
                if (i != 2) {
                    sum += p[i] & 0xFF;
                }
            }
            return sum & 0xFF;
        }

        private static int int32(byte[] b, int off) {
            return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
        }

        private void log(String s) {
            if (verbose) {
                System.out.println(s);
                System.out.flush();
            }
        }

        /** The state of one connection's acquisition. */
        private class Session {
            int[] params = {20 * 10, 1, 1, 0}; // until PARAMS: 10 us, gain 1
            boolean armed;
            int polls;
            boolean ready;
            int[] samples;
            boolean synced;

            void arm() {
                armed = true;
                ready = false;
                polls = 0;
                samples = null;
            }

            /** Not ready for the first notReadyPolls polls after ARM, then the blow comes and the samples are recorded. */
            boolean status() {
                if (!armed || ready) {
                    return ready;
                }
                if (++polls > notReadyPolls) {
                    ready = true;
                    samples = computeSamples(params[0], params[1], pileLengthM, waveSpeedMps, blowCount.incrementAndGet());
                }
                return ready;
            }
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X ", x & 0xFF));
        }
        return sb.toString().trim();
    }
}
