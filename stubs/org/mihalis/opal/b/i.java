package org.mihalis.opal.b;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Stands in for the Opal preference window: a row of tabs (image and title) over the page of the
 * chosen tab, and OK / Cancel. The widgets edit the values map, key by key.
 */
public final class i {
    private final Map<String, Object> values;
    private final Shell shell;
    private final ToolBar bar;
    private final Composite pages;
    private final List<e> tabs = new ArrayList<>();
    private boolean ok;

    private i(Shell parent, Map<String, Object> values) {
        this.values = values;
        int style = SWT.DIALOG_TRIM | SWT.RESIZE;
        shell = parent == null ? new Shell(Display.getDefault(), style) : new Shell(parent, style);
        shell.setLayout(new GridLayout(1, false));
        bar = new ToolBar(shell, SWT.FLAT);
        pages = new Composite(shell, SWT.NONE);
        pages.setLayout(new StackLayout());
        pages.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        Composite buttons = new Composite(shell, SWT.NONE);
        buttons.setLayout(new RowLayout());
        buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        Button cancel = new Button(buttons, SWT.PUSH);
        cancel.setText("Cancel");
        cancel.addListener(SWT.Selection, e -> shell.close());
        Button okButton = new Button(buttons, SWT.PUSH);
        okButton.setText("OK");
        okButton.addListener(SWT.Selection, e -> {
            ok = true;
            shell.close();
        });
        shell.setDefaultButton(okButton);
    }

    public static i a(Shell parent, Map<String, Object> values) {
        return new i(parent, values);
    }

    /** The window's icon. */
    public void a(Image icon) {
        shell.setImage(icon);
    }

    /** Adds a tab with its image (and its image while pointed at) and title. */
    public e a(Image image, Image selectedImage, String title) {
        Composite page = new Composite(pages, SWT.NONE);
        page.setLayout(new GridLayout(1, false));
        e tab = new e(this, page);
        ToolItem item = new ToolItem(bar, SWT.RADIO);
        item.setImage(image);
        item.setHotImage(selectedImage);
        item.setText(title);
        item.addListener(SWT.Selection, ev -> {
            ((StackLayout) pages.getLayout()).topControl = page;
            pages.layout();
        });
        if (tabs.isEmpty()) {
            item.setSelection(true);
            ((StackLayout) pages.getLayout()).topControl = page;
        }
        tabs.add(tab);
        return tab;
    }

    /** Shows the window at size until it is closed; true when it was closed with OK. */
    public boolean a(Point size) {
        for (e tab : tabs) {
            tab.b();
        }
        shell.setSize(size);
        shell.open();
        Display display = shell.getDisplay();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return ok;
    }

    /** The value of key. */
    public Object a(String key) {
        return values.get(key);
    }

    /** Brings the window to the front; from any thread. */
    public void b() {
        shell.getDisplay().asyncExec(() -> {
            if (!shell.isDisposed()) {
                shell.setVisible(true);
                shell.setMinimized(false);
                shell.forceActive();
            }
        });
    }

    public Shell c() {
        return shell;
    }

    /** A widget's edit: the new value of key; the enablers are asked again. */
    public void set(String key, Object value) {
        values.put(key, value);
        update();
    }

    void update() {
        for (e tab : tabs) {
            tab.update();
        }
    }
}
