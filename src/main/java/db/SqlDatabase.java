/*
 * Declares the database operations the storage code uses: queries built from a SqlQuery or plain
 * SQL, explicit transactions, attached databases and compiled statements that change rows.
 */
package db;

import android.database.Cursor;
import android.util.Pair;

import java.util.List;

/**
 * A SQL database as the app's storage code sees it.
 */
public interface SqlDatabase {
	boolean inTransaction();

	Cursor rawQuery(SqlQuery query);

	Cursor rawQueryString(String sql);

	void beginTransaction();

	void setTransactionSuccessful();

	void endTransaction();

	void close();

	List<Pair<String, String>> getAttachedDatabases();

	void execSql(String sql);

	String getPath();

	boolean isOpen();

	SqlStatement compileStatement(String sql);
}
