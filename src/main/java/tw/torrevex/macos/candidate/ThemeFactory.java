/*
 * Builds the candidate window's look for the theme named in AppSettings, keeping one
 * CandidateStyle per theme name, and draws small two-color preview images for the themes.
 * loadTheme first looks the name up in a static map. On a miss it creates Colors and loads icon
 * Images for the matching case, with any unlisted name falling to the default case, and stores the
 * result. On every call, hit or miss, it then overwrites padding, width and the font fields from
 * the current settings and replaces the three Font objects, disposing the previous ones. The
 * swatch methods share one helper that fills a 16 by 16 one-bit image from a two-entry palette.
 */
package tw.torrevex.macos.candidate;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

import tw.torrevex.macos.AppSettings;
import tw.torrevex.macos.TorrevexService;

/**
 * Every member is static and the class is final; the only state is the theme cache below, shared
 * by all callers.
 */
public final class ThemeFactory {

    /**
     * Maps a theme name to its built style. Entries are never removed here, so each distinct name
     * passed to loadTheme builds at most one style, with its Colors and Images, for the life of
     * the class. Unknown names are keys too, and each gets its own default-case style. It is a
     * plain HashMap with no locking.
     */
    private static final Map<String, CandidateStyle> themeCache = new HashMap<>();

    /**
     * Returns the cached instance itself, not a copy, so two calls with the same theme return one
     * object and the second call's font and size updates show through the first reference. The
     * display is used for every Color, Image and Font created. If the theme name is null, the map
     * lookup returns null and the switch on a null String then throws NullPointerException.
     */
    public static CandidateStyle loadTheme(Display display) {
        // All settings are read once here, and later steps use only these locals, so a settings
        // change made during the call is not seen until the next call.
        AppSettings pref = AppSettings.getInstance();
        String theme = pref.getThemeName();
        int fontPercentage = pref.getFontSizePercent();
        // The value from getCandidateLimit is used below as the font point size: it becomes height
        // directly and, scaled by 6/10, pageSize.
        int fontSize = pref.getCandidateLimit();
        String fontName = pref.getFontName();
        // Passed as the style argument of the FontData for iconFont only; the other two fonts use
        // the fixed styles 1 and 0.
        int fontStyle = pref.getWindowStyle();
        // Written to style.width after the switch, replacing the value 1 that every case sets.
        int width = pref.getLineCount();
        // A hit skips the whole switch, so each theme's colors and images are built once per name;
        // a later change in Display.isSystemDarkTheme() does not change an already cached delete
        // icon.
        CandidateStyle style = themeCache.get(theme);
        if (style == null) {
            // Each case label is an escaped theme name matched with String.equals; a name matching
            // none of them reaches the default case.
            switch (theme) {
                // Dark background 29,28,31 with yellow selection 253,220,1; blackYellowSwatch
                // draws the same two values.
                case "\u9ec3\u8207\u9ed1": {
                    style = new CandidateStyle();
                    // 選字視窗屬性定義
                    style.borderColor = display.getSystemColor(SWT.COLOR_TRANSPARENT);
                    // Each new Color is a separate SWT resource even when another field or case
                    // uses the same RGB values; only plain field-to-field assignments share one
                    // object.
                    style.backgroundColor = new Color(display, 29, 28, 31);
                    style.spacing = 1;
                    // The padding set in each case is overwritten after the switch by the font
                    // percentage setting, so callers of loadTheme never see this value.
                    style.padding = 70;
                    // Every case sets the same orientation, both layout modes, selectedIndex 3 and
                    // width 1; cases differ only in colors, spacing, padding, the two Point values
                    // and icon paths.
                    style.orientation = Orientation.VERTICAL;
                    style.font = new Point(6, 6);
                    style.highlightColor = new Color(display, 29, 28, 31);
                    style.boldFont = new Point(10, 10);
                    style.layoutMode = LayoutMode.HORIZONTAL_HORIZONTAL;
                    style.selectionColor = new Color(display, 253, 220, 1);
                    style.selectedIndex = 3;
                    style.hoverColor = new Color(display, 253, 220, 1);
                    style.secondaryLayout = LayoutMode.HORIZONTAL_HORIZONTAL;
                    style.width = 1;
                    style.textColor = new Color(display, 29, 28, 31);
                    // labelColor and textColor refer to one Color object here, so disposing either
                    // one disposes both.
                    style.labelColor = style.textColor;
                    style.shadowColor = new Color(display, 255, 188, 27);
                    style.borderHighlight = new Color(display, 252, 244, 2);
                    style.gradientStart = new Color(display, 252, 244, 2);
                    style.gradientEnd = new Color(display, 186, 169, 40);
                    // Both paths start from the service's resource directory; the black_yellow
                    // folder supplies icons to every case except where a case names the themes
                    // folder directly.
                    String themeDirectory = TorrevexService.getInstance().getResourceDirectory() + "/themes/black_yellow/";
                    String themesDirectory = TorrevexService.getInstance().getResourceDirectory() + "/themes/";
                    // Constructing an Image from a path loads the file now; if loading throws, the
                    // exception leaves loadTheme before themeCache.put, so nothing is cached and
                    // the next call builds this theme again.
                    style.normalPen = new Image(display, themeDirectory + "traditional_chinese.png");
                    style.hoverPen = new Image(display, themeDirectory + "simplified_chinese.png");
                    style.selectedPen = new Image(display, themeDirectory + "half_shape.png");
                    style.disabledPen = new Image(display, themeDirectory + "full_shape.png");
                    style.labelPen = new Image(display, themeDirectory + "settings.png");
                    style.highlightPen = new Image(display, themeDirectory + "page_up.png");
                    style.shadowPen = new Image(display, themeDirectory + "page_down.png");
                    // Every branch uses the same rule. When Display.isSystemDarkTheme() is true the delete icon
                    // comes from themes/delete_white.png, otherwise from delete.png in the
                    // black_yellow folder.
                    style.removeIcon = new Image(display, Display.isSystemDarkTheme()
                            ? themesDirectory + "delete_white.png"
                            : themeDirectory + "delete.png");
                    // Each case ends with break so control reaches the cache put once; without it
                    // the following case would overwrite every field with its own objects.
                    break;
                }
                // Background 107,108,112 with white hover, the pair greySwatch draws.
                case "\u7070\u8207\u7da0": {
                    style = new CandidateStyle();
                    // 選字視窗屬性定義
                    style.borderColor = display.getSystemColor(SWT.COLOR_TRANSPARENT);
                    style.backgroundColor = new Color(display, 107, 108, 112);
                    style.spacing = 1;
                    style.padding = 60;
                    style.orientation = Orientation.VERTICAL;
                    style.font = new Point(6, 6);
                    style.highlightColor = new Color(display, 107, 108, 112);
                    style.boldFont = new Point(10, 10);
                    style.layoutMode = LayoutMode.HORIZONTAL_HORIZONTAL;
                    style.selectionColor = new Color(display, 194, 220, 93);
                    style.selectedIndex = 3;
                    style.hoverColor = new Color(display, 255, 255, 255);
                    style.secondaryLayout = LayoutMode.HORIZONTAL_HORIZONTAL;
                    style.width = 1;
                    // Text 103,104,106 and label 103,104,107 are two distinct Color objects, not
                    // an alias.
                    style.textColor = new Color(display, 103, 104, 106);
                    style.labelColor = new Color(display, 103, 104, 107);
                    style.shadowColor = new Color(display, 209, 229, 126);
                    // borderHighlight shares the textColor object.
                    style.borderHighlight = style.textColor;
                    style.gradientStart = new Color(display, 205, 226, 105);
                    style.gradientEnd = new Color(display, 196, 197, 204);
                    String themeDirectory = TorrevexService.getInstance().getResourceDirectory() + "/themes/black_yellow/";
                    String themesDirectory = TorrevexService.getInstance().getResourceDirectory() + "/themes/";
                    style.normalPen = new Image(display, themeDirectory + "traditional_chinese.png");
                    style.hoverPen = new Image(display, themeDirectory + "simplified_chinese.png");
                    style.selectedPen = new Image(display, themeDirectory + "half_shape.png");
                    style.disabledPen = new Image(display, themeDirectory + "full_shape.png");
                    style.labelPen = new Image(display, themeDirectory + "settings.png");
                    style.highlightPen = new Image(display, themeDirectory + "page_up.png");
                    style.shadowPen = new Image(display, themeDirectory + "page_down.png");
                    style.removeIcon = new Image(display, Display.isSystemDarkTheme()
                            ? themesDirectory + "delete_white.png"
                            : themeDirectory + "delete.png");
                    break;
                }
                // Through the assignments below, highlight, text, shadow, border highlight and
                // gradient start all end up as the one backgroundColor object 0,158,1, and
                // labelColor is the white selectionColor object.
                case "\u7da0\u8207\u767d": {
                    style = new CandidateStyle();
                    // 選字視窗屬性定義
                    style.borderColor = display.getSystemColor(SWT.COLOR_TRANSPARENT);
                    style.backgroundColor = new Color(display, 0, 158, 1);
                    style.spacing = 2;
                    style.padding = 60;
                    style.orientation = Orientation.VERTICAL;
                    style.font = new Point(5, 5);
                    style.highlightColor = style.backgroundColor;
                    style.boldFont = new Point(8, 8);
                    style.layoutMode = LayoutMode.HORIZONTAL_HORIZONTAL;
                    style.selectionColor = new Color(display, 255, 255, 255);
                    style.selectedIndex = 3;
                    style.hoverColor = new Color(display, 255, 255, 255);
                    style.secondaryLayout = LayoutMode.HORIZONTAL_HORIZONTAL;
                    style.width = 1;
                    style.textColor = style.backgroundColor;
                    style.labelColor = style.selectionColor;
                    style.shadowColor = style.highlightColor;
                    style.borderHighlight = style.textColor;
                    style.gradientStart = style.textColor;
                    style.gradientEnd = new Color(display, 161, 229, 161);
                    String themeDirectory = TorrevexService.getInstance().getResourceDirectory() + "/themes/black_yellow/";
                    String themesDirectory = TorrevexService.getInstance().getResourceDirectory() + "/themes/";
                    style.normalPen = new Image(display, themeDirectory + "traditional_chinese.png");
                    style.hoverPen = new Image(display, themeDirectory + "simplified_chinese.png");
                    style.selectedPen = new Image(display, themeDirectory + "half_shape.png");
                    style.disabledPen = new Image(display, themeDirectory + "full_shape.png");
                    style.labelPen = new Image(display, themeDirectory + "settings.png");
                    style.highlightPen = new Image(display, themeDirectory + "page_up.png");
                    style.shadowPen = new Image(display, themeDirectory + "page_down.png");
                    style.removeIcon = new Image(display, Display.isSystemDarkTheme()
                            ? themesDirectory + "delete_white.png"
                            : themeDirectory + "delete.png");
                    break;
                }
                // Background 255,43,94 with hover 250,210,210; pinkSwatch draws this pair.
                case "\u7c89\u7d05": {
                    style = new CandidateStyle();
                    // 選字視窗屬性定義
                    style.borderColor = display.getSystemColor(SWT.COLOR_TRANSPARENT);
                    style.backgroundColor = new Color(display, 255, 43, 94);
                    style.spacing = 1;
                    style.padding = 60;
                    style.orientation = Orientation.VERTICAL;
                    style.font = new Point(4, 4);
                    style.highlightColor = style.backgroundColor;
                    style.boldFont = new Point(8, 8);
                    style.layoutMode = LayoutMode.HORIZONTAL_HORIZONTAL;
                    style.selectionColor = new Color(display, 249, 240, 0);
                    style.selectedIndex = 3;
                    style.hoverColor = new Color(display, 250, 210, 210);
                    style.secondaryLayout = LayoutMode.HORIZONTAL_HORIZONTAL;
                    style.width = 1;
                    style.textColor = new Color(display, 247, 44, 97);
                    style.labelColor = new Color(display, 254, 242, 244);
                    style.shadowColor = style.highlightColor;
                    style.borderHighlight = style.textColor;
                    style.gradientStart = style.textColor;
                    style.gradientEnd = new Color(display, 255, 171, 192);
                    String themeDirectory = TorrevexService.getInstance().getResourceDirectory() + "/themes/black_yellow/";
                    String themesDirectory = TorrevexService.getInstance().getResourceDirectory() + "/themes/";
                    style.normalPen = new Image(display, themeDirectory + "traditional_chinese.png");
                    style.hoverPen = new Image(display, themeDirectory + "simplified_chinese.png");
                    style.selectedPen = new Image(display, themeDirectory + "half_shape.png");
                    style.disabledPen = new Image(display, themeDirectory + "full_shape.png");
                    style.labelPen = new Image(display, themeDirectory + "settings.png");
                    style.highlightPen = new Image(display, themeDirectory + "page_up.png");
                    style.shadowPen = new Image(display, themeDirectory + "page_down.png");
                    style.removeIcon = new Image(display, Display.isSystemDarkTheme()
                            ? themesDirectory + "delete_white.png"
                            : themeDirectory + "delete.png");
                    break;
                }
                // Background 12,108,124 with hover 32,168,194; tealSwatch draws this pair.
                case "\u5b54\u96c0\u85cd": {
                    style = new CandidateStyle();
                    // 選字視窗屬性定義
                    style.borderColor = display.getSystemColor(SWT.COLOR_TRANSPARENT);
                    style.backgroundColor = new Color(display, 12, 108, 124);
                    style.spacing = 1;
                    style.padding = 60;
                    style.orientation = Orientation.VERTICAL;
                    style.font = new Point(4, 4);
                    style.highlightColor = style.backgroundColor;
                    style.boldFont = new Point(9, 9);
                    style.layoutMode = LayoutMode.HORIZONTAL_HORIZONTAL;
                    style.selectionColor = new Color(display, 249, 252, 255);
                    style.selectedIndex = 3;
                    style.hoverColor = new Color(display, 32, 168, 194);
                    style.secondaryLayout = LayoutMode.HORIZONTAL_HORIZONTAL;
                    style.width = 1;
                    style.textColor = new Color(display, 252, 250, 251);
                    style.labelColor = new Color(display, 249, 252, 255);
                    style.shadowColor = new Color(display, 1, 83, 105);
                    style.borderHighlight = style.textColor;
                    style.gradientStart = style.textColor;
                    style.gradientEnd = new Color(display, 141, 214, 223);
                    String themeDirectory = TorrevexService.getInstance().getResourceDirectory() + "/themes/black_yellow/";
                    String themesDirectory = TorrevexService.getInstance().getResourceDirectory() + "/themes/";
                    style.normalPen = new Image(display, themeDirectory + "traditional_chinese.png");
                    style.hoverPen = new Image(display, themeDirectory + "simplified_chinese.png");
                    style.selectedPen = new Image(display, themeDirectory + "half_shape.png");
                    style.disabledPen = new Image(display, themeDirectory + "full_shape.png");
                    style.labelPen = new Image(display, themeDirectory + "settings.png");
                    style.highlightPen = new Image(display, themeDirectory + "page_up.png");
                    style.shadowPen = new Image(display, themeDirectory + "page_down.png");
                    style.removeIcon = new Image(display, Display.isSystemDarkTheme()
                            ? themesDirectory + "delete_white.png"
                            : themeDirectory + "delete.png");
                    break;
                }
                // Background 55,55,57 with hover 225,102,99; redBlackSwatch draws this pair.
                case "\u7d05\u8207\u9ed1": {
                    style = new CandidateStyle();
                    // 選字視窗屬性定義
                    style.borderColor = display.getSystemColor(SWT.COLOR_TRANSPARENT);
                    style.backgroundColor = new Color(display, 55, 55, 57);
                    style.spacing = 2;
                    style.padding = 60;
                    style.orientation = Orientation.VERTICAL;
                    style.font = new Point(5, 5);
                    style.highlightColor = style.backgroundColor;
                    style.boldFont = new Point(8, 8);
                    style.layoutMode = LayoutMode.HORIZONTAL_HORIZONTAL;
                    style.selectionColor = new Color(display, 240, 238, 226);
                    style.selectedIndex = 3;
                    style.hoverColor = new Color(display, 225, 102, 99);
                    style.secondaryLayout = LayoutMode.HORIZONTAL_HORIZONTAL;
                    style.width = 1;
                    style.textColor = new Color(display, 252, 231, 217);
                    style.labelColor = new Color(display, 255, 236, 229);
                    style.shadowColor = new Color(display, 176, 80, 77);
                    style.borderHighlight = style.textColor;
                    style.gradientStart = style.textColor;
                    style.gradientEnd = new Color(display, 255, 150, 150);
                    String themeDirectory = TorrevexService.getInstance().getResourceDirectory() + "/themes/black_yellow/";
                    String themesDirectory = TorrevexService.getInstance().getResourceDirectory() + "/themes/";
                    style.normalPen = new Image(display, themeDirectory + "traditional_chinese.png");
                    style.hoverPen = new Image(display, themeDirectory + "simplified_chinese.png");
                    style.selectedPen = new Image(display, themeDirectory + "half_shape.png");
                    style.disabledPen = new Image(display, themeDirectory + "full_shape.png");
                    style.labelPen = new Image(display, themeDirectory + "settings.png");
                    style.highlightPen = new Image(display, themeDirectory + "page_up.png");
                    style.shadowPen = new Image(display, themeDirectory + "page_down.png");
                    style.removeIcon = new Image(display, Display.isSystemDarkTheme()
                            ? themesDirectory + "delete_white.png"
                            : themeDirectory + "delete.png");
                    break;
                }
                // Background 190,190,16 with hover 224,222,137; greenYellowSwatch draws this pair.
                case "\u6a44\u6b16\u7da0": {
                    style = new CandidateStyle();
                    // 選字視窗屬性定義
                    style.borderColor = display.getSystemColor(SWT.COLOR_TRANSPARENT);
                    style.backgroundColor = new Color(display, 190, 190, 16);
                    style.spacing = 2;
                    style.padding = 60;
                    style.orientation = Orientation.VERTICAL;
                    style.font = new Point(5, 5);
                    style.highlightColor = style.backgroundColor;
                    style.boldFont = new Point(8, 8);
                    style.layoutMode = LayoutMode.HORIZONTAL_HORIZONTAL;
                    style.selectionColor = new Color(display, 255, 255, 203);
                    style.selectedIndex = 3;
                    style.hoverColor = new Color(display, 224, 222, 137);
                    style.secondaryLayout = LayoutMode.HORIZONTAL_HORIZONTAL;
                    style.width = 1;
                    style.textColor = new Color(display, 97, 95, 23);
                    style.labelColor = style.textColor;
                    style.shadowColor = new Color(display, 199, 197, 122);
                    style.borderHighlight = style.textColor;
                    style.gradientStart = style.textColor;
                    style.gradientEnd = new Color(display, 161, 164, 83);
                    String themeDirectory = TorrevexService.getInstance().getResourceDirectory() + "/themes/black_yellow/";
                    String themesDirectory = TorrevexService.getInstance().getResourceDirectory() + "/themes/";
                    style.normalPen = new Image(display, themeDirectory + "traditional_chinese.png");
                    style.hoverPen = new Image(display, themeDirectory + "simplified_chinese.png");
                    style.selectedPen = new Image(display, themeDirectory + "half_shape.png");
                    style.disabledPen = new Image(display, themeDirectory + "full_shape.png");
                    style.labelPen = new Image(display, themeDirectory + "settings.png");
                    style.highlightPen = new Image(display, themeDirectory + "page_up.png");
                    style.shadowPen = new Image(display, themeDirectory + "page_down.png");
                    style.removeIcon = new Image(display, Display.isSystemDarkTheme()
                            ? themesDirectory + "delete_white.png"
                            : themeDirectory + "delete.png");
                    break;
                }
                // Light background 221,221,221 with dark highlight and hover 41,58,67; text,
                // label, border highlight and gradient start all alias the background object.
                case "\u6697\u7070": {
                    style = new CandidateStyle();
                    // 選字視窗屬性定義
                    style.borderColor = display.getSystemColor(SWT.COLOR_TRANSPARENT);
                    style.backgroundColor = new Color(display, 221, 221, 221);
                    style.spacing = 1;
                    style.padding = 60;
                    style.orientation = Orientation.VERTICAL;
                    style.font = new Point(5, 5);
                    style.highlightColor = new Color(display, 41, 58, 67);
                    style.boldFont = new Point(8, 8);
                    style.layoutMode = LayoutMode.HORIZONTAL_HORIZONTAL;
                    style.selectionColor = new Color(display, 252, 243, 196);
                    style.selectedIndex = 3;
                    style.hoverColor = new Color(display, 41, 58, 67);
                    style.secondaryLayout = LayoutMode.HORIZONTAL_HORIZONTAL;
                    style.width = 1;
                    style.textColor = style.backgroundColor;
                    style.labelColor = style.textColor;
                    style.shadowColor = new Color(display, 107, 118, 122);
                    style.borderHighlight = style.textColor;
                    style.gradientStart = style.textColor;
                    style.gradientEnd = new Color(display, 112, 112, 112);
                    String themeDirectory = TorrevexService.getInstance().getResourceDirectory() + "/themes/black_yellow/";
                    String themesDirectory = TorrevexService.getInstance().getResourceDirectory() + "/themes/";
                    style.normalPen = new Image(display, themeDirectory + "traditional_chinese.png");
                    style.hoverPen = new Image(display, themeDirectory + "simplified_chinese.png");
                    style.selectedPen = new Image(display, themeDirectory + "half_shape.png");
                    style.disabledPen = new Image(display, themeDirectory + "full_shape.png");
                    style.labelPen = new Image(display, themeDirectory + "settings.png");
                    // Only the two page arrows in this case come from the white files directly
                    // under themes/; the other pens still use the black_yellow folder.
                    style.highlightPen = new Image(display, themesDirectory + "page_up_white.png");
                    style.shadowPen = new Image(display, themesDirectory + "page_down_white.png");
                    style.removeIcon = new Image(display, Display.isSystemDarkTheme()
                            ? themesDirectory + "delete_white.png"
                            : themeDirectory + "delete.png");
                    break;
                }
                // Background 106,80,51 with highlight and hover 253,253,242; brownSwatch's first
                // color is that hover value.
                case "\u6de1\u96c5": {
                    style = new CandidateStyle();
                    // 選字視窗屬性定義
                    style.borderColor = display.getSystemColor(SWT.COLOR_TRANSPARENT);
                    style.backgroundColor = new Color(display, 106, 80, 51);
                    style.spacing = 1;
                    style.padding = 60;
                    style.orientation = Orientation.VERTICAL;
                    style.font = new Point(5, 5);
                    style.highlightColor = new Color(display, 253, 253, 242);
                    style.boldFont = new Point(8, 8);
                    style.layoutMode = LayoutMode.HORIZONTAL_HORIZONTAL;
                    style.selectionColor = new Color(display, 118, 110, 80);
                    style.selectedIndex = 3;
                    style.hoverColor = new Color(display, 253, 253, 242);
                    style.secondaryLayout = LayoutMode.HORIZONTAL_HORIZONTAL;
                    style.width = 1;
                    style.textColor = style.backgroundColor;
                    style.labelColor = style.textColor;
                    style.shadowColor = new Color(display, 228, 227, 212);
                    style.borderHighlight = style.textColor;
                    style.gradientStart = style.textColor;
                    style.gradientEnd = new Color(display, 203, 200, 183);
                    String themeDirectory = TorrevexService.getInstance().getResourceDirectory() + "/themes/black_yellow/";
                    String themesDirectory = TorrevexService.getInstance().getResourceDirectory() + "/themes/";
                    // Every icon except the delete fallback comes from _brown files directly under
                    // themes/. themeDirectory is used here only when Display.isSystemDarkTheme() is false.
                    style.normalPen = new Image(display, themesDirectory + "traditional_chinese_brown.png");
                    style.hoverPen = new Image(display, themesDirectory + "simplified_chinese_brown.png");
                    style.selectedPen = new Image(display, themesDirectory + "half_shape_brown.png");
                    style.disabledPen = new Image(display, themesDirectory + "full_shape_brown.png");
                    style.labelPen = new Image(display, themesDirectory + "settings_brown.png");
                    style.highlightPen = new Image(display, themesDirectory + "page_up_brown.png");
                    style.shadowPen = new Image(display, themesDirectory + "page_down_brown.png");
                    style.removeIcon = new Image(display, Display.isSystemDarkTheme()
                            ? themesDirectory + "delete_white.png"
                            : themeDirectory + "delete.png");
                    break;
                }
                // The explicit label and default share one body, so this blue style is built both
                // for its own name and for any unlisted name, each cached under the name actually
                // requested.
                case "\u5fae\u8edf\u85cd":
                default: {
                    style = new CandidateStyle();
                    // 選字視窗屬性定義
                    style.borderColor = display.getSystemColor(SWT.COLOR_TRANSPARENT);
                    style.backgroundColor = new Color(display, 0, 114, 198);
                    style.spacing = 1;
                    style.padding = 60;
                    style.orientation = Orientation.VERTICAL;
                    style.font = new Point(6, 6);
                    style.highlightColor = style.backgroundColor;
                    style.boldFont = new Point(8, 8);
                    style.layoutMode = LayoutMode.HORIZONTAL_HORIZONTAL;
                    style.selectionColor = new Color(display, 255, 255, 255);
                    style.selectedIndex = 3;
                    style.hoverColor = new Color(display, 255, 255, 255);
                    style.secondaryLayout = LayoutMode.HORIZONTAL_HORIZONTAL;
                    style.width = 1;
                    // textColor and shadowColor repeat the background RGB 0,114,198 but are
                    // separate Color objects from backgroundColor.
                    style.textColor = new Color(display, 0, 114, 198);
                    style.labelColor = new Color(display, 255, 255, 255);
                    style.shadowColor = new Color(display, 0, 114, 198);
                    style.borderHighlight = style.textColor;
                    style.gradientStart = style.textColor;
                    style.gradientEnd = new Color(display, 128, 202, 255);
                    String themeDirectory = TorrevexService.getInstance().getResourceDirectory() + "/themes/black_yellow/";
                    String themesDirectory = TorrevexService.getInstance().getResourceDirectory() + "/themes/";
                    style.normalPen = new Image(display, themeDirectory + "traditional_chinese.png");
                    style.hoverPen = new Image(display, themeDirectory + "simplified_chinese.png");
                    style.selectedPen = new Image(display, themeDirectory + "half_shape.png");
                    style.disabledPen = new Image(display, themeDirectory + "full_shape.png");
                    style.labelPen = new Image(display, themeDirectory + "settings.png");
                    style.highlightPen = new Image(display, themeDirectory + "page_up.png");
                    style.shadowPen = new Image(display, themeDirectory + "page_down.png");
                    style.removeIcon = new Image(display, Display.isSystemDarkTheme()
                            ? themesDirectory + "delete_white.png"
                            : themeDirectory + "delete.png");
                    break;
                }
            }
            // Stored only after the switch finishes; style cannot be null here because every path,
            // default included, assigns it.
            themeCache.put(theme, style);
        }
        // Update font & width
        style.padding = fontPercentage;
        style.width = width;
        style.fontName = fontName;
        // Integer math with the multiply first: fontSize 15 gives 90 / 10 = 9, fontSize 20 gives
        // 12, and any fontSize below 2 gives 0.
        style.pageSize = 6 * fontSize / 10;
        // The Font from an earlier call is disposed before it is replaced, so anything still
        // holding that old object has a disposed font; callers need to re-read these fields after
        // each loadTheme.
        if (style.icon != null)
            style.icon.dispose();
        // Height pageSize with style bits 1, the value of SWT.BOLD.
        style.icon = new Font(display, new FontData(style.fontName, style.pageSize, 1));
        // height holds the full size; iconFont uses it as is and imageFont uses half of it.
        style.height = fontSize;
        if (style.iconFont != null)
            style.iconFont.dispose();
        // fontStyle is the raw settings value, passed straight through as the SWT style bits.
        style.iconFont = new Font(display, new FontData(style.fontName, style.height, fontStyle));
        if (style.imageFont != null)
            style.imageFont.dispose();
        // Half size by integer division with style 0, the value of SWT.NORMAL: height 15 gives 7,
        // and height 1 gives 0.
        style.imageFont = new Font(display, new FontData(style.fontName, style.height / 2, 0));
        // This is the same object stored in the cache, so later calls mutate what this caller
        // receives.
        return style;
    }

