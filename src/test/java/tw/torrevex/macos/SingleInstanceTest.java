/*
 * Starts the settings app and, while its window is hidden, starts a second copy in a new JVM with
 * the same home. It expects the second copy to exit with code 0 and the first window to be visible
 * again afterwards.
 */
package tw.torrevex.macos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.widgets.Display;
import org.junit.Test;

public class SingleInstanceTest extends SettingsAppRun {
    /** S1: a second start tells the first to come to the front, and ends. */
    @Test
    public void secondStartBringsTheFirstWindowForward() throws Exception {
        prepare();
        int[] exit = {-1};
        boolean[] visible = new boolean[1];
        run(1500, shell -> {
            // Hides the window, so a visible window afterwards shows that the second start brought
            // it back.
            shell.setVisible(false);
            try {
                // Same Java, same classpath, same home, and no arguments.
                Process second = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                        "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
                        SettingsApp.class.getName()).inheritIO().start();
                // Waits up to 30 seconds; if the process is still running, exit stays at -1 and
                // the assertion fails.
                if (second.waitFor(30, TimeUnit.SECONDS)) {
                    exit[0] = second.exitValue();
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // The driver held the display thread while it waited, so visibility is read one second
            // after the driver returns.
            Display.getCurrent().timerExec(1000, () -> {
                visible[0] = shell.isVisible();
                shell.close();
            });
        }, "1", "1");
        assertEquals(0, exit[0]);
        assertTrue(visible[0]);
    }
}
