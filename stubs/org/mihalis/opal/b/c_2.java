package org.mihalis.opal.b;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/** Stands in for the Opal row: widgets side by side in one line of a tab. */
public final class c_2 extends org.mihalis.opal.b.b.t {
    private final List<org.mihalis.opal.b.b.t> widgets = new ArrayList<>();

    public void a(org.mihalis.opal.b.b.t widget) {
        widgets.add(widget);
    }

    @Override
    protected Control build(Composite parent) {
        Composite row = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(Math.max(1, widgets.size()), false);
        layout.marginWidth = 0;
        row.setLayout(layout);
        for (org.mihalis.opal.b.b.t widget : widgets) {
            widget.place(row, window);
        }
        control = row;
        return row;
    }

    @Override
    public void update() {
        super.update();
        for (org.mihalis.opal.b.b.t widget : widgets) {
            widget.update();
        }
    }
}
