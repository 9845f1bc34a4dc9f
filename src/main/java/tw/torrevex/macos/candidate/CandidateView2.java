/*
 * Draws the candidate window on an SWT canvas and routes its mouse input; layout state, selection
 * and page history live on the shared CandidateView, and this class both reads and writes them.
 * paintControl draws a header strip with the composing text and three image buttons, then wraps
 * candidates into at most frame.width rows. Each finished row is stretched to full width and drawn
 * by layoutCandidates and drawCandidate. The bounds stored during a paint are what hitTest,
 * dispatchEvent and the hover tooltip later test against, so clicks only map correctly after at
 * least one paint.
 */
package tw.torrevex.macos.candidate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolTip;

import tw.torrevex.ime.env.CandidateItem;
import tw.torrevex.ime.env.ServiceRequest;
import tw.torrevex.macos.AppSettings;
import tw.torrevex.macos.TorrevexService;
import tw.torrevex.macos.CommonUtils;
import tw.torrevex.macos.FileLogger;

/**
 * Canvas that paints and handles input for a CandidateView; it keeps only paint-time metrics and
 * flags of its own, and all layout and selection state lives on candidateView.
 */
final class CandidateView2 extends org.eclipse.swt.widgets.Canvas implements PaintListener {
	final CandidateView candidateView;

	/**
	 * Line height of the candidate label font, measured on each paint that has candidates;
	 * drawCandidate uses it to centre labels vertically.
	 */
	private int textHeight;
	private int rowHeight;
	/**
	 * True from a redraw request until the end of the next paintControl, which resets it in its
	 * finally block.
	 */
	private boolean painting;
	/**
	 * Stays null until the first paint measures text with the label font; the cached result then
	 * decides whether the GC uses advanced graphics on every paint.
	 */
	private Boolean fitsTwoColumns;

	public CandidateView2(final CandidateView candidateView, Shell parent) {
		super(parent, 537133056);
		this.candidateView = candidateView;
		addPaintListener(this);
		addListener(SWT.Dispose, new CandidateClickHandler(this, candidateView));
		addMouseListener(new KeyEventHandler(this, candidateView));
		// Shows the tooltip while the pointer is over the output-mode button and hides it once the
		// pointer leaves. The tooltip is created lazily on the shell and placed just above the
		// window's top edge at the button's x position.
		addMouseMoveListener(event -> {
			if (event.y <= candidateView.outputModeBounds.y + candidateView.outputModeBounds.height
					&& candidateView.outputModeBounds.contains(event.x, event.y)) {
				if (candidateView.toolTip == null) {
					candidateView.toolTip = new ToolTip(candidateView.shell,
							0);
				}
				if (!candidateView.toolTip.isVisible()) {
					candidateView.toolTip.setMessage("");
					Point loc = candidateView.shell.getLocation();
					candidateView.toolTip.setLocation(loc.x + candidateView.outputModeBounds.x,
							loc.y - candidateView.outputModeBounds.height - 4);
					candidateView.toolTip.setVisible(true);
				}
			} else if (candidateView.toolTip != null && candidateView.toolTip.isVisible()) {
				candidateView.toolTip.setVisible(false);
			}
		});
	}
	
	/**
	 * Sets the painting flag after queuing the repaint, so isPainting reports a pending paint
	 * until paintControl finishes.
	 */
	@Override
    public final void redraw() {
		super.redraw();
		painting = true;
	}

	@Override
    public final void redraw(int x, int y, int width, int height, boolean redraw) {
		super.redraw(x, y, width, height, redraw);
		painting = true;
	}

	public final boolean isPainting() {
		return painting;
	}

	/**
	 * Searches only the candidates on the current page (pageStart to lastIndex) and selects the
	 * first one under the point. It clears currentPoint so the next layout keeps this index
	 * instead of re-selecting by position. Returns false when no page has been laid out yet.
	 */
	boolean hitTest(int x, int y) {
		if (candidateView.pageStart == -1 || candidateView.lastIndex == -1)
			return false;
		for (int i = candidateView.pageStart; i <= candidateView.lastIndex; i++) {
			CandidateItem item = candidateView.candidates.get(i);
			if (candidateView.containsPoint(x, y, item)) {
				candidateView.selectedIndex = i;
				candidateView.currentPoint = null;
				return true;
			}
		}
		return false;
	}
	
