/*
 * Holds the colors, fonts, images and layout settings used to draw the candidate window as plain
 * public fields, plus one lazily computed point derived from font.
 */
package tw.torrevex.macos.candidate;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

import tw.torrevex.macos.CommonUtils;

public final class CandidateStyle {
	/**
	 * Null until getPadding first runs, and never cleared afterwards.
	 */
	private Point cachedFont;

    public Color backgroundColor;

    public Color hoverColor;
    public Color borderColor;
    public Color borderHighlight;
    public Point font;
    public Point boldFont;
    public Font iconFont;

    public LayoutMode layoutMode;
    public String fontName;
    public Orientation orientation;
    public int selectedIndex;
    public Font imageFont;

    public Color gradientEnd;

    public Color textColor;
    public Color labelColor;
    public Color gradientStart;
    public Image removeIcon;
    public Color highlightColor;
    public Color selectionColor;
    public LayoutMode secondaryLayout;
    public int pageSize;
    public int spacing;
    public int padding;
    public int height;
    public int width;

    public Image normalPen;
    public Image hoverPen;
    public Image selectedPen;
    public Image disabledPen;
    public Image labelPen;
    public Image highlightPen;

    public Image shadowPen;

    public Color shadowColor;
    public Font icon;



    /**
     * Scales font for the given display once and returns that same cached point on every later
     * call.
     */
    public final Point getPadding(Display display) {
        if (cachedFont == null) {
            // The display from the first call decides the result; later display arguments and any
            // later change to font are ignored, since the cache is never reset.
            cachedFont = CommonUtils.scalePoint(display, font);
        }

        return cachedFont;
    }
}
