/*
 * Shared IScheduler tests: each test builds a scheduler through create, feeds it Step tasks,
 * starts it and polls with waitFor until a condition holds. Step.run records its thread and
 * updates the running and most counters, so tests can check the thread bound. The client counts
 * all-done calls into allDone, and quiet checks that the recorded threads have settled. Tasks must
 * be added before start, and stopped tasks run again only after they are enqueued.
 */
package scheduler;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * The IScheduler jobs, written once; a subclass per scheduler runs them.
 */
public abstract class ISchedulerTest {

	/**
	 * running counts Step.run calls in progress, and most keeps the highest value it reached, so
	 * most <= maxThreads proves the bound held.
	 */
	final AtomicInteger running = new AtomicInteger();
	final AtomicInteger most = new AtomicInteger();
	/**
	 * The client increments allDone, so each call the scheduler makes to it adds one.
	 */
	final AtomicInteger allDone = new AtomicInteger();
	/**
	 * Worker threads add to this list concurrently, which is why it is synchronized.
	 */
	final List<Thread> threads = Collections.synchronizedList(new ArrayList<Thread>());
	final SchedulerClient client = allDone::incrementAndGet;

	protected abstract IScheduler create(SchedulerClient client, int maxThreads);

	/** A caller's task: run() takes 5 ms steps until its end or until stop() is called. */
	class Step extends SchedulerRunnable2 {
		final int steps;
		final AtomicInteger done = new AtomicInteger();
		volatile boolean ran;

		Step(int steps) {
			this.steps = steps;
		}

		/**
		 * The loop ends when stop is set or all steps are done, so Step(4) runs about 20 ms;
		 * finally brings running back down even after an interrupt.
		 */
		public void run() {
			ran = true;
			threads.add(Thread.currentThread());
			// With most at 1 and running rising to 2, most becomes 2.
			most.accumulateAndGet(running.incrementAndGet(), Math::max);
			try {
				while (!stop && done.get() < steps) {
					Thread.sleep(5);
					done.incrementAndGet();
				}
			} catch (InterruptedException e) {
			} finally {
				running.decrementAndGet();
			}
		}

		/**
		 * True only after all steps ran, never after an early stop.
		 */
		boolean ended() {
			return done.get() >= steps;
		}

		public void stop() {
			stop = true;
		}

		/**
		 * Clearing the flag lets a resumed run continue from the current done count: a Step(100)
		 * stopped after 30 steps resumes at 30.
		 */
		public void enqueue() {
			stop = false;
		}

		public boolean errorOccoured() {
			return false;
		}
	}

	/**
	 * Tasks are created and added in order, and the list keeps that order.
	 */
	List<Step> add(IScheduler s, int n, int steps) {
		List<Step> tasks = new ArrayList<Step>();
		for (int i = 0; i < n; i++) {
			tasks.add(new Step(steps));
			s.addTask(tasks.get(i));
		}
		return tasks;
	}

	/**
	 * Polls every 2 ms and fails with "timed out" after 60 seconds.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(2);
		}
	}

	static boolean ended(List<Step> tasks) {
		for (Step t : tasks)
			if (!t.ended())
				return false;
		// An empty list counts as ended.
		return true;
	}

	/** True once every thread that ran a task has ended or waits idle. */
	boolean quiet() {
		// Iterating a synchronized list needs its lock held by hand. A thread in Step's 5 ms sleep
		// is TIMED_WAITING, so it counts as busy.
		synchronized (threads) {
			for (Thread t : threads)
				if (t.getState() != Thread.State.TERMINATED && t.getState() != Thread.State.WAITING)
					return false;
		}
		return true;
	}

	@Test
	public void queuesAndRunsWithinTheBound() throws Exception {
		IScheduler s = create(client, 2);
		List<Step> tasks = add(s, 6, 4);
		assertTrue(s.getActive().isEmpty());
		assertEquals(0, most.get());
		s.start();
		waitFor(() -> ended(tasks) && allDone.get() > 0 && quiet());
		assertTrue("at most 2 at once, saw " + most.get(), most.get() <= 2);
		assertEquals(1, allDone.get());
		assertTrue(s.getUnfinished().isEmpty());
	}

