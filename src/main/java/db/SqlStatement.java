package db;

/**
 * A compiled statement that changes rows.
 */
public interface SqlStatement extends SqlProgram {
	long executeInsert();

	int executeUpdateDelete();
}
