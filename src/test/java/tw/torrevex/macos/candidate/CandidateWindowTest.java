package tw.torrevex.macos.candidate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.RGB;
import org.junit.Test;

/** C4: typing shows the painted window at the cursor, in the theme and size of the settings. */
public class CandidateWindowTest {
    @Test
    public void typingShowsThePaintedWindowAtTheCursor() throws Exception {
        var h = new WindowHarness();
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
        h.stop();
    }

    private static RGB rgb(final ImageData data, final int x, final int y) {
        return data.palette.getRGB(data.getPixel(x, y));
    }
}
