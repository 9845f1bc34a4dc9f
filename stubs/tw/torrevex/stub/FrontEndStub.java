package tw.torrevex.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the input-method front end (the macOS host of TorrevexService). It listens on the
 * IMK port and prints each command the service sends there ("IMK: ..."), and sends each line given
 * as an argument or on stdin to the core port on its own connection, printing the reply ("<- ...").
 * Lines go out at a typing pace, as a real front end sends them: the candidate window reads its page and
 * selection as it last painted them, so a key sent before the previous one is painted is misread.
 * Usage: FrontEndStub imkPort corePort [line...]
 */
public final class FrontEndStub {
    /** The pause before each line, about the time between two keys of a fast typist. */
    private static final long PACE_MILLIS = 150;

    public static void main(final String[] args) throws Exception {
        final var imkServer = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        final int corePort = Integer.parseInt(args[1]);
        final var listener = new Thread(() -> {
            while (true) {
                try (var socket = imkServer.accept();
                        var in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line; (line = in.readLine()) != null;) {
                        System.out.println("IMK: " + line);
                    }
                } catch (IOException e) {
                    System.out.println("IMK error: " + e);
                }
            }
        });
        listener.setDaemon(true);
        listener.start();

        if (args.length > 2) {
            for (int i = 2; i < args.length; i++) {
                send(corePort, args[i]);
            }
        } else {
            var stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = stdin.readLine()) != null;) {
                send(corePort, line);
            }
        }
        // give the service time to send its last IMK commands
        Thread.sleep(1000);
    }

    /** After the pause, sends one line on a new connection, closes the sending side and prints every reply line. */
    static void send(final int corePort, final String line) throws IOException, InterruptedException {
        Thread.sleep(PACE_MILLIS);
        System.out.println("-> " + line);
        try (var socket = new Socket(InetAddress.getLoopbackAddress(), corePort)) {
            socket.setSoTimeout(10000);
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            out.write(line + "\n");
            out.flush();
            socket.shutdownOutput();
            var in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            for (String reply; (reply = in.readLine()) != null;) {
                System.out.println("<- " + reply);
            }
        }
    }
}
