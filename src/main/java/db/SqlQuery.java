package db;

/**
 * A query: its SQL, and the values it binds into the program that runs it.
 */
public interface SqlQuery {
	String getSql();

	void bindTo(SqlProgram program);
}
