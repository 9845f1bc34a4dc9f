package org.mihalis.opal.b.b;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/** Stands in for the Opal image area. */
public final class j extends t {
    private final Image image;

    public j(Image image) {
        this.image = image;
    }

    @Override
    protected Control build(Composite parent) {
        Label label = new Label(parent, SWT.NONE);
        label.setImage(image);
        control = label;
        return label;
    }
}