    /**
     * Shows a one-item popup menu for removing the selected phrase; only candidates of type 'U' or
     * 'C' get one.
     */
    final void showCandidateMenu(int x, int y) {
        final CandidateItem item;
        if ((item = candidateView.getSelected()) == null)
            return;
        if (item.type != 'U' && item.type != 'C')
            return;

		boolean shouldDrop = false;
        // A coordinate of -1 means no pointer position was given, so the menu opens at the centre
        // of the selected item, and that item is also made the default and enabled.
        if (x == -1 || y == -1) {
            final float ix = item.left + item.width / 2.0f;
            final float iy = item.top + item.height / 2.0f;
        
            x = (int) ix;
            y = (int) iy;
    
            shouldDrop = true;
        }
        
        // The item-relative x and y are offset by the shell's screen location, because the popup
        // is placed in screen coordinates.
        final Point loc = candidateView.shell.getLocation();
        
        org.eclipse.swt.widgets.Menu popup = new org.eclipse.swt.widgets.Menu(candidateView.shell, SWT.POP_UP);
        MenuItem i = new MenuItem(popup, SWT.PUSH);
        i.setImage(candidateView.frame.removeIcon);
        i.setText(new StringBuilder("").append(item.phrase).append("").toString());
        i.addListener(SWT.Selection, new RemovePhraseHandler(this, item));
        popup.setLocation(loc.x + x, loc.y + y);
        
        popup.setDefaultItem(i);        
        popup.setVisible(true);
        
        if (shouldDrop) {
	        popup.setDefaultItem(i);
	        i.setEnabled(true);
        }
		// Runs a local event loop until the popup closes, so the method returns only after the
		// user has chosen or dismissed the menu. It then drains pending events so the selection
		// handler runs before the menu is disposed.
		while (!popup.isDisposed()
		        && popup.isVisible())
		    if (!candidateView.parentShell.readAndDispatch())
		        candidateView.parentShell.sleep();

		while (candidateView.parentShell.readAndDispatch()) {}
		popup.dispose();
    }

	/**
	 * Sizes the window from the narrowest monitor and the current fonts, and stores the derived
	 * heights on candidateView for paintControl to reuse.
	 */
	@Override
    public final Point computeSize(int wHint, int hHint, boolean changed) {
		int twSashWeightMax = Integer.MAX_VALUE;
		for (Monitor monitor : candidateView.parentShell.getMonitors()) {
			final int twSashWeight = monitor.getBounds().width;
			if (twSashWeightMax > twSashWeight)
				twSashWeightMax = twSashWeight;
		}
		// frame.padding is used as a percentage of the narrowest monitor width; for example, 1440
		// px at 40 gives a view width of 576.
		candidateView.viewWidth = twSashWeightMax * candidateView.frame.padding / 100;
		GC gc = new GC(candidateView.parentShell);
		candidateView.borderWidth = candidateView.frame.spacing;
		final Point padding = candidateView.frame.getPadding(candidateView.parentShell);
		gc.setFont(candidateView.frame.icon);
		candidateView.composingHeight = gc.getFontMetrics().getHeight() + (padding.y << 1);
		gc.setFont(candidateView.frame.iconFont);
		// frame.width acts as the number of candidate rows; each row is one label-font line plus
		// padding.y, with one extra padding.y at the end.
		candidateView.candidatesHeight = (gc.getFontMetrics().getHeight() + padding.y)
				* candidateView.frame.width + padding.y;
		gc.dispose();
		candidateView.viewHeight = candidateView.composingHeight + candidateView.candidatesHeight
				+ (candidateView.borderWidth << 1);
		// Converts a margin of 3 with CommonUtils.toPixels; it offsets the choice key label and
		// the type marker from the item's edges.
		candidateView.choiceMargin = CommonUtils.toPixels(candidateView.parentShell, 3);
		return new Point(candidateView.viewWidth, candidateView.viewHeight);
	}
	
