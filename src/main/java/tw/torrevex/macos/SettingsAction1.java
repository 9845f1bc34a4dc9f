/*
 * Keeps a Display and, each time a() is called, passes it to SettingsApp.rerunWithAdmin.
 */
package tw.torrevex.macos;

import org.eclipse.swt.widgets.Display;

final class SettingsAction1 extends org.mihalis.opal.utils.g {
    private Display owner;

    SettingsAction1(Display parent) {
        super();
        owner = parent;
    }

    @Override
    public final void a() {
        SettingsApp.rerunWithAdmin(owner);
    }
}
