package tw.torrevex.macos.candidate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.RGB;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** C4: typing shows the painted window at the cursor, in the theme and size of the settings. */
public class CandidateWindowTest {
    static WindowHarness h;

    @BeforeClass
    public static void start() throws Exception {
        h = new WindowHarness();
    }

    @AfterClass
    public static void stop() {
        h.stop();
    }

    @Before
    public void clear() throws Exception {
        h.key(27, ""); // Esc
        h.settle();
    }

    @Test
    public void typingShowsThePaintedWindowAtTheCursor() throws Exception {
        h.settings("\u9ec3\u8207\u9ed1", 30, 20, 2); // the black and yellow theme
        h.type("g4"); // ㄕˋ
        var v = h.view;
        h.ui(() -> {
            assertTrue(v.isSelecting());
            assertEquals(20, v.frame.iconFont.getFontData()[0].getHeight());
            var monitor = v.shell.getMonitor().getBounds();
            var b = v.shell.getBounds();
            assertEquals(300, b.x);
            assertEquals(1 + monitor.height - 500, b.y);
            assertEquals(monitor.width * 30 / 100, b.width);
            assertTrue(monitor.contains(b.x + b.width, b.y + b.height));
            return null;
        });
        var shot = h.shot();
        var loader = new ImageLoader();
        loader.data = new ImageData[] {shot};
        loader.save("target/candidate-window.png", SWT.IMAGE_PNG);
        // the first page from the first candidate, selected, two rows of the 23 candidates
        assertEquals(0, v.pageStart);
        assertEquals(0, v.selectedIndex);
        assertTrue(v.lastIndex > 10 && v.lastIndex < 22);
        assertTrue(v.candidates.get(v.lastIndex).top > v.candidates.get(0).top);
        // icons at the right of the composing row: output mode, input mode, settings
        assertTrue(v.outputModeBounds.x < v.inputModeBounds.x && v.inputModeBounds.x < v.settingsBounds.x);
        assertTrue(v.settingsBounds.y + v.settingsBounds.height <= v.composingHeight);
        // theme colours: composing row, candidate area, selected cell
        var first = v.candidates.get(0);
        assertEquals(new RGB(29, 28, 31), rgb(shot, 3, 3));
        assertEquals(new RGB(253, 220, 1), rgb(shot, shot.width - 3, shot.height - 3));
        assertEquals(new RGB(255, 188, 27), rgb(shot, (int) first.left + 1, (int) first.top + 1));
    }

    @Test
    public void repaintsAndReloadedSettingsLeaveNoFontsBehind() throws Exception {
        h.settings("\u9ec3\u8207\u9ed1", 30, 99, 2); // a large font: the composing text shrinks to fit
        h.type("su3cl3");
        var v = h.view;
        assertTrue(v.composingHeight > 0 && h.ui(v::isSelecting));
        h.ui(() -> {
            h.display.setTracking(true);
            return null;
        });
        long fonts = fonts();
        for (int i = 0; i < 3; i++) {
            h.ui(() -> {
                v.refresh();
                return null;
            });
            h.settle();
        }
        assertEquals(fonts, fonts());
        // new settings load the theme again, in place of its fonts
        var style = v.frame;
        var old = new Font[] {style.icon, style.iconFont, style.imageFont};
        h.settings("\u9ec3\u8207\u9ed1", 30, 20, 2);
        clear();
        h.type("g4");
        assertEquals(20, h.ui(() -> v.frame.iconFont.getFontData()[0].getHeight()).intValue());
        assertTrue(Arrays.stream(old).allMatch(Font::isDisposed));
    }

    private static long fonts() {
        return h.ui(() -> Arrays.stream(h.display.getDeviceData().objects).filter(o -> o instanceof Font).count());
    }

    private static RGB rgb(final ImageData data, final int x, final int y) {
        return data.palette.getRGB(data.getPixel(x, y));
    }
}
