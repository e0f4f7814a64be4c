/*
 * Forwards the SqlProgram binding calls to an Android SQLiteProgram, whose parameter indexes start
 * at 1. rawQuery uses it for query arguments, and SqliteStatementWrapper extends it for compiled
 * statements.
 */
package sqlite;

import android.database.sqlite.SQLiteProgram;

import db.SqlProgram;

class SqliteProgramWrapper implements SqlProgram {
	private final SQLiteProgram program;

	SqliteProgramWrapper(SQLiteProgram program) {
		this.program = program;
	}

	@Override
	public void bindNull(int index) {
		program.bindNull(index);
	}

	@Override
	public void close() {
		program.close();
	}

	@Override
	public void bindString(int index, String value) {
		program.bindString(index, value);
	}

	@Override
	public void bindDouble(int index, double value) {
		program.bindDouble(index, value);
	}

	@Override
	public void bindLong(int index, long value) {
		program.bindLong(index, value);
	}

	@Override
	public void bindBlob(int index, byte[] value) {
		program.bindBlob(index, value);
	}
}
