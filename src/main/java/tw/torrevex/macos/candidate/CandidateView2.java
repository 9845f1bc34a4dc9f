package tw.torrevex.macos.candidate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.swt.events.B;
import org.eclipse.swt.events.E;
import org.eclipse.swt.events.F;
import org.eclipse.swt.events.z;
import org.eclipse.swt.graphics.i;
import org.eclipse.swt.graphics.o;
import org.eclipse.swt.graphics.x;
import org.eclipse.swt.widgets.A;
import org.eclipse.swt.widgets.C;
import org.eclipse.swt.widgets.H;
import org.eclipse.swt.widgets.N;

import tw.torrevex.ime.env.CandidateItem;
import tw.torrevex.ime.env.ServiceRequest;
import tw.torrevex.macos.AppSettings;
import tw.torrevex.macos.TorrevexService;
import tw.torrevex.macos.CommonUtils;
import tw.torrevex.macos.FileLogger;

final class CandidateView2 extends org.eclipse.swt.widgets.b_2 implements F {
	final CandidateView candidateView;

	private int textHeight;
	private int rowHeight;
	private boolean painting;
	private Boolean fitsTwoColumns;

	public CandidateView2(final CandidateView candidateView, H parent) {
		super(parent, 537133056);
		this.candidateView = candidateView;
		a(this);
		a(12, new CandidateClickHandler(this, candidateView));
		a(new KeyEventHandler(this, candidateView));
		a((B) event -> {
			if (event.c <= candidateView.outputModeBounds.b + candidateView.outputModeBounds.d
					&& candidateView.outputModeBounds.a(event.b, event.c)) {
				if (candidateView.toolTip == null) {
					candidateView.toolTip = new N(candidateView.shell,
							0);
				}
				if (!candidateView.toolTip.d()) {
					candidateView.toolTip.a("");
					x loc = candidateView.shell.aI();
					candidateView.toolTip.a(loc.a + candidateView.outputModeBounds.a,
							loc.b - candidateView.outputModeBounds.d - 4);
					candidateView.toolTip.a(true);
				}
			} else if (candidateView.toolTip != null && candidateView.toolTip.d()) {
				candidateView.toolTip.a(false);
			}
		});
	}
	
	@Override
    public final void U() {
		super.U();
		painting = true;
	}

	@Override
    public final void a(int x, int y, int width, int height, boolean redraw) {
		super.a(x, y, width, height, redraw);
		painting = true;
	}

	public final boolean isPainting() {
		return painting;
	}

	private boolean selectCandidateAt(int x, int y) {
		if (candidateView.pageStart == -1 || candidateView.lastIndex == -1)
			return false;
		for (int i = candidateView.pageStart; i <= candidateView.lastIndex; i++) {
			CandidateItem item = candidateView.candidates.get(i);
			if (candidateView.overItem(x, y, item)) {
				candidateView.selectedIndex = i;
				candidateView.selectedCenter = null;
				return true;
			}
		}
		return false;
	}
	
    final void showCandidateMenu(int x, int y) {
        final CandidateItem item;
        if ((item = candidateView.getSelected()) == null)
            return;
        if (item.type != 'U' && item.type != 'C')
            return;

		boolean shouldDrop = false;
        if (x == -1 || y == -1) {
            final float ix = item.left + item.width / 2.0f;
            final float iy = item.top + item.height / 2.0f;
        
            x = (int) ix;
            y = (int) iy;
    
            shouldDrop = true;
        }
        
        final x loc = candidateView.shell.aI();
        
        org.eclipse.swt.widgets.z popup = new org.eclipse.swt.widgets.z(candidateView.shell, 8);
        A i = new A(popup, 8);
        i.a(candidateView.frame.removeIcon);
        i.a(new StringBuilder("").append(item.phrase).append("").toString());
        i.a(13, new RemovePhraseHandler(this, item));
        popup.a(loc.a + x, loc.b + y);
        
        popup.a(i);        
        popup.a(true);
        
        if (shouldDrop) {
	        popup.a(i);
	        i.a(true);
        }
		while (!popup.bA()
		        && popup.i())
		    if (!candidateView.parentShell.F())
		        candidateView.parentShell.O();

		while (candidateView.parentShell.F()) {}
		popup.bx();
    }

