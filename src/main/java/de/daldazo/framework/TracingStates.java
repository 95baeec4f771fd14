/*
 * Lists the four tracing states; each is-method checks by identity whether this constant is
 * exactly that one state, and nothing here orders or links the states.
 */
package de.daldazo.framework;

public enum TracingStates
{

    // ---------------------------------------------------------------------------
    OPENED, STARTED, STOPPED, CLOSED;
    // ---------------------------------------------------------------------------

    public boolean isOpened()
    {
        return this == OPENED;
    }


    public boolean isStarted()
    {
        return this == STARTED;
    }


    public boolean isStopped()
    {
        return this == STOPPED;
    }


    public boolean isClosed()
    {
        return this == CLOSED;
    }
}
