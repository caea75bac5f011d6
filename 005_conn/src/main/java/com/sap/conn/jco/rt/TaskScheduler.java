/*
 * Runs periodic repository checker tasks on one shared ScheduledThreadPoolExecutor of daemon
 * threads, keyed by a repository identifier string. scheduleRepositoryChecker adds, reschedules or
 * removes a repository's task while holding the lock on the task map. Each addition or removal may
 * resize the core pool to the task count, clamped to 1..12. The instance is created lazily through
 * the holder class, and once the executor is shut down, scheduling calls return at once.
 */
package com.sap.conn.jco.rt;

import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

final class TaskScheduler {
	private static final int MIN_CORE_POOL_SIZE = 1;
	private static final int MAX_CORE_POOL_SIZE = 12;
	
	/**
	 * Holder idiom: the JVM creates the singleton on the first call to singleton(), and class
	 * initialization makes that creation thread-safe.
	 */
	private static final class SingletonHelper {
		private static final TaskScheduler singleton = new TaskScheduler();
	}
	
	/**
	 * One scheduled checker: its interval in minutes, the runnable, and the future used to cancel
	 * it or read its remaining delay.
	 */
	private static final class PeriodicTask {
		private String id;
		private long interval;
		private RunnableTask runnable;
		private ScheduledFuture<?> future;
	}
	
	private static final class TaskRunnerThreadFactory implements ThreadFactory {
		private AtomicInteger counter = new AtomicInteger();
		/**
		 * Threads are numbered from 1 (JCoTaskRunner-1, -2, ...) and marked daemon so they do not
		 * keep the JVM alive.
		 */
		private ThreadGroup threadGroup = new ThreadGroup(JCoRuntime.jcoThreadGroup, "JCoTaskRunners");
		
		private TaskRunnerThreadFactory() {
			threadGroup.setDaemon(true);
		}
		
		@Override
		public Thread newThread(final Runnable runnable) {
			Thread thread = new Thread(threadGroup, runnable, 
					new StringBuilder(16).append("JCoTaskRunner-").append(counter.incrementAndGet()).toString());
			thread.setDaemon(true);
			return thread;
		}
	}
	
	private ScheduledThreadPoolExecutor scheduler;
	private HashMap<String, PeriodicTask> repositoryCheckerTasks;
	
	private TaskScheduler() {
		scheduler = new ScheduledThreadPoolExecutor(MIN_CORE_POOL_SIZE, new TaskRunnerThreadFactory());
		repositoryCheckerTasks = new HashMap<>();
	}
	
	static TaskScheduler singleton() {
		return SingletonHelper.singleton;
	}

	int getCorePoolSize() {
		return scheduler.getCorePoolSize();
	}
	
	/**
	 * Clamps the task count to MIN..MAX: 0 tasks give 1 thread, 5 give 5, and 20 give 12. The
	 * executor is only changed when the size differs, and callers in this class invoke it while
	 * holding the task-map lock.
	 */
	void adjustCorePoolSize() {
		int newCorePoolSize = repositoryCheckerTasks.size();
		if (newCorePoolSize > MAX_CORE_POOL_SIZE) {
			newCorePoolSize = MAX_CORE_POOL_SIZE;
		} else if (newCorePoolSize < MIN_CORE_POOL_SIZE) {
			newCorePoolSize = MIN_CORE_POOL_SIZE;
		}
		if (newCorePoolSize != scheduler.getCorePoolSize()) {
			scheduler.setCorePoolSize(newCorePoolSize);
			if (Trace.isOn(32)) {
				Trace.fireTrace(32, 
						new StringBuilder(64).append("[JCoAPI] ")
							.append("TaskScheduler adjusted its core pool size to ").append(newCorePoolSize)
							.append(newCorePoolSize == MIN_CORE_POOL_SIZE ? " thread" : " threads")
							.toString());
			}
		}
	}
	