	@Override
    public final x a(int wHint, int hHint, boolean changed) {
		int twSashWeightMax = Integer.MAX_VALUE;
		for (C activeControl : candidateView.parentShell.w()) {
			final int twSashWeight = activeControl.a().c;
			if (twSashWeightMax > twSashWeight)
				twSashWeightMax = twSashWeight;
		}
		candidateView.viewWidth = twSashWeightMax * candidateView.frame.widthPercent / 100;
		i gc = new i(candidateView.parentShell);
		candidateView.borderWidth = candidateView.frame.borderWidth;
		final x shadowRayleigh = candidateView.frame.getPadding(candidateView.parentShell);
		gc.a(candidateView.frame.composingFont);
		candidateView.composingHeight = gc.c().d() + (shadowRayleigh.b << 1);
		gc.a(candidateView.frame.candidateFont);
		candidateView.candidatesHeight = (gc.c().d() + shadowRayleigh.b)
				* candidateView.frame.rows + shadowRayleigh.b;
		gc.b();
		candidateView.viewHeight = candidateView.composingHeight + candidateView.candidatesHeight
				+ (candidateView.borderWidth << 1);
		candidateView.choiceMargin = CommonUtils.toPixels(candidateView.parentShell, 3);
		return new x(candidateView.viewWidth, candidateView.viewHeight);
	}
	
