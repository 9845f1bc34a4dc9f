/*
 * Tests mouse handling in the candidate window using one WindowHarness for the whole class. The
 * window is set to a fixed theme, 30 percent width, font size 14 and one line. Before each test,
 * Esc clears any composing text. Each test types Zhuyin keys, then sends mouse events to the
 * middle of a candidate cell or of an icon's bounds as recorded by the view. It then checks the
 * mode settings, the page number, the commit sent to the front end, the log, or the candidate
 * types.
 */
package tw.torrevex.macos.candidate;

import static org.junit.Assert.*;

import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;
import org.junit.*;

import tw.torrevex.macos.AppSettings;

/** C5: the mouse on the candidate window. */
public class CandidateMouseTest {
    static WindowHarness h;

    @BeforeClass
    public static void start() throws Exception {
        h = new WindowHarness();
        // Arguments: theme, size percent 30, font size 14, one line.
        h.settings("\u5fae\u8edf\u85cd", 30, 14, 1);
    }

    @AfterClass
    public static void stop() {
        h.stop();
    }

    @Before
    public void clear() throws Exception {
        // Key code 27 with no characters.
        h.key(27, "");
    }

    /**
     * Truncates the candidate's fractional bounds to whole pixels for the mouse event.
     */
    private static Rectangle cell(final int index) {
        var item = h.view.candidates.get(index);
        return new Rectangle((int) item.left, (int) item.top, (int) item.width, (int) item.height);
    }

    @Test
    public void iconsSwitchModesPageButtonsPageAndTheOutputIconHasATooltip() throws Exception {
        h.type("g4");
        var v = h.view;
        var s = AppSettings.getInstance();
        // Hovering the settings icon shows no tooltip, but hovering the output-mode icon does.
        h.mouse(SWT.MouseMove, 0, v.settingsBounds);
        assertNull(v.toolTip);
        h.mouse(SWT.MouseMove, 0, v.outputModeBounds);
        assertNotNull(v.toolTip);
        // Both flags are recorded before the clicks, so each toggle can be compared with its
        // starting value.
        boolean simplified = s.isSimplifiedMode(), fullShape = s.isPinyinMode();
        // Finds the candidate whose word is that one character and keeps its label text for
        // comparison.
        var shi = v.candidates.stream().filter(c -> c.word.equals("\u8a66")).findFirst().get();
        String label = shi.getLabel().toString();
        h.click(v.outputModeBounds);
        assertEquals(!simplified, s.isSimplifiedMode());
        assertNotEquals(label, shi.getLabel().toString());
        h.click(v.inputModeBounds);
        assertEquals(!fullShape, s.isPinyinMode());
        // A second click restores the input mode for the tests that follow.
        h.click(v.inputModeBounds);
        h.click(v.pageDownBounds);
        assertEquals(1, v.pageNumber);
        h.click(v.pageUpBounds);
        assertEquals(0, v.pageNumber);
    }

    @Test
    public void clickCommitsTheCandidate() throws Exception {
        h.type("g4");
        var word = h.view.candidates.get(2).word;
        h.click(cell(2));
        // A committed candidate reaches the front end as "c" followed by its word.
        assertTrue(h.imkCommands.contains("c" + word));
        assertFalse(h.ui(h.view::isSelecting));
    }

    @Test
    public void settingsIconCancelsClosesAndStartsTheSettingsApp() throws Exception {
        h.type("g4");
        h.click(h.view.settingsBounds);
        assertFalse(h.ui(h.view::isSelecting));
        // The settings app cannot start in this setup, so the click is confirmed by the log entry.
        assertTrue(Files.readString(h.dir.toPath().resolve("torrevex.log")).contains("Cannot run SettingsApp"));
    }

    @Test
    public void rightClickOnAUserPhraseRemovesIt() throws Exception {
        h.type("cl3q/6u.3"); // ㄏㄠˇㄆㄥˊㄧㄡˇ: the user phrase 好朋友
        assertEquals('U', h.view.candidates.get(0).type);
        // Registered on the display thread. When a menu shows, its first item is chosen and the
        // menu is hidden afterwards, outside the Show handler. The filter stays in place for every
        // later menu in this JVM.
        h.display.asyncExec(() -> h.display.addFilter(SWT.Show, e -> {
            if (e.widget instanceof Menu menu) h.display.asyncExec(() -> {
                menu.getItems()[0].notifyListeners(SWT.Selection, null); // choose remove
                menu.setVisible(false);
            });
        }));
        // Button 3 is a right click.
        h.mouse(SWT.MouseDown, 3, cell(0));
        assertFalse(h.ui(h.view::isSelecting));
        // Clears the input and types the same keys again; the first candidate should no longer be
        // a user phrase.
        clear();
        h.type("cl3q/6u.3");
        assertNotEquals('U', h.view.candidates.get(0).type);
    }
}
