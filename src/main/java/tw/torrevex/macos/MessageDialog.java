/*
 * An SWT dialog that shows an optional system icon next to wrapped message text, with an OK button
 * below, centred over the parent shell. The button starts disabled. A caller opens the dialog, can
 * change the text from any thread with setMessage, and then calls finish. finish enables the
 * button and blocks in an event loop until the user closes the shell. Text changes go through one
 * reusable ProgressTextThread runnable, which runs synchronously on the display thread.
 */
package tw.torrevex.macos;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public final class MessageDialog extends Dialog {
    /**
     * Package-visible so DialogCloseListener can close it.
     */
    final Shell shell;
    @SuppressWarnings("FieldCanBeLocal")
    private final Display display;
    /**
     * Package-visible so ProgressTextThread can set its text.
     */
    final Label messageLabel;
    @SuppressWarnings("FieldCanBeLocal")
    private final Button okButton;

    @SuppressWarnings("ConstantConditions")
    public MessageDialog(Shell parentShell, int style, MessageLevel level, String header, String message) {
        // The same style value is given to the Shell created below.
        super(parentShell, 67616);

        display = getParent().getDisplay();

        Image icon = null;
        // NONE leaves the icon null. The message label then spans the shell with wider side
        // margins.
        switch (level) {
            case INFO:
                icon = display.getSystemImage(2);
                break;

            case WARNING:
                icon = display.getSystemImage(8);
                break;

            case ERROR:
                icon = display.getSystemImage(1);
                break;
        }

        shell = new Shell(getParent(), 67616);
        // The window is 360 by 160 units, converted for this display by scale(). The centring
        // below also uses this converted size.
        Point windowSize = new Point(scale(360), scale(160));
        shell.setSize(windowSize);
        shell.setText(header);
        shell.setLayout(new FormLayout());

        Label iconLabel = null;
        if (icon != null) {
            iconLabel = new Label(shell, SWT.NONE);
            FormData formData = new FormData();
            formData.top = new FormAttachment(0, scale(10));
            formData.left = new FormAttachment(0, scale(10));
            iconLabel.setLayoutData(formData);
            iconLabel.setImage(icon);
            iconLabel.setSize(new Point(scale(96), scale(96)));
        }

        messageLabel = new Label(shell, SWT.WRAP);
        FormData labelFormData = new FormData();
        labelFormData.top = new FormAttachment(0, scale(20));
        if (icon != null) {
            // Sits 10 scaled units right of the icon. iconLabel is not null here because it was
            // created under the same icon != null test.
            labelFormData.left = new FormAttachment(iconLabel, scale(10));
            labelFormData.right = new FormAttachment(100, scale(-10));
        } else {
            labelFormData.left = new FormAttachment(0, scale(15));
            labelFormData.right = new FormAttachment(100, scale(-15));
        }

        messageLabel.setLayoutData(labelFormData);
        messageLabel.setText(message);

        okButton = new Button(shell, CommonUtils.getMaxChunkSize());
        // Pressing OK closes the shell, which ends the loop in finish.
        okButton.addSelectionListener(new DialogCloseListener(this));

        // Set only after the button exists because it attaches to the button. The label then fills
        // the space from its top margin down to 10 units above the button.
        labelFormData.bottom = new FormAttachment(okButton, scale(-10));

        FormData buttonFormData = new FormData();
        buttonFormData.bottom = new FormAttachment(100, scale(-10));
        // Left and right sit 35 units either side of the horizontal middle, which gives a centred
        // button 70 units wide.
        buttonFormData.left = new FormAttachment(50, scale(-35));
        buttonFormData.right = new FormAttachment(50, scale(35));
        okButton.setLayoutData(buttonFormData);

        okButton.setText("");
        // Stays disabled until finish is called.
        okButton.setEnabled(false);

        // center the dialog over the parent shell
        Rectangle bounds = getParent().getBounds();
        // For example, a parent at x 100 that is 800 wide, with a 360-wide window, gives x = 100 +
        // (800 - 360) / 2 = 320. The y position is worked out the same way.
        int x = bounds.x + (bounds.width - windowSize.x) / 2;
        int y = bounds.y + (bounds.height - windowSize.y) / 2;
        this.shell.setLocation(x, y);
    }

    // -----------------------------------------------------------------------------------------------------------------
    private int scale(final int value) {
        // Every size and offset in the layout goes through here, so they all scale together for
        // this display.
        return CommonUtils.scaleSize(display, value);
    }

    // -----------------------------------------------------------------------------------------------------------------
    public final void finish() {
        // syncExec blocks the calling thread until this block ends, that is, until the shell is
        // disposed. Called on the UI thread, it runs the block directly.
        display.syncExec(() -> {
            okButton.setEnabled(true);

            // Opens the shell if open() was not called first, so finish on its own is enough to
            // show the dialog.
            if (!shell.isVisible()) {
                shell.open();
            }

            Display display = getParent().getDisplay();
            // Dispatches pending events, sleeps when there are none, and leaves once closing the
            // shell has disposed it.
            while (!shell.isDisposed()) {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            }
        });
    }

    // -----------------------------------------------------------------------------------------------------------------
    public final void setMessage(String message) {
        // The shared runnable's text is set first, then syncExec runs it on the UI thread and
        // waits. As a result, calls made one after another from one thread each show their text
        // before the next text replaces it.
        updateThread.setText(message);
        display.syncExec(updateThread);
    }

    // -----------------------------------------------------------------------------------------------------------------
    public final void open() {
        // Shows the dialog without blocking. layout then places the widgets according to their
        // FormData.
        shell.open();
        shell.layout();
    }

    // -----------------------------------------------------------------------------------------------------------------
    private final ProgressTextThread updateThread = new ProgressTextThread(this);
}
