package tw.torrevex.macos;

import org.eclipse.swt.widgets.Display;

/** The status row's button: signs out, as ContactEmailListener does on the sign-in button. */
final class ContactsLoadAction extends ContactEmailListener {
    ContactsLoadAction(org.mihalis.opal.b.e panel, Display parent) {
        super(panel, parent);
    }
}
