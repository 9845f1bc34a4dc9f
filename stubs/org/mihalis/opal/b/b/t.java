package org.mihalis.opal.b.b;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Stands in for the Opal preference widget: one entry of a preference tab, laid out in the tab's
 * grid (width, height, indent, top margin, alignment 1-4 = beginning, center, end, fill), bound to
 * its key in the window's values and enabled or disabled by its enabler.
 */
public abstract class t {
    private static final int[] ALIGN = {SWT.BEGINNING, SWT.BEGINNING, SWT.CENTER, SWT.END, SWT.FILL};

    protected int alignment = 1;
    private int verticalAlignment = 2;
    private int width = SWT.DEFAULT;
    private int height = SWT.DEFAULT;
    private int indent;
    private int top;
    protected boolean grab;
    protected boolean fillVertical;
    private boolean enabled = true;
    private org.mihalis.opal.b.a enabler;
    /** The control that is sized and enabled; set by build. */
    protected Control control;
    protected org.mihalis.opal.b.i window;

    public t a(int top) {
        this.top = top;
        return this;
    }

    public t b(boolean grab) {
        this.grab = grab;
        return this;
    }

    public t c(int verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
        return this;
    }

    public t d(int height) {
        this.height = height;
        return this;
    }

    public t e(int indent) {
        this.indent = indent;
        return this;
    }

    public t f(int width) {
        this.width = width;
        return this;
    }

    public t a(org.mihalis.opal.b.a enabler) {
        this.enabler = enabler;
        return this;
    }

    public void a(boolean enabled) {
        this.enabled = enabled;
        if (control != null && !control.isDisposed()) {
            control.setEnabled(enabled);
        }
    }

    /** Makes the widget's controls in parent and answers the one that holds them. */
    protected abstract Control build(Composite parent);

    public void place(Composite parent, org.mihalis.opal.b.i window) {
        this.window = window;
        Control cell = build(parent);
        GridData data = new GridData(ALIGN[alignment], fillVertical ? SWT.FILL : ALIGN[verticalAlignment],
                grab, fillVertical);
        data.horizontalIndent = indent;
        data.verticalIndent = top;
        GridData size = cell == control ? data : new GridData();
        size.widthHint = width;
        size.heightHint = height;
        control.setLayoutData(size);
        cell.setLayoutData(data);
        control.setEnabled(enabled);
    }

    /** Asks the enabler again, after a change of the values. */
    public void update() {
        if (enabler != null) {
            enabler.a();
        }
    }

    /** A cell of the given columns with the widget's label in its first one. */
    protected static Composite labelled(Composite parent, String label, int columns) {
        Composite cell = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(columns, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        cell.setLayout(layout);
        new Label(cell, SWT.NONE).setText(label == null ? "" : label);
        return cell;
    }
}
