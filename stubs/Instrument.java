/*
 * Stand-in for the handheld spectrometer (a device that cannot be had here), written from what
 * MainActivity and RealTimeScreenActivity send and expect. It serves the results that DIR holds:
 *
 *   java stubs/Instrument.java DIR SERIAL [ADDRESS]
 *
 * Every 500 ms it sends its serial by UDP to ADDRESS (default 127.0.0.1) port 6100, and on TCP
 * 6101 it answers the app's requests: the result list of a date, a result file, Report.csv, its
 * 240x320 screen as zlib-compressed BMP frames, and remote presses, moves and releases, which move
 * the mark on its screen and are printed.
 */
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import javax.imageio.ImageIO;

public class Instrument {
    static final int UDP_PORT = 6100;
    static final int TCP_PORT = 6101;
    static final int BLOCK_SIZE = 10240;
    static final int SCREEN_WIDTH = 240;
    static final int SCREEN_HEIGHT = 320;

    /** The colour of the mark that shows where the last remote press landed. */
    public static final int MARK_COLOR = 0xFFFF6F00;

    private final File dir;
    private final String serial;
    private final InetAddress address;
    private volatile boolean running = true;
    private DatagramSocket udp;
    private ServerSocket server;
    private final List<Socket> connections = Collections.synchronizedList(new ArrayList<Socket>());
    /** The remote touches received, as "press x y", "move x y" or "release x y". */
    public final List<String> touches = Collections.synchronizedList(new ArrayList<String>());
    private volatile int markX = -1;
    private volatile int markY = -1;
    private int frame = 0;

    public Instrument(File dir, String serial, String address) throws IOException {
        this.dir = dir;
        this.serial = serial;
        this.address = InetAddress.getByName(address);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java stubs/Instrument.java DIR SERIAL [ADDRESS]");
            System.exit(2);
        }
        new Instrument(new File(args[0]), args[1], args.length > 2 ? args[2] : "127.0.0.1").start();
        System.out.println("instrument " + args[1] + " serving " + args[0]);
        Thread.currentThread().join();
    }

    public void start() throws IOException {
        udp = new DatagramSocket();
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(TCP_PORT));
        thread(this::announce);
        thread(this::accept);
    }

    public void stop() {
        running = false;
        udp.close();
        close(server);
        synchronized (connections) {
            for (Socket s : connections) close(s);
        }
    }

    /** The TCP connections that the app holds open now. */
    public int openConnections() {
        return connections.size();
    }

    private void announce() {
        byte[] name = serial.getBytes(StandardCharsets.UTF_8);
        byte[] buf = new byte[4 + name.length];
        buf[0] = 2; buf[1] = 2; buf[2] = 0; buf[3] = 1;
        System.arraycopy(name, 0, buf, 4, name.length);
        while (running) {
            try {
                udp.send(new DatagramPacket(buf, buf.length, address, UDP_PORT));
                Thread.sleep(500);
            } catch (IOException | InterruptedException e) {
                if (running) e.printStackTrace();
                return;
            }
        }
    }

    private void accept() {
        while (running) {
            try {
                Socket s = server.accept();
                connections.add(s);
                thread(() -> serve(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] head = new byte[4];
            while (running) {
                in.readFully(head);
                if (head[0] != 2 || head[1] != 2 || head[2] != 1) {
                    System.out.println("bad request " + Arrays.toString(head));
                    return;
                }
                switch (head[3]) {
                    case 2: list(out, readName(in)); break;
                    case 3: sendFile(out, new File(dir, new File(readName(in)).getName()), 3, 4); break;
                    case 5: sendFile(out, new File(dir, "Report.csv"), 5, 6); break;
                    case 0x11: in.readFully(new byte[4]); screen(out); return;
                    case 0x13: touch(in, "press"); break;
                    case 0x14: touch(in, "move"); break;
                    case 0x15: touch(in, "release"); break;
                    default: System.out.println("unknown command " + head[3]); return;
                }
            }
        } catch (IOException e) {
            // the app closed the connection
        } finally {
            connections.remove(s);
            close(s);
        }
    }

    private static String readName(DataInputStream in) throws IOException {
        byte[] len = new byte[4];
        byte[] name = new byte[256];
        in.readFully(len);
        in.readFully(name);
        return new String(name, 0, Math.min(toInt(len, 0), name.length), StandardCharsets.UTF_8).trim();
    }

    private void list(OutputStream out, String date) throws IOException {
        List<String> names = new ArrayList<String>();
        String[] all = dir.list();
        for (String name : all == null ? new String[0] : all) {
            if (name.endsWith(".json") && name.contains(date)) names.add(name);
        }
        Collections.sort(names);
        out.write(frame(2, String.join(";", names).getBytes(StandardCharsets.UTF_8)));
        out.flush();
    }

    private void sendFile(OutputStream out, File file, int sizeCmd, int blockCmd) throws IOException {
        if (!file.isFile()) {
            System.out.println("no such file " + file);
            throw new IOException("no such file");
        }
        byte[] data = Files.readAllBytes(file.toPath());
        out.write(frame(sizeCmd, toBytes(data.length)));
        for (int index = 0; index * BLOCK_SIZE < data.length; index++) {
            int from = index * BLOCK_SIZE;
            int len = Math.min(BLOCK_SIZE, data.length - from);
            byte[] block = new byte[12 + len];
            block[0] = 2; block[1] = 2; block[2] = 0; block[3] = (byte) blockCmd;
            System.arraycopy(toBytes(len), 0, block, 4, 4);
            System.arraycopy(toBytes(index), 0, block, 8, 4);
            System.arraycopy(data, from, block, 12, len);
            out.write(block);
        }
        out.flush();
    }

    private void screen(OutputStream out) throws IOException {
        while (running) {
            out.write(frame(0x11, deflate(bmp())));
            out.flush();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void touch(DataInputStream in, String what) throws IOException {
        byte[] b = new byte[8];
        in.readFully(b);
        int x = (b[4] & 0xFF) | (b[5] & 0xFF) << 8;
        int y = (b[6] & 0xFF) | (b[7] & 0xFF) << 8;
        if (what.equals("press")) {
            markX = x;
            markY = y;
        }
        touches.add(what + " " + x + " " + y);
        System.out.println(what + " " + x + " " + y);
    }

    /** The screen: a band that grows with each frame, and the mark of the last press. */
    private synchronized byte[] bmp() throws IOException {
        BufferedImage img = new BufferedImage(SCREEN_WIDTH, SCREEN_HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x263238));
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(new Color(0x4FC3F7));
        g.fillRect(0, 0, SCREEN_WIDTH, 8 + (frame++ % 20) * 4);
        if (markX >= 0) {
            g.setColor(new Color(MARK_COLOR, true));
            g.fillRect(markX - 6, markY - 6, 13, 13);
        }
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "bmp", bytes);
        return bytes.toByteArray();
    }

    private static byte[] deflate(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(bytes)) {
            z.write(data);
        }
        return bytes.toByteArray();
    }

    private static byte[] frame(int cmd, byte[] payload) {
        byte[] buf = new byte[8 + payload.length];
        buf[0] = 2; buf[1] = 2; buf[2] = 0; buf[3] = (byte) cmd;
        System.arraycopy(toBytes(payload.length), 0, buf, 4, 4);
        System.arraycopy(payload, 0, buf, 8, payload.length);
        return buf;
    }

    private static byte[] toBytes(int v) {
        return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    private static int toInt(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }

    private static void thread(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
