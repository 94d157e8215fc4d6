/*
 * Declares the contract that Scheduler2 and Scheduler3 implement. Tasks are added as queued or
 * stopped, started by start(), then moved between queued, active and stopped lists. Each task is
 * later addressed by the int id that addTask or addTaskStopped returns.
 */
package scheduler;

import java.util.Collection;

public interface IScheduler {
	
	
	public abstract void start();

	public abstract int addTaskStopped(SchedulerRunnable2 t);

	public abstract int addTask(SchedulerRunnable2 t);

	public abstract void stopAll();
	
	public abstract SchedulerRunnable2 remove(int id);
	
	public abstract void removeAll();
	
	public abstract SchedulerRunnable2 stop(int id);

	public abstract boolean isRunning();

	public abstract Collection<SchedulerRunnable2> getActive();
	
	public abstract Collection<SchedulerRunnable2> getUnfinished();

	public abstract boolean isRunning(int id);

	public abstract SchedulerRunnable2 enqueueStopped(int id);
	
	public abstract void enqueueAllStopped();

	public SchedulerRunnable2 getStoppedById(int id);

	public abstract Collection<SchedulerRunnable2> getStopped();

	 

}
