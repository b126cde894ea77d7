// Stand-in for the applet tools library (edu.davidson.tools): only what Pritavo calls.
// While it runs, a thread calls step(dt, time) on each listener about fps times a second,
// then advances time by dt.
package edu.davidson.tools;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SClock implements Runnable
{
	private final List<SStepable> listeners = new CopyOnWriteArrayList<SStepable>();
	private volatile Thread thread;      // the running clock thread, null when stopped
	private volatile double dt = 0.1;    // time step
	private volatile double fps = 10;    // steps per second
	private volatile double time = 0;    // time at the start of the next step

	public void addClockListener(SStepable listener) {
		listeners.add(listener);
	}

	public boolean isRunning() {
		return thread != null;
	}

	public void setDt(double dt) {
		this.dt = dt;
	}

	public void setFPS(double fps) {
		this.fps = fps;
	}

	public void setTime(double time) {
		this.time = time;
	}

	public synchronized void startClock() {
		if(thread == null) {
			thread = new Thread(this, "SClock");
			thread.setDaemon(true);
			thread.start();
		}
	}

	// Returns once a step in progress has ended, so the caller may change what step uses.
	public synchronized void stopClock() {
		Thread running = thread;
		thread = null;
		if(running != null && running != Thread.currentThread()) {
			try {
				running.join();
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public void run() {
		while(thread == Thread.currentThread()) {
			long next = System.nanoTime() + (long) (1e9/fps);
			for(SStepable listener : listeners)
				listener.step(dt, time);
			time += dt;
			long wait = next - System.nanoTime();
			if(wait > 0) {
				try {
					Thread.sleep(wait/1000000, (int) (wait%1000000));
				}
				catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
