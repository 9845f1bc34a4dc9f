/*
 * Keeps one candidate window per input service, holding the candidate list, the paging and
 * selection state and the SWT shell, while drawing is left to a CandidateView2 painter.
 * createShell must run first, because setCandidates, refresh and the move and page methods call
 * the painter, and refreshCandidateLabel and loadSettings read the shell and display it stores.
 * setCandidates resets selection and paging to -1, places the shell near the text cursor and shows
 * it. Key codes map to positions on the page for choosing, and arrow moves either step the index
 * or hit-test a target point against candidate rectangles.
 */
package tw.torrevex.macos.candidate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.swt.widgets.Shell;

import tw.torrevex.ime.candidate.CandidateList;
import tw.torrevex.ime.env.CandidateItem;
import tw.torrevex.ime.env.ServiceRequest;
import tw.torrevex.ime.state.CandidateState;
import tw.torrevex.ime.state.ComposingState;
import tw.torrevex.ime.state.IdleState;
import tw.torrevex.ime.state.State;
import tw.torrevex.ime.state.StateMachine;
import tw.torrevex.macos.AppSettings;
import tw.torrevex.macos.TorrevexService;
import tw.torrevex.macos.CommonUtils;
import tw.torrevex.macos.FileLogger;

/**
 * Candidate Window.
 * The window that displays Chinese character candidates.
 */
public final class CandidateView implements CandidateList {
    CandidateStyle frame;

    /**
     * Returns the view registered for this service, creating it on first use; a reused view only
     * gets the new manager, so its shell, painter and selection state carry over.
     */
    public static CandidateView getInstance(TorrevexService service, CandidateManager manager) {
        CandidateView candidateView = instances.get(service);
        if (candidateView != null) {
            candidateView.source = manager;
            return candidateView;
        }
        candidateView = new CandidateView(manager);
        candidateView.service = service;
        instances.put(service, candidateView);
        return candidateView;

    }

    private CandidateView(CandidateManager manager) {
        this.source = manager;
        FileLogger.instance.info("CandidateView", "Create CandidateView");
    }

    public final TorrevexService getService() {
        return this.service;
    }

    /**
     * The comparison is lexical, so "14.2" is above "14." and counts as modern while "13.6" does
     * not; updateHighlight uses this to choose full redraws.
     */
    private boolean modernOs = System.getProperty("os.version").compareTo("14.") > 0;

    /**
     * Sets the list of candidates to be displayed.
     * @param list the candidates, or null to hide the window
     */
    @Override
    public final void setCandidates(List<CandidateItem> list) {
        // Selection, point and paging fields go back to -1 or null, so no index from an earlier
        // list is used against the new one.
        this.candidates = list;
        this.selectedIndex = -1;
        this.previousPoint = null;
        this.currentPoint = null;
        this.pageNumber = -1;
        this.pageStart = -1;
        this.lastIndex = -1;
        this.pageSize = -1;
        this.pageLimit = -1;
        // Captured here so updateHighlight and moveLeft can force a full redraw when the active
        // state later differs.
        this.imeActive = isImeActive();
        this.pressedKeys.clear();
        // Set before the null check, so it is published even when the window ends up hidden.
        State.candidateView = this;
        // A null list hides the window and commits empty text when there is no ServiceRequest
        // instance or it is still pending.
        if ((list == null) && ((ServiceRequest.instance == null) || (ServiceRequest.instance.isPending()))) {
            setVisible2(false);
            this.service.commitText("");
            return;
        }
        // The shell is placed and sized before the redraw and show, so the window appears at the
        // new location.
        refreshCandidateLabel();
        this.painter.redraw();
        setVisible2(true);
    }

