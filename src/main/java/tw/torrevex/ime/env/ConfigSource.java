package tw.torrevex.ime.env;

/**
 * The settings that the engine reads.
 */
public interface ConfigSource {
	/** Esc also clears the sentence. */
	boolean isEscClearsSentence();

	int getSelectKeyCount();

	/** 1 traditional, 2 simplified output. */
	int getLayoutType();

	/** 1 standard Zhuyin, 3 Eten 26 keys; 2 and 4 read keys as 1 and 3. */
	int getKeyboardLayout();

	/** Full-shape punctuation in Chinese mode. */
	boolean isEnableSymbols();

	boolean isTrialOnly();
}
