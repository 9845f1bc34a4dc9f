package tw.torrevex.macos.qrcode;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.WriterException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.junit.AfterClass;
import org.junit.Test;

import tw.torrevex.macos.barcode.exceptions.BarcodeException;
import tw.torrevex.macos.barcode.image.ImageFormat;
import tw.torrevex.macos.barcode.vcard.VCard;

import static org.junit.Assert.*;

public class QrCodeWriterTest {
    private static final Display display = new Display();

    @AfterClass
    public static void closeDisplay() {
        display.dispose();
    }

    @Test
    public void qrCodeImageDecodesBackToTheVCard() throws Exception {
        VCard vcard = new VCard("王小明").setEmail("macos|someone@example.com");
        vcard.setNote("6f1c2a7e-0000-4000-8000-123456789abc");
        Image image = QrCodeWriter.from(vcard).withHint(EncodeHintType.CHARACTER_SET, "UTF-8")
                .to(ImageFormat.PNG).withSize(180, 180).toImage(display);
        ImageData data = image.getImageData();
        image.dispose();
        assertEquals(180, data.width);
        int[] pixels = new int[data.width * data.height];
        for (int y = 0; y < data.height; y++) {
            for (int x = 0; x < data.width; x++) {
                RGB rgb = data.palette.getRGB(data.getPixel(x, y));
                pixels[y * data.width + x] = (rgb.red << 16) | (rgb.green << 8) | rgb.blue;
            }
        }
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(data.width, data.height, pixels)))).getText();
        assertEquals("BEGIN:VCARD\nVERSION:3.0\nN:王小明\nEMAIL:macos|someone@example.com\n"
                + "NOTE:6f1c2a7e-0000-4000-8000-123456789abc\nEND:VCARD", text);
    }

    @Test
    public void textTooLongForAQrCodeThrowsBarcodeException() {
        VCard vcard = new VCard("x");
        vcard.setNote("x".repeat(8000));
        try {
            QrCodeWriter.from(vcard).to(ImageFormat.PNG).withSize(100, 100).toImage(display);
            fail();
        } catch (BarcodeException e) {
            assertTrue(e.getCause() instanceof WriterException);
        }
    }
}
