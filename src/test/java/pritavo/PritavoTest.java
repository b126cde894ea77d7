/*
 * Tests for Pritavo that launch it through main under a real display, then drive it by clicking
 * its buttons with a Robot or by calling its public methods directly. Results are checked in two
 * ways: by the pixel colours of a screen capture, and by row 0 of getVariables, whose entries are
 * t, s, d, I, T and A. open passes parameters as system properties and picks up the new frame, and
 * close, run after every test, stops the simulation and disposes that frame. Hand-made steps are
 * timed from the counter k, which reset zeroes along with the simulation.
 */
package pritavo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

// Runs under a display (xvfb-run): Pritavo is started as main starts it, in a 500 x 300 frame.
public class PritavoTest
{
	/**
	 * The colour of the cell's liquid when no LiquidColor is given; pixel checks test whether a
	 * point lies inside the cell.
	 */
	private static final Color CELL = new Color(127,255,255);
	private Robot robot;
	private Frame frame;
	/**
	 * Each hand step is passed the time 0.0625*k, so k must return to zero with the simulation or
	 * the step times run on past the clock.
	 */
	private int k;    // steps made by hand since the last reset

	// starts Pritavo as main does, with the given Name=value parameters
	private Pritavo open(String... params) throws Exception {
		// Disposes any frame a test opened earlier, so a second open in one test gets a new applet
		// with only the new parameters.
		close();
		for(String param : params)
			System.setProperty(param.split("=")[0], param.split("=")[1]);
		Pritavo.main(new String[0]);
		// Each Name=value is split at '=', and the properties are cleared again so the next open
		// sees the defaults.
		for(String param : params)
			System.clearProperty(param.split("=")[0]);
		// A disposed frame is no longer displayable, so this finds the frame main has just made.
		for(Frame f : Frame.getFrames())
			if(f.isDisplayable())
				frame = f;
		robot = new Robot();
		// Waits for the frame to show and paint before any pixel is read.
		robot.waitForIdle();
		robot.delay(300);
		// The applet is the frame's first component.
		return (Pritavo) frame.getComponent(0);
	}

	@After
	public void close() {
		// The null check lets this run as the @After of tests that never opened a frame, and again
		// from open.
		if(frame != null) {
			((Pritavo) frame.getComponent(0)).stopSimulation();
			frame.dispose();
			frame = null;
		}
	}

	private void click(Button b) {
		Point at = b.getLocationOnScreen();
		// Presses at the button's centre, in screen coordinates.
		robot.mouseMove(at.x + b.getWidth()/2, at.y + b.getHeight()/2);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		// Lets the button's action run before the test goes on.
		robot.waitForIdle();
	}

	// the applet as it stands on the screen, after a paint
	private BufferedImage screen(Pritavo p) throws Exception {
		// Paints on the event thread and waits for it, so the capture shows the current state and
		// not a pending repaint.
		EventQueue.invokeAndWait(() -> p.paint(p.getGraphics()));
		robot.waitForIdle();
		// Captures only the applet's area, so x and y are relative to the applet.
		return robot.createScreenCapture(new Rectangle(p.getLocationOnScreen(), p.getSize()));
	}

	private Color pixel(Pritavo p, int x, int y) throws Exception {
		return new Color(screen(p).getRGB(x, y));
	}

	/**
	 * Counts pixels of exactly this colour; with getColor(400) it finds photons in flight.
	 */
	private int count(Pritavo p, Color c) throws Exception {
		BufferedImage image = screen(p);
		int found = 0;
		for(int x = 0; x < image.getWidth(); x++)
			for(int y = 0; y < image.getHeight(); y++)
				if(image.getRGB(x, y) == c.getRGB())
					found++;
		return found;
	}

	private void reset(Pritavo p) {
		p.resetSimulation();
		k = 0;
	}

	// steps by hand on the event thread, 1/16 s each, as the clock would
	private void steps(Pritavo p, int count) throws Exception {
		EventQueue.invokeAndWait(() -> {
			// The first step after a reset is given time 0, the second 0.0625, and so on.
			for(int i = 0; i < count; i++)
				p.step(0.0625, 0.0625*k++);
		});
	}

	// sets the concentration, arms the auto timer, and sends about the given photons at 10 a step
	private double[] measure(Pritavo p, double conc, int photons) throws Exception {
		p.setConcentration(conc);
		p.setAutoTimer(true);
		reset(p);
		// At 10 photons a step, 20000 photons gives 2020 steps, or 126.25 s.
		steps(p, photons/10 + 20);
		// Cloned, so the result is a copy of row 0 taken at this moment.
		return p.getVariables()[0].clone();
	}

