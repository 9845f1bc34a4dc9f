/*
 * Round-trip tests for QrCodeWriter: one encodes a vCard with non-ASCII text into an SWT image and
 * decodes it again with ZXing's QRCodeReader, and the other checks that an oversized vCard fails
 * with a BarcodeException wrapping ZXing's WriterException.
 */
package tw.torrevex.macos.qrcode;

import static org.junit.Assert.*;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.WriterException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;
import org.junit.Test;

import tw.torrevex.macos.barcode.exceptions.BarcodeException;
import tw.torrevex.macos.barcode.image.ImageFormat;
import tw.torrevex.macos.barcode.vcard.VCard;

public class QrCodeWriterTest {
    /**
     * Created once when the class loads and shared by both tests, since toImage takes a Display.
     */
    private static final Display display = new Display();

    @Test
    public void qrCodeImageDecodesBackToTheVCard() throws Exception {
        VCard vcard = new VCard("王小明").setEmail("macos|ming@example.com");
        vcard.setNote("0f1c2a7e-9a4d");
        ImageData data = QrCodeWriter.from(vcard).withHint(EncodeHintType.CHARACTER_SET, "UTF-8")
                .to(ImageFormat.PNG).withSize(180, 180).toImage(display).getImageData();
        int[] pixels = new int[data.width * data.height];
        for (int i = 0; i < pixels.length; i++) {
            // Walks the pixels row by row, so with width 180, i = 181 gives pixel (1, 1); only the
            // blue channel is kept, in the low byte, so dark and light modules still differ.
            pixels[i] = data.palette.getRGB(data.getPixel(i % data.width, i / data.width)).blue;
        }
        assertEquals("BEGIN:VCARD\nVERSION:3.0\nN:王小明\nEMAIL:macos|ming@example.com\n"
                + "NOTE:0f1c2a7e-9a4d\nEND:VCARD", new QRCodeReader().decode(new BinaryBitmap(
                new HybridBinarizer(new RGBLuminanceSource(data.width, data.height, pixels)))).getText());
    }

    @Test
    public void textTooLongForAQrCodeThrowsBarcodeException() {
        VCard vcard = new VCard("x");
        // 8000 characters exceed the capacity of the largest QR code (2953 bytes), so encoding has
        // to fail.
        vcard.setNote("x".repeat(8000));
        try {
            QrCodeWriter.from(vcard).to(ImageFormat.PNG).withSize(100, 100).toImage(display);
            fail();
        } catch (BarcodeException e) {
            // The cause check ties the failure to the ZXing encoder.
            assertTrue(e.getCause() instanceof WriterException);
        }
    }
}