	/** Paint candidates on the candidate view */
	@Override
    public final void paintControl(PaintEvent paintEvent) {
		try {
			FileLogger.instance.info("CandidateView",
					"CandidateViewPainter.onPaint()");
			org.eclipse.swt.graphics.Rectangle area;
			// Nothing is drawn while the client area has zero width or height.
			if ((area = getClientArea()).width == 0 || area.height == 0)
				return;
			
			final GC gc = paintEvent.gc;
			final boolean imeActive;
	
			if (fitsTwoColumns == null) {
				gc.setAdvanced(true);
				gc.setFont(candidateView.frame.iconFont);
				final Point extent = gc.textExtent("", 6);
				fitsTwoColumns = extent.x >= 2;
			}
			imeActive = fitsTwoColumns;
			gc.setAdvanced(imeActive);
			
			// Fast path: when two repaint indices are set, only those two cells are redrawn (for
			// example the old and new selection), and the indices are reset to -1.
			if (candidateView.repaintIndices[0] != -1) {
				drawCandidateAt(gc, candidateView.repaintIndices[0]);
				drawCandidateAt(gc, candidateView.repaintIndices[1]);
				candidateView.repaintIndices[1] = candidateView.repaintIndices[0] = -1;
				return;
			}
			
			final TorrevexService service = candidateView.getService();
			
			// Draw frame
			if (candidateView.borderWidth > 0) {
				gc.setForeground(candidateView.frame.borderColor);
				gc.setLineWidth(candidateView.borderWidth << 1);
				gc.drawRectangle(area);
			}
	
			// Adjust rect
			area.x += candidateView.borderWidth;
			area.y += candidateView.borderWidth;
			area.height = candidateView.composingHeight;
			area.width -= candidateView.borderWidth << 1;
	
			final AppSettings settings = AppSettings.getInstance();
			gc.setBackground(candidateView.frame.highlightColor);
			gc.fillRectangle(area);
	
			gc.setFont(candidateView.frame.icon);
			gc.setForeground(candidateView.frame.selectionColor);

			// Get padding
			final Point padding = candidateView.frame.getPadding(candidateView.parentShell);
	
			// Paint composing text
			String composingText = service.getComposingText();
			// Without a valid license, a localized suffix is added to the composing text when the
			// license file is missing or has expired.
			if (!settings.hasValidLicense2()) {
	            if (!AppSettings.licenseFileExists()) {
	                composingText = composingText
                            + CommonUtils.localize("");
	            } else if (settings.isLicenseExpired()) {
	                composingText = composingText
                            + CommonUtils.localize("");
	            }
			}
			// Images for output mode selector
			final Image imgOutputMode = settings.isSimplifiedMode() ? 
					candidateView.frame.hoverPen : 
					candidateView.frame.normalPen;
			final org.eclipse.swt.graphics.Rectangle outputModeImageBounds = imgOutputMode.getBounds();
			
			// Images for input mode selector
			final Image imgInputMode = AppSettings.getInstance().isPinyinMode() ? 
					candidateView.frame.disabledPen : 
					candidateView.frame.selectedPen;
			final org.eclipse.swt.graphics.Rectangle inputModeImageBounds = imgInputMode.getBounds();
			
			// Image for settings button
			final Image imgSettings = candidateView.frame.labelPen;
			final org.eclipse.swt.graphics.Rectangle settingsImageBounds = imgSettings.getBounds();
			
			// Paint settings button
			final int twRayleigh = padding.y / 2;
			
			candidateView.settingsBounds.width = candidateView.settingsBounds.height = area.height - twRayleigh
					* 2;
			candidateView.inputModeBounds.width = candidateView.inputModeBounds.height = candidateView.outputModeBounds.width = candidateView.outputModeBounds.height = area.height
					- twRayleigh * 2;
			// The settings button is right-aligned; the input-mode and output-mode buttons are
			// then placed leftward from it, padding.x apart.
			candidateView.settingsBounds.x = area.x + area.width - candidateView.settingsBounds.width
					- twRayleigh;
			candidateView.settingsBounds.y = area.y + twRayleigh;
			
			gc.drawImage(imgSettings, 0, 0, settingsImageBounds.width, settingsImageBounds.height, 
					candidateView.settingsBounds.x, candidateView.settingsBounds.y, 
					candidateView.settingsBounds.width, candidateView.settingsBounds.height);
			
			// Paint input mode selector			
			candidateView.inputModeBounds.x = candidateView.settingsBounds.x - padding.x
					- candidateView.inputModeBounds.width;
			candidateView.inputModeBounds.y = candidateView.settingsBounds.y;
			
			gc.drawImage(imgInputMode, 0, 0, inputModeImageBounds.width, inputModeImageBounds.height, 
					candidateView.inputModeBounds.x, candidateView.inputModeBounds.y, 
					candidateView.inputModeBounds.width, candidateView.inputModeBounds.height);
			
			// Paint output mode selector
			candidateView.outputModeBounds.x = candidateView.inputModeBounds.x - padding.x
					- candidateView.outputModeBounds.width;
			candidateView.outputModeBounds.y = candidateView.settingsBounds.y;
			
			gc.drawImage(imgOutputMode, 0, 0, outputModeImageBounds.width, outputModeImageBounds.height, 
					candidateView.outputModeBounds.x, candidateView.outputModeBounds.y, 
					candidateView.outputModeBounds.width, candidateView.outputModeBounds.height);
	
			if (composingText != null && !composingText.isEmpty()) {
				FileLogger.instance.info("CandidateView",
						"Paint composing text: " + composingText);
	
				// Change font size dynamically to show the entire composing text
				// Each smaller font replaces and disposes the last; the final one is disposed after drawing.
				org.eclipse.swt.graphics.Font shrunkFont = null;
				// The composing text may use the space from the header's left edge up to the
				// output-mode button, minus padding.x on each side.
				final int availableWidth = candidateView.outputModeBounds.x - area.x
						- (padding.x << 1);
				if (availableWidth > 0) {
					Point extent = gc.textExtent(composingText, 6);
					if (extent.x > availableWidth) {
						// Starts one point below frame.pageSize and lowers the font one point at a
						// time until the text fits the available width.
						int fontSize = (int) candidateView.frame.pageSize - 1;
						do {
	                        FileLogger.instance.warn("CandidateView",
	                                "try font size=" + fontSize);
							gc.setFont(new org.eclipse.swt.graphics.Font(candidateView.parentShell,
									new org.eclipse.swt.graphics.FontData(candidateView.frame.fontName, fontSize,
	                                        1)));
							if (shrunkFont != null)
								shrunkFont.dispose();
							shrunkFont = gc.getFont();
						--fontSize;
						extent = gc.textExtent(composingText, 6);
					} while (extent.x > availableWidth);
				}
				}
	        	gc.drawText(composingText, area.x + padding.x, area.y
	        	        + padding.y, 1);
				if (shrunkFont != null)
					shrunkFont.dispose();
			
			}
	
			// Paint bottom candidate list rect
			area.y += candidateView.composingHeight;
			area.height = candidateView.candidatesHeight;
	
			gc.setBackground(candidateView.frame.hoverColor);
			gc.fillRectangle(area);
			
			if (candidateView.candidates == null || candidateView.candidates.isEmpty()) {
				FileLogger.instance.info("CandidateView",
						"No candidate to paint");
				return;
			}
	
			gc.setFont(candidateView.frame.iconFont);
	
			textHeight = gc.getFontMetrics().getHeight();
			candidateView.paddingX = padding.x / 2;
			candidateView.paddingY = padding.y / 2;
			final int candidatePadding = candidateView.paddingX << 1;
			// Each candidate cell is one label line plus paddingY above and below, and the square
			// page buttons use the same size.
			candidateView.itemHeight = textHeight + (candidateView.paddingY << 1);
			rowHeight = candidateView.itemHeight;
			final int maxRows = candidateView.frame.width;
	
			area.y += candidateView.paddingY;
			area.height -= candidateView.paddingY << 1;

			final Image imgNavUp =
					candidateView.frame.highlightPen;
			final org.eclipse.swt.graphics.Rectangle navUpBounds = imgNavUp.getBounds();
			
			final Image imgNavDown = 
					candidateView.frame.shadowPen;
			final org.eclipse.swt.graphics.Rectangle navDownBounds = imgNavDown.getBounds();

			candidateView.pageUpBounds.width = candidateView.pageUpBounds.height = rowHeight;
			candidateView.pageDownBounds.width = candidateView.pageDownBounds.height = rowHeight;

			// With a single row, the page-down and page-up buttons sit side by side at the right
			// end. With more rows they are stacked, page-up above page-down.
			if (candidateView.frame.width == 1) {
				candidateView.pageDownBounds.x = area.x + area.width - 
						rowHeight;
				candidateView.pageDownBounds.y = area.y;
				
				candidateView.pageUpBounds.x = area.x + area.width
						- (rowHeight << 1);
				candidateView.pageUpBounds.y = area.y;
			} else {
				candidateView.pageUpBounds.x = area.x + area.width - 
						rowHeight;
				candidateView.pageUpBounds.y = area.y;				

				candidateView.pageDownBounds.x = area.x + area.width-
						rowHeight;
				candidateView.pageDownBounds.y = area.y + rowHeight;
			}
			
			// Draw page down button
			gc.drawImage(imgNavDown, 0, 0, navDownBounds.width, navDownBounds.height, 
					candidateView.pageDownBounds.x, candidateView.pageDownBounds.y,
					candidateView.pageDownBounds.width, candidateView.pageDownBounds.height);

			// Paint page up button
			gc.drawImage(imgNavUp, 0, 0, navUpBounds.width, navUpBounds.height, 
					candidateView.pageUpBounds.x, candidateView.pageUpBounds.y,
					candidateView.pageUpBounds.width, candidateView.pageUpBounds.height);
			
			// Removes the button column (two buttons wide for one row, one button wide otherwise)
			// and the side padding from the width used for candidates.
			area.width -= candidateView.frame.width == 1 ? rowHeight << 1
					: rowHeight;
			area.x += candidateView.paddingX;
			area.width -= candidateView.paddingX << 1;
	
			final int xMax = area.x + area.width;
			int x = area.x;
			int y = area.y;
			int numRows = 0;
			int indexStart = 0;
			candidateView.reachedEnd = false;
			// pressedKeys records the first candidate index of each page visited. A pageNumber of
			// -1 starts a fresh history at index 0, and moving to a new page appends the index
			// after the last one shown.
			if (candidateView.pageNumber == -1) {
				candidateView.pageNumber = 0;
				candidateView.pressedKeys.add( 0 );
			} else if (candidateView.pageNumber >= candidateView.pressedKeys.size()) {
				candidateView.pressedKeys.add(candidateView.lastIndex + 1);
			}
			if (candidateView.pageNumber >= candidateView.pressedKeys.size())
				candidateView.pageNumber = candidateView.pressedKeys.size() - 1;
			// Layout starts from the recorded first index of the current page; indexStart tracks
			// the first item of the row being filled.
			int index = indexStart = (Integer) candidateView.pressedKeys.get(candidateView.pageNumber);
			while (true) {
				final CandidateItem item;
				// A null item means the index has passed the end of an ArrayList of candidates,
				// which marks the end of the list.
				if ((item = (candidateView.candidates.getClass()
						.equals(ArrayList.class) && index >= candidateView.candidates
						.size()) ? null : candidateView.candidates.get(index)) != null) {
					if (candidateView.pageStart == -1)
						candidateView.pageStart = index;
					
					gc.setFont(candidateView.frame.iconFont);
					final String text = item.getLabel().toString();
	
					final Point extent = gc.textExtent(new StringBuilder("")
							.append(text).toString(), 6);
					final int w = extent.x;
					final int tw = w + candidatePadding;
					boolean newRow = false;
					// An item that would overflow the row ends the row. If it is the row's first
					// item, it is too wide to share, so it takes the row alone at its natural
					// width.
					if (x + tw > xMax) {
						if ((newRow = (indexStart == index))) {
							item.left = x;
							item.top = y;
							item.width = tw;
							item.height = candidateView.itemHeight;
						}
						++numRows;
						y += candidateView.itemHeight;
						// When the row limit is reached, the overflowing item is left for the next
						// page, which is why lastIndex becomes index - 1 below.
						if (numRows >= maxRows)
							break;
						// Stretches and draws the row that just ended, then moves to the start of
						// the next row.
						layoutCandidates(gc, indexStart, newRow ? indexStart : (index - 1), xMax);
						x = area.x;
						indexStart = newRow ? index + 1 : index;
					}
	
					if (newRow == false) {
						item.left = x;
						item.top = y;
						item.width = tw;
						item.height = candidateView.itemHeight;
						x = (int) (x + (tw + 0.0f));
					}
				} else {
				// End of list: pageLimit records the last reachable page. At index 0 there are no
				// candidates, so the page history is cleared.
				candidateView.reachedEnd = true;
				candidateView.pageLimit = candidateView.pageNumber;
				if (index == 0) {
					candidateView.pageNumber = -1;
					candidateView.pressedKeys.clear();
				} else if (index == ((Integer) candidateView.pressedKeys.get(candidateView.pageNumber)).intValue()) {
					--candidateView.pageNumber;
					candidateView.pressedKeys.remove(candidateView.pressedKeys.size() - 1);
					if (candidateView.previousPoint != null)
						candidateView.currentPoint = candidateView.previousPoint;
					redraw();				
					return;
				}		
				break;
				}
				++index;
			}
	
			// The loop left index one past the last item placed, so lastIndex becomes the page's
			// final candidate; the last partial row is then stretched and drawn.
			if (candidateView.pageNumber != -1) {
				candidateView.lastIndex = index - 1;
			}
			if (indexStart <= candidateView.lastIndex)
				layoutCandidates(gc, indexStart, candidateView.lastIndex, xMax);
		} catch (Exception e) {
			FileLogger.instance.error("CandidateView",
					"paint() throws exception", e);
		} finally {
			painting = false;
		}
	}

