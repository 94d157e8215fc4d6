package scheduler;

/**
 * Scheduler2 and Scheduler3 call this once no task is active, queued or stopped.
 */
public interface SchedulerClient {
	public abstract void allDone();
}
