/*
 * Builds SQL for the per-length tables and runs it through the query, execute and delete methods
 * inherited from PhraseStore. The table is picked from the phrase length in each case, the number
 * of codes when finding or adding and the phrase's length when removing.
 */
package tw.torrevex.macos.data;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.almworks.sqlite4java.SQLiteException;

import tw.torrevex.ime.db.Cursor;
import tw.torrevex.ime.env.CandidateItem;
import tw.torrevex.ime.env.PhraseStore;

/**
 * The user-phrase database user_words_phrases.db: a table per phrase length, user_phrase for one
 * character and user_phrase_2 to user_phrase_8, each with the phrase, its type (U user phrase,
 * C contact) and a reading code per character in p1 to pN.
 */
public final class DictionaryIndex extends PhraseStore {
	public DictionaryIndex(final File file) throws SQLiteException {
		super(file);
	}

	/**
	 * For example, table(1) is user_phrase and table(3) is user_phrase_3.
	 */
	private static String table(final int len) {
		return len == 1 ? "user_phrase" : "user_phrase_" + len;
	}

	/**
	 * Returns {phrase, type} pairs whose reading codes match codes[from] to codes[from+len-1],
	 * newest rowid first. For len 2 and from 1, the query is "… WHERE p1=? AND p2=?" with codes[1]
	 * and codes[2]. Any len above 8 gives an empty list without a query.
	 */
	@Override
	public List<String[]> findPhrases(final short[] codes, final int from, final int len) {
		final List<String[]> result = new ArrayList<>();
		if (len > 8) {
			return result;
		}
		final var sql = new StringBuilder("SELECT phrase, type FROM " + table(len) + " WHERE p1=?");
		final Object[] args = new Object[len];
		for (int i = 0; i < len; i++) {
			sql.append(i > 0 ? " AND p" + (i + 1) + "=?" : "");
			args[i] = codes[from + i];
		}
		Cursor cursor = null;
		try {
			cursor = query(sql.append(" ORDER BY rowid DESC").toString(), args);
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				result.add(new String[] { cursor.getString(0), cursor.getString(1) });
			}
		} catch (SQLiteException e) {
			// SQLite errors are rethrown unchecked, and the finally block still closes the cursor.
			throw new IllegalStateException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * One pN column per code, so codes.length picks both the table and the column count. For
	 * example, 2 codes insert into user_phrase_2 the phrase, the type, p1 and p2. A row that
	 * clashes with a unique key of the table is replaced.
	 */
	@Override
	public void addPhrase(final String phrase, final short[] codes, final String type) {
		final var columns = new StringBuilder("phrase, type");
		final var values = new StringBuilder("?, ?");
		final Object[] args = new Object[codes.length + 2];
		args[0] = phrase;
		args[1] = type;
		for (int i = 0; i < codes.length; i++) {
			columns.append(", p").append(i + 1);
			values.append(", ?");
			args[i + 2] = codes[i];
		}
		try {
			execute("INSERT OR REPLACE INTO " + table(codes.length) + " (" + columns + ") VALUES (" + values + ")", args);
		} catch (SQLiteException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Matches on the phrase text alone, within the table picked by its length in Java chars, so
	 * the item's reading codes play no part.
	 */
	@Override
	public void removePhrase(final CandidateItem item) {
		delete(table(item.phrase.length()), "phrase=?", new String[] { item.phrase });
	}
}
