/*
 * Checks that SettingsApp's licence query, pointed through socks.json at a local
 * LicenseServerStub, writes license.dat with the type and state the server reports. start writes
 * an accounts file with two accounts whose start times are relative to now, runs the server on a
 * free port and saves its host and port with saveSocksConfig. query loads them back, sets
 * SettingsApp's private serverHost and serverPortText by reflection and then invokes the private
 * queryLicense. Each test then reads the licence back through AppSettings.
 */
package tw.torrevex.macos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import tw.torrevex.stub.LicenseServerStub;

/** S3: the settings app's own licence query against the stand-in named in socks.json writes license.dat. */
public class LicenceQueryTest {
    private static LicenseServerStub server;

    @BeforeClass
    public static void start() throws Exception {
        Path home = Files.createTempDirectory("licence");
        System.setProperty("user.home", home.toString());
        Path accounts = home.resolve("accounts.properties");
        Instant now = Instant.now();
        Files.writeString(accounts, "macos|old@example.com=" + now.minus(Duration.ofDays(10)).plusSeconds(1800)
                + "\nmacos|gone@example.com=" + now.minus(Duration.ofDays(30)) + "\n");
        server = new LicenseServerStub(0, accounts);
        new Thread(server).start();

        UserSettings socks = new UserSettings();
        socks.licenseServerHost = "127.0.0.1";
        socks.licenseServerPort = String.valueOf(server.getPort());
        AppSettings.getInstance().saveSocksConfig(socks);
    }

    @AfterClass
    public static void stop() {
        server.close();
    }

    /** As SettingsApp.main does: server from socks.json, then queryLicense. */
    private static int query(String account) throws Exception {
        UserSettings socks = AppSettings.getInstance().loadSocksConfig();
        // The host comes back from getHint and the port from getNotes, and each is copied into the
        // SettingsApp field of that name.
        for (String[] f : new String[][] {{"serverHost", socks.getHint()}, {"serverPortText", socks.getNotes()}}) {
            Field field = SettingsApp.class.getDeclaredField(f[0]);
            field.setAccessible(true);
            field.set(null, f[1]);
        }
        UserInfo userInfo = new UserInfo();
        userInfo.userAccount = account;
        Method query = SettingsApp.class.getDeclaredMethod("queryLicense", AppSettings.class, int.class, UserInfo.class);
        query.setAccessible(true);
        List<?> response = (List<?>) query.invoke(null, AppSettings.getInstance(), 0, userInfo);
        // The second element is the licence type: 1 for the account still in trial, 2 for the one
        // whose trial has ended.
        return (int) response.get(1);
    }

    @Test
    public void trialFromStandInIsWrittenWithItsStartDate() throws Exception {
        assertEquals(1, query("old@example.com"));
        AppSettings settings = AppSettings.getInstance();
        settings.readLicense();
        assertFalse(settings.isLicenseExpired());
        assertEquals(1, settings.getLicenseType());
        assertEquals("old@example.com", settings.getLicensee());
        // Only the leading day count of the remaining-time text is checked.
        assertTrue(settings.getRemainingTimeText(), settings.getRemainingTimeText().startsWith("18 天"));
    }

    @Test
    public void trialOverAtStandInWritesExpiredLicence() throws Exception {
        assertEquals(2, query("gone@example.com"));
        AppSettings.getInstance().readLicense();
        // The licence file is written even when the trial has ended; it then reads as expired.
        assertTrue(AppSettings.licenseFileExists());
        assertTrue(AppSettings.getInstance().isLicenseExpired());
    }
}
