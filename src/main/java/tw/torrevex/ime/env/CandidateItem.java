package tw.torrevex.ime.env;

/**
 * One candidate: its characters, where it comes from, and the cell the candidate window gave it.
 */
public final class CandidateItem {
	/** The characters that a choice commits. */
	public final String word;
	/** The phrase the word comes from: the word itself, or the whole phrase of an association. */
	public final String phrase;
	/** The syllables of the word. */
	public final String text;
	/** 'U' user phrase, 'C' contact, '+' association, ' ' dictionary. */
	public final char type;
	/** Longer dictionary phrases begin with this word, so an association can follow it. */
	public boolean continuous;
	/** The word was committed before (it is in the history). */
	public boolean highlighted;
	public float left;
	public float top;
	public float width;
	public float height;
	private final ConfigSource config;

	CandidateItem(final String word, final String phrase, final String text, final char type,
			final ConfigSource config) {
		this.word = word;
		this.phrase = phrase;
		this.text = text;
		this.type = type;
		this.config = config;
	}

	/** The word as shown, in the output script chosen now. */
	public CharSequence getLabel() {
		return config.getLayoutType() == 2 ? ImeManager.converter.convert(word) : word;
	}
}
