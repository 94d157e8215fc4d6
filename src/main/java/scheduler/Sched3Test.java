/*
 * Opens a Swing window with a "stop" button and runs eleven TestThread tasks on a four-thread
 * Scheduler3. The button stops the first, ten-step task, and allDone prints "done" once no task
 * remains active, queued or stopped.
 */
package scheduler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;

public class Sched3Test extends JFrame implements SchedulerClient{
	
	private static final long serialVersionUID = -2483003076591474653L;
	
	public static void main(String[] args) {
		new Sched3Test();
	}
    
    public Sched3Test() {
     // The second argument is the pool size, so at most four tasks print at once.
     Scheduler3 p=new Scheduler3(this,4);
     JButton b=new JButton("stop");
     final TestThread t=new TestThread(10);
     b.addActionListener(new ActionListener() {
		
		@Override
		public void actionPerformed(ActionEvent e) {
			synchronized (t) {
				// Sets the flags that TestThread.run reads after each one-second sleep, so the
				// task returns within about a second of the click.
				t.stop();	
			}
			
			
		}




	});
     // Tasks added before start() only wait in queued. Since t is added first, it sits at the head
     // and one of the four workers takes it first.
     p.addTask(t);
     for(int i=1;i<=10;i++)
    	 p.addTask(new TestThread(5));
     p.start();
     add(b);
     setVisible(true);
     pack();
	}

	@Override
	public void allDone() {
	System.out.println("done");	
	}
 
}
