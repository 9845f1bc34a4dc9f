/*
 * Keeps the Display it was built with and hands it to SettingsApp.exportUserPhrasesDb whenever a()
 * runs.
 */
package tw.torrevex.macos;

import org.eclipse.swt.widgets.Display;

final class ExportUserPhrasesAction extends org.mihalis.opal.utils.g {
    private Display owner;

    ExportUserPhrasesAction(Display parent) {
        super();
        owner = parent;
    }

    @Override
    public final void a() {
        SettingsApp.exportUserPhrasesDb(owner);
    }
}
