package app.queue;

/**
 * What a job of the ScreenUtil queue does: open a file or load a listing.
 */
public enum QueueType {
    LIST,
    OPEN
}
