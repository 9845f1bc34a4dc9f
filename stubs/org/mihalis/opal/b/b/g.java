package org.mihalis.opal.b.b;

import org.eclipse.swt.graphics.Image;

/** Stands in for an Opal combo item with an image: its name is the value it gives the key. */
public final class g {
    final String name;
    final Image image;

    public g(String name, Image image) {
        this.name = name;
        this.image = image;
    }
}
