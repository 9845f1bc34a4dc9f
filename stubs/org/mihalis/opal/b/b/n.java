package org.mihalis.opal.b.b;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;

/** Stands in for the Opal slider: an Integer value of the key between min and max, shown beside. */
public final class n extends t {
    private final String label;
    private final String key;
    private final int min;
    private final int max;
    private final int increment;

    public n(String label, String key, int min, int max, int increment, int alignment) {
        this.label = label;
        this.key = key;
        this.min = min;
        this.max = max;
        this.increment = increment;
        this.alignment = alignment;
    }

    @Override
    protected Control build(Composite parent) {
        Composite cell = labelled(parent, label, 3);
        Scale scale = new Scale(cell, SWT.HORIZONTAL);
        scale.setMaximum(max);
        scale.setMinimum(min);
        scale.setPageIncrement(increment);
        Label value = new Label(cell, SWT.NONE);
        if (window.a(key) instanceof Integer) {
            scale.setSelection((Integer) window.a(key));
        }
        value.setText(String.valueOf(scale.getSelection()));
        scale.addListener(SWT.Selection, e -> {
            window.set(key, scale.getSelection());
            value.setText(String.valueOf(scale.getSelection()));
            cell.layout();
        });
        control = scale;
        return cell;
    }
}
