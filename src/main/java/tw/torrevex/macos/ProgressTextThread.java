/*
 * Runnable that puts the most recent setText value into MessageDialog's message label. It extends
 * Thread, but MessageDialog only passes it to Display.syncExec, so run executes on the UI thread,
 * where SWT allows the label to change. Calling run before any setText hands null to the label,
 * which SWT rejects.
 */
package tw.torrevex.macos;

final class ProgressTextThread extends Thread {
    private MessageDialog owner;
    private String text;

    // -----------------------------------------------------------------------------------------------------------------
    ProgressTextThread(MessageDialog parent) {
        super();
        owner = parent;
    }

    // -----------------------------------------------------------------------------------------------------------------
    public final void setText(String message) {
        text = message;
    }

    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public final void run() {
        owner.messageLabel.setText(text);
    }
}
