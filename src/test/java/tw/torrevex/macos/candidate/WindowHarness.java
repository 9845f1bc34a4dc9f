/*
 * Runs TorrevexService.main on a daemon thread inside the test JVM, using a temporary directory
 * and the repository's resources. Another daemon thread collects every line the service sends to
 * the front-end port into imkCommands. Once the core answers, the constructor takes the
 * CandidateView from the service singleton together with its display, writes a trial licence and
 * sends CM. Tests drive the window with key lines sent over the core port and with mouse events
 * delivered straight to the painter. ui reads state on the display thread, and settle waits for
 * painting between steps.
 */
package tw.torrevex.macos.candidate;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;

import tw.torrevex.macos.AppSettings;
import tw.torrevex.macos.TorrevexService;
import tw.torrevex.macos.TorrevexServiceTest;

/** Runs TorrevexService.main on a thread of the test JVM, types through its core port like the front end. */
final class WindowHarness {
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    final File dir;
    /**
     * A copy-on-write list, because the reader thread adds to it while a test reads it.
     */
    final List<String> imkCommands = new CopyOnWriteArrayList<>();
    final int corePort;
    final CandidateView view;
    final Display display;

    WindowHarness() throws Exception {
        dir = Files.createTempDirectory("window").toFile();
        var imk = new ServerSocket(0, 50, LOOPBACK);
        // Binds port 0 to learn a free port number, then closes it for the service to bind.
        try (var free = new ServerSocket(0, 50, LOOPBACK)) {
            corePort = free.getLocalPort();
        }
        var repo = System.getProperty("user.dir");
        var args = new String[] {"" + imk.getLocalPort(), "" + corePort, "applicationSupportDirectory=" + dir,
                "resourceDirectory=" + repo + "/Resources", "dictionaryDirectory=" + repo + "/Resources/Dictionary"};
        // A daemon thread, so the service's main loop does not keep the JVM alive.
        daemon(() -> TorrevexService.main(args));
        daemon(() -> {
            while (true) {
                // Every line from each connection is added, then the thread waits for the next
                // connection; an IOException ends it.
                try (var s = imk.accept()) {
                    new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).lines()
                            .forEach(imkCommands::add);
                } catch (IOException e) {
                    return;
                }
            }
        });
        // Up to 100 tries, 300 ms apart; the constructor goes on even if the core never answers.
        for (int i = 0; i < 100; i++) {
            try {
                send("x,qs");
                break;
            } catch (IOException notYet) {
                Thread.sleep(300);
            }
        }
        // The view is available only after the service has initialized, which is why it is read
        // after the polling loop.
        view = (CandidateView) TorrevexService.getInstance().getImeSettings();
        display = view.shell.getDisplay();
        // a trial licence, as the settings app writes it after the licence server's trial answer
        AppSettings.getInstance().writeLicense("tester", new Date(), 0);
        send("x,CM");
    }

    private static void daemon(final Runnable r) {
        var t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    String send(final String line) throws IOException {
        return TorrevexServiceTest.send(corePort, line);
    }

    /** A key down with the cursor rectangle (300, 500, 2, 18). */
    String key(final int keyCode, final String chars) throws IOException {
        // For example, key(27, "") sends "x,1,27,,0,(300, 500, 2, 18),0".
        return send("x,1," + keyCode + "," + chars + ",0,(300, 500, 2, 18),0");
    }

    /** Types keys given as the characters of the standard layout's keys, each after the window has painted the last. */
    void type(final String keys) throws Exception {
        for (char c : keys.toCharArray()) {
            // Maps '/', '.', ',', ';' and '-' to 191, 190, 188, 186 and 189. Any other character
            // uses its upper-case code, so 'g' sends 71 and '4' sends 52.
            int punctuation = "/.,;-".indexOf(c);
            key(punctuation >= 0 ? new int[] {191, 190, 188, 186, 189}[punctuation] : Character.toUpperCase(c), "" + c);
            settle();
        }
    }

    /** Writes the window settings as the settings app's OK does; the window takes them when it next shows. */
    void settings(final String theme, final int sizePercent, final int fontSize, final int lines) throws Exception {
        var s = AppSettings.getInstance();
        // A 20 ms pause so the settings are written with a modification time that differs from the
        // last one.
        Thread.sleep(20); // a new modification stamp
        // Only theme, size, font size and line count change; every other value is read back from
        // the current settings.
        s.updateSettings(theme, sizePercent, s.getFontName(), fontSize, s.getWindowStyle(), lines,
                s.getKeyboardLayout(), s.isShowHints(), s.isShowPhrases(), s.isInverseDirection(), s.isEnableSymbols(),
                s.isTrialOnly(), s.isAutoCommit(), s.getInputMode(), s.isProxyAuth());
    }

    @SuppressWarnings("unchecked")
    <T> T ui(final Supplier<T> task) {
        var result = new Object[1];
        // syncExec returns only after the task has run on the display thread, and the array
        // carries the result back to the caller.
        display.syncExec(() -> result[0] = task.get());
        return (T) result[0];
    }

    CandidateView2 painter() {
        // The painter is the window's first child.
        return ui(() -> (CandidateView2) view.shell.getChildren()[0]);
    }

    /** What the window shows now, copied from the painter. */
    ImageData shot() {
        return ui(() -> {
            var b = view.shell.getBounds();
            // An image the size of the window, filled by copying the painter's area from its
            // top-left corner.
            var image = new Image(display, b.width, b.height);
            var gc = new GC(painter());
            gc.copyArea(image, 0, 0);
            // The GC and the image are disposed once their pixel data has been read out.
            gc.dispose();
            var data = image.getImageData();
            image.dispose();
            return data;
        });
    }

    /** Waits for the painter. */
    void settle() throws InterruptedException {
        var painter = painter();
        // Polls every 50 ms, up to about 5 seconds, while the painter is painting or the window is
        // still hidden although there are candidates. It then waits a further 200 ms.
        for (int i = 0; i < 100 && ui(() -> painter.isPainting() || !view.shell.isVisible() && view.candidates != null); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
    }

    /** A mouse event in the middle of r. */
    void mouse(final int type, final int button, final Rectangle r) throws InterruptedException {
        var e = new Event();
        e.button = button;
        // The middle of r, truncated: r = (10, 20, 30, 18) gives (25, 29).
        e.x = r.x + r.width / 2;
        e.y = r.y + r.height / 2;
        // The event goes straight to the painter's listeners, without going through the system.
        display.syncExec(() -> painter().notifyListeners(type, e));
        settle();
    }

    void click(final Rectangle r) throws InterruptedException {
        // Button 1 is a left click.
        mouse(SWT.MouseDown, 1, r);
    }

    void stop() {
        // Disposes the window on the display thread; the service and reader threads are daemons
        // and end with the JVM.
        display.syncExec(view.shell::dispose);
    }
}
