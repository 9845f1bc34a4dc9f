package tw.torrevex.ime.env;

import java.io.File;
import java.io.IOException;

import tw.torrevex.macos.FileLogger;

/**
 * Where the engine finds its log, its dictionary folder and the user phrases.
 */
public interface Environment {
	FileLogger getSettings();

	/** The dictionary folder. */
	File getDataFile();

	/** Opens the user phrases on the calling thread. */
	void load() throws IOException;

	/** Closes the user phrases. */
	void save();

	PhraseStore getDictionary();

	CharMapper getUserDictionary();
}
