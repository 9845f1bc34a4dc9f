package org.mihalis.opal.b.b;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/** Stands in for the Opal text field with a callback: each change is the key's value and is handed to a(value). */
public abstract class q extends t {
    private final String key;
    private final String label;

    public q(String key, String label) {
        this.key = key;
        this.label = label;
    }

    public abstract void a(Object value);

    @Override
    protected Control build(Composite parent) {
        Composite cell = labelled(parent, label, 2);
        Text text = new Text(cell, SWT.BORDER);
        text.setText(window.a(key) == null ? "" : String.valueOf(window.a(key)));
        text.addListener(SWT.Modify, e -> {
            window.set(key, text.getText());
            a(text.getText());
        });
        control = text;
        return cell;
    }
}
