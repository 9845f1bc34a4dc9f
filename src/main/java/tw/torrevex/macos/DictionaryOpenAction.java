package tw.torrevex.macos;

/** The sign-in view's proxy button: the same dialog as the licensed view's HistoryAction. */
final class DictionaryOpenAction extends org.mihalis.opal.utils.g {
    @Override
    public final void a() {
        new HistoryAction().a();
    }
}
