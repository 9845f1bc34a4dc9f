/*
 * Tests candidate keys, paging and moves on the view that WindowHarness drives, with typing ㄕˋ in
 * a narrow window of one row per page. Each state change goes through run, which runs it on the
 * display thread and then waits for painting to finish. Assertions read the view's shared fields,
 * such as pageStart, lastIndex, pageNumber and selectedIndex. Esc clears the input before each
 * test.
 */
package tw.torrevex.macos.candidate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The selection and paging rules on the 23 candidates of ㄕˋ, one row of a narrow window a page. */
public class CandidateSelectionTest {
    static WindowHarness h;
    static CandidateView v;

    @BeforeClass
    public static void start() throws Exception {
        h = new WindowHarness();
        h.settings("\u5fae\u8edf\u85cd", 30, 14, 1);
        v = h.view;
    }

    @AfterClass
    public static void stop() {
        h.stop();
    }

    @Before
    public void clear() throws Exception {
        h.key(27, ""); // Esc
    }

    /**
     * syncExec blocks until the action has run on the display thread, and settle then waits for
     * the repaint.
     */
    private void run(final Runnable action) throws Exception {
        h.display.syncExec(action);
        h.settle();
    }

    @Test
    public void labelKeysChooseOnTheirPage() throws Exception {
        h.type("g4");
        var labels = new StringBuilder();
        // Indexes 0 to 41 give 42 labels: ten digits, 26 letters, then five symbols.
        for (int i = 0; i <= 41; i++) {
            labels.append(CandidateView.keyLabel(i));
        }
        assertEquals("1234567890ABCDEFGHIJKLMNOPQRSTUVWXYZ~-=\\;", labels.toString());
        // On the second page, place i has label i; the label's character, such as 'A' (65), is
        // used as the key code.
        run(v::pageDown);
        int size = v.lastIndex - v.pageStart + 1;
        for (int i = 0; i < size; i++) {
            int key = CandidateView.keyLabel(i).charAt(0);
            assertTrue(v.isMarked(key));
            assertSame(v.candidates.get(v.pageStart + i), h.ui(() -> v.getCandidate(key)));
        }
        // The label one place past the end of the page marks nothing.
        assertFalse(v.isMarked(CandidateView.keyLabel(size).charAt(0)));
        // 32, a space, is not a label.
        assertNull(v.getCandidate(32));
        // 186 is the key code that WindowHarness.type sends for ';', and the page does not reach
        // that place.
        assertFalse(v.isMarked(186)); // ';' labels the 41st place
    }

    @Test
    public void containsPointCountsTheEdges() throws Exception {
        h.type("g4");
        var item = v.candidates.get(0);
        // r and b are the right and bottom edges, found by adding the width and height and
        // truncating.
        int x = (int) item.left, y = (int) item.top, r = (int) (item.left + item.width), b = (int) (item.top + item.height);
        assertTrue(CandidateView.containsPoint(x, y, item) && CandidateView.containsPoint(r, b, item));
        assertFalse(CandidateView.containsPoint(x - 1, y, item) || CandidateView.containsPoint(r, b + 1, item));
        // A null item contains no point.
        assertFalse(CandidateView.containsPoint(x, y, null));
    }

    @Test
    public void pagesStopAtTheFirstAndTheLast() throws Exception {
        h.type("g4");
        // Paging up from the first page stays on page 0.
        run(v::pageUp);
        assertEquals(0, v.pageNumber);
        // Ten page-downs; the page number stops at pageLimit.
        for (int i = 0; i < 10; i++) {
            run(v::pageDown);
        }
        assertEquals(v.pageLimit, v.pageNumber);
        // The last of the 23 candidates has index 22.
        assertEquals(22, v.lastIndex);
        assertTrue(v.pageNumber > 0);
    }

    @Test
    public void movesAtPageEdgesTurnThePage() throws Exception {
        h.type("g4");
        int last = v.lastIndex;
        // Selects the last cell of the first page directly.
        run(() -> v.selectedIndex = last);
        // Moving right from the page's last cell turns to page 1 and selects the next candidate.
        run(v::moveRight);
        assertEquals(1, v.pageNumber);
        assertEquals(last + 1, v.selectedIndex);
        run(v::moveLeft);
        assertEquals(0, v.pageNumber);
        assertEquals(last, v.selectedIndex);
        // Moving down turns the page as well, and moving up turns it back.
        run(v::moveDown);
        assertEquals(1, v.pageNumber);
        run(v::moveUp);
        assertEquals(0, v.pageNumber);
        run(v::moveToLast);
        assertEquals(last, v.selectedIndex);
        run(v::moveToFirst);
        assertEquals(0, v.selectedIndex);
    }

    @Test
    public void theSelectedAssociationShowsOnItsCell() throws Exception {
        h.type("su3cl3 1"); // 你好, then the association list
        var item = v.candidates.get(v.selectedIndex);
        assertEquals('+', item.type);
        var shot = h.shot();
        // the + mark sits in the cell's top right corner, drawn apart from the selection's fill
        int fill = shot.getPixel((int) item.left + 1, (int) item.top + 1), drawn = 0;
        for (int x = (int) (item.left + item.width * 3 / 4); x < item.left + item.width - 1; x++) {
            for (int y = (int) item.top + 1; y < item.top + item.height / 2; y++) {
                drawn += shot.getPixel(x, y) != fill ? 1 : 0;
            }
        }
        assertTrue(drawn > 0);
    }
}
