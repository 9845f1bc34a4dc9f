package tw.torrevex.ime.env;

import java.io.File;
import java.util.List;

import com.almworks.sqlite4java.SQLiteException;

import tw.torrevex.ime.db.Database;

/**
 * The user phrases (type U) and contact names (type C) of the user-phrase database.
 */
public abstract class PhraseStore extends Database {
	/** The store opened last. */
	public static PhraseStore instance;

	protected PhraseStore(final File file) throws SQLiteException {
		super(file);
		instance = this;
	}

	/** Phrases and their types, newest first, whose syllables are codes[from] to codes[from + len - 1]. */
	public abstract List<String[]> findPhrases(short[] codes, int from, int len);

	public abstract void addPhrase(String phrase, short[] codes, String type);

	public abstract void removePhrase(CandidateItem item);
}
