package org.mihalis.opal.b.b;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.mihalis.opal.utils.g;

/** Stands in for the Opal button: runs its action when pressed, and its second one on a secondary click. */
public final class b_2 extends t {
    private final String text;
    private final g action;
    private final g secondAction;

    public b_2(String text, g action) {
        this(text, action, (g) null);
    }

    public b_2(String text, g action, int alignment) {
        this(text, action, (g) null);
        this.alignment = alignment;
    }

    public b_2(String text, g action, g secondAction) {
        this.text = text;
        this.action = action;
        this.secondAction = secondAction;
    }

    @Override
    protected Control build(Composite parent) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        button.addListener(SWT.Selection, e -> action.a());
        if (secondAction != null) {
            button.addListener(SWT.MenuDetect, e -> secondAction.a());
        }
        control = button;
        return button;
    }
}
