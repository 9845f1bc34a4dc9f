/*
 * Base for the tests that run SettingsApp.main inside the test JVM. prepare makes a new temporary
 * home, sets user.home, and points the service's private resourceDirectory at ./Resources through
 * reflection. run queues the driver on the default display, calls main, and turns System.exit into
 * an exception that it catches. find, page and press let a driver locate widgets in the window and
 * fire their Selection listeners.
 */
package tw.torrevex.macos;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/** Runs SettingsApp.main in this JVM (once) in a fresh home, with driver acting on its window; its exit is caught. */
abstract class SettingsAppRun {
    /**
     * The home made by the last call to prepare, which appSupport and the subclasses share.
     */
    static File home;

    static File appSupport() {
        return new File(home, "Library/Application Support/Torrevex");
    }

    static void prepare() throws Exception {
        home = Files.createTempDirectory("settings").toFile();
        System.setProperty("user.home", home.getPath());
        // Reflection sets the service singleton's private field, so the app reads its resources
        // from the working directory's Resources folder.
        Field dir = TorrevexService.class.getDeclaredField("resourceDirectory");
        dir.setAccessible(true);
        dir.set(TorrevexService.getInstance(), new File("Resources").getAbsolutePath());
        appSupport().mkdirs();
    }

    static void run(int delay, Consumer<Shell> driver, String... args) {
        // Allows every permission but makes System.exit throw, so the test JVM keeps running when
        // main exits.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        // Queued before main, and SettingsApp.getShell() is only called when the timer fires, so
        // the driver gets the shell main has built by then.
        Display.getDefault().timerExec(delay, () -> driver.accept(SettingsApp.getShell()));
        try {
            SettingsApp.main(args);
        } catch (SecurityException exit) {
            // System.exit at the end of main
        } finally {
            // Removed in the finally block, so the exit hook never outlives a single run.
            System.setSecurityManager(null);
        }
    }

    /**
     * Searches depth first in child order; a match is added before its own children are searched,
     * and all matches go into found.
     */
    static <T extends Widget> List<T> find(Composite parent, Class<T> type, List<T> found) {
        for (Control child : parent.getChildren()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Composite) {
                find((Composite) child, type, found);
            }
        }
        return found;
    }

    static <T extends Widget> List<T> find(Composite parent, Class<T> type) {
        return find(parent, type, new ArrayList<>());
    }

    static Composite page(Shell shell, int tab) {
        // Takes the shell's second child as the container of the tab pages, one child per tab, and
        // returns the page at index tab.
        return (Composite) ((Composite) shell.getChildren()[1]).getChildren()[tab];
    }

    static void press(Widget widget) {
        // Fires the Selection listeners with an empty event, the way a click would.
        widget.notifyListeners(SWT.Selection, new Event());
    }
}
