package tw.torrevex.macos;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/** Small helpers shared by the service, the candidate window and the settings app. */
public final class CommonUtils {
    private CommonUtils() {
    }

    public static boolean isBlank(final String s) {
        return s == null || s.isBlank();
    }

    public static void sleepQuietly(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // ignored
        }
    }

    /** Copies the classpath resource name into dir, replacing an older copy. */
    public static void extractResource(final String name, final String dir) throws IOException {
        try (InputStream in = CommonUtils.class.getResourceAsStream("/" + name)) {
            if (in == null) {
                throw new IOException("No resource " + name);
            }
            Files.copy(in, Paths.get(dir, name), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static boolean copyFile(final File source, final File target) {
        try {
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            FileLogger.logException("Cannot copy " + source + " to " + target, e);
            return false;
        }
    }

    /** A stable id of this machine, from /etc/machine-id or else the host name; null if neither is known. */
    public static UUID deviceUuid() {
        try {
            var id = Files.readString(Paths.get("/etc/machine-id")).trim();
            if (!id.isEmpty()) {
                return UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // fall back to the host name
        }
        try {
            return UUID.nameUUIDFromBytes(InetAddress.getLocalHost().getHostName().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
    }

    public static String timestamp() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    /** Scales a size given at 96 DPI to the device's DPI. */
    public static int scaleSize(final Device device, final int size) {
        return Math.round(size * device.getDPI().x / 96f);
    }

    public static int toPixels(final Device device, final int size) {
        return scaleSize(device, size);
    }

    public static Point scalePoint(final Device device, final Point point) {
        return new Point(scaleSize(device, point.x), scaleSize(device, point.y));
    }

    /** Distance from the point to the nearest point of the rectangle, 0 inside it. */
    public static double distance(final int x, final int y, final Rectangle r) {
        int dx = Math.max(Math.max(r.x - x, 0), x - (r.x + r.width));
        int dy = Math.max(Math.max(r.y - y, 0), y - (r.y + r.height));
        return Math.hypot(dx, dy);
    }

    public static boolean isArm() {
        var arch = System.getProperty("os.arch");
        return arch.startsWith("aarch") || arch.startsWith("arm");
    }

    /** The button style of the message dialog's single button. */
    public static int getMaxChunkSize() {
        return SWT.PUSH;
    }

    /** Downloads url into file, reporting the percentage of size received; false on failure. */
    public static boolean downloadFile(final long size, final String url, final File file,
            final ProgressListener listener) {
        try (var in = new URL(url).openStream(); var out = Files.newOutputStream(file.toPath())) {
            var buffer = new byte[8192];
            long total = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                total += n;
                if (size > 0) {
                    listener.progress((int) (total * 100 / size));
                }
            }
            return true;
        } catch (IOException e) {
            FileLogger.logException("Cannot download " + url, e);
            return false;
        }
    }

    /** A text resource on the classpath, "" when there is none. */
    public static String loadConfigResource(final String name) {
        if (isBlank(name)) {
            return "";
        }
        try (InputStream in = CommonUtils.class.getResourceAsStream("/" + name)) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            FileLogger.logException("Cannot read " + name, e);
            return "";
        }
    }

    public static String localize(final String text) {
        return text;
    }

    public static String scrambleText(final String text) {
        return text;
    }

    public static byte[] textToBytes(final String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static String bytesToText(final byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
