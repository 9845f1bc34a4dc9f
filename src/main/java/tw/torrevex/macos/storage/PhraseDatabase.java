package tw.torrevex.macos.storage;

import com.almworks.sqlite4java.SQLiteException;

import java.io.File;

import tw.torrevex.ime.db.Database;

/** A user-phrase database file to import from. */
public final class PhraseDatabase extends Database {
    public PhraseDatabase(File file) throws SQLiteException {
        super(file);
    }
}
