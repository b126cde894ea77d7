// Stand-in for the applet tools library (edu.davidson.tools): only what Pritavo calls.
// The data connections to other applets on a page (tables, graphs) are other programs and are
// not rebuilt here: addDataSource and updateDataConnections do nothing.
package edu.davidson.tools;

import java.applet.Applet;

public class SApplet extends Applet
{
	public SClock clock = new SClock();   // steps the registered listeners while it runs

	// a page would connect this data source to other applets
	public void addDataSource(Object source) {
	}

	// a page would send the data sources' new values to the connected applets
	public void updateDataConnections() {
	}
}
