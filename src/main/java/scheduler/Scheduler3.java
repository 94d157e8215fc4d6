/*
 * Runs tasks on a fixed pool of worker threads that the constructor creates and start() launches.
 * A worker takes the head of queued into active, runs it outside the locks and then removes it.
 * The worker that empties active while queued and stopped are also empty clears running and calls
 * client.allDone. Idle workers wait on the threadPool array, and addTask and the enqueue methods
 * notify it. Locks are taken in the order active, queued, stopped. stop, stopAll and remove move
 * tasks into stopped and call their stop().
 */
package scheduler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Scheduler3 implements IScheduler{

	/**
	 * Tasks waiting for a worker; workers always take index 0 first.
	 */
	private List<SchedulerRunnable2> queued;
	/**
	 * Tasks a worker has taken and is running.
	 */
	private List<SchedulerRunnable2> active;
	/**
	 * Tasks held back until enqueueStopped, enqueueAllStopped or remove. While any task is here,
	 * allDone does not fire.
	 */
	private List<SchedulerRunnable2> stopped;
	protected SchedulerClient client;
    /**
     * Its length is the worker count, and the array is also the monitor that idle workers wait on.
     */
    private PoolExecThread[] threadPool;
    /**
     * False until start(). stopAll and the final allDone clear it, and while it is false no worker
     * takes a task.
     */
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
	 * The state check means each pool thread starts only once, because starting a thread a second
	 * time throws; later calls wake the idle workers, so queued tasks run again after stopAll().
	 */
	public void start(){
		 synchronized(threadPool){
			 running=true;
			 for (Thread t:threadPool) {
				if(t.getState()==Thread.State.NEW)
				t.start();
			}
			 threadPool.notifyAll();
		 }
	}
	
	private class PoolExecThread extends Thread{

		public void run(){
			// An idle worker waits on threadPool until addTask, start() or enqueueing a stopped task
			// wakes it, then looks at the queue again.
			while (!isInterrupted()) {
				SchedulerRunnable2 r = null;
				// Taking under both locks moves a task from queued to active in one step, so stop
				// and getUnfinished never see it in neither list.
				synchronized (active) {
				synchronized (queued) {
					if(running&&!queued.isEmpty()){
					r = queued.remove(0);
					active.add(r);
					}
				}
				}
				if(r!=null){
					// Runs outside every lock, so other workers and callers can proceed while the
					// task runs.
					r.run();
					synchronized (active) {
						active.remove(r);
						synchronized (queued) {
							synchronized (stopped) {
							// Only the worker that finishes the last remaining task passes this
							// test. Clearing running keeps allDone to once per start().
							if (running&&active.isEmpty()&&queued.isEmpty()&&stopped.isEmpty()) {
								running=false;
								client.allDone();
							}
							}
						}
					}
				}
				else{
					synchronized (threadPool) {
						try {
							// The second check under the threadPool lock finds a task that addTask
							// queued after the failed take. This works because addTask can only
							// notify while holding this lock.
							if(!running||queued.isEmpty())
							threadPool.wait();
						} catch (InterruptedException e) {
							// Catching the exception clears the interrupt flag, so the while
							// condition stays true and the worker loops again.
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
		// Even before start(), the task is queued so the first worker to look can take it.
		synchronized (queued) {
			queued.add(t);
		}
		synchronized (threadPool) {
			threadPool.notify();
		} 
		return t.getId();
		
	}

	@Override
	public void stopAll() {
		// Running tasks get stop() but keep their worker until run returns. Because active is
		// already cleared then, their finish fires no allDone.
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

	/**
	 * Stops the task, asking an active one to stop, and takes it out of stopped; returns null when
	 * no list holds the id.
	 */
	@Override
	public SchedulerRunnable2 remove(int id) {
		synchronized (active) {
			synchronized (queued) {
				// stop moves an active or queued task into stopped first, so taking it from
				// stopped finds it wherever it was.
				stop(id);
				synchronized (stopped) {
					return take(stopped, id);
				}
			}
		}
	}

	@Override
	public void removeAll() {
		stopAll();
		queued.clear();
		stopped.clear();
	}

	@Override
	public SchedulerRunnable2 stop(int id) {
		synchronized (active) {
			// An active match is asked to stop, while a queued match never started and is only
			// moved.
			SchedulerRunnable2 t=take(active, id);
			if(t!=null)
				t.stop();
			else synchronized (queued) {
				t=take(queued, id);
			}
			if(t!=null)
				stopped.add(t);
			return t;
		}
	}

	/**
	 * Removes and returns the first task with the id, or null. The caller must hold the list's
	 * lock, because iterating a synchronized list is not locked by the list itself.
	 */
	private static SchedulerRunnable2 take(List<SchedulerRunnable2> tasks, int id) {
		Iterator<SchedulerRunnable2> it=tasks.iterator();
		while(it.hasNext()){
			SchedulerRunnable2 t=it.next();
			if(t.getId()==id){
				it.remove();
				return t;
			}
		}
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
		synchronized (active) {
			return new ArrayList<SchedulerRunnable2>(active);
		}
	}

	@Override
	public Collection<SchedulerRunnable2> getUnfinished() {
		synchronized (active) {
			ArrayList<SchedulerRunnable2> tasks=new ArrayList<SchedulerRunnable2>(active);
			synchronized (queued) {
				tasks.addAll(queued);
			}
			synchronized (stopped) {
				tasks.addAll(stopped);
			}
			return tasks;
		}
	}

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
	 * Calls enqueue() and puts the task at the head of queued, so it runs before the tasks already
	 * waiting, and wakes an idle worker; returns null when no stopped task has the id.
	 */
	@Override
	public SchedulerRunnable2 enqueueStopped(int id) {
		SchedulerRunnable2 sr=null;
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
		}
		synchronized (threadPool) {
			threadPool.notify();
		}
		return sr;
	}

	@Override
	public void enqueueAllStopped() {
		// Unlike enqueueStopped, the tasks are appended behind those already waiting. They still
		// run only while running is true.
		synchronized (queued) {
			synchronized (stopped) {
				for(SchedulerRunnable2 task:stopped){
					task.enqueue();
				}
				queued.addAll(stopped);
				stopped.clear();
			}
		}
		synchronized (threadPool) {
			threadPool.notifyAll();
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
