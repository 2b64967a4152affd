/*
 * These tests drive the Schrodinger component as its main method opens it, one fresh window per
 * test. Setup finds that component in the only displayable frame, and teardown stops any running
 * worker before disposing the window on the event-dispatch thread. Tests change Swing state
 * through invokeAndWait, then poll shared fields such as T, worker and statusField from the test
 * thread until the background work has caught up. Results are checked against fields, against the
 * text of status and parameter components, or by counting pixel colours in offImage.
 */
package lorvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Drives the program as main opens it; needs a display (xvfb-run). */
public class SchrodingerTest {

	Schrodinger app;

	@Before
	public void open() {
		// Disposed frames from earlier tests can still be listed by Frame.getFrames, so
		// isDisplayable keeps only the window main has just opened; the cast expects the
		// Schrodinger panel as the content pane's first component.
		Schrodinger.main(new String[0]);
		for (Frame f : Frame.getFrames()) {
			if (f.isDisplayable()) app = (Schrodinger) ((JFrame) f).getContentPane().getComponent(0);
		}
	}

	@After
	public void close() throws Exception {
		// worker stays null if no test step started one; get() turns non-null only once
		// construct() has returned, so this waits for the thread to finish before the window goes.
		if (app.worker != null) {
			app.worker.interrupt();
			waitFor(() -> app.worker.get() != null);
		}
		edt(() -> SwingUtilities.getWindowAncestor(app).dispose());
	}

