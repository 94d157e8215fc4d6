package scheduler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Starts a new thread per task, at most maxThreads at once as counted by threadCounter; further
 * tasks wait in queued in the order added.
 */
public class Scheduler2 implements IScheduler {

	protected List<SchedulerRunnable2> queued;
	protected List<SchedulerRunnable2> stopped;
	protected Map<Integer, SchedulerRunnable2> active;
	protected boolean running;
	protected int maxThreads;
	protected int threadCounter;
	protected SchedulerClient client;

	public Scheduler2(SchedulerClient client, int maxThreads) {
		this.client=client;
		queued = Collections.synchronizedList(new LinkedList<SchedulerRunnable2>());
		stopped= Collections.synchronizedList(new LinkedList<SchedulerRunnable2>());
		active = Collections.synchronizedMap(new HashMap<Integer, SchedulerRunnable2>());
		this.maxThreads=maxThreads;

	}
	public synchronized void setMaxThreads(int maxThreads){
		this.maxThreads=maxThreads;
	}
	@Override
	public void start() {
		synchronized (this) {
		running = true;	
		}
		System.out.println("start");
		synchronized (active) {
		synchronized (queued) {
			// With 10 queued, maxThreads 4 and no thread running, this starts 4; startTask skips
			// the slots that running threads still hold, and the other tasks start as threads finish.
			int k = Math.min(queued.size(), maxThreads);

			for (int i = 0; i < k; i++) {
				startTask();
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
			synchronized (active) {
			synchronized (queued) {
				queued.add(t);
				// Before start() the task only waits in queued, and at the limit a finishing
				// thread starts it later.
				if (running&&threadCounter < maxThreads)
				startTask();
			}
			}
			return t.getId();
	}
	
	/**
	 * Clearing running first keeps startTask from starting anything else while active and queued
	 * tasks move into stopped.
	 */
	@Override
	public void stopAll( ) {
		synchronized (active) {
			running=false;
			Iterator<SchedulerRunnable2> it=active.values().iterator();
			while(it.hasNext()){
				SchedulerRunnable2 t=it.next();
				t.stop();
			}
		
		synchronized (stopped) {
		stopped.addAll(active.values());	
		}
		active.clear();
		}
		synchronized (queued) {
			synchronized (stopped) {
			stopped.addAll(queued);	
			}
		queued.clear();	
		}
	}
	/**
	 * Looks in active, then queued, then stopped, and returns null when none holds the id.
	 * Removing an active task frees its slot for the next queued task once its thread returns, or
	 * reports allDone once nothing is left.
	 */
	@Override
	public SchedulerRunnable2 remove(int id) {
		synchronized (this.active) {

			SchedulerRunnable2 t = active.get(id);
			if (t != null) {
				t.stop();
				t = active.remove(id);
				synchronized (queued) {
					if (!queued.isEmpty()) {
						startTask();
					} else {
						synchronized (stopped) {
							if (active.isEmpty()&&stopped.isEmpty()) {
								running = false;
								client.allDone();
							}
						}
					}
				}
				return t;
			} else {
	
				synchronized (queued) {
					Iterator<SchedulerRunnable2> it = queued.iterator();
					while (it.hasNext()) {
						t=it.next();
						if(t.id==id){
							queued.remove(t);
							return t;
						}
					}
				}
				synchronized (stopped) {
					Iterator<SchedulerRunnable2> it = stopped.iterator();
					while (it.hasNext()) {
						t=it.next();
						if(t.id==id){
							stopped.remove(t);
							return t;
						}
					}
				}
				return null;
			}
		}
	}
	
	@Override
	public void removeAll() {
		stopAll();
		queued.clear();
		stopped.clear();
		
	}
	
	
	/**
	 * Moves the task from active or queued into stopped, asking an active task to stop. Returns
	 * null when neither holds the id.
	 */
	@Override
	public SchedulerRunnable2 stop(int id) {
		synchronized (this.active) {

			SchedulerRunnable2 t = active.remove(id);
			if (t == null) {

				synchronized (queued) {
					Iterator<SchedulerRunnable2> it = queued.iterator();
					while (it.hasNext()) {
						t=it.next();						
						if(t.id==id){
							queued.remove(t);
							synchronized (stopped) {
								stopped.add(t);						
							}
							return t;
						}
					}
				}
				
				return null;
			} else {
				t.stop();
				stopped.add(t);
				if(active.isEmpty()&&queued.isEmpty()){
					running=false;
				}
				return t;
				
			}
		}
	}

	/**
	 * Takes the head of queued, so every caller holds active and queued and checks first that
	 * queued is not empty; does nothing once running is false or while maxThreads threads run.
	 */
	protected void startTask() {
		synchronized (this) {
			if (running&&threadCounter < maxThreads) {
				SchedulerRunnable2 task = queued.remove(0);
				synchronized (this.active) {
					active.put(task.id, task);
				}
				threadCounter++;
				new SchedulerThread(task).start();
			}
		}
	}

	protected class SchedulerThread extends Thread {
		private SchedulerRunnable2 concreteTask;

		public SchedulerThread(SchedulerRunnable2 concreteTask) {
			super();
			this.concreteTask = concreteTask;

		}

		public SchedulerRunnable2 getConcreteTask() {
			return concreteTask;
		}

		/**
		 * When the task returns, its slot passes to the next queued task; allDone fires only when
		 * active and stopped are both empty, once per start().
		 */
		public void run() {
			concreteTask.run();
			synchronized (Scheduler2.this) {
				threadCounter--;
			}
			
			synchronized (active) {
				active.remove(concreteTask.getId());

			synchronized (queued) {
				if (!queued.isEmpty()) {
					startTask();
				} else {
					synchronized (stopped) {
					if (running&&active.isEmpty()&&stopped.isEmpty()) {
						running=false;
						client.allDone();
					}	
					}
				}

			}
			}
		}
	}


	@Override
	public boolean isRunning() {
		synchronized (this.active) {
			return running;
		}
	}
	@Override
	public Collection<SchedulerRunnable2> getActive() {
		synchronized (this.active) {
			return new ArrayList<SchedulerRunnable2>(active.values());
		}
	}
	
	/**
	 * Returns a copy holding active, then queued, then stopped tasks.
	 */
	public Collection<SchedulerRunnable2> getUnfinished() {
		synchronized (this.active) {
			ArrayList<SchedulerRunnable2> tasks=new ArrayList<SchedulerRunnable2>(active.size()+queued.size()+stopped.size());
			tasks.addAll(active.values());
				synchronized (queued) {
					tasks.addAll(queued);
				}
				synchronized (stopped) {
					tasks.addAll(stopped);
				}
			
			return tasks;
		}
	}
	
	
	/**
	 * Stopped tasks count as not running.
	 */
	@Override
	public boolean isRunning(int id) {
		synchronized (this.active) {
			if(active.containsKey(id))
				return true;
			
		}
		synchronized (this.queued) {
			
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
	 * Calls enqueue() and puts the task at the head of queued, ahead of tasks already waiting, and
	 * starts it while running when a thread is free; returns null when no stopped task has the id.
	 */
	@Override
	public SchedulerRunnable2 enqueueStopped(int id) {
		SchedulerRunnable2 sr=null;
		synchronized (active) {
		synchronized (queued) {
		synchronized (stopped) {
			Iterator<SchedulerRunnable2> it=stopped.iterator();
			while(it.hasNext()){
				SchedulerRunnable2 task=it.next();
				if(task.getId()==id){
					task.enqueue();
					queued.add(0, task);
					it.remove();
					sr=task;
					break;
				}
			}
		}
		if (sr!=null)
			startTask();
		}
		}
		return sr;
	}
	
	@Override
	public void enqueueAllStopped() {
		synchronized (active) {
		synchronized (queued) {
			synchronized (stopped) {
				for(SchedulerRunnable2 task:stopped){
					task.enqueue();
				}
				queued.addAll(stopped);
				stopped.clear();
			}
			int k = Math.min(queued.size(), maxThreads);
			for (int i = 0; i < k; i++) {
				startTask();
			}
		}
		}
	}
	@Override
	public SchedulerRunnable2 getStoppedById(int id) {
		synchronized (stopped) {
			for(SchedulerRunnable2 r:stopped){
				if(r.id==id){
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
