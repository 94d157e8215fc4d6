/*
 * Runs the shared IScheduler tests against Scheduler2.
 */
package scheduler;

public class Scheduler2Test extends ISchedulerTest {
	protected IScheduler create(SchedulerClient client, int maxThreads) {
		return new Scheduler2(client, maxThreads);
	}
}
