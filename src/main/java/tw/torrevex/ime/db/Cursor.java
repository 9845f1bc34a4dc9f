/*
 * Steps through a prepared statement's result rows, remembering whether the last step reached a
 * row; moveToFirst reruns the query from its start.
 */
package tw.torrevex.ime.db;

import com.almworks.sqlite4java.SQLiteException;
import com.almworks.sqlite4java.SQLiteStatement;

/**
 * The rows of a query, read one at a time.
 */
public final class Cursor {
	private final SQLiteStatement statement;
	/**
	 * False until a move finds a row, so isAfterLast reads true before the first move.
	 */
	private boolean hasRow;

	public Cursor(final SQLiteStatement statement) {
		this.statement = statement;
	}

	public boolean moveToFirst() throws SQLiteException {
		// False keeps the bound values, so the query reruns with the same arguments.
		statement.reset(false);
		return moveToNext();
	}

	public boolean moveToNext() throws SQLiteException {
		hasRow = statement.step();
		return hasRow;
	}

	public boolean isAfterLast() {
		return !hasRow;
	}

	public String getString(final int column) throws SQLiteException {
		return statement.columnString(column);
	}

	public void close() {
		statement.dispose();
	}
}
