/*
 * Handles a result text by comparing it with the expected code. Only on a match does it record a
 * license for the signed-in email, send the user's details as JSON in a single UDP datagram to the
 * settings server, and queue an update of progressDialog on the display thread. A mismatched or
 * null result does nothing at all. If the send fails, the error is logged and the dialog update
 * still runs.
 */
package tw.torrevex.macos;

import com.google.api.services.oauth2.model.Userinfo;
import com.google.gson.Gson;

import org.eclipse.swt.widgets.Display;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

final class LicenseRegisterTask extends org.mihalis.opal.b.b.q {
    private AppSettings callback;
    /**
     * This object is serialised and sent on a match. Its account field is changed only while it is
     * being serialised.
     */
    private UserInfo userSettings;
    private Userinfo userInfo;
    private String expectedCode;
    private Display shell;
    private org.mihalis.opal.b.e progressDialog;

    // -----------------------------------------------------------------------------------------------------------------
    LicenseRegisterTask(String id, String header, String code, AppSettings parent, Userinfo userInfo, UserInfo settings, Display shell, org.mihalis.opal.b.e progressDialog) {
        super(id, header);
        expectedCode = code;
        callback = parent;
        this.userInfo = userInfo;
        this.userSettings = settings;
        this.shell = shell;
        this.progressDialog = progressDialog;
    }

    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public final void a(Object result) {
        String resultText = (String) result;

        // Calling equals on expectedCode means a null result simply fails the comparison instead
        // of throwing.
        if (expectedCode.equals(resultText)) {
            callback.writeLicense(userInfo.getEmail(), null, 3);

            DatagramSocket sock = null;
            try {
                // The flag is set before serialising and stays set afterwards.
                userSettings.licenseRegisterRequest = true;

                Gson gson = SettingsApp.getGson();
                String UserAccount = userSettings.userAccount;
                // The "macos|" prefix goes only into the JSON copy and is removed straight after.
                // For example, "abc" is sent as "macos|abc" while userSettings keeps "abc".
                userSettings.userAccount = "macos|" + UserAccount;
                String json = gson.toJson(userSettings);
                userSettings.userAccount = UserAccount;
                InetAddress address = InetAddress.getByName(SettingsApp.getServerHost());

                SettingsApp.log("Send: " + json);
                byte[] buf = CommonUtils.textToBytes(json);

                DatagramPacket packet = new DatagramPacket(buf, buf.length, address, SettingsApp.getServerPort());
                sock = new DatagramSocket();
                // Sends one datagram and reads no reply. The finally block closes the socket
                // whether or not the send succeeded.
                sock.send(packet);
            } catch (IOException e) {
                SettingsApp.log(e.getMessage());
            } finally {
                if (sock != null) {
                    sock.close();
                }
            }

            // The fields are copied to locals for the lambda. finalShell and finalShell1 refer to
            // the same Display.
            Display finalShell = shell;
            org.mihalis.opal.b.e finalDialog = progressDialog;
            Display finalShell1 = shell;
            Userinfo finalUserInfo = userInfo;
            // asyncExec queues this block on the UI thread and returns at once, so a() itself does
            // not have to run on that thread.
            finalShell.asyncExec(() -> {
                finalDialog.a();
                SettingsApp.addStatusRow(finalShell1, finalDialog, finalUserInfo.getEmail());
                finalDialog.a(new org.mihalis.opal.b.b.k(CommonUtils.scrambleText(""))
                        .e(SettingsApp.scaleSize(5)));
                SettingsApp.addImportExportButtons(finalShell1, finalDialog);
                finalDialog.b();
            });
        }
    }
}