	void scheduleRepositoryChecker(final BasicRepository repository) {
		if (repository == null || scheduler.isShutdown()) {
			return;
		}
		
		final int repoCheckInterval = repository.getCheckInterval();
		String repositoryId = repository.getName();
		// Builds the map key; null and empty names get placeholders so they still form a distinct
		// key.
		if (repositoryId == null) {
			repositoryId = "<null>";
		} else if (repositoryId.length() == 0) {
			repositoryId = "<empty>";
		}
		// Repositories of other classes get their identity hash appended, so two of them with the
		// same name keep separate tasks. AbapRepository instances with the same name map to one
		// key.
		if (!repository.getClass().equals(AbapRepository.class)) {
			repositoryId = new StringBuilder(repositoryId.length() + 16)
					.append(repositoryId).append(" <0x").append(Integer.toHexString(System.identityHashCode(repository))).append('>')
					.toString();
		}
		// Outside the default tenant context the tenant is appended in braces, so equal names in
		// different tenants get different keys.
		if (!JCoRuntimeFactory.getRuntime().getTenantContextManager().isDefaultContext(repository.context)) {
			repositoryId = new StringBuilder(repositoryId.length() + 38).append(repositoryId)
				.append(" {").append(repository.context.getTenant()).append('}').toString();
		}
		
		synchronized(repositoryCheckerTasks) {
			PeriodicTask task = repositoryCheckerTasks.get(repositoryId);
			long delay = 0;
			if (task == null) {
				// A repository without a task and with a non-positive interval gets no task at
				// all.
				if (repoCheckInterval <= 0) {
					return;
				}
				task = new PeriodicTask();
				task.id = repositoryId;
				task.runnable = new RepositoryChecker(repository);
				repositoryCheckerTasks.put(task.id, task);
				// Resizing is skipped once the pool is at the 12-thread cap, since more tasks
				// cannot raise it further.
				if (scheduler.getCorePoolSize() < MAX_CORE_POOL_SIZE) {
					adjustCorePoolSize();
				}
				// Repositories created within the last 60 seconds start after one full interval
				// instead of at once.
				if (System.currentTimeMillis() <= repository.creationTimestamp + 60000) {
					// do not start the checker task immediately after the repository creation
					delay = repoCheckInterval;
				}
			} else {
				// An unchanged interval keeps the existing schedule and its next run time.
				if (repoCheckInterval == task.interval) {
					// no need to change anything in the schedule of a task that will execute in repoCheckInterval minutes anyway
					return;
				}
				// stop the currently scheduled execution of the task
				task.future.cancel(false);
				// A non-positive new interval removes the already cancelled task and shrinks the
				// pool if it is above the minimum.
				if (repoCheckInterval <= 0) {
					if (Trace.isOn(4)) {
						Trace.fireTrace(4, 
								new StringBuilder(task.id.length() + 110).append("[JCoAPI] ")
									.append("TaskScheduler stopped the periodic checker task for repository ")
									.append(task.id).toString());
					}
					repositoryCheckerTasks.remove(task.id);
					if (scheduler.getCorePoolSize() > MIN_CORE_POOL_SIZE) {
						adjustCorePoolSize();
					}
					return;
				}
				// 1.) if the runnable is being executed, run again in repoCheckInterval as usual, otherwise do the reschedule
				if (task.runnable.isRunning()) {
					// A checker that is running right now starts its new schedule one full new
					// interval from now.
					delay = repoCheckInterval;
				} else {
					// reschedule the task relative to its remaining delay, adjusted by the interval change
					delay = task.future.getDelay(TimeUnit.MINUTES) + repoCheckInterval - task.interval;
					// getDelay is truncated to whole minutes. Example: 10 minutes left at interval
					// 15 and a new interval of 5 gives 10 + 5 - 15 = 0, so it runs now. A new
					// interval of 30 gives 25 minutes.
					if (delay < 0) {
						// 2.) delay < 0 means the task should have executed before, so execute again as soon as possible
						delay = 0;
					} 
				}
			}
			try {
				// Shared by new and rescheduled tasks; the stored interval is what the next call
				// compares against.
				task.interval = repoCheckInterval;
				if (Trace.isOn(4)) {
					StringBuilder sb = new StringBuilder(task.id.length() + 170);
					sb.append("[JCoAPI] ").append("TaskScheduler scheduled a periodic checker task for repository ").append(task.id)
						.append(" to be executed every ");
					if (task.interval == 1) {
						sb.append("minute");
					} else {
						sb.append(task.interval).append(" minutes");
					}
					if (delay == 0l) {
						sb.append(" starting immediately");
					} else {
						sb.append(" starting in ").append(delay).append(delay == 1l ? " minute" : " minutes");
					}
					Trace.fireTrace(4, sb.toString());
				}
				// Replaces the cancelled future; ScheduledThreadPoolExecutor never overlaps
				// fixed-rate runs of one task.
				task.future = scheduler.scheduleAtFixedRate(task.runnable, delay, task.interval, TimeUnit.MINUTES);
			} catch (Exception ex) {
				if (scheduler.isShutdown()) {
					// don't bother with the message if the scheduler is shutdown
					return;
				}
				// On failure the entry is dropped, so a later call treats the repository as new.
				repositoryCheckerTasks.remove(task.id);
				Trace.fireTraceCritical(
						new StringBuilder(task.id.length() + 150).append("[JCoAPI] TaskScheduler caught an exception when trying to schedule a periodic checker task for repository ")
							.append(task.id).append(':').toString(),
						ex);
			}
		}
	}
	
	void shutdown() {
		if (Trace.isOn(4)) {
			Trace.fireTrace(4, "[JCoAPI] " + "TaskScheduler is shutting down");
		}
		// Under the executor's default policy, periodic checker tasks stop after shutdown, and
		// later scheduleRepositoryChecker calls return early.
		scheduler.shutdown();
	}
}