    // 16x16 兩色預覽圖：第二個座標小於 8 的像素用調色盤第一色，其餘用第二色
    private static Image createSplitSwatch(Display display, PaletteData palette) {
        // Width and height 16 at depth 1, so each pixel is a palette index of 0 or 1 and the
        // palette needs at least two colors; every swatch method passes exactly two.
        ImageData imageData = new ImageData(16, 16, 1, palette);
        for (int row = 0; row < 16; row++) {
            for (int col = 0; col < 16; col++) {
                // setPixel takes x then y, so row is x and col is y: pixel (3, 5) has col 5 < 8
                // and gets index 0, while (3, 12) gets index 1, giving a top half in the first
                // color and a bottom half in the second.
                imageData.setPixel(row, col, col < 8 ? 0 : 1);
            }
        }
        // A new Image is returned on each call; nothing here caches or disposes it.
        return new Image(display, imageData);
    }

    /**
     * These RGB values copy the first case's backgroundColor and selectionColor; editing one place
     * leaves the other unchanged.
     */
    public static Image blackYellowSwatch(Display display) {
        return createSplitSwatch(display,
                new PaletteData(new RGB(29, 28, 31), new RGB(253, 220, 1)));
    }

    /**
     * Copies the background and white hover of the 107,108,112 case.
     */
    public static Image greySwatch(Display display) {
        return createSplitSwatch(display,
                new PaletteData(new RGB(107, 108, 112), new RGB(255, 255, 255)));
    }

