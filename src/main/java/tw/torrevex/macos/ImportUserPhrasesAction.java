/*
 * Keeps the Display it was built with and passes it to SettingsApp.importUserPhrasesDb whenever
 * a() runs.
 */
package tw.torrevex.macos;

import org.eclipse.swt.widgets.Display;

final class ImportUserPhrasesAction extends org.mihalis.opal.utils.g {
    private Display owner;

    ImportUserPhrasesAction(Display parent) {
        super();
        owner = parent;
    }

    @Override
    public final void a() {
        SettingsApp.importUserPhrasesDb(owner);
    }
}
