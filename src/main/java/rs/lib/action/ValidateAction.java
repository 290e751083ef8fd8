package rs.lib.action;

import rs.lib.thread.DeferredAction;

/**
 * A DeferredAction whose apply() is called validate().
 */
public class ValidateAction extends DeferredAction
{
    public ValidateAction(Runnable action, String name)
    {
        super(action, name);
    }

    public void validate()
    {
        apply();
    }
}
