package org.mihalis.opal.b;

/** Stands in for the Opal enabler: told of every change of the window's values, it enables or disables its widget. */
public interface a {
    void a();
}
