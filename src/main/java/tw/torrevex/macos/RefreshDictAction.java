/*
 * Keeps the Display it was built with and passes it to SettingsApp.importUserPhrasesFromText
 * whenever a() runs.
 */
package tw.torrevex.macos;

import org.eclipse.swt.widgets.Display;

final class RefreshDictAction extends org.mihalis.opal.utils.g {
    private Display owner;

    RefreshDictAction(Display parent) {
        super();
        owner = parent;
    }

    @Override
    public final void a() {
        SettingsApp.importUserPhrasesFromText(owner);
    }
}
