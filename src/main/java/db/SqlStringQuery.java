package db;

/**
 * A query given as plain SQL, with no values to bind.
 */
public class SqlStringQuery implements SqlQuery {
	private final String sql;

	public SqlStringQuery(String sql) {
		this.sql = sql;
	}

	@Override
	public String getSql() {
		return sql;
	}

	@Override
	public void bindTo(SqlProgram program) {
	}
}
