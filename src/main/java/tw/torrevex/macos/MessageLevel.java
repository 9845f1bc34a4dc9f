/*
 * Severity that picks MessageDialog's icon. NONE shows the message without one.
 */
package tw.torrevex.macos;

@SuppressWarnings("unused")
public enum MessageLevel {
    NONE, INFO, WARNING, ERROR
}
