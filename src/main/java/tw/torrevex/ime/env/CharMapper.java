package tw.torrevex.ime.env;

/**
 * Maps traditional characters to simplified ones.
 */
public interface CharMapper {
	/** The mapped character, or '\0' when the character stays. */
	char convert(char input);

	default CharSequence convert(CharSequence text) {
		var sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = convert(text.charAt(i));
			sb.append(c == '\0' ? text.charAt(i) : c);
		}
		return sb;
	}
}
