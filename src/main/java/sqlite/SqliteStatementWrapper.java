/*
 * Adds execution to the binding wrapper, keeping a typed reference to the same statement so that
 * bound values and execution share one object.
 */
package sqlite;

import android.database.sqlite.SQLiteStatement;

import db.SqlStatement;

class SqliteStatementWrapper extends SqliteProgramWrapper implements SqlStatement {
	private final SQLiteStatement statement;

	SqliteStatementWrapper(SQLiteStatement statement) {
		super(statement);
		this.statement = statement;
	}

	@Override
	public long executeInsert() {
		return statement.executeInsert();
	}

	@Override
	public int executeUpdateDelete() {
		return statement.executeUpdateDelete();
	}
}
