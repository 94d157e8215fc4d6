/*
 * Base class for tasks the schedulers run: the instance initializer gives each new object the next
 * id from a static counter. equals and hashCode use only that id, so list removal and map keys
 * match tasks by id.
 */
package scheduler;

public abstract class SchedulerRunnable2 implements Runnable{
	
	private static int idCounter=0;
	protected int id;
	{
		id=idCounter++;
	}
	/**
	 * Subclasses set this, and stopped() reports it.
	 */
	protected boolean stop;


	public abstract boolean errorOccoured();
	
	public abstract void stop();

	public abstract void enqueue();
	
	public boolean stopped() {
		return stop;
	}
	public int getId() {
		return id;
	}
	@Override
	public int hashCode() {
	return id;
	}
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof SchedulerRunnable2){
			if(((SchedulerRunnable2)obj).id==id)
				return true;
			return false;
		}
		return false;
	}
}
