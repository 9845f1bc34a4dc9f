package org.mihalis.opal.b.b;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/** Stands in for the Opal text area: read-only text filling the rest of the tab (an HTML page without its tags). */
public final class a_2 extends t {
    private final String text;

    public a_2(String text) {
        this.text = text;
        alignment = 4;
        grab = true;
        fillVertical = true;
    }

    @Override
    protected Control build(Composite parent) {
        Text area = new Text(parent, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.READ_ONLY | SWT.BORDER);
        area.setText(text.replaceAll("<[^>]*>", ""));
        control = area;
        return area;
    }
}