	static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * Polls every 20 ms and fails with "timed out" after 30 seconds, so a condition that never
	 * holds costs that long.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/**
	 * A synthetic click at (300, 150) is dispatched straight to the panel's listeners, so no real
	 * pointer or focus is needed.
	 */
	void clickPlot() throws Exception {
		edt(() -> app.panel.dispatchEvent(new MouseEvent(app.panel, MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), 0, 300, 150, 1, false)));
	}

	void enter(JTextField field, String text) throws Exception {
		edt(() -> {
			field.setText(text);
			// Fires the field's action listeners as pressing Enter would.
			field.postActionEvent();
		});
	}

	/**
	 * Point i of npts is stored at phi2 index i*MAX_NPTS/npts, truncated, so the sum times dx
	 * approximates the integral of the density over the current grid.
	 */
	double density() {
		double sum = 0;
		for (int i = 0; i < app.npts; i++) sum += app.phi2[i * Schrodinger.MAX_NPTS / app.npts] * app.dx;
		return sum;
	}

	/**
	 * Counts pixels exactly equal to c in columns 1 to MAX_NPTS-1 and rows 30 to 299, reading the
	 * image on the event-dispatch thread; skipColumn leaves out the blue marker line, and -1 skips
	 * nothing.
	 */
	int pixels(Color c, int skipColumn) throws Exception {
		int[] n = {0};
		edt(() -> {
			BufferedImage img = (BufferedImage) app.offImage;
			for (int x = 1; x < Schrodinger.MAX_NPTS; x++)
				for (int y = 30; y < 300; y++)
					if (x != skipColumn && img.getRGB(x, y) == c.getRGB()) n[0]++;
		});
		return n[0];
	}

	@Test
	public void mainOpensTheWindowReadyToStart() {
		assertTrue(SwingUtilities.getWindowAncestor(app).isShowing());
		assertEquals("Click Start to begin", app.statusField.getText());
		assertTrue(app.startButton.isEnabled());
		assertFalse(app.interruptButton.isEnabled());
	}

	@Test
	public void startSearchesDtThenStepsAndPlotsThePacket() throws Exception {
		// Pausing first lets the dt search be checked before any step changes phi2.
		app.paused = true;
		edt(app.startButton::doClick);
		// The field leaving its start text of 0.1 and matching dt shows the search result has been
		// published.
		waitFor(() -> !app.txtdt.getText().equals("0.1") && app.txtdt.getText().equals("" + app.dt));
		// one step and three steps of a third, both from the initial Gauss, agree up to this dt
		assertEquals(45.665, app.dt, 1e-3);
		assertEquals("the run starts from the initial packet", app.max, app.phi2[500], 0);
		app.paused = false;
		waitFor(() -> app.T >= 300);
		assertEquals("Working...", app.statusField.getText());
		assertFalse(app.startButton.isEnabled());
		assertTrue(app.timeStep.getText().startsWith("Time step: "));
		assertEquals(0, app.T % app.plotTimeJump);
		// Black pixels are the density curve; blue pixels outside the marker column are the
		// plotted phase points.
		assertTrue("density curve", pixels(Color.black, -1) > 100);
		assertTrue("phase-plot points", pixels(Color.blue, app.reimPos) > 0);
	}

	@Test
	public void stopEndsTheWorkerAndReenablesTheParameters() throws Exception {
		edt(app.startButton::doClick);
		waitFor(() -> app.T > 0);
		edt(app.interruptButton::doClick);
		// Both conditions are needed: the button comes back before or after construct() returns,
		// and the status is only compared once get() has the returned text.
		waitFor(() -> app.startButton.isEnabled() && app.worker.get() != null);
		waitFor(() -> app.statusField.getText().equals(app.worker.get()));
		long t = app.T;
		Thread.sleep(300);
		assertEquals(t, app.T);
		assertFalse(app.interruptButton.isEnabled());
		assertTrue(app.txtL.isEnabled() && app.txta.isEnabled() && app.txtEnergy.isEnabled()
				&& app.sldNpts.isEnabled() && app.cbAutoMax.isEnabled() && app.functionBox.isEnabled());
	}

	@Test
	public void clickOnPlotPausesAndResumesButNotOnceDone() throws Exception {
		edt(app.startButton::doClick);
		waitFor(() -> app.T > 0);
		clickPlot();
		assertEquals("Paused... Click on plot to resume.", app.statusField.getText());
		// The first sleep lets a step that was already running finish, so T is sampled only once
		// it is frozen.
		Thread.sleep(300);
		long t = app.T;
		Thread.sleep(300);
		assertEquals(t, app.T);
		clickPlot();
		assertEquals("Working...", app.statusField.getText());
		waitFor(() -> app.T > t);

		clickPlot();
		Thread.sleep(300);
		edt(app.interruptButton::doClick);
		waitFor(() -> "Done?".equals(app.statusField.getText()));
		// After the run is done a click must neither pause it nor change the status.
		clickPlot();
		assertEquals("Done?", app.statusField.getText());
		assertFalse(app.paused);
	}

	@Test
	public void draggingTheBlueLineMovesAndSnapsThePhasePlot() throws Exception {
		// Slider value 3 gives 333 points, so drawn columns are not one point each.
		edt(() -> app.sldNpts.setValue(3));
		edt(app.startButton::doClick);
		waitFor(() -> app.reim.size() > 10);
		clickPlot();
		Thread.sleep(300);
		dragLine(510, 612);
		// column 602 is point 200 of 333, which is drawn at column 600
		assertEquals(600, app.reimPos);
		edt(() -> assertEquals(2, app.reim.size()));
		// The marker line is repainted in blue at its snapped column.
		assertEquals(Color.blue.getRGB(), ((BufferedImage) app.offImage).getRGB(600, 200));

		// at the right edge the line stops on the last of 1000 points
		edt(() -> app.sldNpts.setValue(1));
		dragLine(610, 1030);
		assertEquals(999, app.reimPos);
	}

	/**
	 * Uses Robot for real pointer events in screen coordinates at panel height 150; it waits until
	 * reimPos changes, so the target must snap to a different position or the call times out.
	 */
	void dragLine(int from, int to) throws Exception {
		int old = app.reimPos;
		Point p = app.panel.getLocationOnScreen();
		Robot robot = new Robot();
		robot.mouseMove(p.x + from, p.y + 150);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		// mousePressed reads the pointer itself, so the press must be handled before it moves on
		waitFor(() -> app.lineMove);
		// The midpoint move gives at least one drag event before the target is reached.
		robot.mouseMove(p.x + (from + to) / 2, p.y + 150);
		robot.mouseMove(p.x + to, p.y + 150);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		waitFor(() -> app.reimPos != old);
	}

	@Test
	public void parameterFieldsAreTakenOnEnterAndAcknowledged() throws Exception {
		enter(app.txtPlotTimeJump, "5");
		enter(app.txtEnergy, "3");
		enter(app.txtdt, "0.05");
		enter(app.txta, "10");
		enter(app.txtnReIm, "20");
		assertEquals(5, app.plotTimeJump);
		assertEquals(3.0, app.energy, 0);
		assertEquals(0.05, app.dt, 0);
		// a is kept as the entered value times dx: 10 × 0.2 = 2.0.
		assertEquals(2.0, app.a, 1e-12);
		assertEquals(20, app.nReIm);
		enter(app.txtL, "50");
		// L of 50 over 500 points gives dx 0.1, and a is recomputed as 10 × 0.1 = 1.0.
		assertEquals(0.1, app.dx, 1e-12);
		assertEquals("0.1", app.txtdx.getText());
		assertEquals(1.0, app.a, 1e-12);
		edt(app.cbAutoMax::doClick);
		assertFalse(app.automax);
		assertSame(app.changeBox, app.changeacknowledged.getParent());
		assertEquals("Change Acknowledged!", app.changeacknowledged.getText());
		edt(app.changeBox::validate);
		// A negative x would mean the label is laid out partly off the left of its box.
		assertTrue("not clipped", app.changeacknowledged.getX() >= 0);
	}

	@Test
	public void sliderSetsTheNumberOfPointsAndDx() throws Exception {
		// Slider value 4 gives 1000/4 = 250 points, and dx = L 100 / 250 = 0.4.
		edt(() -> app.sldNpts.setValue(4));
		assertEquals(250, app.npts);
		assertEquals("# of points: 250", app.txtNpts.getText());
		assertEquals(0.4, app.dx, 1e-12);
		assertEquals("0.4", app.txtdx.getText());
	}

	@Test
	public void everyInitialFunctionStartsNormalisedInItsShape() throws Exception {
		// Auto-max is turned off so max follows the normalised density.
		edt(app.cbAutoMax::doClick);
		// a packet of width 0 is all NaN, which must not reach the next start
		enter(app.txta, "0");
		edt(app.startButton::doClick);
		waitFor(() -> app.T > 0);
		edt(app.interruptButton::doClick);
		waitFor(() -> app.worker.get() != null);
		enter(app.txta, "25");
		// the last round is Dirac again, on the odd grid of slider 3
		for (int f = 0; f <= app.functions.length; f++) {
			final int index = f < app.functions.length ? f : 3;
			final int slider = f < app.functions.length ? 2 : 3;
			edt(() -> {
				app.functionBox.setSelectedIndex(index);
				app.sldNpts.setValue(slider);
			});
			app.stop();
			// Resetting max lets the wait below see a value set by this round's start.
			app.max = 0;
			edt(app.startButton::doClick);
			// max grows while the points are normalised one by one, so wait for the whole norm
			waitFor(() -> app.max > 0 && Math.abs(density() - 1) < 1e-9);
			String name = app.functions[index];
			double lo = Double.MAX_VALUE;
			int nonzero = 0;
			for (int i = 0; i < app.npts; i++) {
				double d = app.phi2[i * Schrodinger.MAX_NPTS / app.npts];
				if (d > 0) {
					nonzero++;
					lo = Math.min(lo, d);
				}
			}
			// The Gauss peaks at the grid's middle, while Dirac must keep exactly one nonzero
			// point even on the 333-point grid.
			if (f == 0) assertEquals(name, app.max, app.phi2[500], 0);
			if (f == 1 || f == 2) assertEquals(name + " is flat", app.max, lo, 1e-12 * app.max);
			if (index == 3) assertEquals(name, 1, nonzero);
			edt(app.interruptButton::doClick);
			waitFor(() -> app.worker.get() != null);
		}
	}

	@Test
	public void timeStepsKeepTheNorm() throws Exception {
		// Auto-max off, a coarse dt of 0.5 and 200 steps test that stepping keeps the norm at 1
		// while the centre no longer equals max, so the packet did change.
		edt(app.cbAutoMax::doClick);
		enter(app.txtdt, "0.5");
		edt(app.startButton::doClick);
		waitFor(() -> app.T >= 200);
		edt(app.interruptButton::doClick);
		waitFor(() -> app.worker.get() != null);
		assertEquals(1.0, density(), 1e-6);
		assertNotEquals(app.max, app.phi2[500], 1e-6);
	}

	@Test
	public void printToFileWritesBothSeriesAndKeepsThePause() throws Exception {
		edt(app.startButton::doClick);
		waitFor(() -> app.reim.size() > 5);
		clickPlot();
		Thread.sleep(300);
		edt(app.printButton::doClick);
		// The file name records function, npts, T, energy, dt, dx, L and a; exactly one match must
		// exist.
		File[] files = new File(".").listFiles((d, n) -> n.startsWith("Function-Gauss npts-500 time-")
				&& n.contains(" T-" + app.T + " En-5.0 dt-") && n.endsWith(" dx-0.2 L-100.0 a-25.0 .txt"));
		assertEquals(1, files.length);
		try {
			List<String> lines = Files.readAllLines(files[0].toPath());
			// The layout is a header, the npts spatial lines, then a time-series block of three
			// lines plus one per reim entry.
			assertEquals("Spatial series at itteration T = " + app.T + "  and time = " + app.time, lines.get(0));
			assertEquals("Time series in positions 250", lines.get(2 + app.npts));
			assertEquals(2 + app.npts + 3 + app.reim.size(), lines.size());
			assertTrue(app.paused);
		} finally {
			files[0].delete();
		}
	}

	@Test
	public void appletCallsPauseResumeAndRun() throws Exception {
		// These are the applet lifecycle calls: stop pauses, start resumes and run begins
		// stepping, while the Start button stays enabled.
		app.stop();
		assertTrue(app.paused);
		app.start();
		assertFalse(app.paused);
		app.run();
		waitFor(() -> app.T > 0);
		assertTrue(app.startButton.isEnabled());
		assertTrue(app.getAppletInfo().startsWith("Title: Schrodinger"));
	}
}
