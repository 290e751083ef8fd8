package rs.lib.thread;

public class Threads
{
    /**
     * The controller of the current thread.
     */
    public static ThreadController getController()
    {
        return ThreadController.current();
    }
}
