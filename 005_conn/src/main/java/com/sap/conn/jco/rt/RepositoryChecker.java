package com.sap.conn.jco.rt;

/**
 * Periodic task of the TaskScheduler: drops the outdated metadata from the cache of a repository.
 * Failures are traced only, so the next period runs again.
 */
final class RepositoryChecker extends RunnableTask
{
    private final BasicRepository repository;

    RepositoryChecker(BasicRepository repository)
    {
        this.repository = repository;
    }

    @Override
    protected void runTask()
    {
        try
        {
            int removed = repository.removeOutdatedMetaDataFromCache();
            if (Trace.isOn(16))
                Trace.fireTrace(16, new StringBuilder(100).append("[JCoAPI] RepositoryChecker removed ").append(removed)
                    .append(" outdated entries from repository ").append(repository.getName()).toString());
        }
        catch (Throwable th)
        {
            if (Trace.isOn(2))
                Trace.fireTrace(2, "[JCoAPI] RepositoryChecker failed for repository " + repository.getName() + ':', th);
        }
    }
}
