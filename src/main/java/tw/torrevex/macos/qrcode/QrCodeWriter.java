/*
 * Builds a QR code for a vCard's text with ZXing and returns it as an SWT Image. A caller starts
 * with from, may chain withHint, to and withSize, and then calls toImage. That method encodes the
 * text into a bit matrix, paints the modules into a one-bit image, writes the image in the chosen
 * file format into memory and loads it back as an Image on the given Display.
 */
package tw.torrevex.macos.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.EnumMap;
import java.util.Map;

import tw.torrevex.macos.barcode.exceptions.BarcodeException;
import tw.torrevex.macos.barcode.image.ImageFormat;
import tw.torrevex.macos.barcode.vcard.VCard;

/** Writes a vCard as a QR code into an SWT image. */
public final class QrCodeWriter {
    /**
     * The entry used is the one at the position of the format's ordinal, so the ImageFormat
     * constants have to be declared in this order: JPEG, GIF, PNG, BMP. A fifth constant would
     * index past the end of this array.
     */
    private static final int[] SWT_FORMATS = {SWT.IMAGE_JPEG, SWT.IMAGE_GIF, SWT.IMAGE_PNG, SWT.IMAGE_BMP};

    private final String text;
    /**
     * Passed unchanged to ZXing's encode; a second withHint for the same hint type replaces the
     * first value.
     */
    private final Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
    private ImageFormat format = ImageFormat.PNG;
    /**
     * These sizes are requested from ZXing, but the image takes the size of the matrix that ZXing
     * returns, not these values.
     */
    private int width = 125;
    private int height = 125;

    private QrCodeWriter(String text) {
        this.text = text;
    }

    /**
     * The text is fixed here from vcard.toString(); the other builder calls only change how that
     * text is drawn.
     */
    public static QrCodeWriter from(VCard vcard) {
        return new QrCodeWriter(vcard.toString());
    }

    public QrCodeWriter withHint(EncodeHintType hintType, Object value) {
        hints.put(hintType, value);
        return this;
    }

    public QrCodeWriter to(ImageFormat format) {
        this.format = format;
        return this;
    }

    public QrCodeWriter withSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    /**
     * The returned Image belongs to display and, as with any SWT image, must be disposed by the
     * caller.
     */
    public Image toImage(Display display) {
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (WriterException e) {
            throw new BarcodeException("Cannot create QR code", e);
        }
        // Palette index 0 is white and index 1 is black, so a set module, written as 1 below,
        // comes out black.
        ImageData data = new ImageData(matrix.getWidth(), matrix.getHeight(), 1,
                new PaletteData(new RGB(255, 255, 255), new RGB(0, 0, 0)));
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                data.setPixel(x, y, matrix.get(x, y) ? 1 : 0);
            }
        }
        // the image goes through the chosen file format
        ImageLoader loader = new ImageLoader();
        loader.data = new ImageData[]{data};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        loader.save(out, SWT_FORMATS[format.ordinal()]);
        return new Image(display, new ByteArrayInputStream(out.toByteArray()));
    }
}
