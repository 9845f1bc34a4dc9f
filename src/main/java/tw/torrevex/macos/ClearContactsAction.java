/*
 * Hands a() straight to SettingsApp.deleteContacts and keeps no state of its own.
 */
package tw.torrevex.macos;

final class ClearContactsAction extends org.mihalis.opal.utils.g {
    @Override
    public final void a() {
        SettingsApp.deleteContacts();
    }
}
