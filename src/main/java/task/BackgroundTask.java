/*
 * Generic Runnable base type; it declares no members of its own.
 */
package task;

public abstract class BackgroundTask<T> implements Runnable {
}
