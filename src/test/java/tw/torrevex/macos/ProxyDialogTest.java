/*
 * Drives the proxy settings panel on a real SWT display. A display timer fills in the SOCKS and
 * licence server fields and fires the OK button while panel.show runs on the same thread. The test
 * then loads the saved config again, applies it as system properties and checks those properties.
 * It also checks that the licence server host and port come back through getHint and getNotes.
 */
package tw.torrevex.macos;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/** S4: the proxy dialog's values go to socks.json and are applied at the next start. */
public class ProxyDialogTest {
    @Test
    public void dialogSavesSocksJsonAndNextStartAppliesIt() throws Exception {
        // A new temporary home, so the config that is loaded and saved belongs to this test alone.
        System.setProperty("user.home", Files.createTempDirectory("proxy").toString());
        Display display = new Display();
        SettingsPanel panel = new SettingsPanel(new Shell(display), AppSettings.getInstance().loadSocksConfig());
        // The edits are queued on the display 200 ms ahead, because show is called from this same
        // thread.
        display.timerExec(200, () -> {
            panel.socksEnabled.setSelection(true);
            panel.socksVersion.setText("4");
            panel.socksHost.setText("127.0.0.1");
            panel.socksPort.setText("1080");
            panel.licenseServerHost.setText("127.0.0.1");
            panel.licenseServerPort.setText("40001");
            // An empty Selection event runs the OK button's listeners without any real input.
            panel.okButton.notifyListeners(SWT.Selection, new Event());
        });
        panel.show();
        display.dispose();

        UserSettings saved = AppSettings.getInstance().loadSocksConfig();
        AppSettings.applySocksProperties(saved);
        assertEquals("4", System.getProperty("socksProxyVersion"));
        assertEquals("127.0.0.1", System.getProperty("socksProxyHost"));
        assertEquals("1080", System.getProperty("socksProxyPort"));
        // No SOCKS user name was entered, so no user name property is set.
        assertEquals(null, System.getProperty("java.net.socks.username"));
        // The licence server host is saved in the hint field and its port in the notes field.
        assertEquals("127.0.0.1", saved.getHint());
        assertEquals("40001", saved.getNotes());
    }
}
