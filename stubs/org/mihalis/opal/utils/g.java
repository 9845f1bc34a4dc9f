package org.mihalis.opal.utils;

/** Stands in for the Opal action: what a preference-window button runs when it is pressed. */
public abstract class g {
    public abstract void a();
}
