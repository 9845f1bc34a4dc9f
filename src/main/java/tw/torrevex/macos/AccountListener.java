package tw.torrevex.macos;

final class AccountListener extends org.mihalis.opal.utils.g {
    private org.mihalis.opal.b.e panel;

    AccountListener(org.mihalis.opal.b.e parent) {
        super();
        panel = parent;
    }

    @Override
    public final void a() {
        // sign in away from the UI thread; a failure enables the button again
        SettingsApp.signInButton.a(false);
        new Thread(() -> SettingsApp.handleSignIn(panel)).start();
    }
}