	@Test
	public void stopsOneTaskAndResumesIt() throws Exception {
		IScheduler s = create(client, 1);
		Step a = new Step(100), b = new Step(2);
		s.addTask(a);
		s.addTask(b);
		s.start();
		waitFor(() -> s.getActive().contains(a));
		assertSame(a, s.stop(a.getId()));
		assertTrue(a.stopped());
		assertSame(b, s.stop(b.getId()));
		assertNull(s.stop(-1));
		assertFalse(s.isRunning(a.getId()) || s.isRunning(b.getId()));
		assertSame(a, s.getStoppedById(a.getId()));
		assertSame(b, s.getStoppedById(b.getId()));
		assertNull(s.enqueueStopped(-1));
		assertSame(a, s.enqueueStopped(a.getId()));
		assertSame(b, s.enqueueStopped(b.getId()));
		s.start();
		waitFor(() -> a.ended() && b.ended());
	}

	@Test
	public void requeuedTasksRunWhileTheSchedulerRuns() throws Exception {
		IScheduler s = create(client, 1);
		Step a = new Step(100), b = new Step(2), c = new Step(2);
		s.addTask(a);
		s.addTask(b);
		s.addTask(c);
		s.start();
		waitFor(() -> s.getActive().contains(a));
		s.stop(a.getId());
		s.stop(b.getId());
		waitFor(() -> c.ended() && running.get() == 0 && quiet());
		s.enqueueStopped(a.getId());
		waitFor(() -> a.ended() && running.get() == 0 && quiet());
		s.enqueueAllStopped();
		waitFor(() -> b.ended() && allDone.get() > 0);
	}

	@Test
	public void stopsAllAndResumes() throws Exception {
		IScheduler s = create(client, 2);
		List<Step> tasks = add(s, 6, 10);
		s.start();
		waitFor(() -> s.getActive().size() == 2);
		s.stopAll();
		assertTrue(s.getActive().isEmpty());
		assertEquals(6, s.getStopped().size());
		assertEquals(6, s.getUnfinished().size());
		assertFalse(s.isRunning());
		s.enqueueAllStopped();
		s.start();
		waitFor(() -> ended(tasks));
		assertTrue("at most 2 at once, saw " + most.get(), most.get() <= 2);
	}

	@Test
	public void removes() throws Exception {
		IScheduler s = create(client, 1);
		Step waiting = new Step(1), longOne = new Step(100), queuedOne = new Step(1);
		s.addTaskStopped(waiting);
		s.addTask(longOne);
		s.addTask(queuedOne);
		List<Step> rest = add(s, 2, 10);
		s.start();
		waitFor(() -> s.getActive().contains(longOne));
		assertSame(waiting, s.remove(waiting.getId()));
		assertSame(queuedOne, s.remove(queuedOne.getId()));
		assertSame(longOne, s.remove(longOne.getId()));
		assertTrue(longOne.stopped());
		assertNull(s.remove(-1));
		waitFor(() -> ended(rest));
		assertTrue("at most 1 at once, saw " + most.get(), most.get() <= 1);
		assertFalse(queuedOne.ran || waiting.ran);

		Step last = new Step(100);
		s.addTask(last);
		s.addTask(new Step(1));
		s.start();
		waitFor(() -> s.getActive().contains(last));
		s.removeAll();
		assertTrue(s.getUnfinished().isEmpty());
		assertTrue(last.stopped());
	}

	@Test
	public void addsStoppedAndListsUnfinishedInOrder() throws Exception {
		IScheduler s = create(client, 1);
		Step a = new Step(100), b = new Step(1), c = new Step(1);
		s.addTask(a);
		s.addTask(b);
		s.addTaskStopped(c);
		s.start();
		waitFor(() -> s.getActive().contains(a));
		assertEquals(Arrays.asList(a, b, c), new ArrayList<SchedulerRunnable2>(s.getUnfinished()));
		waitFor(() -> a.ended() && b.ended());
		assertFalse(c.ran);
		assertEquals(Arrays.asList(c), s.getStopped());
	}

	@Test
	public void allDoneComesOnceWhenTheLastTaskIsRemoved() throws Exception {
		IScheduler s = create(client, 1);
		Step a = new Step(100);
		s.addTask(a);
		s.start();
		waitFor(() -> running.get() == 1);
		s.remove(a.getId());
		waitFor(() -> allDone.get() > 0 && running.get() == 0 && quiet());
		assertEquals(1, allDone.get());
	}

	@Test(timeout = 20000)
	public void pollingCallerDoesNotHangAgainstEndingTasks() {
		IScheduler s = create(client, 2);
		add(s, 20, 1);
		s.start();
		while (!s.getUnfinished().isEmpty()) {
			s.stop(-1);
			s.enqueueStopped(-1);
		}
	}
}
