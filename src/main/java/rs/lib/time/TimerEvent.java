package rs.lib.time;

/**
 * An action queued in a TimerQueue: delay is set by the caller, ms (the due time) by the queue.
 * run(true) means it was flushed or removed before it came due.
 */
public abstract class TimerEvent {
    public long delay;
    public long ms;

    public abstract void run(boolean cancelled);
}
