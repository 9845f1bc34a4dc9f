package tw.torrevex.macos;

/**
 * Modifier keys, convertible from their numeric codes and from their text labels.
 */
enum ModifierKey {
    SHIFT(0),
    LEFT_SHIFT(1),
    RIGHT_SHIFT(2),
    CAPS_LOCK(3),
    CONTROL(4);

    private final int value;
    ModifierKey(int value) { this.value = value; }
    public final int getValue() { return value; }

    // -----------------------------------------------------------------------------------------------------------------
    /**
     * Get the ModifierKey enum from a constant int value.
     *
     * @param code the button code
     * @return the enum represents the button code
     */
    static ModifierKey fromCode(final int code) {
        switch (code) {
            case 0:
            default:
                return ModifierKey.SHIFT;
            case 1:
                return ModifierKey.LEFT_SHIFT;
            case 2:
                return ModifierKey.RIGHT_SHIFT;
            case 3:
                return ModifierKey.CAPS_LOCK;
            case 4:
                return ModifierKey.CONTROL;
        }
    }

    /**
     * Get the ModifierKey enum from a text label.
     *
     * @param label the text label.
     * @return the enum represents the button name.
     */
    static ModifierKey fromLabel(final String label) {
        switch (label) {
            case "Shift":
            default:
                return ModifierKey.SHIFT;
            case "左Shift":
                return ModifierKey.LEFT_SHIFT;
            case "右Shift":
                return ModifierKey.RIGHT_SHIFT;
            case "Caps Lock":
                return ModifierKey.CAPS_LOCK;
            case "Control":
                return ModifierKey.CONTROL;
        }
    }

    /**
     * The text representation of an enum value.
     *
     * @return the label of the enum.
     */
    @Override
    public final String toString() {
        switch (this.value) {
            case 0:
            default:
                return "Shift";
            case 1:
                return "左Shift";
            case 2:
                return "右Shift";
            case 3:
                return "Caps Lock";
            case 4:
                return "Control";
        }
    }
}