	@Test
	public void startsAsMainDoes() throws Exception {
		Pritavo p = open();
		assertTrue(p.getIsSet());
		// Below y = 200 in a frame 300 high.
		assertTrue(p.controlPanel.getY() > 200);   // bottom
		String labels = "";
		for(int i = 0; i < 5; i++)
			labels += ((Button) p.controlPanel.getComponent(i)).getLabel() + ",";
		assertEquals("Start,Stop,Reset,Start Timer,Stop Timer,", labels);
		assertEquals(Color.black, pixel(p, 2, 100));     // source
		assertEquals(Color.black, pixel(p, 497, 100));   // detector
		assertEquals(CELL, pixel(p, 250, 100));
		assertTrue(!pixel(p, 250 - 20, 100).equals(CELL));   // the cell is 33 pixels wide
	}

	@Test
	public void parametersReachTheView() throws Exception {
		Pritavo p = open("PathLength=3", "ControlPosition=3", "BGColor=#FFFF00", "LiquidColor=#00FF00");
		int left = p.controlPanel.getWidth();
		assertEquals(0, p.controlPanel.getX());
		assertTrue(p.controlPanel.getHeight() > 2*left);   // a column
		assertEquals(Color.black, pixel(p, left + 2, 100));   // the source follows the panel
		// The centre of the area to the right of the panel: a panel 80 wide gives 80 + 210 = 290.
		int centre = left + (500 - left)/2;
		assertEquals(Color.green, pixel(p, centre + 45, 100));   // 99 pixels wide
		assertEquals(Color.yellow, pixel(p, centre + 55, 100));
		// With ShowControls=false the applet holds no components.
		p = open("ShowControls=false");
		assertEquals(0, p.getComponentCount());
	}

	@Test
	public void buttonsRunAndStopTheClock() throws Exception {
		Pritavo p = open("Intensity=200", "Dt=0.25");
		click(p.startButton);
		assertTrue(p.clock.isRunning());
		Thread.sleep(300);
		click(p.startTimerButton);
		Thread.sleep(300);
		double[] run = p.getVariables()[0].clone();
		assertTrue(run[0] > 0.1 && run[1] > 10);   // time and photons sent grow
		// The time is a whole multiple of Dt.
		assertEquals(0, run[0] % 0.25, 1e-9);   // in steps of Dt
		assertTrue(count(p, p.getColor(400)) > 0);   // violet photons in flight
		click(p.stopButton);
		assertFalse(p.clock.isRunning());
		run = p.getVariables()[0].clone();
		Thread.sleep(300);
		// Once stopped, the variables no longer change.
		assertArrayEquals(run, p.getVariables()[0], 0);
		click(p.stopTimerButton);
		// Stopping the timer sets the time back to 0.
		assertEquals(0, p.getTime(), 0);
	}

	@Test
	public void resetStopsAndClears() throws Exception {
		Pritavo p = open("Intensity=160");
		p.setSpeed(480);
		p.setAutoTimer(true);
		click(p.startButton);
		// Polls every 50 ms, for 5 s at most, until the time reaches 1.
		for(int i = 0; i < 100 && p.getTime() < 1; i++)
			Thread.sleep(50);
		click(p.resetButton);
		assertFalse(p.clock.isRunning());
		assertArrayEquals(new double[6], p.getVariables()[0], 0);
		assertEquals(0, count(p, p.getColor(400)));
		// the clock starts again from time 0
		p.startTimer();
		click(p.startButton);
		Thread.sleep(300);
		click(p.stopButton);
		// A time below 1 shows the clock began again at 0 instead of going on.
		assertTrue(p.getTime() > 0 && p.getTime() < 1);
	}

	@Test
	public void timerZeroesCountsAndStartsOnTheFirstDetectedPhoton() throws Exception {
		Pritavo p = open("Intensity=160");
		p.setSpeed(480);
		reset(p);
		steps(p, 5);
		double[] v = p.getVariables()[0];
		// Intensity 160 at 0.0625 s a step sends 10 photons a step, so 50 in 5 steps.
		assertEquals(50, v[1], 0);
		assertArrayEquals(new double[] {0, 0, 0}, new double[] {v[0], v[3], v[5]}, 0);   // no timer
		p.startTimer();
		// Starting the timer zeroes the count of photons sent.
		assertEquals(0, p.getVariables()[0][1], 0);
		steps(p, 4);   // no photon has reached the detector: T = 0, A = 0
		v = p.getVariables()[0];
		// 4 steps give t = 0.25 and s = 40.
		assertArrayEquals(new double[] {0.25, 40, 0, 0, 0, 0}, v, 1e-12);
		p.stopTimer();
		assertEquals(0, p.getTime(), 0);
		// the auto timer starts with the first detected photon, and again after a reset
		p.setAutoTimer(true);
		for(int i = 0; i < 2; i++) {
			reset(p);
			// Steps until the first photon is detected; one step later t = 0.0625 and s = 20, the
			// photons of two steps.
			while(p.getVariables()[0][2] == 0)
				steps(p, 1);
			steps(p, 1);
			assertEquals(0.0625, p.getTime(), 1e-12);
			assertEquals(20, p.getVariables()[0][1], 0);
		}
	}

