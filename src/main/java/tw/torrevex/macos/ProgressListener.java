/*
 * Callback that is given progress as an int percentage whenever the reporting code chooses to call
 * it.
 */
package tw.torrevex.macos;

public interface ProgressListener {
    void progress(int percentage);
}
