/*
 * Opens the settings app and checks its tabs. The check counts the toolbar items and reads the
 * first button and text field of the about page and the first text field of the last page.
 */
package tw.torrevex.macos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.junit.Test;

public class SettingsAppTabsTest extends SettingsAppRun {
    /** S13: the window has four tabs; the about tab has the video button and the about text, the last one the revisions. */
    @Test
    public void aboutAndRevisionsTabs() throws Exception {
        prepare();
        String[] seen = new String[3];
        int[] tabs = new int[1];
        run(1500, shell -> {
            // The shell's first child is the toolbar, and its item count is the number of tabs.
            tabs[0] = ((ToolBar) shell.getChildren()[0]).getItemCount();
            List<Button> about = find(page(shell, 2), Button.class);
            seen[0] = about.get(0).getText();
            seen[1] = find(page(shell, 2), Text.class).get(0).getText();
            seen[2] = find(page(shell, 3), Text.class).get(0).getText();
            shell.close();
        }, "1", "1");
        assertEquals(4, tabs[0]);
        assertTrue(seen[0].endsWith("觀看安裝說明影片"));
        // The about text must equal what CommonUtils.loadConfigResource returns for an empty name.
        assertEquals(CommonUtils.loadConfigResource(""), seen[1]);
        // The revisions page must name this release tag.
        assertTrue(seen[2].contains("macos_1.1.5"));
    }
}
