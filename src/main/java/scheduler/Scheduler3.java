package scheduler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A fixed pool of maxThreads worker threads, each taking tasks from the head of queued one at a
 * time.
 */
public class Scheduler3 implements IScheduler{

	private List<SchedulerRunnable2> queued;
	private List<SchedulerRunnable2> active;
	private List<SchedulerRunnable2> stopped;
	protected SchedulerClient client;
    private PoolExecThread[] threadPool;
    private boolean running;
	
	public Scheduler3(SchedulerClient client, int maxThreads) {
		this.client=client;
		queued=Collections.synchronizedList(new ArrayList<SchedulerRunnable2>());
		active=Collections.synchronizedList(new ArrayList<SchedulerRunnable2>());
		stopped=Collections.synchronizedList(new ArrayList<SchedulerRunnable2>());
		threadPool=new PoolExecThread[maxThreads];
		for (int i=0;i<maxThreads;i++) {
			threadPool[i]=new PoolExecThread();
		}
	}
	
	/**
	 * The running check means the pool starts only once, because starting a thread a second time
	 * throws.
	 */
	public void start(){
		 synchronized(threadPool){
			 if(!running){
				 running=true;
			 for (Thread t:threadPool) {
				t.start();
			}
			 }
		 }
	}
	
	private class PoolExecThread extends Thread{

		public void run(){
			// An idle worker waits on threadPool until addTask wakes it, then looks at the queue
			// again.
			while (!isInterrupted()) {
				Runnable r = null;
				synchronized (queued) {
					if(!queued.isEmpty())
					r = queued.remove(0);
				}
				if(r!=null){
					r.run();
				}
				else{
					synchronized (threadPool) {
						try {
							threadPool.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
	@Override
	public int addTaskStopped(SchedulerRunnable2 t) {
		synchronized (stopped) {
			stopped.add(t);
		}
		return t.getId();
	}

	@Override
	public int addTask(SchedulerRunnable2 t) {
		synchronized (queued) {
			queued.add(t);
		}
		synchronized (threadPool) {
			// One notify per added task wakes at most one idle worker.
			threadPool.notify();
		} 
		return t.getId();
		
	}

	/**
	 * Asks active tasks to stop and moves active and then queued tasks into stopped.
	 */
	@Override
	public void stopAll() {
		synchronized (active) {
			running=false;
			Iterator<SchedulerRunnable2> it=active.iterator();
			while(it.hasNext()){
				SchedulerRunnable2 t=it.next();
				t.stop();
				synchronized (stopped) {
					stopped.add(t);
				}
			}
			
			active.clear();
			}
			synchronized (queued) {
				Iterator<SchedulerRunnable2> it=queued.iterator();
				while(it.hasNext()){
					synchronized (stopped) {
					stopped.add(it.next());	
					}
				}
			queued.clear();	
			}
		
	}

	@Override
	public SchedulerRunnable2 remove(int id) {
		
		return null;
	}

	@Override
	public void removeAll() {
		
		
	}

	@Override
	public SchedulerRunnable2 stop(int id) {
		
		return null;
	}

	@Override
	public boolean isRunning() {
		synchronized (threadPool) {
		return running;	
		}
		
		 
	}

	@Override
	public Collection<SchedulerRunnable2> getActive() {
		return null;
	}

	@Override
	public Collection<SchedulerRunnable2> getUnfinished() {
		return null;
	}

	/**
	 * True when the id is in active or queued.
	 */
	@Override
	public boolean isRunning(int id) {
		synchronized (active) {
			Iterator<SchedulerRunnable2> it=active.iterator();
			while(it.hasNext()){
				SchedulerRunnable2 sr=it.next();
				if (sr.getId()==id) {
					return true;
				}
			}
			
		}
		synchronized (queued) {
			Iterator<SchedulerRunnable2> it=queued.iterator();
			while(it.hasNext()){
				SchedulerRunnable2 sr=it.next();
				if (sr.getId()==id) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Puts the task at the head of queued, so it runs before the tasks already waiting; returns
	 * null when no stopped task has the id.
	 */
	@Override
	public SchedulerRunnable2 enqueueStopped(int id) {
		SchedulerRunnable2 sr=null;
		synchronized (stopped) {
			Iterator<SchedulerRunnable2> it=stopped.iterator();
			while(it.hasNext()){
				SchedulerRunnable2 task=it.next();
				if(task.getId()==id){
					synchronized (queued) {
						queued.add(0, task);
					}
					it.remove();
					sr=task;
					break;
				}
			}
		}
		return sr;
	}

	@Override
	public void enqueueAllStopped() {
		
	}

	@Override
	public SchedulerRunnable2 getStoppedById(int selectedentry) {
		synchronized (stopped) {
			for(SchedulerRunnable2 r:stopped){
				if(r.id==selectedentry){
					return r;
				}
			}
			return null;
		}
	}

	@Override
	public Collection<SchedulerRunnable2> getStopped() {
		synchronized (stopped) {
		return new ArrayList<SchedulerRunnable2>(stopped);
		}
	}

}
