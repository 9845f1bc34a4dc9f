/*
 * Checks the licence rules through AppSettings after a licence record is written the way the
 * settings app writes it. The class hook points user.home at a temporary directory once, so every
 * test in the class uses the same application support directory. trialStarted writes a licence
 * whose start lies the given number of hours in the past, reads it back, and returns the shared
 * AppSettings instance. The tests then check expiry, the remaining time text and verifyLicense.
 * The last test overwrites part of preferences.dat and expects the load to fail and no licence
 * file to remain.
 */
package tw.torrevex.macos;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/** The licence rules behind C3h, through AppSettings as the settings app writes them after the server's answer. */
public class LicenceRulesTest {
    /**
     * One hour in milliseconds, so an hour count times HOUR can be subtracted from
     * System.currentTimeMillis().
     */
    private static final long HOUR = 3600L * 1000;
    private static Path dir;

    @BeforeClass
    public static void home() throws IOException {
        Path home = Files.createTempDirectory("rules");
        // user.home is set before the service is asked for its directory, and dir is read only
        // after that.
        System.setProperty("user.home", home.toString());
        dir = Path.of(TorrevexService.getInstance().getApplicationSupportDirectory());
    }

    private static AppSettings trialStarted(long hoursAgo, int level) {
        AppSettings settings = AppSettings.getInstance();
        // The start date is hoursAgo hours before now, and the level is passed through unchanged.
        settings.writeLicense("a@example.com", new Date(System.currentTimeMillis() - hoursAgo * HOUR), level);
        settings.readLicense();
        return settings;
    }

    @Test
    public void trialRunsForTwentyEightDays() {
        // A start 26 days and 12 hours ago leaves 1.5 days of a 28-day trial, so the text begins
        // with "1 天".
        AppSettings settings = trialStarted(26 * 24 + 12, 1);
        assertFalse(settings.isLicenseExpired());
        assertTrue(settings.getRemainingTimeText(), settings.getRemainingTimeText().startsWith("1 天"));
        // One hour past 28 days, so the trial has expired and there is no remaining time text.
        settings = trialStarted(28 * 24 + 1, 1);
        assertTrue(settings.isLicenseExpired());
        assertNull(settings.getRemainingTimeText());
    }

    @Test
    public void expiredTypeAndTrialAreNoLicence() {
        // Level 2 counts as expired even with a start of now, and a fresh level-1 trial does not
        // pass verifyLicense.
        assertTrue(trialStarted(0, 2).isLicenseExpired());
        assertFalse(trialStarted(0, 1).verifyLicense());
    }

    @Test
    public void licenceOfAnotherMachineIsDropped() throws IOException {
        AppSettings settings = trialStarted(0, 1);
        try (RandomAccessFile prefs = new RandomAccessFile(dir.resolve("preferences.dat").toFile(), "rw")) {
            // Replaces the eight bytes at offset 8 of the preferences file with an arbitrary long.
            prefs.seek(8);
            prefs.writeLong(0x0123456789abcdefL);
        }
        try {
            settings.loadPreferences();
            fail("preferences of another machine were read");
        } catch (IOException expected) {
            // The failed load must also leave no licence file behind.
            assertFalse(AppSettings.licenseFileExists());
        }
    }
}
