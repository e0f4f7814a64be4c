/*
 * Manages one SQLite file whose path is directory + name + ".db", built by setDirectory and
 * setName. openDatabase creates the file if absent, opens it read-write and runs every queued
 * statement from addStatement; execute and queryString then use that handle. closeDatabase
 * releases the cursor, results and handle, and close and finalize call it. Most errors are
 * swallowed and show up as false or empty results.
 */
package app.util;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;

public class SqliteDatabaseHelper implements Closeable {
	/**
	 * Replayed on every openDatabase, including the reopen inside queryString, so each statement
	 * runs more than once over the object's life.
	 */
	private final ArrayList<String> statements = new ArrayList<>();
	public ArrayList<String> results = null;
	private String directory = "";
	private String name = "";
	private String path = "";
	private SQLiteDatabase database = null;
	private Cursor cursor = null;

	/**
	 * Creates an empty database only when the file is missing, returns true if it already exists,
	 * and false if creation fails.
	 */
	public boolean createDatabaseFile() {
		FileUtils.ensureDirectory(directory);

		SQLiteDatabase db = null;

		try {
			File file = new File(path);

			if (! file.exists()) {
				db = SQLiteDatabase.openOrCreateDatabase(file, null);

				if (db == null) {
					return false;
				}

				db.close();
			}

			return true;
		} catch (Exception e) {
			e.getLocalizedMessage();
			if (db != null) {
				try {
					db.close();
				} catch (Exception ignored) {
				}
			}
		}

		return false;
	}

	/**
	 * Each statement runs on its own, and a failing or blank one is skipped without stopping the
	 * rest.
	 */
	public void executeStatements() {
		if (database == null) return;
		String statement;

		try {
			for (int i = 0; i < statements.size(); i ++) {
				statement = statements.get(i).trim();
				if (statement.isEmpty()) continue;
				try {
					database.execSQL(statement);
				} catch (Exception ignored) {
				}
			}
		} catch (Exception ignored) {
		}
	}

	public boolean clearResults() {
		try {
			if (cursor != null) cursor.close();
			cursor = null;

			if (results != null) results.clear();
			results = null;

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean openDatabase() {
		try {
			// Closing first means any earlier cursor and results are discarded on every open.
			closeDatabase();
			if (! createDatabaseFile()) return false;
			if (! new File(path).exists()) {
				closeDatabase();
				return false;
			}

			int mode = SQLiteDatabase.OPEN_READWRITE;
			database = SQLiteDatabase.openDatabase(path, null, mode);
			executeStatements();
			return database != null;
		} catch (SQLiteException sqlException) {
			sqlException.getLocalizedMessage();
			closeDatabase();
			return false;
		} catch (Exception e) {
			e.getLocalizedMessage();
			closeDatabase();
			return false;
		}
	}

	public boolean execute(String statement) {
		SQLiteDatabase db = database;
		if (db == null) return false;

		try {
			db.execSQL(statement);
			return true;
		} catch (SQLException e) {
			e.getLocalizedMessage();
			return false;
		}
	}

	/**
	 * Works only when the database is already open; it then reopens it, replaying the statements,
	 * and returns column 0 of the first row. For example "SELECT count(*) FROM t" might give "3".
	 * No rows, an error or a closed database gives "".
	 */
	public String queryString(String sql) {
		String value = "";
		SQLiteDatabase db = database;
		if (db == null) return value;

		// reopens the database, so the query must use the new handle
		if (! openDatabase()) {
			return value;
		}

		Cursor csr = null;

		try {
			csr = database.rawQuery(sql, null);
			csr.moveToFirst();
			if (csr.getCount() > 0) value = csr.getString(0);
			csr.close();
		} catch (Exception ignored) {
			if (csr != null) csr.close();
		} finally {
			if (csr != null) csr.close();
		}

		return value;
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}

	/**
	 * A blank name becomes "data"; both setters rebuild the path, so their call order does not
	 * matter.
	 */
	public void setName(String newName) {
		newName = newName.trim();
		if (newName.isEmpty()) name = "data";
		else name = newName;
		path = directory + name + ".db";
	}

	public void setDirectory(String dir) {
		// "a/b" becomes "a/b/", giving "a/b/data.db" once the name is "data".
		String directoryName = FileUtils.addTrailingSlash(dir);

		try {
			File directory = new File(directoryName);
			directory.mkdirs();
		} catch (Exception ignored) {
		}

		this.directory = directoryName;
		path = this.directory + name + ".db";
	}

	public void addStatement(String statement) {
		if (statements == null) return;
		statements.add(statement);
	}

	@Override
	public void close() {
		closeDatabase();
	}

	@Override
	protected void finalize() {
		closeDatabase();
	}

	public boolean isOpen() {
		return database != null;
	}

	/**
	 * Always returns true, even if closing threw.
	 */
	public boolean closeDatabase() {
		clearResults();

		try {
			if (database != null) database.close();
		} catch (Exception ignored) {
		}

		database = null;
		return true;
	}
}
