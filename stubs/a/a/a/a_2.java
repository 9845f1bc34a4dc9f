package a.a.a;

/** Stands in for JUnique's AlreadyLockedException: another process holds the lock of this id. */
public class a_2 extends Exception {
    public a_2(String id) {
        super(id);
    }
}