	/**
	 * Stretches the row's widths in proportion so the row fills from its first item's left edge to
	 * xMax. It then picks a selection if none exists and draws every item in the row.
	 */
	private void layoutCandidates(GC gc, int indexStart, int indexEnd,
			int xMax) {
		float itemWidthMax = 0.0f;
		for (int index = indexStart; index <= indexEnd; ++index)
			itemWidthMax += candidateView.candidates.get(index).width;
		float begin = candidateView.candidates.get(indexStart).left;
		final float spare = xMax - begin;
		for (int index = indexStart; index <= indexEnd - 1; ++index) {
			final CandidateItem item = candidateView.candidates.get(index);
			item.left = begin;
			// For example, widths 40 and 60 starting at 10 with xMax 210 give a spare of 200, so
			// the first item becomes 80 wide and the second starts at 90.
			item.width = spare * item.width / itemWidthMax;
			begin += item.width;
		}
		final CandidateItem lastItem = candidateView.candidates.get(indexEnd);
		lastItem.left = begin;
		// The last item takes whatever width remains up to xMax, so rounding never leaves a gap at
		// the right edge; in the example above it gets 210 - 90 = 120.
		lastItem.width = xMax - begin;
		// With no selection, a remembered pointer position picks the item through selectInRange.
		// At the end of the list with no match, the item nearest the previous position is chosen,
		// or the row's last item if there is no previous position. Without a position, the row's
		// first item is selected.
		if (candidateView.selectedIndex == -1) {
		    if (candidateView.currentPoint != null) {
				candidateView.selectInRange(indexStart, indexEnd);
				if (candidateView.reachedEnd && candidateView.selectedIndex == -1) {
					if (candidateView.previousPoint == null) {
						candidateView.selectedIndex = indexEnd;
					} else {
						candidateView.currentPoint = candidateView.previousPoint;
						candidateView.selectedIndex = nearestCandidate(
								indexStart, indexEnd);
						if (candidateView.selectedIndex == -1)
							candidateView.selectedIndex = indexStart;
					}
				}
			} else {
				candidateView.selectedIndex = indexStart;
			}
		}
		candidateView.imeActive = candidateView.isImeActive();
		for (int index = indexStart; index <= indexEnd; ++index)
			drawCandidate(gc, candidateView.imeActive, index, false);
	}

