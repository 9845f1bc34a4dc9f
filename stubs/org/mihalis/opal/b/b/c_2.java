package org.mihalis.opal.b.b;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/** Stands in for the Opal checkbox: a Boolean value of the key. */
public final class c_2 extends t {
    private final String label;
    private final String key;

    public c_2(String label, String key) {
        this.label = label;
        this.key = key;
    }

    @Override
    protected Control build(Composite parent) {
        Button check = new Button(parent, SWT.CHECK);
        check.setText(label);
        check.setSelection(Boolean.TRUE.equals(window.a(key)));
        check.addListener(SWT.Selection, e -> window.set(key, check.getSelection()));
        control = check;
        return check;
    }
}
