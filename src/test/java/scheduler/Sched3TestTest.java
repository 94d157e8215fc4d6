/*
 * Captures System.out, opens a Sched3Test frame and clicks its stop button on the Swing thread
 * once the first task prints. It then checks the printed lines: that task is stopped and never
 * reaches 9, and each of the next ten tasks prints its ": 4" line before "done".
 */
package scheduler;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class Sched3TestTest {

	@Test
	public void stopButtonStopsTheLongTaskAndDoneFollows() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true));
		// TestThread.c is read before the frame starts its tasks, so first is the id the test
		// expects for the stopped task.
		int first = TestThread.c;
		try {
			Sched3Test frame = new Sched3Test();
			ISchedulerTest.waitFor(() -> out.toString().contains(first + ": 1"));
			JButton stop = (JButton) frame.getContentPane().getComponent(0);
			assertEquals("stop", stop.getText());
			SwingUtilities.invokeAndWait(stop::doClick);
			ISchedulerTest.waitFor(() -> out.toString().contains("done"));
			List<String> lines = Arrays.asList(out.toString().split("\\R"));
			frame.dispose();
			assertTrue(lines.contains("stopped " + first));
			assertFalse(lines.contains(first + ": 9"));
			for (int id = first + 1; id <= first + 10; id++) {
				// indexOf gives the first match, or -1 when the line is missing.
				int last = lines.indexOf(id + ": 4");
				assertTrue(id + " ended before done", last >= 0 && last < lines.indexOf("done"));
			}
		} finally {
			System.setOut(old);
		}
	}
}