	/**
	 * Draws one candidate cell. The single flag repaints the background for a lone redraw, which
	 * erases an old selection highlight.
	 */
	private void drawCandidate(GC gc,
			boolean imeActive, int index, boolean single) {
		final CandidateItem item = candidateView.candidates.get(index);
		final boolean selected;
		if (selected = (candidateView.selectedIndex >= 0
				&& index == candidateView.selectedIndex)) {
			if (candidateView.currentPoint == null)
				candidateView.currentPoint = new Point(0, 0);
			// The selected item's centre becomes currentPoint, so later page moves and layouts can
			// re-select by position.
			candidateView.currentPoint.x = (int) (item.left + item.width / 2.0f);
			candidateView.currentPoint.y = (int) (item.top + item.height / 2.0f);

            gc.setBackground(candidateView.frame.shadowColor);
            gc.fillRectangle((int) item.left,
                    (int) item.top, (int) item.width,
                    (int) item.height);
		} else if (single) {
			gc.setBackground(candidateView.frame.hoverColor);
			gc.fillRectangle((int) item.left, (int) item.top,
                    (int) item.width, (int) item.height);
		}

		final String text = item.getLabel().toString();

		gc.setFont(candidateView.frame.iconFont);
        final org.eclipse.swt.graphics.Color fore;
        fore = selected ? candidateView.frame.labelColor
				: candidateView.frame.textColor;
		gc.setForeground(fore);
		final Point extent = gc.textExtent(text,
				6);
		final int w = extent.x;
		final boolean suggestion;
		suggestion = item.type == '+';
	    gc.setForeground(suggestion ? candidateView.frame.gradientEnd
				: (item.highlighted ? candidateView.frame.gradientStart : fore));
		// Centres the label horizontally; for example, left 10, width 80 and text width 30 give tx
		// = 35.
		final int tx = (int) (item.left + (item.width - w) / 2.0f);
		// A label made of one of the listed single characters is drawn with a trailing space
		// appended.
		if (text.length() == 1
				&& "ㄅㄆㄇㄈㄉㄊㄋㄌㄍㄎㄏㄐㄑㄒㄓㄔㄕㄖㄗㄘㄙㄚㄛㄜㄝㄞㄟㄠㄡㄢㄣㄤㄥㄦㄧㄨㄩ"
						.contains(text))
			gc.drawString(new StringBuilder().append(text)
                    .append(" ").toString(), tx,
					(int) (item.top + (candidateView.itemHeight - textHeight) / 2), true);
		else
			gc.drawString(text, tx,
					(int) (item.top + (candidateView.itemHeight - textHeight) / 2), true);


		// Render choices
        int choicePosition = index
                - candidateView.pageStart;
        // pageSize grows to the largest position within the page seen so far; it is never reduced
        // here.
        if (candidateView.pageSize < choicePosition)
            candidateView.pageSize = choicePosition;

        final String choiceSym = candidateView
                .keyLabel(choicePosition);
		// The choice key label from keyLabel is drawn just left of the text, offset by
		// choiceMargin. It uses the selection colours when the IME is active or a digit label
		// appears in the three-or-four layout, and gradientEnd otherwise.
		if (!choiceSym.isEmpty()) {
            gc.setFont(candidateView.frame.imageFont);
            final char charAtZero = choiceSym.charAt(0);
            final boolean lineWidthZero = candidateView.layoutThreeOrFour
                    && charAtZero >= '0'
                    && charAtZero <= '9';
            if (imeActive || lineWidthZero)
                if (selected)
                    gc.setForeground(candidateView.frame.labelColor);					
                else
                    gc.setForeground(candidateView.frame.textColor);					
            else
                gc.setForeground(candidateView.frame.gradientEnd);
            gc.drawString(choiceSym, tx
                    - gc.textExtent(
                            choiceSym, 6).x
                    - candidateView.choiceMargin, (int) item.top
                    + candidateView.choiceMargin, true);
        }        

		// Items of type '+', 'U' or 'C' show their type character in the top-right corner; '+'
		// suggestions use gradientEnd for both label and marker.
		if (suggestion || item.type == 'U'
				|| item.type == 'C') {
			gc.setForeground(suggestion ? candidateView.frame.gradientEnd
					: fore);
			gc.drawString(String.valueOf(item.type),
					(int) (item.left
							+ item.width
							- candidateView.choiceMargin - gc.textExtent(
							String.valueOf(item.type),
							6).x),
					(int) (item.top + candidateView.choiceMargin),
					true);
		}
	}