    /**
     * Composing and candidate next states count as active and idle as inactive; any other next
     * state is active only if the current state is composing and the request text is non-empty.
     */
    static boolean isImeActive() {
        boolean result = true;
        StateMachine stateMachine = StateMachine.instance;
        State state = stateMachine.getNextState();
        if ((state != ComposingState.instance) && (state != CandidateState.instance)) {
            if (state == IdleState.instance) {
                result = false;
            } else if (stateMachine.getCurrentState() == ComposingState.instance) {
                if (ServiceRequest.instance.getText().length() == 0) {
                    result = false;
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Repaints this candidate window.
     */
    public final void refresh() {
        this.painter.redraw();
    }

    /**
     * Gets the list of candidate items
     * @return a list of candidate items
     */
    @Override
    public final List<CandidateItem> getCandidates() {
        return this.candidates;
    }

    /**
     * Commits the selected candidate.
     */
    @Override
    public final void clear() {
        // Nothing is committed while no item is selected, so a selection must come first from
        // getCandidate or a move method.
        if (this.selectedIndex != -1) {
            CandidateItem item = (CandidateItem)this.candidates.get(this.selectedIndex);
            if (item != null) {
                this.service.commitComposition(item);
            }
        }
    }

    /**
     * Maps a key code to a position on the page: 1-9 and 0 first,
     * then A-Z, then the punctuation keys.
     */
    private static int keyToIndex(int keyCode) {
        // Example: key code 48 ('0') gives 9, 51 ('3') gives 2, 67 ('C') gives 12, and 186 gives
        // 40; any unlisted code gives -1, which callers treat as no candidate.
        int i;
        if (keyCode == 48) {
            i = 9;
        } else if ((keyCode >= 49) && (keyCode <= 57)) {
            i = keyCode - 49;
        } else if ((keyCode >= 65) && (keyCode <= 90)) {
            i = keyCode - 65 + 10;
        } else {
            switch (keyCode) {
                case 186:
                i = 40;
                break;
                case 187:
                i = 38;
                break;
                case 189:
                i = 37;
                break;
                case 192:
                i = 36;
                break;
                case 220:
                i = 39;
                break;
                default:
                i = -1;
            }
        }
        return i;
    }

    /**
     * Returns the key label shown for the given position on a page.
     */
    static String keyLabel(int index) {
        // Inverse of keyToIndex for display: index 2 gives "3", 9 gives "0", 12 gives (char)(12 +
        // 55) = 'C', and anything outside 0 to 40 gives an empty string.
        if ((index >= 0) && (index <= 8)) {
            return String.valueOf(index + 1);
        }
        if (index == 9) {
            return "0";
        }
        if ((index >= 10) && (index <= 35)) {
            return String.valueOf((char) (index + 55));
        }
        switch (index) {
            case 36:
            return "~";
            case 37:
            return "-";
            case 38:
            return "=";
            case 39:
            return "\\";
            case 40:
            return ";";
            default:
            return "";
        }
    }

    /**
     * Selects and returns the candidate for the given key.
     * @param keyCode the key code of the pressed key
     * @return the candidate, or null if the key has none
     */
    @Override
    public final CandidateItem getCandidate(int keyCode) {
        // The key position is offset by pageStart, so with pageStart 20 the key '3' (index 2)
        // selects candidate 22; selectedIndex is stored before the size check.
        CandidateItem currItem = null;
        int i = keyToIndex(keyCode);
        if (i >= 0) {
            if (i > this.pageSize)
                return null;
            this.selectedIndex = (this.pageStart + i);
            if (this.candidates.size() <= this.selectedIndex)
                return null;
            currItem = getSelected();
        }
        return currItem;
    }

    /**
     * Selects the candidate for the given key and commits it.
     * @param keycode the key code of the pressed key
     * @return true if a candidate was committed
     */
    @Override
    public final boolean isInRange(int keycode) {
        // Choosing and committing happen together: getCandidate sets selectedIndex, then clear
        // commits the item at that index through the service.
        CandidateItem item = getCandidate(keycode);
        boolean committed = item != null;
        if (committed) {
            clear();
        }
        return committed;
    }

    /**
     * Gets the selected candidate.
     */
    @Override
    public final CandidateItem getSelected() {
        // An out-of-range index, including -1, makes get throw, and the exception becomes a null
        // result.
        CandidateItem currItem;
        try {
            currItem = this.candidates.get(this.selectedIndex);
        } catch (Exception e) {
            currItem = null;
        }
        return currItem;
    }

    /**
     * A modern OS or non-ARM hardware gets a full redraw; otherwise only the two changed cells are
     * repainted, unless the active state changed since setCandidates, which needs a full redraw.
     */
    void updateHighlight(int currIndex, int prevIndex) {
        if (modernOs || !CommonUtils.isArm()) {
            this.painter.redraw();
        } else {
            if (this.imeActive != isImeActive()) {
                this.painter.redraw();
                return;
            }
            // With no previous selection (index -1) only the current cell is redrawn.
            if (prevIndex < 0)
                prevIndex = currIndex;
            this.repaintIndices[0] = currIndex;
            this.repaintIndices[1] = prevIndex;

            CandidateItem currItem = this.candidates.get(currIndex);
            CandidateItem prevItem = this.candidates.get(prevIndex);

            // The final false argument to SWT redraw keeps child controls out of the damaged area.
            this.painter.redraw((int)currItem.left, (int)currItem.top, (int)currItem.width, (int)currItem.height, false);
            this.painter.redraw((int)prevItem.left, (int)prevItem.top, (int)prevItem.width, (int)prevItem.height, false);
        }
    }

    /**
     * Hit-tests currentPoint over the page from pageStart to lastIndex and repaints only if the
     * selection moved; with no cell under the point the old selection stays.
     */
    private void updateSelection() {
        int i = this.selectedIndex;
        selectInRange(this.pageStart, this.lastIndex);
        if (i != this.selectedIndex)
            updateHighlight(this.selectedIndex, i);
    }

    /**
     * Highlights the previous candidate.
     */
    public final void moveLeft() {
        if (this.painter.isPainting())
            return;
        // Stepping before pageStart goes back a page; the index is saved and restored because
        // pageUp resets selectedIndex to -1.
        if (this.selectedIndex > 0) {
            this.selectedIndex -= 1;
            if (this.selectedIndex < this.pageStart) {
                this.currentPoint = null;
                int i = this.selectedIndex;
                pageUp();
                this.selectedIndex = i;
            } else {
                updateHighlight(this.selectedIndex, this.selectedIndex + 1);
            }
        } else if (this.imeActive != isImeActive()) {
            this.painter.redraw();
        }
    }

    /**
     * Highlights the next candidate.
     */
    public final void moveRight() {
        if (this.painter.isPainting())
            return;
        // Passing lastIndex opens the next page through pageDown, which sets selectedIndex to -1.
        if (this.candidates.get(this.selectedIndex + 1) != null) {
            this.selectedIndex += 1;
            if (this.selectedIndex > this.lastIndex) {
                this.currentPoint = null;
                pageDown();
            } else {
                updateHighlight(this.selectedIndex, this.selectedIndex - 1);
            }
        }
    }

    public final void moveToFirst() {
        if (this.painter.isPainting())
            return;
        CandidateItem currItem = getSelected();
        Point currPoint;
        if (currItem != null) {
            // The target sits just inside the left padding at the vertical middle of the selected
            // row; with paddingX 4 its x is 8 + 5 = 13, and updateSelection picks the cell under
            // it.
            currPoint = new Point((this.paddingX << 1) + 5, (int)(currItem.top + currItem.height / 2.0F));
            this.currentPoint = currPoint;
            updateSelection();
        }
    }

    public final void moveToLast() {
        if (this.painter.isPainting())
            return;
        CandidateItem currItem = getSelected();
        Point currPoint;
        if (currItem != null) {
            // Mirror of moveToFirst from the right: with pageUpBounds.x 300 and paddingX 4, x is
            // 300 - 8 - 5 = 287.
            currPoint = new Point(this.pageUpBounds.x - (this.paddingX << 1) - 5, (int)(currItem.top + currItem.height / 2.0F));
            this.currentPoint = currPoint;
            updateSelection();
        }
    }

    public final void moveUp() {
        if (this.painter.isPainting())
            return;
        CandidateItem currItem = getSelected();
        if (currItem != null) {
            // The target is the selected cell's centre moved up one itemHeight; if it is still
            // below the composing area it is hit-tested on this page, otherwise the previous page
            // opens.
            int currX = (int)(currItem.left + currItem.width / 2.0F);
            int currY = (int)(currItem.top + currItem.height / 2.0F);
            currY -= this.itemHeight;
            if (currY > this.composingHeight) {
                this.currentPoint = new Point(currX, currY);
                updateSelection();
            } else if (this.pageNumber > 0) {
                // On the previous page the point keeps its x and sits near the bottom: viewHeight
                // minus paddingY minus half the cell height.
                this.currentPoint = new Point(0, 0);
                this.currentPoint.x = currX;
                this.currentPoint.y = (this.viewHeight - this.paddingY - (int)currItem.height / 2);
                pageUp();
            }
        }
    }

    public final void moveDown() {
        if (this.painter.isPainting())
            return;
        CandidateItem currItem = getSelected();
        if (currItem != null) {
            int currX = (int)(currItem.left + currItem.width / 2.0F);
            int currY = (int)(currItem.top + currItem.height / 2.0F);
            // Downward counterpart: a point still inside viewHeight is hit-tested here, otherwise
            // the next page opens unless this is the last one.
            currY += this.itemHeight;
            if (currY < this.viewHeight) {
                this.previousPoint = this.currentPoint;
                this.currentPoint = new Point(currX, currY);
                updateSelection();
            } else if (!isLastPage()) {
                // The point is set after pageDown because pageDown copies currentPoint into
                // previousPoint first; the new y lies just under the composing area.
                pageDown();
                this.currentPoint = new Point(0, 0);
                this.currentPoint.x = currX;
                this.currentPoint.y = (this.composingHeight + this.paddingY + (int)currItem.height / 2);
            }
        }
    }

    public final void pageUp() {
        if (this.painter.isPainting())
            return;
        // Page 0 is the first, so nothing happens there; otherwise pageStart and selectedIndex
        // return to -1 before the redraw.
        if (this.pageNumber > 0) {
            this.pageNumber -= 1;
            this.pageStart = -1;
            this.selectedIndex = -1;
            this.painter.redraw();
        }
    }

    private boolean isLastPage() {
        boolean lastPage;
        // A negative pageLimit means no limit is known, so paging down is not blocked; with
        // pageLimit 3, page 3 is the last.
        if ((this.pageLimit >= 0) && (this.pageNumber == this.pageLimit)) {
            lastPage = true;
        } else {
            lastPage = false;
        }
        return lastPage;
    }

    public final void pageDown() {
        if (this.painter.isPainting())
            return;
        if (isLastPage())
            return;
        this.pageNumber += 1;
        this.pageStart = -1;
        this.previousPoint = this.currentPoint;
        this.selectedIndex = -1;
        this.painter.redraw();
    }

    /**
     * Returns true if there is a candidate character for the pressed key.
     *
     * @param keyCode the key code of the pressed key
     * @return true if there is a candidate for the given key, else false
     */
    @Override
    public final boolean isMarked(int keyCode) {
        // Same check as getCandidate without touching the selection: with pageStart 20, pageSize 9
        // and 25 candidates, key '3' maps to 22 and is marked, key '9' maps to 28 and is not.
        boolean marked = false;
        int i = keyToIndex(keyCode);
        if (i >= 0) {
            if (i > this.pageSize)
                return false;
            int position = this.pageStart + i;
            if (this.candidates.size() > position)
                marked = true;
        }
        return marked;
    }

    /**
     * Nulling the shell lets the next createShell call build a new one.
     */
    public final void close() {
        if (this.shell != null) {
            this.shell.dispose();
            this.shell = null;
        }
    }

    public final Shell createShell(Display display) {

        try {
            // An existing shell is returned as is, so shell, display and painter are set up once
            // until close.
            if (this.shell == null) {

                // SWT.TOOL | SWT.NO_TRIM | SWT.ON_TOP | SWT.NO_FOCUS | SWT.DOUBLE_BUFFERED
                Shell newShell = new Shell(display, 537411596);
                newShell.setBounds(100, 100, 300, 50);
                newShell.setBackground(new Color(display, 250, 10, 20));

                FileLogger.instance.info("CandidateView", "IMEShell is created");

                this.shell = newShell;
                this.parentShell = display;
                // With no children on the shell, a new CandidateView2 is made on it. Otherwise
                // the last CandidateView2 found is reused, and painter stays null if none is
                // found.
                if (this.shell.getChildren().length == 0) {
                    FileLogger.instance.info("CandidateView", "Create CandidateViewPainter");
                    this.painter = new CandidateView2(this, this.shell);
                } else {
                    this.painter = null;
                    for (Control child : this.shell.getChildren()) {
                        if ((child instanceof CandidateView2)) {
                            this.painter = ((CandidateView2)child);
                        }

                    }

                }

                return this.shell;
            }
            return this.shell;

        } catch (Exception e) {
            // A failure is logged and null returned, keeping whichever fields were already
            // assigned.
            FileLogger.instance.error("CandidateView", "makeCandidateWindow() failed", e);

        }
        return null;
    }

    private void refreshCandidateLabel() {
        FileLogger.instance.info("CandidateView", "refreshCandidateLabel()");

        // The shell takes the painter's preferred size; summed monitor widths and heights give the
        // range a cursor position must fall in to be used.
        Point size = this.painter.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
        Monitor[] monitors = this.parentShell.getMonitors();
        Monitor firstMonitor = monitors[0];
        int totalWidth = 0;
        int totalHeight = 0;
        for (Monitor monitor : monitors) {
            Rectangle monitorBounds = monitor.getBounds();
            totalWidth += monitorBounds.width;
            totalHeight += monitorBounds.height;
        }
        Rectangle shellBounds = this.shell.getBounds();
        Rectangle cursorRect = TorrevexService.getInstance().getCursorRect();
        // A cursor x outside that range in either direction falls back to 20.
        if ((cursorRect.x <= totalWidth) && ((cursorRect.x >= -totalWidth))) {
            shellBounds.x = cursorRect.x;
        } else {
            shellBounds.x = 20;
        }
        // The cursor's y is measured from the bottom of the first monitor
        if ((cursorRect.y <= totalHeight) && ((cursorRect.y >= -totalHeight))) {
            // With a first monitor 900 high and cursor y 300, the top is 1 + 900 - 300 = 601; an
            // out-of-range y gives 450.
            shellBounds.y = (1 + firstMonitor.getBounds().height - cursorRect.y);
        } else {
            shellBounds.y = (firstMonitor.getBounds().height / 2);
        }

        shellBounds.width = size.x;
        shellBounds.height = size.y;
        // Use the monitor holding the window origin, else the nearest one
        Monitor nearestMonitor = null;
        double minDistance = Double.MAX_VALUE;
        for (Monitor monitor : monitors) {
            Rectangle monitorBounds = monitor.getBounds();
            if (monitorBounds.contains(shellBounds.x, shellBounds.y)) {
                nearestMonitor = monitor;
                break;
            }
            double distance = CommonUtils.distance(shellBounds.x, shellBounds.y, monitorBounds);
            if (minDistance > distance) {
                nearestMonitor = monitor;
                minDistance = distance;
            }
        }
        if (nearestMonitor != null) {
            Rectangle monitorBounds = nearestMonitor.getBounds();

            // A monitor at x 0 with width 1440 and a window 300 wide give maxX 1140; a window left
            // of the monitor snaps to its left edge.
            int maxX = monitorBounds.x + monitorBounds.width - shellBounds.width;
            if (shellBounds.x > maxX) {
                shellBounds.x = maxX;
            } else if (shellBounds.x < monitorBounds.x) {
                shellBounds.x = monitorBounds.x;
            }
            // A window that would pass the monitor's bottom moves up by its own height plus the
            // cursor height, to sit above the cursor.
            if (shellBounds.y + shellBounds.height > monitorBounds.y + monitorBounds.height) {
                shellBounds.y -= cursorRect.height + shellBounds.height;
            }

        }

        this.shell.setBounds(shellBounds);
        this.painter.setBounds(0, 0, shellBounds.width, shellBounds.height);
        FileLogger.instance.info("CandidateView", "Pack imeShell");
    }

    /**
     * Stores the preference timestamp so setVisible2 can spot later changes; the theme loads from
     * parentShell, so createShell must have run.
     */
    public final void loadSettings() {
        AppSettings settings = AppSettings.getInstance();
        this.preferencesModified = settings.getPreferencesModified();
        int layout = settings.getKeyboardLayout();
        this.layoutThreeOrFour = ((layout == 3) || (layout == 4));
        frame = ThemeFactory.loadTheme(this.parentShell);
    }

    /**
     * The request is recorded even when there is no shell yet.
     */
    public final void setVisible2(boolean visible) {
        this.visible = visible;
        if (this.shell != null) {
            try {
                if (visible) {
                    // Preferences are checked only when a hidden shell is shown: a changed
                    // timestamp reloads preferences, theme and layout flag, and an IOException
                    // from loading is ignored.
                    if (!this.shell.isVisible()) {
                        AppSettings settings = AppSettings.getInstance();
                        long modified = settings.getPreferencesModified();
                        if (modified != this.preferencesModified) {
                            try {
                                settings.loadPreferences();
                            } catch (IOException e) {

                            }
                            this.frame = ThemeFactory.loadTheme(this.parentShell);
                            this.preferencesModified = modified;
                            this.layoutThreeOrFour = settings.isLayoutTwo() ||
                                settings.isLayoutThree();
                        }
                    }
                }
                if (!visible) {
                    // Hiding also disposes a visible tooltip; an SWTException there just drops the
                    // reference.
                    try {
                        if ((this.toolTip != null) && (this.toolTip.isVisible())) {
                            this.toolTip.setVisible(false);
                            this.toolTip.dispose();
                            this.toolTip = null;
                        }
                    } catch (SWTException e) {
                        this.toolTip = null;
                    }
                    this.shell.setVisible(false);
                }
                this.shell.setVisible(visible);
                FileLogger.instance.info("CandidateView", "setVisible(" + visible + ")");
            } catch (SWTException e) {
                // SWT error code 22 is logged and swallowed; other SWT errors reach the caller.
                if (e.code == 22) {
                    FileLogger.instance.errorLog("CandidateView", ">>>Invalid thread access, recreate IME Shell");
                } else {
                    throw e;
                }
            }
        }
    }

    public final boolean isSelecting() {
        // Reflects whether the shell exists and is actually visible, not the last request held in
        // visible.
        boolean result = false;
        if ((this.shell != null) && (this.shell.isVisible()))
            result = true;
        return result;
    }

    final void selectInRange(int from, int to) {
        // Stops at the first rectangle containing currentPoint, so on overlap the lower index
        // wins; no match leaves selectedIndex unchanged.
        for (int i = from; i <= to; i++) {
            CandidateItem item = (CandidateItem)this.candidates.get(i);
            if (containsPoint(this.currentPoint.x, this.currentPoint.y, item)) {
                this.selectedIndex = i;
                break;
            }
        }
    }

    static boolean containsPoint(int x, int y, CandidateItem item) {
        // Edges are inclusive: a cell at left 10 with width 20 contains x 10 through 30.
        boolean contains;
        if ((item == null) || (item.left > x) || (x > item.left + item.width) ||
            (item.top > y) || (y > item.top + item.height))
            contains = false;
        else
            contains = true;
        return contains;
    }

    public final void toggleOutputMode() {
        AppSettings settings = AppSettings.getInstance();
        settings.setSimplifiedMode(!settings.isSimplifiedMode());
        this.painter.redraw();
    }

    public final void clearHighlight() {
        this.painter.showCandidateMenu(-1, -1);
    }

    /**
     * Disposed and cleared by setVisible2 when the window hides.
     */
    ToolTip toolTip;

    /** List of candidate items */
    List<CandidateItem> candidates;

    /** The index of the currently selected item */
    int selectedIndex = -1;

    /** Index of the first candidate on the current page */
    int pageStart;

    /**
     * These paging fields use -1 for unknown and are all reset to -1 by setCandidates.
     */
    int pageSize = -1;

    int lastIndex = -1;

    int pageNumber = -1;

    /** Composition state captured when the candidates were set */
    boolean imeActive;

    List<Integer> pressedKeys = new ArrayList<>();

    boolean reachedEnd;

    int pageLimit;

    Display parentShell;

    /** The GUI component wrapped by this instance */
    Shell shell;

    /** Flag to indicate if this window was last asked to be visible */
    private boolean visible;
    /**
     * Replaced each time getInstance reuses this view.
     */
    private CandidateManager source;
    private TorrevexService service;
    /**
     * Set by createShell; every method that redraws needs it non-null.
     */
    private CandidateView2 painter;

    int viewWidth;
    int viewHeight;
    int candidatesHeight;
    int composingHeight;
    int borderWidth;
    int itemHeight;
    int paddingY;
    int paddingX;
    int choiceMargin;
    Rectangle pageUpBounds = new Rectangle(0, 0, 0, 0);
    Rectangle outputModeBounds = new Rectangle(0, 0, 0, 0);
    Rectangle inputModeBounds = new Rectangle(0, 0, 0, 0);
    Rectangle settingsBounds = new Rectangle(0, 0, 0, 0);
    Rectangle pageDownBounds = new Rectangle(0, 0, 0, 0);
    private Rectangle cursorBounds = new Rectangle(0, 0, 0, 0);
    private Point initialPoint = new Point(0, 0);
    private Point lastPoint = new Point(0, 0);
    /**
     * previousPoint keeps the point from before the last downward move or page change;
     * currentPoint is the target selectInRange hit-tests.
     */
    Point previousPoint;
    Point currentPoint;
    int[] repaintIndices = new int[] { -1, -1 };
    /**
     * Keyed by service through HashMap, so lookups depend on the service's equals and hashCode.
     */
    private static Map<TorrevexService, CandidateView> instances = new HashMap<>();
    private long preferencesModified;
    boolean layoutThreeOrFour;

}
