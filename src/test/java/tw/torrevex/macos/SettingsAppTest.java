/*
 * Starts the settings app with two loopback listeners as the reload and front-end ports. It then
 * changes the combos and radio buttons of the settings tab and presses OK. Afterwards it reloads
 * the preferences to check what was saved, and counts the connections each port received. The app
 * gets the reload port first and the front-end port second.
 */
package tw.torrevex.macos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.junit.Test;

public class SettingsAppTest extends SettingsAppRun {
    /**
     * Listens on a free loopback port and handles one connection at a time. Each connection is
     * read to its end and then counted. The thread stops at the first exception, for example when
     * the server socket is closed.
     */
    private static ServerSocket listen(AtomicInteger ended) throws Exception {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                    in.readAllBytes();
                    ended.incrementAndGet();
                } catch (Exception e) {
                    return;
                }
            }
        }).start();
        return server;
    }

    /** S2: the edits made in the settings tab are saved with OK and told to the front end and the core. */
    @Test
    public void okSavesTheSettingsTabAndTellsFrontEndAndCore() throws Exception {
        prepare();
        AtomicInteger imk = new AtomicInteger();
        AtomicInteger reload = new AtomicInteger();
        ServerSocket imkServer = listen(imk);
        ServerSocket reloadServer = listen(reload);
        boolean[] enabled = new boolean[2];
        run(1500, shell -> {
            List<Combo> combos = find(page(shell, 0), Combo.class);
            combos.get(0).select(2);
            combos.get(1).select(3);
            combos.get(2).select(3);
            // Read before combo 3 is changed, to show whether combo 4 is enabled under the
            // starting layout.
            enabled[0] = combos.get(4).isEnabled();
            combos.get(3).select(2);
            // All selections are made first, then each combo's listeners run in list order.
            combos.forEach(SettingsAppRun::press);
            enabled[1] = combos.get(4).isEnabled();
            for (Button button : find(shell, Button.class)) {
                if ((button.getStyle() & SWT.RADIO) != 0) {
                    // Selects only the radio buttons whose text contains "IKJL" and fires each
                    // radio button's listeners.
                    button.setSelection(button.getText().contains("IKJL"));
                    press(button);
                }
            }
            // Presses every button labelled OK.
            find(shell, Button.class).stream().filter(b -> b.getText().equals("OK")).forEach(SettingsAppRun::press);
        }, String.valueOf(reloadServer.getLocalPort()), String.valueOf(imkServer.getLocalPort()));

        assertFalse("full form is off on the standard layout", enabled[0]);
        assertTrue("full form is open on the 26-key layout", enabled[1]);
        AppSettings settings = AppSettings.getInstance();
        settings.loadPreferences();
        assertEquals("", settings.getThemeName());
        assertEquals(4, settings.getLineCount());
        assertEquals(ModifierKey.CAPS_LOCK, settings.getInputMode());
        assertEquals(3, settings.getKeyboardLayout());
        assertTrue(settings.isInverseDirection());
        assertFalse(settings.isShowPhrases());
        // Gives the listener threads time to count connections that closed after main returned.
        Thread.sleep(300);
        // Two connections on the front-end port and one on the reload port.
        assertEquals("mode icon and Caps Lock commands", 2, imk.get());
        assertEquals("reload request, ended", 1, reload.get());
    }
}
