package org.mihalis.opal.b.b;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/** Stands in for the Opal separator: a line across the tab, or a title in bold. */
public final class p extends t {
    private final String title;

    public p() {
        this(null);
    }

    public p(String title) {
        this.title = title;
        alignment = 4;
        grab = true;
    }

    @Override
    protected Control build(Composite parent) {
        if (title == null) {
            control = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
            return control;
        }
        Label label = new Label(parent, SWT.NONE);
        label.setText(title);
        FontData data = label.getFont().getFontData()[0];
        Font bold = new Font(label.getDisplay(), data.getName(), data.getHeight(), SWT.BOLD);
        label.setFont(bold);
        label.addDisposeListener(e -> bold.dispose());
        control = label;
        return label;
    }
}
