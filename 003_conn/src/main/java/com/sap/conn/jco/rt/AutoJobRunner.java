package com.sap.conn.jco.rt;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * Runs periodic jobs of the runtime (pool timeouts, logon group checks, session timeouts) in one
 * daemon thread. A job is due when its execute period has passed since its last execution; the
 * thread sleeps until the next job is due or until a job is added or refresh is called.
 */
final class AutoJobRunner implements Runnable
{
    /**
     * A job run by the AutoJobRunner. The runner asks for the period and the last execution time
     * before each round, so a job may change both at any time.
     */
    interface AutoJob
    {
        void execute();

        /**
         * @return the time in milliseconds between two executions; 0 or less means not to run
         */
        long getExecutePeriod();

        long getLastExecutionTime();
    }

    private final List<AutoJob> jobs = new ArrayList<AutoJob>();

    /**
     * Start of the last execution of each job as the runner saw it, so a job that fails before it
     * records its own execution time is not run again at once.
     */
    private final IdentityHashMap<AutoJob, Long> lastRuns = new IdentityHashMap<AutoJob, Long>();

    private Thread thread;

    AutoJobRunner()
    {
    }

    /**
     * Starts the runner thread; a second call does nothing.
     */
    synchronized void initialize()
    {
        if (thread == null)
        {
            thread = new Thread(JCoRuntime.jcoThreadGroup, this, "JCoAutoJobRunnerThread");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * @return false for null and for a job that is already registered
     */
    boolean addJob(AutoJob job)
    {
        if (job == null)
            return false;
        synchronized (jobs)
        {
            if (jobs.contains(job))
                return false;
            jobs.add(job);
            jobs.notifyAll();
        }
        if (Trace.isOn(16))
            Trace.fireTrace(16, "[JCoAPI] AutoJobRunner added job " + job.getClass().getName());
        return true;
    }

    /**
     * Makes the runner read the periods of its jobs again, e.g. after a time-out setting changed.
     */
    void refresh()
    {
        synchronized (jobs)
        {
            jobs.notifyAll();
        }
    }

    @Override
    public void run()
    {
        List<AutoJob> due = new ArrayList<AutoJob>();
        while (true)
        {
            synchronized (jobs)
            {
                long now = System.currentTimeMillis();
                long wait = Long.MAX_VALUE;
                due.clear();
                for (AutoJob job : jobs)
                {
                    long period = job.getExecutePeriod();
                    if (period <= 0)
                        continue;
                    long last = job.getLastExecutionTime();
                    Long lastRun = lastRuns.get(job);
                    if (lastRun != null && lastRun.longValue() > last)
                        last = lastRun.longValue();
                    long next = last + period;
                    if (next <= now)
                        due.add(job);
                    else if (next - now < wait)
                        wait = next - now;
                }
                if (due.isEmpty())
                {
                    try
                    {
                        jobs.wait(wait == Long.MAX_VALUE ? 0 : wait);
                    }
                    catch (InterruptedException ie)
                    {
                        return;
                    }
                    continue;
                }
                for (AutoJob job : due)
                    lastRuns.put(job, Long.valueOf(now));
            }
            for (AutoJob job : due)
            {
                try
                {
                    job.execute();
                }
                catch (Throwable th)
                {
                    Trace.fireTraceCritical("[JCoAPI] AutoJobRunner caught an exception in job " + job.getClass().getName() + ':', th);
                }
            }
        }
    }
}
