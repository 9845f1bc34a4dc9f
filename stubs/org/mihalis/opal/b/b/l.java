package org.mihalis.opal.b.b;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/** Stands in for the Opal radio group: one of its values is the key's value. */
public final class l extends t {
    private final String label;
    private final String key;
    private final Object[] values;

    public l(String label, String key, Object... values) {
        this.label = label;
        this.key = key;
        this.values = values;
    }

    @Override
    protected Control build(Composite parent) {
        Composite cell = labelled(parent, label, 2);
        Composite group = new Composite(cell, SWT.NONE);
        group.setLayout(new GridLayout(1, false));
        for (Object value : values) {
            Button radio = new Button(group, SWT.RADIO);
            radio.setText(String.valueOf(value));
            radio.setSelection(value.equals(window.a(key)));
            radio.addListener(SWT.Selection, e -> {
                if (radio.getSelection()) {
                    window.set(key, value);
                }
            });
        }
        control = group;
        return cell;
    }
}
