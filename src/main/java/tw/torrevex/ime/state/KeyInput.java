package tw.torrevex.ime.state;

/**
 * A key for the engine: its Windows virtual-key code, the typed character, whether Shift was held
 * and whether the key handler made it a candidate move (Shift with a vi key or a Shift key).
 */
public final class KeyInput {
	public final int keyCode;
	public final char ch;
	public final boolean shift;
	public final boolean move;

	public KeyInput(final int keyCode, final char ch, final boolean shift, final boolean move) {
		this.keyCode = keyCode;
		this.ch = ch;
		this.shift = shift;
		this.move = move;
	}

	/** The character of the key without Shift on a US keyboard, or '\0'. */
	public char key() {
		if (keyCode == 32 || (keyCode >= 48 && keyCode <= 57)) {
			return (char) keyCode;
		}
		if (keyCode >= 65 && keyCode <= 90) {
			return (char) (keyCode + 32);
		}
		return keyCode >= 186 && keyCode <= 191 ? ";=,-./".charAt(keyCode - 186) : '\0';
	}

	/** Arrows, PageUp/PageDown, Home/End, '[' and ']' move in the candidates. */
	boolean isMove() {
		return move || (keyCode >= 33 && keyCode <= 40) || (!shift && (keyCode == 219 || keyCode == 221));
	}

	/** The full-shape form of a printable ASCII character. */
	public static char fullWidth(final char ch) {
		return ch == ' ' ? '\u3000' : (char) (ch + 0xFEE0);
	}
}