    /**
     * Copies the background 0,158,1 and white hover of the green case.
     */
    public static Image greenWhiteSwatch(Display display) {
        return createSplitSwatch(display,
                new PaletteData(new RGB(0, 158, 1), new RGB(255, 255, 255)));
    }

    /**
     * Copies the background and hover of the 255,43,94 case.
     */
    public static Image pinkSwatch(Display display) {
        return createSplitSwatch(display,
                new PaletteData(new RGB(255, 43, 94), new RGB(250, 210, 210)));
    }

    /**
     * Copies the background 0,114,198 and white hover of the default case.
     */
    public static Image blueSwatch(Display display) {
        return createSplitSwatch(display,
                new PaletteData(new RGB(0, 114, 198), new RGB(255, 255, 255)));
    }

    /**
     * Copies the background and hover of the 12,108,124 case.
     */
    public static Image tealSwatch(Display display) {
        return createSplitSwatch(display,
                new PaletteData(new RGB(12, 108, 124), new RGB(32, 168, 194)));
    }

    /**
     * Copies the background and hover of the 55,55,57 case.
     */
    public static Image redBlackSwatch(Display display) {
        return createSplitSwatch(display,
                new PaletteData(new RGB(55, 55, 57), new RGB(225, 102, 99)));
    }

    /**
     * Copies the background and hover of the 190,190,16 case.
     */
    public static Image greenYellowSwatch(Display display) {
        return createSplitSwatch(display,
                new PaletteData(new RGB(190, 190, 16), new RGB(224, 222, 137)));
    }

    /**
     * The top color 253,253,242 is the hover of the 106,80,51 case; the bottom color 150,142,112
     * appears nowhere in loadTheme.
     */
    public static Image brownSwatch(Display display) {
        return createSplitSwatch(display,
                new PaletteData(new RGB(253, 253, 242), new RGB(150, 142, 112)));
    }

    /**
     * The top is the hover 41,58,67 and the bottom is the background of the 221,221,221 case, the
     * reverse of the other swatches, which put the background first.
     */
    public static Image darkGreySwatch(Display display) {
        return createSplitSwatch(display,
                new PaletteData(new RGB(41, 58, 67), new RGB(221, 221, 221)));
    }

}
