/*
 * Starts the settings app with a preferences file it cannot read and checks that a message box was
 * open when the driver ran. The test then sends Esc to dismiss the box and closes the window so
 * that main can end.
 */
package tw.torrevex.macos;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.junit.Test;

public class SettingsAppErrorTest extends SettingsAppRun {
    /** S2: an unreadable preferences file shows its error in a message box over the window. */
    @Test
    public void unreadablePreferencesShowAMessageBox() throws Exception {
        prepare();
        // Three bytes that cannot be read as a preferences file.
        Files.write(new File(appSupport(), "preferences.dat").toPath(), new byte[] {1, 2, 3});
        boolean[] shown = new boolean[1];
        run(1500, shell -> {
            // The driver runs from a display timer, so a MessageBox.open frame on the stack means
            // the timer fired inside the message box's loop.
            shown[0] = Arrays.stream(Thread.currentThread().getStackTrace())
                    .anyMatch(e -> e.getClassName().endsWith("MessageBox") && e.getMethodName().equals("open"));
            // Posts an Esc key down and key up to dismiss the message box.
            for (int type : new int[] {SWT.KeyDown, SWT.KeyUp}) {
                Event key = new Event();
                key.type = type;
                key.character = SWT.ESC;
                key.keyCode = SWT.ESC;
                Display.getCurrent().post(key);
            }
            // Half a second later, closes the window if it is still open, so that main returns.
            Display.getCurrent().timerExec(500, () -> {
                if (!shell.isDisposed()) {
                    shell.close();
                }
            });
        }, "1", "1");
        assertTrue(shown[0]);
    }
}