	@Test
	public void dataSourceGivesRates() throws Exception {
		Pritavo p = open("Intensity=160");
		p.setSpeed(480);
		reset(p);
		p.startTimer();
		steps(p, 32);
		double[] v = p.getVariables()[0];
		assertEquals(v[3]/(160*0.9801), v[4], 1e-12);   // the reference standard from the start
		p.setReferenceIntensity(100);
		v = p.getVariables()[0];
		assertArrayEquals(new String[] {"t", "s", "d", "I", "T", "A"}, p.getVarStrings());
		// 32 steps of 0.0625 s make 2 s.
		assertEquals(2, v[0], 1e-12);
		assertEquals(v[2]/2, v[3], 1e-12);
		assertEquals(v[3]/100, v[4], 1e-12);
		assertEquals(-Math.log10(v[4]), v[5], 1e-12);
	}

	@Test
	public void beersLaw() throws Exception {
		Pritavo p = open("Intensity=160");
		p.setSpeed(480);   // 30 pixels a step
		p.setReferenceIntensity(0);
		assertEquals(0, measure(p, 0, 20000)[5], 0.003);   // a blank
		// At concentration 0.004 the absorbance comes out near 0.796.
		assertEquals(0.796, measure(p, 0.004, 200000)[5], 0.01);
		p.useCell(false);
		double[] v = measure(p, 0.004, 2000);
		assertTrue(v[2] > 1000);
		// With the cell taken away, the detected count equals the count sent.
		assertEquals(v[1], v[2], 0);   // every photon sent is detected
	}

	@Test
	public void scalingFactorWithAMeasuredBlank() throws Exception {
		Pritavo p = open("Intensity=160");
		p.setSpeed(480);
		p.setScalingFactor(100);
		double blank = measure(p, 0, 10000)[3];
		// With scaling factor 100, the blank comes near 101 * 160 * 0.9801 = 15838.4, within 160.
		assertEquals(101*160*0.9801, blank, 160);
		p.setReferenceIntensity(blank);
		assertEquals(0.796, measure(p, 0.004, 10000)[5], 0.003);
	}

	@Test
	public void refusesBadInput() throws Exception {
		Pritavo p = open();
		p.setPathLength(13.5);   // 446 pixels do not fit in 480 - 40
		assertFalse(pixel(p, 40, 100).equals(CELL));
		// The photons still show the 400 nm colour, so the wavelength of 300 did not take.
		p.setWavelength(300);
		reset(p);
		steps(p, 2);
		assertTrue(count(p, p.getColor(400)) > 0);
		// System.out is captured to read the message that is printed, then restored at once.
		PrintStream out = System.out;
		ByteArrayOutputStream said = new ByteArrayOutputStream();
		System.setOut(new PrintStream(said, true));
		p.setLiquidColor("cyan");
		System.setOut(out);
		assertTrue(said.toString().contains("Invalid string for setLiquidColor"));
		// The cell keeps its colour after the refused name.
		assertEquals(CELL, pixel(p, 250, 100));
		// while the clock runs
		p.startSimulation();
		// Changes made while the clock runs; after the stop the cell is still 33 pixels wide, so
		// 250 + 25 lies outside it.
		p.setPixelsPerCM(66);
		p.setTimeIncrement(0.5);
		p.stopSimulation();
		assertFalse(pixel(p, 250 + 25, 100).equals(CELL));
		reset(p);
		p.startTimer();
		p.startSimulation();
		Thread.sleep(100);
		p.stopSimulation();
		assertTrue(p.getTime() < 0.4);   // the clock still steps 0.02 s
		// Set again with the clock stopped, the cell is 66 pixels wide and covers 250 + 25.
		p.setPixelsPerCM(66);
		assertEquals(CELL, pixel(p, 250 + 25, 100));
	}

	@Test
	public void getColorBandsAndLimits() {
		Pritavo p = new Pritavo();
		assertEquals(new Color(40f/60, 0, 0.5f), p.getColor(400));
		assertEquals(new Color(0, 20f/70, 0.5f), p.getColor(460));
		assertEquals(new Color(0, 0.5f, 10f/70), p.getColor(500));
		assertEquals(new Color(40f/70, 110f/140, 0), p.getColor(550));
		assertEquals(new Color(1, 45f/65, 0), p.getColor(600));
		assertEquals(new Color(80f/135, 0, 0), p.getColor(700));
		// Wavelengths below 380 get the 380 colour, and 900 gets black.
		assertEquals(p.getColor(380), p.getColor(200));
		assertEquals(Color.black, p.getColor(900));
	}

	@Test
	public void appletInformation() {
		Pritavo p = new Pritavo();
		assertTrue(p.getAppletInfo().startsWith("Pritavo"));
		String names = "";
		for(String[] row : p.getParameterInfo())
			names += row[0] + (row.length == 3 ? "," : "?");
		assertEquals("BGColor,Concentration,ControlPosition,Dt,Intensity,LiquidColor,MolarAbsorptivity,"
			+ "PathLength,PixelsPerCM,ShowControls,Wavelength,", names);
	}
}
