// Stand-in for the applet tools library (edu.davidson.tools): only what Pritavo calls.
package edu.davidson.tools;

public interface SDataSource
{
	double[][] getVariables();

	String[] getVarStrings();

	SApplet getOwner();

	void setOwner(SApplet owner);
}
