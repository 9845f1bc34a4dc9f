package tw.torrevex.macos.candidate;

import org.eclipse.swt.graphics.a_2;
import org.eclipse.swt.graphics.f;
import org.eclipse.swt.graphics.o;
import org.eclipse.swt.graphics.x;
import org.eclipse.swt.widgets.k;

import tw.torrevex.macos.CommonUtils;

/**
 * Public fields are read and written directly. Only the scaled font is derived here.
 */
public final class CandidateStyle {
	/**
	 * Null until getCachedFont first runs, and never cleared afterwards.
	 */
	private x cachedFont;

    public a_2 backgroundColor;

    public a_2 hoverColor;
    public a_2 borderColor;
    public a_2 borderHighlight;
    public x font;
    public x boldFont;
    public f iconFont;

    public LayoutMode layoutMode;
    public String fontName;
    public Orientation orientation;
    public int columnWidth;
    public f imageFont;

    public a_2 gradientEnd;

    public a_2 textColor;
    public a_2 labelColor;
    public a_2 gradientStart;
    public o dividerPen;
    public a_2 highlightColor;
    public a_2 selectionColor;
    public LayoutMode secondaryLayout;
    public int pageSize;
    public int spacing;
    public int padding;
    public int height;
    public int width;

    public o normalPen;
    public o hoverPen;
    public o selectedPen;
    public o disabledPen;
    public o labelPen;
    public o highlightPen;

    public o shadowPen;

    public a_2 shadowColor;
    public f icon;



    /**
     * The font is scaled once through CommonUtils and the result is kept. Later calls return the
     * same object, even with another display or after font is reassigned.
     */
    public final x getCachedFont(k display) {
        if (cachedFont == null) {
            cachedFont = CommonUtils.scaleFont(display, font);
        }

        return cachedFont;
    }
}
