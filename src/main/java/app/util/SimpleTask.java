/*
 * Callback with one method taking no arguments and returning nothing, so a block of code can be
 * passed as a lambda.
 */
package app.util;

public interface SimpleTask {
	void run();
}