	/**
	 * Repaints a single cell for the fast path, first selecting it by position when there is no
	 * selection but a stored pointer position exists.
	 */
	private void drawCandidateAt(GC gc, int index) {
		if (candidateView.selectedIndex == -1 && candidateView.currentPoint != null) {
			candidateView.selectInRange(index, index);
		}
		candidateView.imeActive = candidateView.isImeActive();
		drawCandidate(gc, candidateView.imeActive, index, true);
	}

	/**
	 * Returns the item whose centre has the smallest squared distance to currentPoint; for a tie
	 * the earlier index wins. For example, with the point at (50,20) and centres (40,20) and
	 * (70,20), the distances 100 and 400 pick the first item. Returns -1 only when there is no
	 * point.
	 */
	private int nearestCandidate(int indexStart, int indexEnd) {
		if (candidateView.currentPoint == null)
			return -1;
		int distanceMin = Integer.MAX_VALUE;
		int nearestIndex = indexStart;
		for (int index = indexStart; index <= indexEnd; ++index) {
			final CandidateItem item = candidateView.candidates.get(index);
			
			int cx = (int) (item.left);
			cx += (int) (item.width / 2.0f);
			int cy = (int) (item.top);
			cy += (int) (item.height / 2.0f);

			final int dx = cx - candidateView.currentPoint.x;
			final int dy = cy - candidateView.currentPoint.y;
			final int distance;
			if ((distance = dx * dx + dy * dy) < distanceMin) {
				distanceMin = distance;
				nearestIndex = index;
			}
		}
		return nearestIndex;
	}

