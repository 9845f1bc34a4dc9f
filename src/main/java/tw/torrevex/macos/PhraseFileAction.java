/*
 * Keeps the Display it was built with and passes it to SettingsApp.importAndroidUserPhrases
 * whenever a() runs.
 */
package tw.torrevex.macos;

import org.eclipse.swt.widgets.Display;

final class PhraseFileAction extends org.mihalis.opal.utils.g {
    private Display owner;

    PhraseFileAction(Display parent) {
        super();
        owner = parent;
    }

    @Override
    public final void a() {
        SettingsApp.importAndroidUserPhrases(owner);
    }
}
