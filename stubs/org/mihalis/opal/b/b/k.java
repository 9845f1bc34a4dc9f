package org.mihalis.opal.b.b;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/** Stands in for the Opal label: a line of text. */
public final class k extends t {
    private final String text;

    public k(String text) {
        this.text = text;
    }

    public k(String text, int alignment) {
        this.text = text;
        this.alignment = alignment;
    }

    @Override
    protected Control build(Composite parent) {
        Label label = new Label(parent, SWT.WRAP);
        label.setText(text);
        control = label;
        return label;
    }
}
