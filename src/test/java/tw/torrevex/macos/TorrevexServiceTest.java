/*
 * Runs TorrevexService in its own JVM for each test. startService makes a temporary directory,
 * opens a server socket that receives the commands the service sends to the front end, and picks a
 * free core port. It then starts the service with both ports and the directory settings, writes
 * the pid file, and polls the core until it answers. Tests send one line per connection with send,
 * and read the front-end commands with imkCommand. stopService kills the process and closes the
 * listener.
 */
package tw.torrevex.macos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Runs TorrevexService as its front end does: a subprocess on loopback ports. */
public class TorrevexServiceTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private File dir;
    private ServerSocket imk;
    private int corePort;
    private Process service;

    @Before
    public void startService() throws Exception {
        dir = Files.createTempDirectory("core").toFile();
        imk = new ServerSocket(0, 50, LOOPBACK);
        // After ten seconds imkCommand throws instead of waiting forever for a command.
        imk.setSoTimeout(10000);
        // Binds port 0 to learn a free port number, then closes it so the service can bind that
        // port.
        try (var free = new ServerSocket(0, 50, LOOPBACK)) {
            corePort = free.getLocalPort();
        }
        var repo = System.getProperty("user.dir");
        // The two ports come first, then key=value settings; the service's output and errors go to
        // out.txt in the temporary directory.
        service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"),
                "-Dsqlite4java.library.path=" + System.getProperty("sqlite4java.library.path"),
                TorrevexService.class.getName(), "" + imk.getLocalPort(), "" + corePort,
                "applicationSupportDirectory=" + dir, "resourceDirectory=" + repo + "/Resources",
                "dictionaryDirectory=" + repo + "/Resources/Dictionary")
                .redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
        // the front end writes the pid file of the service it started
        Files.writeString(new File(dir, "pid").toPath(), service.pid() + ",0");
        // Tries up to 100 times, 300 ms apart, and returns at the first reply. Only a refused
        // connection is retried; after the last try the setup returns without failing.
        for (int i = 0; i < 100; i++) {
            try {
                send("x,qs");
                return;
            } catch (java.net.ConnectException notYet) {
                Thread.sleep(300);
            }
        }
    }

    @After
    public void stopService() throws Exception {
        // Waits for the killed process, so it is gone before the next test starts a new one.
        service.destroyForcibly().waitFor();
        imk.close();
    }

    private String send(final String line) throws Exception {
        return send(corePort, line);
    }

    /** One line on its own connection to the core port; returns the reply lines. */
    public static String send(final int corePort, final String line) throws IOException {
        // Each line gets its own connection, and every reply line is joined with no separator.
        try (var socket = new Socket(LOOPBACK, corePort)) {
            socket.setSoTimeout(20000);
            var out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            out.write(line + "\n");
            out.flush();
            // The half-close tells the service the request has ended; the read loop ends when the
            // service closes its side.
            socket.shutdownOutput();
            var in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            var sb = new StringBuilder();
            for (String reply; (reply = in.readLine()) != null;) {
                sb.append(reply);
            }
            return sb.toString();
        }
    }

    private String imkCommand() throws Exception {
        // Each front-end command comes on its own connection, and only its first line is read.
        try (var socket = imk.accept()) {
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }
    }

    @Test
    public void startLogsCopiesImagesInitializesAndMarksPidFile() throws Exception {
        // The status reply is four characters, each 0 or 1.
        assertTrue(send("x,qs").matches("[01]{4}"));
        // The service rewrites the pid file's flag from 0 to 1 once it has started.
        assertEquals(service.pid() + ",1", Files.readString(new File(dir, "pid").toPath()));
        for (var image : new String[] {"symbol_table.png", "accessibility.png", "accessibility_ventura.jpg",
                "textInput1_ventura.jpg", "textInput2_ventura.jpg"}) {
            assertTrue(image, new File(dir, image).length() > 0);
        }
        assertTrue(Files.readString(new File(dir, "torrevex.log").toPath()).contains("initialize() ends."));
    }

    @Test
    public void commandsSwitchModesAndTellTheFrontEnd() throws Exception {
        // After ss 101 the status is 1011, the three given flags followed by 1; after ss 010 it is
        // 0101. CM sets the first flag, giving 1101, and EM clears it again, giving 0101.
        assertEquals("", send("x,ss 101"));
        assertEquals("CM", imkCommand());
        assertEquals("1011", send("x,qs"));
        assertEquals("", send("x,ss 010"));
        assertEquals("EM", imkCommand());
        assertEquals("0101", send("x,qs"));
        send("x,CM");
        assertEquals("1101", send("x,qs"));
        send("x,EM");
        assertEquals("0101", send("x,qs"));
        // a line without a comma drops only its own connection
        assertEquals("", send("qs"));
        // Deactivating sends "ec" to the front end.
        send("x,deactivate");
        assertEquals("ec", imkCommand());
        send("x,activate");
        var other = new File(dir, "other");
        // Setting a new application support directory creates it, and the core keeps answering
        // afterwards.
        send("x,set applicationSupportDirectory=" + other);
        assertTrue(other.isDirectory());
        assertTrue(send("x,qs").matches("[01]{4}"));
    }

    @Test
    public void keyEventFieldsRectangleCommaAndKeyUpDown() throws Exception {
        // Shift down waits for its release; a rectangle of three numbers fails before key handling
        assertEquals("n", send("x,1,16,,0,(0, 0, 1, 18),s"));
        // A Shift key up whose rectangle has only three numbers replies n.
        assertEquals("n", send("x,0,16,,0,(0, 0, 1),"));
        // Fractional and negative coordinates parse, and the Shift release replies CM and sets the
        // first flag.
        assertEquals("CM", send("x,0,16,,0,(10.5, -0.5, 1, 18),"));
        assertTrue(send("x,qs").startsWith("1"));
        // ss 001 clears the first flag, and the front end gets EM.
        send("x,ss 001");
        assertEquals("EM", imkCommand());
        // key code 188 without characters types a comma (full shape, English: consumed)
        assertEquals("y", send("x,1,188,,0,(0, 0, 1, 18),"));
        // Key code 190 without characters is not consumed.
        assertEquals("n", send("x,1,190,,0,(0, 0, 1, 18),"));
    }

    @Test
    public void exitsWhenThePidFileNamesAnotherProcess() throws Exception {
        // The pid file now names process 1, so the service has to exit with code 0 within 40
        // seconds.
        Files.writeString(new File(dir, "pid").toPath(), "1,1");
        assertTrue(service.waitFor(40, TimeUnit.SECONDS));
        assertEquals(0, service.exitValue());
    }
}