	void dispatchEvent(MouseEvent event) {
		// Clicks at or above the bottom of the output-mode button are treated as header clicks;
		// only the three button bounds react to them.
		if (event.y <= candidateView.outputModeBounds.y + candidateView.outputModeBounds.height) {
			if (candidateView.outputModeBounds.contains(event.x, event.y)) {
				candidateView.toggleOutputMode();
				return;
			}
			if (candidateView.inputModeBounds.contains(event.x, event.y)) {
				// The full-shape setting is switched according to whether pinyin mode is on, and
				// the header is repainted to show the new icon.
				if (!AppSettings.getInstance().isPinyinMode()) {
					candidateView.getService();
					TorrevexService.enableFullShape();
				} else {
					candidateView.getService();
					TorrevexService.disableFullShape();
				}
				redraw();
				return;
			}
			if (candidateView.settingsBounds.contains(event.x, event.y)) {
				// Cancels and closes the candidate view before starting the settings process,
				// passing both port numbers as the last arguments.
				final TorrevexService service = candidateView.getService();
				service.resetCandidates(ServiceRequest.CANCEL);
				service.endCandidateView();
				// Launch the settings app with the bundled JRE that matches the CPU
				final String arch = System.getProperty("os.arch");
				// Only an os.arch of "aarch64" selects the arm64 bundled runtime; any other value,
				// including a missing property, selects x86_64.
				final boolean arm64 = arch != null && arch.equals("aarch64");
				final File java = new File(arm64
						? "/Library/Input Methods/TorrevexMacOS.app/Contents/Resources/jdk8_aarch64/Contents/Home/jre/bin"
						: "/Library/Input Methods/TorrevexMacOS.app/Contents/Resources/jdk8_x86_64/Contents/Home/jre/bin",
						"java");
				final String extDir = arm64 ? "./Resources/jdk8_aarch64/Contents/Home/jre/lib/ext"
						: "./Resources/jdk8_x86_64/Contents/Home/jre/lib/ext";
				final ProcessBuilder builder = new ProcessBuilder(java.getAbsolutePath(), "-XstartOnFirstThread",
						"-Xdock:name=\u8d85\u6ce8\u97f3",
						"-Djava.library.path=./Frameworks:" + extDir, "",
						"./Resources/core_java/torrevex_macosj.jar", "",
						String.valueOf(service.getCorePortNumber()),
						String.valueOf(service.getImkPortNumber()));
				// The working directory is the app bundle's Contents folder, which the relative
				// library and jar paths in the command depend on.
				builder.directory(new File("/Library/Input Methods/TorrevexMacOS.app/Contents"));
				try {
					builder.start();
					AppSettings.getInstance().onSettingsAppStarted();
				} catch (IOException e) {
					FileLogger.instance.error("CandidateView", "Cannot run SettingsApp", e);
				}
			}
		} else if (event.x >= candidateView.pageUpBounds.x) {
			if (candidateView.pageUpBounds.contains(event.x, event.y)) {
				candidateView.pageUp();
				return;
			}
			if (candidateView.pageDownBounds.contains(event.x, event.y)) {
				candidateView.pageDown();
			}
		} else if (hitTest(event.x, event.y)) {
			candidateView.clear();
		}
	}
}
