/*
 * Runs the shared IScheduler tests against Scheduler3.
 */
package scheduler;

public class Scheduler3Test extends ISchedulerTest {
	protected IScheduler create(SchedulerClient client, int maxThreads) {
		return new Scheduler3(client, maxThreads);
	}
}
