package org.mihalis.opal.b;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/** Stands in for an Opal preference tab: its widgets, top to bottom. */
public final class e {
    private final i window;
    private final Composite page;
    private final List<org.mihalis.opal.b.b.t> widgets = new ArrayList<>();

    e(i window, Composite page) {
        this.window = window;
        this.page = page;
    }

    public void a(org.mihalis.opal.b.b.t widget) {
        widgets.add(widget);
    }

    /** Takes all widgets away. */
    public void a() {
        widgets.clear();
        for (Control child : page.getChildren()) {
            child.dispose();
        }
    }

    /** Lays the widgets out anew. */
    public void b() {
        for (Control child : page.getChildren()) {
            child.dispose();
        }
        for (org.mihalis.opal.b.b.t widget : widgets) {
            widget.place(page, window);
        }
        window.update();
        page.layout(true, true);
    }

    void update() {
        for (org.mihalis.opal.b.b.t widget : widgets) {
            widget.update();
        }
    }
}
