package tw.torrevex.macos;

import org.eclipse.swt.widgets.Display;

/** Forgets the stored Google account (the e-mail signed in) and lays the sign-in section anew. */
class ContactEmailListener extends org.mihalis.opal.utils.g {
    private org.mihalis.opal.b.e panel;
    private Display owner;

    ContactEmailListener(org.mihalis.opal.b.e panel, Display parent) {
        super();
        this.panel = panel;
        owner = parent;
    }

    @Override
    public final void a() {
        GoogleServices.clearCredential();
        panel.a();
        SettingsApp.addSignInSection(owner, panel);
        panel.b();
    }
}
