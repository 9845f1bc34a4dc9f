package tw.torrevex.macos;

public interface AlphanumericChars {
    // -----------------------------------------------------------------------------------------------------------------
    /**
     * Check if the key is alphanumeric [A-Z][0-9]
     * @param code key code
     * @return true if the key code corresponds to alphanumeric
     */
    static boolean isAlphanumeric(final int code) {
        return ((code >= 48 && code <= 57)
                || (code >= 65 && code <= 90));
    }
}
