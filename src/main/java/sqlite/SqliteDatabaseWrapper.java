/*
 * Adapts an Android SQLiteDatabase to the db.SqlDatabase interface by forwarding each call. It
 * wraps compiled statements in SqliteStatementWrapper and lets an SqlQuery bind its own arguments
 * while the cursor is created. Transactions follow the platform rule: endTransaction commits only
 * if setTransactionSuccessful ran after beginTransaction.
 */
package sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.util.Pair;

import db.SqlQuery;
import db.SqlStatement;
import db.SqlStringQuery;

import java.util.List;

class SqliteDatabaseWrapper implements db.SqlDatabase {
	private static final String[] NO_ARGS = new String[0];
	private final SQLiteDatabase database;

	SqliteDatabaseWrapper(SQLiteDatabase database) {
		this.database = database;
	}

	@Override
	public boolean inTransaction() {
		return database.inTransaction();
	}

	@Override
	public Cursor rawQuery(final SqlQuery sqlQuery) {
		SQLiteDatabase.CursorFactory cursorFactory = new SQLiteDatabase.CursorFactory() {
			@Override
			public Cursor newCursor(SQLiteDatabase sqLiteDatabase, SQLiteCursorDriver sqLiteCursorDriver, String s, SQLiteQuery sqLiteQuery) {
				sqlQuery.bindTo(new SqliteProgramWrapper(sqLiteQuery));
				return new SQLiteCursor(sqLiteCursorDriver, s, sqLiteQuery);
			}
		};

		return database.rawQueryWithFactory(cursorFactory, sqlQuery.getSql(), NO_ARGS, null);
	}

	/**
	 * Compares by identity, not by path.
	 */
	boolean matchesDatabase(SQLiteDatabase db) {
		return database == db;
	}

	@Override
	public void beginTransaction() {
		database.beginTransaction();
	}

	@Override
	public void close() {
		database.close();
	}

	@Override
	public List<Pair<String, String>> getAttachedDatabases() {
		return database.getAttachedDbs();
	}

	@Override
	public void execSql(String sql) {
		database.execSQL(sql);
	}

	@Override
	public String getPath() {
		return database.getPath();
	}

	@Override
	public boolean isOpen() {
		return database.isOpen();
	}

	@Override
	public SqlStatement compileStatement(String sql) {
		return new SqliteStatementWrapper(database.compileStatement(sql));
	}

	@Override
	public void setTransactionSuccessful() {
		database.setTransactionSuccessful();
	}

	@Override
	public Cursor rawQueryString(String sql) {
		return rawQuery(new SqlStringQuery(sql));
	}

	@Override
	public void endTransaction() {
		database.endTransaction();
	}
}
