package tw.torrevex.ime.db;

import java.io.File;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteException;
import com.almworks.sqlite4java.SQLiteStatement;

/**
 * A sqlite database file, opened on (and only usable from) the calling thread.
 */
public class Database {
	protected final SQLiteConnection connection;
	private final Thread owner = Thread.currentThread();

	public Database(final File file) throws SQLiteException {
		connection = new SQLiteConnection(file);
		connection.open(false);
	}

	/** A query with its values (text or numbers) bound in order. */
	public final Cursor query(final String sql, final Object... args) throws SQLiteException {
		return new Cursor(prepare(sql, args));
	}

	/** Runs a statement with its values bound in order. */
	protected final void execute(final String sql, final Object... args) throws SQLiteException {
		SQLiteStatement st = prepare(sql, args);
		try {
			st.stepThrough();
		} finally {
			st.dispose();
		}
	}

	/** Deletes the rows of a table that match the where clause; returns how many went. */
	public final int delete(final String table, final String where, final String[] args) {
		try {
			execute("DELETE FROM " + table + " WHERE " + where, args == null ? new Object[0] : (Object[]) args);
			return connection.getChanges();
		} catch (SQLiteException e) {
			throw new IllegalStateException(e);
		}
	}

	/** sqlite4java disposes a connection only on the thread that opened it; elsewhere it is left open. */
	public void close() {
		if (owner == Thread.currentThread()) {
			connection.dispose();
		}
	}

	private SQLiteStatement prepare(final String sql, final Object... args) throws SQLiteException {
		SQLiteStatement st = connection.prepare(sql, false);
		for (int i = 0; i < args.length; i++) {
			if (args[i] instanceof Number) {
				st.bind(i + 1, ((Number) args[i]).longValue());
			} else {
				st.bind(i + 1, (String) args[i]);
			}
		}
		return st;
	}
}
