/*
 * Opens a progress dialog for importing Google contact names, then does the reading on a separate
 * thread that is handed the dialog.
 */
package tw.torrevex.macos;

import org.eclipse.swt.widgets.Display;

final class ImportContactsAction extends org.mihalis.opal.utils.g {
    private Display owner;

    ImportContactsAction(Display parent) {
        super();
        owner = parent;
    }

    @Override
    public final void a() {
        MessageDialog dialog = new MessageDialog(SettingsApp.getShell(), 67616, MessageLevel.INFO,
                "匯入Google聯絡人姓名", "讀取聯絡人...");
        owner.asyncExec(dialog::open);
        // The import runs on its own thread, so the display thread stays free to open and run the
        // dialog queued just above.
        new Thread(() -> SettingsApp.importContacts(dialog)).start();
    }
}
