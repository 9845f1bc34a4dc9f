/*
 * A singleton, created lazily, that implements Environment by supplying a logger, the dictionary
 * directory, the user phrase database and a character mapper. load copies the bundled
 * user_words_phrases.db from the dictionary directory into the application support directory if it
 * is not there yet, then opens it. save closes the database and drops it, so getDictionary returns
 * null until load is called again.
 */
package tw.torrevex.macos;

import com.almworks.sqlite4java.SQLiteException;

import java.io.File;
import java.io.IOException;

import tw.torrevex.ime.env.Environment;
import tw.torrevex.macos.data.DictionaryIndex;

public final class UserWordStore implements Environment {
    private static UserWordStore instance;

    private File dbFile;
    private DictionaryIndex database;

    public static UserWordStore getInstance() {
        if (instance == null) {
            instance = new UserWordStore();
        }

        return instance;
    }

    @Override
    public final FileLogger getSettings() {
        return FileLogger.INSTANCE;
    }

    @Override
    public final File getDataFile() {
        return new File(TorrevexService.getInstance().getDictionaryDirectory());
    }

    @Override
    public final void load() throws IOException {
        try {
            if (dbFile == null) {
                dbFile = new File(TorrevexService.getInstance().getApplicationSupportDirectory(), "user_words_phrases.db");
            }

            // An existing copy is kept, so the user's stored words survive later loads. Only a
            // missing file is replaced with the bundled one.
            if (!dbFile.exists()) {
                CommonUtils.copyFile(new File(TorrevexService.getInstance().getDictionaryDirectory(), "user_words_phrases.db"), dbFile);
            }

            database = new DictionaryIndex(dbFile);
        } catch (SQLiteException e) {
            // SQLite errors are wrapped in IOException to fit load's signature, with the database
            // path in the message.
            throw new IOException("Cannot open: " + dbFile.getAbsolutePath(), e);
        }
    }

    @Override
    public final void save() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    @Override
    public final DictionaryIndex getDictionary() {
        return database;
    }

    @Override
    public final ChineseCharMapper getUserDictionary() {
        // Returns a new mapper on every call, and each one reads the map file on its own first
        // use.
        return new ChineseCharMapper(this);
    }
}
