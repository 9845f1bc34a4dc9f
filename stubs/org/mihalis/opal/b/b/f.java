package org.mihalis.opal.b.b;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/** Stands in for the Opal combo: one of its items is the key's value; an item with an image shows it beside. */
public final class f extends t {
    private final String label;
    private final String key;
    private final Object[] items;

    public f(String label, String key, int alignment, Object... items) {
        this.label = label;
        this.key = key;
        this.alignment = alignment;
        this.items = items;
    }

    private static Object valueOf(Object item) {
        return item instanceof g ? ((g) item).name : item;
    }

    @Override
    protected Control build(Composite parent) {
        Composite cell = labelled(parent, label, 3);
        Combo combo = new Combo(cell, SWT.READ_ONLY);
        Label swatch = new Label(cell, SWT.NONE);
        for (int i = 0; i < items.length; i++) {
            combo.add(String.valueOf(valueOf(items[i])));
            if (valueOf(items[i]).equals(window.a(key))) {
                combo.select(i);
            }
        }
        Runnable showImage = () -> {
            int i = combo.getSelectionIndex();
            swatch.setImage(i >= 0 && items[i] instanceof g ? ((g) items[i]).image : null);
            cell.layout();
        };
        showImage.run();
        combo.addListener(SWT.Selection, e -> {
            showImage.run();
            window.set(key, valueOf(items[combo.getSelectionIndex()]));
        });
        control = combo;
        return cell;
    }
}
