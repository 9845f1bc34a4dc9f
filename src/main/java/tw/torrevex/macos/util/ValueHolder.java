package tw.torrevex.macos.util;

/** Carries one value out of a task run on another thread. */
public final class ValueHolder<T> {
    private volatile T value;

    public void set(final T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}