	/** Paint candidates on the candidate view */
	@Override
    public final void a(E paintEvent) {
		try {
			FileLogger.instance.info("CandidateView",
					"CandidateViewPainter.onPaint()");
			org.eclipse.swt.graphics.A area;
			if ((area = bp()).c == 0 || area.d == 0)
				return;
			
			final i gc = paintEvent.a;
			final boolean imeActive;
	
			if (fitsTwoColumns == null) {
				gc.a(true);
				gc.a(candidateView.frame.candidateFont);
				final x extent = gc.a("", 6);
				fitsTwoColumns = extent.a >= 2;
			}
			imeActive = fitsTwoColumns;
			gc.a(imeActive);
			
			if (candidateView.repaintIndices[0] != -1) {
				drawCandidateAt(gc, candidateView.repaintIndices[0]);
				drawCandidateAt(gc, candidateView.repaintIndices[1]);
				candidateView.repaintIndices[1] = candidateView.repaintIndices[0] = -1;
				return;
			}
			
			final TorrevexService service = candidateView.getService();
			
			// Draw frame
			if (candidateView.borderWidth > 0) {
				gc.b(candidateView.frame.borderColor);
				gc.c(candidateView.borderWidth << 1);
				gc.a(area);
			}
	
			// Adjust rect
			area.a += candidateView.borderWidth;
			area.b += candidateView.borderWidth;
			area.d = candidateView.composingHeight;
			area.c -= candidateView.borderWidth << 1;
	
			final AppSettings settings = AppSettings.getInstance();
			gc.a(candidateView.frame.composingBackground);
			gc.b(area);
	
			gc.a(candidateView.frame.composingFont);
			gc.b(candidateView.frame.composingForeground);

			// Get padding
			final x shadowRayleigh = candidateView.frame.getPadding(candidateView.parentShell);
	
			// Paint composing text
			String composingText = service.getComposingText();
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
			final o imgOutputMode = settings.isSimplifiedMode() ? 
					candidateView.frame.simplifiedModeImage : 
					candidateView.frame.traditionalModeImage;
			final org.eclipse.swt.graphics.A outputModeImageBounds = imgOutputMode.d();
			
			// Images for input mode selector
			final o imgInputMode = AppSettings.getInstance().isPinyinMode() ? 
					candidateView.frame.pinyinModeImage : 
					candidateView.frame.zhuyinModeImage;
			final org.eclipse.swt.graphics.A inputModeImageBounds = imgInputMode.d();
			
			// Image for settings button
			final o imgChoiceSelector = candidateView.frame.settingsImage;
			final org.eclipse.swt.graphics.A choiceSelectorBounds = imgChoiceSelector.d();
			
			// Paint settings button
			final int twRayleigh = shadowRayleigh.b / 2;
			
			candidateView.settingsBounds.c = candidateView.settingsBounds.d = area.d - twRayleigh
					* 2;
			candidateView.inputModeBounds.c = candidateView.inputModeBounds.d = candidateView.outputModeBounds.c = candidateView.outputModeBounds.d = area.d
					- twRayleigh * 2;
			candidateView.settingsBounds.a = area.a + area.c - candidateView.settingsBounds.c
					- twRayleigh;
			candidateView.settingsBounds.b = area.b + twRayleigh;
			
			gc.a(imgChoiceSelector, 0, 0, choiceSelectorBounds.c, choiceSelectorBounds.d, 
					candidateView.settingsBounds.a, candidateView.settingsBounds.b, 
					candidateView.settingsBounds.c, candidateView.settingsBounds.d);
			
			// Paint input mode selector			
			candidateView.inputModeBounds.a = candidateView.settingsBounds.a - shadowRayleigh.a
					- candidateView.inputModeBounds.c;
			candidateView.inputModeBounds.b = candidateView.settingsBounds.b;
			
			gc.a(imgInputMode, 0, 0, inputModeImageBounds.c, inputModeImageBounds.d, 
					candidateView.inputModeBounds.a, candidateView.inputModeBounds.b, 
					candidateView.inputModeBounds.c, candidateView.inputModeBounds.d);
			
			// Paint output mode selector
			candidateView.outputModeBounds.a = candidateView.inputModeBounds.a - shadowRayleigh.a
					- candidateView.outputModeBounds.c;
			candidateView.outputModeBounds.b = candidateView.settingsBounds.b;
			
			gc.a(imgOutputMode, 0, 0, outputModeImageBounds.c, outputModeImageBounds.d, 
					candidateView.outputModeBounds.a, candidateView.outputModeBounds.b, 
					candidateView.outputModeBounds.c, candidateView.outputModeBounds.d);
	
			if (composingText != null && !composingText.isEmpty()) {
				FileLogger.instance.info("CandidateView",
						"Paint composing text: " + composingText);
	
				// Change font size dynamically to show the entire composing text
				final int availableWidth = candidateView.outputModeBounds.a - area.a
						- (shadowRayleigh.a << 1);
				if (availableWidth > 0) {
					x extent = gc.a(composingText, 6);
					if (extent.a > availableWidth) {
						int fontSize = (int) candidateView.frame.composingFontSize - 1;
						do {
	                        FileLogger.instance.warn("CandidateView",
	                                "try font size=" + fontSize);
							gc.a(new org.eclipse.swt.graphics.f(candidateView.parentShell,
									new org.eclipse.swt.graphics.g(candidateView.frame.fontName, fontSize,
	                                        1)));
						--fontSize;
						extent = gc.a(composingText, 6);
					} while (extent.a > availableWidth);
				}
				}
	        	gc.a(composingText, area.a + shadowRayleigh.a, area.b
	        	        + shadowRayleigh.b, 1);
			
			}
	
			// Paint bottom candidate list rect
			area.b += candidateView.composingHeight;
			area.d = candidateView.candidatesHeight;
	
			gc.a(candidateView.frame.candidateBackground);
			gc.b(area);
			
			if (candidateView.candidates == null || candidateView.candidates.isEmpty()) {
				FileLogger.instance.info("CandidateView",
						"No candidate to paint");
				return;
			}
	
			gc.a(candidateView.frame.candidateFont);
	
			textHeight = gc.c().d();
			candidateView.paddingX = shadowRayleigh.a / 2;
			candidateView.paddingY = shadowRayleigh.b / 2;
			final int candidatePadding = candidateView.paddingX << 1;
			candidateView.itemHeight = textHeight + (candidateView.paddingY << 1);
			rowHeight = candidateView.itemHeight;
			final int maxRows = candidateView.frame.rows;
	
			area.b += candidateView.paddingY;
			area.d -= candidateView.paddingY << 1;

			final o imgNavUp =
					candidateView.frame.pageUpImage;
			final org.eclipse.swt.graphics.A navUpBounds = imgNavUp.d();
			
			final o imgNavDown = 
					candidateView.frame.pageDownImage;
			final org.eclipse.swt.graphics.A navDownBounds = imgNavDown.d();

			candidateView.pageUpBounds.c = candidateView.pageUpBounds.d = rowHeight;
			candidateView.pageDownBounds.c = candidateView.pageDownBounds.d = rowHeight;

			if (candidateView.frame.rows == 1) {
				candidateView.pageDownBounds.a = area.a + area.c - 
						rowHeight;
				candidateView.pageDownBounds.b = area.b;
				
				candidateView.pageUpBounds.a = area.a + area.c
						- (rowHeight << 1);
				candidateView.pageUpBounds.b = area.b;
			} else {
				candidateView.pageUpBounds.a = area.a + area.c - 
						rowHeight;
				candidateView.pageUpBounds.b = area.b;				

				candidateView.pageDownBounds.a = area.a + area.c-
						rowHeight;
				candidateView.pageDownBounds.b = area.b + rowHeight;
			}
			
			// Draw page down button
			gc.a(imgNavDown, 0, 0, navDownBounds.c, navDownBounds.d, 
					candidateView.pageDownBounds.a, candidateView.pageDownBounds.b,
					candidateView.pageDownBounds.c, candidateView.pageDownBounds.d);

			// Paint page up button
			gc.a(imgNavUp, 0, 0, navUpBounds.c, navUpBounds.d, 
					candidateView.pageUpBounds.a, candidateView.pageUpBounds.b,
					candidateView.pageUpBounds.c, candidateView.pageUpBounds.d);
			
			area.c -= candidateView.frame.rows == 1 ? rowHeight << 1
					: rowHeight;
			area.a += candidateView.paddingX;
			area.c -= candidateView.paddingX << 1;
	
			final int xMax = area.a + area.c;
			int x = area.a;
			int y = area.b;
			int numRows = 0;
			int indexStart = 0;
			candidateView.reachedEnd = false;
			if (candidateView.pageNumber == -1) {
				candidateView.pageNumber = 0;
				candidateView.pressedKeys.add( 0 );
			} else if (candidateView.pageNumber >= candidateView.pressedKeys.size()) {
				candidateView.pressedKeys.add(candidateView.lastIndex + 1);
			}
			if (candidateView.pageNumber >= candidateView.pressedKeys.size())
				candidateView.pageNumber = candidateView.pressedKeys.size() - 1;
			int index = indexStart = (Integer) candidateView.pressedKeys.get(candidateView.pageNumber);
			while (true) {
				final CandidateItem item;
				if ((item = (candidateView.candidates.getClass()
						.equals(ArrayList.class) && index >= candidateView.candidates
						.size()) ? null : candidateView.candidates.get(index)) != null) {
					if (candidateView.pageStart == -1)
						candidateView.pageStart = index;
					
					gc.a(candidateView.frame.candidateFont);
					final String text = item.getLabel().toString();
	
					final x extent = gc.a(new StringBuilder("")
							.append(text).toString(), 6);
					final int w = extent.a;
					final int tw = w + candidatePadding;
					boolean newRow = false;
					if (x + tw > xMax) {
						if ((newRow = (indexStart == index))) {
							item.left = x;
							item.top = y;
							item.width = tw;
							item.height = candidateView.itemHeight;
						}
						++numRows;
						y += candidateView.itemHeight;
						if (numRows >= maxRows)
							break;
						layoutCandidates(gc, indexStart, newRow ? indexStart : (index - 1), xMax);
						x = area.a;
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
				candidateView.reachedEnd = true;
				candidateView.pageLimit = candidateView.pageNumber;
				if (index == 0) {
					candidateView.pageNumber = -1;
					candidateView.pressedKeys.clear();
				} else if (index == ((Integer) candidateView.pressedKeys.get(candidateView.pageNumber)).intValue()) {
					--candidateView.pageNumber;
					candidateView.pressedKeys.remove(candidateView.pressedKeys.size() - 1);
					if (candidateView.lastCenter != null)
						candidateView.selectedCenter = candidateView.lastCenter;
					U();				
					return;
				}		
				break;
				}
				++index;
			}
	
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

	private void layoutCandidates(i gc, int indexStart, int indexEnd,
			int xMax) {
		float itemWidthMax = 0.0f;
		for (int index = indexStart; index <= indexEnd; ++index)
			itemWidthMax += candidateView.candidates.get(index).width;
		float begin = candidateView.candidates.get(indexStart).left;
		final float spare = xMax - begin;
		for (int index = indexStart; index <= indexEnd - 1; ++index) {
			final CandidateItem item = candidateView.candidates.get(index);
			item.left = begin;
			item.width = spare * item.width / itemWidthMax;
			begin += item.width;
		}
		final CandidateItem lastItem = candidateView.candidates.get(indexEnd);
		lastItem.left = begin;
		lastItem.width = xMax - begin;
		if (candidateView.selectedIndex == -1) {
		    if (candidateView.selectedCenter != null) {
				candidateView.selectInRange(indexStart, indexEnd);
				if (candidateView.reachedEnd && candidateView.selectedIndex == -1) {
					if (candidateView.lastCenter == null) {
						candidateView.selectedIndex = indexEnd;
					} else {
						candidateView.selectedCenter = candidateView.lastCenter;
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
		candidateView.imeActive = candidateView.isAppActive();
		for (int index = indexStart; index <= indexEnd; ++index)
			drawCandidate(gc, candidateView.imeActive, index, false);
	}

	private void drawCandidate(i gc,
			boolean imeActive, int index, boolean single) {
		final CandidateItem item = candidateView.candidates.get(index);
		final boolean selected;
		if (selected = (candidateView.selectedIndex >= 0
				&& index == candidateView.selectedIndex)) {
			if (candidateView.selectedCenter == null)
				candidateView.selectedCenter = new x(0, 0);
			candidateView.selectedCenter.a = (int) (item.left + item.width / 2.0f);
			candidateView.selectedCenter.b = (int) (item.top + item.height / 2.0f);

            gc.a(candidateView.frame.selectionBackground);
            gc.c((int) item.left,
                    (int) item.top, (int) item.width,
                    (int) item.height);
		} else if (single) {
			gc.a(candidateView.frame.candidateBackground);
			gc.c((int) item.left, (int) item.top,
                    (int) item.width, (int) item.height);
		}

		final String text = item.getLabel().toString();

		gc.a(candidateView.frame.candidateFont);
        final org.eclipse.swt.graphics.a_2 fore;
        fore = selected ? candidateView.frame.selectionForeground
				: candidateView.frame.candidateForeground;
		gc.b(fore);
		final x extent = gc.a(text,
				6);
		final int w = extent.a;
		final boolean suggestion;
		suggestion = item.type == '+';
	    gc.b(suggestion ? candidateView.frame.suggestionForeground
				: (item.highlighted ? candidateView.frame.highlightForeground : fore));
		final int tx = (int) (item.left + (item.width - w) / 2.0f);
		if (text.length() == 1
				&& "ㄅㄆㄇㄈㄉㄊㄋㄌㄍㄎㄏㄐㄑㄒㄓㄔㄕㄖㄗㄘㄙㄚㄛㄜㄝㄞㄟㄠㄡㄢㄣㄤㄥㄦㄧㄨㄩ"
						.contains(text))
			gc.a(new StringBuilder().append(text)
                    .append(" ").toString(), tx,
					(int) (item.top + (candidateView.itemHeight - textHeight) / 2), true);
		else
			gc.a(text, tx,
					(int) (item.top + (candidateView.itemHeight - textHeight) / 2), true);


		// Render choices
        int choicePosition = index
                - candidateView.pageStart;
        if (candidateView.pageSize < choicePosition)
            candidateView.pageSize = choicePosition;

        final String choiceSym = candidateView
                .choiceLabel(choicePosition);
		if (!choiceSym.isEmpty()) {
            gc.a(candidateView.frame.choiceFont);
            final char charAtZero = choiceSym.charAt(0);
            final boolean lineWidthZero = candidateView.numericChoices
                    && charAtZero >= '0'
                    && charAtZero <= '9';
            if (imeActive || lineWidthZero)
                if (selected)
                    gc.b(candidateView.frame.selectionForeground);					
                else
                    gc.b(candidateView.frame.candidateForeground);					
            else
                gc.b(candidateView.frame.inactiveChoiceForeground);
            gc.a(choiceSym, tx
                    - gc.a(
                            choiceSym, 6).a
                    - candidateView.choiceMargin, (int) item.top
                    + candidateView.choiceMargin, true);
        }        

		if (suggestion || item.type == 'U'
				|| item.type == 'C') {
			gc.b(suggestion ? candidateView.frame.suggestionForeground
					: fore);
			gc.a(String.valueOf(item.type),
					(int) (item.left
							+ item.width
							- candidateView.choiceMargin - gc.a(
							String.valueOf(item.type),
							6).a),
					(int) (item.top + candidateView.choiceMargin),
					true);
		}
	}

	private void drawCandidateAt(i gc, int index) {
		if (candidateView.selectedIndex == -1 && candidateView.selectedCenter != null) {
			candidateView.selectInRange(index, index);
		}
		candidateView.imeActive = candidateView.isAppActive();
		drawCandidate(gc, candidateView.imeActive, index, true);
	}

	private int nearestCandidate(int indexStart, int indexEnd) {
		if (candidateView.selectedCenter == null)
			return -1;
		int distanceMin = Integer.MAX_VALUE;
		int nearestIndex = indexStart;
		for (int index = indexStart; index <= indexEnd; ++index) {
			final CandidateItem item = candidateView.candidates.get(index);
			
			int cx = (int) (item.left);
			cx += (int) (item.width / 2.0f);
			int cy = (int) (item.top);
			cy += (int) (item.height / 2.0f);

			final int dx = cx - candidateView.selectedCenter.a;
			final int dy = cy - candidateView.selectedCenter.b;
			final int distance;
			if ((distance = dx * dx + dy * dy) < distanceMin) {
				distanceMin = distance;
				nearestIndex = index;
			}
		}
		return nearestIndex;
	}

	private void handleMouseDown(z event) {
		if (event.c <= candidateView.outputModeBounds.b + candidateView.outputModeBounds.d) {
			if (candidateView.outputModeBounds.a(event.b, event.c)) {
				candidateView.toggleOutputMode();
				return;
			}
			if (candidateView.inputModeBounds.a(event.b, event.c)) {
				if (!AppSettings.getInstance().isPinyinMode()) {
					candidateView.getService();
					TorrevexService.enablePinyinMode();
				} else {
					candidateView.getService();
					TorrevexService.disablePinyinMode();
				}
				U();
				return;
			}
			if (candidateView.settingsBounds.a(event.b, event.c)) {
				final TorrevexService service = candidateView.getService();
				service.request(ServiceRequest.CANCEL);
				service.closeWindow();
				// Launch the settings app with the bundled JRE that matches the CPU
				final String arch = System.getProperty("os.arch");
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
						String.valueOf(service.getPort()),
						String.valueOf(service.getPid()));
				builder.directory(new File("/Library/Input Methods/TorrevexMacOS.app/Contents"));
				try {
					builder.start();
					AppSettings.getInstance().onSettingsAppStarted();
				} catch (IOException e) {
					FileLogger.instance.error("CandidateView", "Cannot run SettingsApp", e);
				}
			}
		} else if (event.b >= candidateView.pageUpBounds.a) {
			if (candidateView.pageUpBounds.a(event.b, event.c)) {
				candidateView.pageUp();
				return;
			}
			if (candidateView.pageDownBounds.a(event.b, event.c)) {
				candidateView.pageDown();
			}
		} else if (selectCandidateAt(event.b, event.c)) {
			candidateView.commitSelection();
		}
	}
}
