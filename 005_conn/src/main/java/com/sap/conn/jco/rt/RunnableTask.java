package com.sap.conn.jco.rt;

/**
 * A task for the TaskScheduler that tells whether it is running at the moment.
 */
abstract class RunnableTask implements Runnable
{
    private volatile boolean running = false;

    @Override
    public final void run()
    {
        running = true;
        try
        {
            runTask();
        }
        finally
        {
            running = false;
        }
    }

    protected abstract void runTask();

    boolean isRunning()
    {
        return running;
    }
}
