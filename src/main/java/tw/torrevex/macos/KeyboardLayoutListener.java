package tw.torrevex.macos;

/** The enabler of the full-form choice: it is open only while the keyboard layout is the 26-key one. */
final class KeyboardLayoutListener implements org.mihalis.opal.b.a {
    private final String key;
    private final org.mihalis.opal.b.i preferences;
    private final org.mihalis.opal.b.b.t widget;

    KeyboardLayoutListener(String key, org.mihalis.opal.b.i preferences, org.mihalis.opal.b.b.t widget) {
        this.key = key;
        this.preferences = preferences;
        this.widget = widget;
    }

    @Override
    public void a() {
        widget.a("倚天26鍵（忘形26鍵）".equals(preferences.a(key)));
    }
}
