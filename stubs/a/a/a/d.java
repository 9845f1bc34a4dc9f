package a.a.a;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * Stands in for JUnique: one process at a time holds the lock of an id (a file lock in ~/.junique),
 * and other processes send it messages over a loopback socket whose port is kept beside the lock.
 */
public final class d {
    private static final java.util.List<FileLock> held = new java.util.ArrayList<>();

    private static File file(String id, String ext) {
        File dir = new File(System.getProperty("user.home"), ".junique");
        dir.mkdirs();
        return new File(dir, Integer.toHexString(id.hashCode()) + ext);
    }

    /** Takes the lock of id, or throws a_2 when another holds it; handler answers the messages. */
    public static synchronized void a(String id, c handler) throws a_2 {
        try {
            FileChannel channel = FileChannel.open(file(id, ".lock").toPath(),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            FileLock lock;
            try {
                lock = channel.tryLock();
            } catch (OverlappingFileLockException e) {
                lock = null;
            }
            if (lock == null) {
                channel.close();
                throw new a_2(id);
            }
            held.add(lock);
            ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Files.writeString(file(id, ".port").toPath(), String.valueOf(server.getLocalPort()));
            Thread thread = new Thread(() -> {
                while (true) {
                    try (Socket socket = server.accept()) {
                        String message = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                                StandardCharsets.UTF_8)).readLine();
                        String reply = handler.a(message);
                        Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                        writer.write((reply == null ? "" : reply) + "\n");
                        writer.flush();
                    } catch (IOException e) {
                        // the sender went away; wait for the next one
                    }
                }
            }, "JUnique " + id);
            thread.setDaemon(true);
            thread.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Sends message to the holder of id's lock; its answer, or null when it cannot be reached. */
    public static String a(String id, String message) {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(),
                Integer.parseInt(Files.readString(file(id, ".port").toPath()).trim()))) {
            Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            writer.write(message + "\n");
            writer.flush();
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
                    .readLine();
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }
}
