/*
 * Demo task that prints a counter k times, one step per second. It checks its stop flag after each
 * sleep, so stop() takes effect by the next step.
 */
package scheduler;

class TestThread extends SchedulerRunnable2{
	
	int k;
	/**
	 * Hides the inherited id: run prints this number from c, while getId() and the schedulers use
	 * the base class id.
	 */
	int id;
	static int c=0;
	volatile boolean stopped;
	public TestThread(int i) {
	k=i;
	id=c++;
	}

	public void run() {
		for(int i=0;i<k;i++){
			System.out.println(id+": "+i);
			try {
				Thread.sleep(1000);
				if(stopped){
					System.out.println("stopped "+id);
					return;
				}
			} catch (InterruptedException e) {
				
				e.printStackTrace();
			}
		}
		
		
		
	}

	@Override
	public void stop() {
		// Sets the inherited flag that stopped() returns and the volatile one that run reads from
		// another thread.
		stop=stopped=true;
		
	}

	@Override
	public void enqueue() {
	}

	@Override
	public boolean errorOccoured() {
		return false;
	}
}
