/*
 * Closes the owning MessageDialog's shell when its OK button is selected. MessageDialog registers
 * this listener on that button, and closing the shell ends the event loop that
 * MessageDialog.finish runs until the shell is disposed.
 */
package tw.torrevex.macos;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class DialogCloseListener extends SelectionAdapter {
    private MessageDialog owner;

    // -----------------------------------------------------------------------------------------------------------------
    DialogCloseListener(MessageDialog parent) {
        super();
        owner = parent;
    }

    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public final void widgetSelected(SelectionEvent event) {
        owner.shell.close();
    }
}
