// Stand-in for the applet tools library (edu.davidson.tools): only what Pritavo calls.
package edu.davidson.tools;

public interface SStepable
{
	// called on each clock tick with the time step and the time at the start of the step
	void step(double dt, double time);
}
