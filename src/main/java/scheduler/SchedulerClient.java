package scheduler;

/**
 * Scheduler2 calls this once no task is active, queued or stopped.
 */
public interface SchedulerClient {
	public abstract void allDone();
}
