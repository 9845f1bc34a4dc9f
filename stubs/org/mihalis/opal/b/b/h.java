package org.mihalis.opal.b.b;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Label;

/** Stands in for the Opal font chooser: shows the key's FontData and changes it through the font dialog. */
public final class h extends t {
    private final String label;
    private final String key;

    public h(String label, String key) {
        this.label = label;
        this.key = key;
    }

    private static String describe(Object font) {
        return font instanceof FontData ? ((FontData) font).getName() + " " + ((FontData) font).getHeight() : "";
    }

    @Override
    protected Control build(Composite parent) {
        Composite cell = labelled(parent, label, 3);
        Label name = new Label(cell, SWT.NONE);
        name.setText(describe(window.a(key)));
        Button button = new Button(cell, SWT.PUSH);
        button.setText("...");
        button.addListener(SWT.Selection, e -> {
            FontDialog dialog = new FontDialog(button.getShell());
            if (window.a(key) instanceof FontData) {
                dialog.setFontList(new FontData[] {(FontData) window.a(key)});
            }
            FontData chosen = dialog.open();
            if (chosen != null) {
                window.set(key, chosen);
                name.setText(describe(chosen));
                cell.layout();
            }
        });
        control = cell;
        return cell;
    }
}
