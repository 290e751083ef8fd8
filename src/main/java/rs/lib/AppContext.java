package rs.lib;

/**
 * The library's name for the Dispatcher singleton.
 */
public class AppContext
{
    public static Dispatcher getInstance()
    {
        return Dispatcher.getInstance();
    }
}
