/*
 * Keeps the Display given at construction and, each time a() is called, passes it to
 * SettingsApp.refreshUserPhrases.
 */
package tw.torrevex.macos;

import org.eclipse.swt.widgets.Display;

final class SettingsAction3 extends org.mihalis.opal.utils.g {
    // -----------------------------------------------------------------------------------------------------------------
    private Display owner;

    SettingsAction3(Display parent) {
        super();
        owner = parent;
    }

    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public final void a() {
        // Uses the same Display on every call. It is never replaced after construction.
        SettingsApp.refreshUserPhrases(owner);
    }
}
