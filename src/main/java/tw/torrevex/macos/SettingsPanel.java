/*
 * Builds a modal dialog that shows the fields of one UserSettings object. On OK, the edits are
 * written back into that same object, it is passed to AppSettings.saveSocksConfig, and the dialog
 * closes. show() packs and opens the dialog, then runs its own event loop until the shell is
 * disposed. Closing the dialog without OK leaves the object unchanged.
 */
package tw.torrevex.macos;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/** The proxy dialog: edits what socks.json holds and saves it; AppSettings applies it at the next start. */
final class SettingsPanel {
    private final UserSettings settings;
    final Shell shell;
    final Button socksEnabled;
    final Combo socksVersion;
    final Text socksHost;
    final Text socksPort;
    final Button socksAuth;
    final Text socksUser;
    final Text socksPassword;
    final Text licenseServerHost;
    final Text licenseServerPort;
    final Button okButton;

    SettingsPanel(Shell parent, UserSettings settings) {
        this.settings = settings;
        // APPLICATION_MODAL keeps the other windows of the application from taking input while the
        // dialog is open.
        shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        shell.setText("代理伺服器設定");
        // Two columns. Each label and its field fill one row, and check buttons span both columns,
        // so the order of the calls below is the order of the rows.
        shell.setLayout(new GridLayout(2, false));
        socksEnabled = check("使用SOCKS代理伺服器", settings.socksEnabled);
        socksVersion = new Combo(label("SOCKS版本"), SWT.READ_ONLY);
        socksVersion.setItems("4", "5");
        socksVersion.setText(settings.socksVersion);
        socksHost = text("代理伺服器", settings.socksHost, SWT.NONE);
        socksPort = text("連接埠", settings.socksPort, SWT.NONE);
        socksAuth = check("需要帳號密碼", settings.socksAuth);
        socksUser = text("帳號", settings.socksUser, SWT.NONE);
        socksPassword = text("密碼", settings.socksPassword, SWT.PASSWORD);
        licenseServerHost = text("授權伺服器", settings.licenseServerHost, SWT.NONE);
        licenseServerPort = text("授權伺服器連接埠", settings.licenseServerPort, SWT.NONE);
        // The note that changes take effect at the next start sits in the left column, beside the
        // OK button.
        new Label(shell, SWT.NONE).setText("下次啟動時生效");
        okButton = new Button(shell, SWT.PUSH);
        okButton.setText("確定");
        okButton.addListener(SWT.Selection, e -> save());
        // As the default button, OK is also pressed by Return, which runs save().
        shell.setDefaultButton(okButton);
    }

    private Button check(String text, boolean selected) {
        Button button = new Button(shell, SWT.CHECK);
        button.setText(text);
        button.setSelection(selected);
        button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        return button;
    }

    /**
     * Adds the label as the next grid cell and returns the shell. The caller then makes its widget
     * the very next cell, right beside the label.
     */
    private Shell label(String text) {
        new Label(shell, SWT.NONE).setText(text);
        return shell;
    }

    private Text text(String label, String value, int style) {
        Text text = new Text(label(label), SWT.BORDER | style);
        // Text cannot show null, so a null setting is shown as empty.
        text.setText(value == null ? "" : value);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        return text;
    }

    /**
     * Host and port fields are trimmed. User name and password are taken exactly as typed. The
     * fields are assigned before saveSocksConfig, so what gets saved is the edited object.
     */
    private void save() {
        settings.socksEnabled = socksEnabled.getSelection();
        settings.socksVersion = socksVersion.getText();
        settings.socksHost = socksHost.getText().trim();
        settings.socksPort = socksPort.getText().trim();
        settings.socksAuth = socksAuth.getSelection();
        settings.socksUser = socksUser.getText();
        settings.socksPassword = socksPassword.getText();
        settings.licenseServerHost = licenseServerHost.getText().trim();
        settings.licenseServerPort = licenseServerPort.getText().trim();
        AppSettings.getInstance().saveSocksConfig(settings);
        // Closing disposes the shell, which ends the loop in show().
        shell.close();
    }

    /**
     * Blocks the caller until the shell is disposed, whether by OK or by the title-bar close.
     */
    void show() {
        shell.pack();
        shell.open();
        Display display = shell.getDisplay();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }
}
