/*
 * Calling a() loads the settings from loadSocksConfig and shows them in a SettingsPanel on the
 * settings shell.
 */
package tw.torrevex.macos;

final class HistoryAction extends org.mihalis.opal.utils.g {
    @Override
    public final void a() {
        UserSettings synonymWords = AppSettings.getInstance().loadSocksConfig();
        new SettingsPanel(SettingsApp.getShell(), synonymWords).show();
    }
}
