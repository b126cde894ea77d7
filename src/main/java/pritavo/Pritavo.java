package pritavo;

import edu.davidson.tools.SApplet;
import edu.davidson.tools.SDataSource;
import edu.davidson.tools.SStepable;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;


public class Pritavo extends SApplet implements SStepable, SDataSource
{
	
	boolean isStandalone = false;
	
	// display geometry
	private Rectangle bounds;
	private int x;
	private int y;
	private int xSim;
	private int w;
	private int h;
	private int wSim;
	private int hDia;
	private int hm1;
	private Image image;
	private Graphics gImage;
	private Graphics gApplet;
	private int wD = 10;           // depth at which display appears to rise off
	private int xD;                // left edge of the display device
	private int[] dX = new int[5]; // x coordinates for display polygon
	private int[] dY = new int[5]; // y coordinates for display polygon
	private int[] sX = new int[5]; // x coordinates for display polygon (side)
	private int[] sY = new int[5]; // y coordinates for display polygon (side)
	private Color backgroundColor = getBackground();  // background color
	private Color sampleColor = new Color(127,255,255);  // liquid color
		
	// cell geometry and data
	private int cellX;          // left side of cell
	private int cellXX;         // right edge of cell
	private int cellL;          // left side of cell for photons
	private int cellR;          // right edge of cell for photons
	private int cellWidth;      // width of cell
	private double pathLength = 1;   // length of the optical path
	private boolean showCell = true; // true if the cell is in the optical path

	// "photons"
	private double intensity = 10;  // photon flux
	private double speed = 50;      // photon speed
	private double wavelength = 400; // wavelength of the photons 
	private Color photonColor;      // color of the photons
	private int max = 0;            // maximum number of photons
	private int n = 0;              // current number of photons
	private int[] pX = new int[1];  // x coordinates of photons
	private int[] pY = new int[1];  // y coordinates of photons
	private double[] pt = new double[1];  // creation times of photons
	private int dia = 6;             // diameter of a photon
	private java.util.Random rnd = new java.util.Random();
	private double t0;    // time at start of timestep
	private double t;     // time at end of timestep

	// cell absorption data
	private double ppcm = 33.0;   // pixels per cm on screen
	private double conc = 1.0;    // concentration in mol/m^3
	private double molAbs = 0.199;   // molar absorptivity in m^3/(mol cm)
	private double bkgScatter = 0.0; // fraction of photons lost to background scattering
	private double bkgScatterA = (1-bkgScatter)*(1-bkgScatter); // A(bs)
	private double prob;          // absorption probability per pixel
	// photon counting
	private long cntS;             // photon input count
	private long cntD;             // photon output count
	private double refIntensity = intensity; // reference intensity for %T, A
	private double scale = 0;  // scale factor for output intensity
	private double scaleP = 0;  // exp(-prob*cellWidth)
	
	// simulation
	private double dtime = 0.02;   // simulation time increment between steps
	private double[][] ds = new double[1][6];     // array for data
	private double add = 0;        // fraction of a photon at end
	private boolean isSet = false; // true if plotting region is set
	private double time0 = 0;      // beginning of timing interval
	private boolean timerOn = false;  // true if timer is running
	BorderLayout borderLayout1 = new BorderLayout();
	Panel controlPanel = new Panel();
	Button stopButton = new Button();
	Button resetButton = new Button();
	Button startTimerButton = new Button();
	Button startButton = new Button();
	Button stopTimerButton = new Button();
	GridLayout gridLayout1 = new GridLayout();
	private boolean autoTimer = false;   // if true, then start timer when the first photon reaches the detector
	private boolean autoTrigger = true;  // if true, then start timer on next hit
	// applet attributes
	private int controlPosition = 2;   // Control Positon: 0=North(top)
									   //                 1=East(right)
									   //                 2=South(bottom)
									   //                 3=West(left)
	private boolean showControls = false;     // controls will be shown
	
	// constructor
	public Pritavo() {
		// register as data source and clock listener
 		try {
			addDataSource(this);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Registering with the clock makes step run on each tick once the clock is started.
		clock.addClockListener(this);	
	
	}

	// Standalone start: parameters are read from -DName=value system properties.
	public static void main(String[] args) {
		Pritavo applet = new Pritavo();
		applet.isStandalone = true;
		Frame frame = new Frame("Pritavo");
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		frame.add(applet);
		applet.init();
		frame.setSize(500,300);
		frame.addNotify();   // setup needs createImage and the laid-out buttons
		frame.validate();
		applet.start();
		frame.setVisible(true);
	}

	// destroy() is here to clean up when the applet terminates.
	public void destroy() {
		if (clock.isRunning())
			stopSimulation();
	}
	
	// Applet information
	public String getAppletInfo() {
		return "Pritavo.class Version 1.0 Copyright 2000 Jane Q. Sample";
	}
	
	public Color getColor(double val) {
		 // returns a color for photons of the given wavelength
		float rd = 0, gn = 0, bl = 0;
		// Piecewise linear map from wavelength in nm to RGB; input below 380 or above 780 is
		// clamped so every channel stays in [0,1] as Color(float,float,float) requires.
		if( val <= 440) {
			if( val < 380) val = 380;  // limit UV display to 380 nm
   			rd = (float)(1*(440-val)/60);
			gn = 0;
			bl = (float) 0.5;
		}
		else if( 440 < val && val <= 475) {
			rd = 0;
			gn = (float) (1*(val-440)/70);
			bl = (float) 0.5;
		}
		else if( 475 < val && val <= 510) {
   			rd = 0;
			gn = (float) 0.5;
			bl = (float) (1*(510-val)/70);
		}
		else if( 510 < val && val <= 580) {
			rd = (float) (1*(val-510)/70);
			gn = (float) (1*(val-440)/140);
			bl = 0;
		}
		else if( 580 < val && val <= 645) {
			rd = 1;
			gn = (float) (1*(645-val)/65);
			bl = 0;
		}
		else if (645 < val) {
			if( val > 780) val = 780;  // limit IR display to 780 nm
			rd = (float) (1*(780-val)/135);
			gn = 0;   
			bl = 0;
		}
		return (new Color(rd,gn,bl));
	}

	public boolean getIsSet(){
		return isSet;
	}
	
	public SApplet getOwner() {
		return this;
	}
	
	public String getParameter(String key, String def) {
        return isStandalone ? System.getProperty(key, def) :
            (getParameter(key) != null ? getParameter(key) : def);
    }

	public String[][] getParameterInfo() {
		 String[][] pinfo =
		{
			{"BGColor",  "Color", "Background Color"},
			{"Concentration", "double",   "Analyte concentration in mole/L"},
			{"ControlPosition", "int", "Control Position: 0=North 1=East 2=South 3=West"},
			{"Dt",  "double", "Simulation time increment"},
			{"Intensity", "double",   "Light Source Intensity - photons/sec"},
			{"LiquidColor", "Color", "Color of the sample solution"},
			{"MolarAbsorptivity", "double", "Analyte molar absorptivity in L/(mole cm)"},
			{"PathLength", "double",   "Cell path length in centimeters"},
			{"PixelsPerCM",   "double", "Pixels per centimeter"},
			{"ShowControls", "boolean", "Show the controls"},
			{"Wavelength", "double", "Photon wavelength in nanometers"}
		};
		return pinfo;
	}	
	
	public double getTime() {
		// return the time for a measurement
		if(timerOn)
			return t - time0;
		else
			return 0;
	}
	
	
	public double[][] getVariables() {
		// Satisfies the SDataSource interface.
		// This method gets called whenever a connected variable needs
		// to be updated.  It returns a 2D array of values.  
		
		ds[0][0] = getTime();
		ds[0][1] = cntS;
		ds[0][2] = cntD;
		// With no running timer time is 0, so all rates stay 0 and no division by zero happens.
		if( ds[0][0] > 0) {
			ds[0][3] = ds[0][2]/ds[0][0];
			// ds[0][3] is the detected rate per second, ds[0][4] transmittance against
			// refIntensity, ds[0][5] absorbance; e.g. T = 0.1 gives A = 1. A zero transmittance
			// reports A as 0 rather than infinity.
			ds[0][4] = ds[0][3]/refIntensity;
			if(ds[0][4] <= 0)
				ds[0][5] = 0;
			else
				ds[0][5] = -Math.log(ds[0][4])/Math.log(10);  // base 10
		}
		else {
			ds[0][3] = ds[0][4]=ds[0][5] = 0;
		}
		return ds;
	}
	
	public String[] getVarStrings() {
		// Satisfies the SDataSource interface
		return new String[] {"t", "s", "d", "I", "T", "A"};
	}

	public void paint(Graphics g) {
			g.setColor(Color.black);
			g.fillPolygon(sX,sY,5);
			g.fillPolygon(dX,dY,5);
			paintRegion();
			// Copies the off-screen photon image into place after the black side polygons have
			// been drawn.
			gApplet.drawImage(image,x,y,this);
	}
	
	public void resetSimulation() {
		stopSimulation();
		clock.setDt(dtime);
		clock.setFPS(1/dtime);
		clock.setTime(0.0);
		t = 0;
		timerOn = false;
		// With the auto timer on, the timer restarts when the next photon reaches the detector.
		if(autoTimer)      // start the timer on the next photon
			autoTrigger = true;
		initPhotons();
		cntS = 0;
		cntD = 0;
		add = 0;
		updateDataConnections();
		repaint();
	}

	public void setAutoTimer(boolean val){
		autoTimer = val;
		// Turning the auto timer on arms the trigger; turning it off leaves the trigger unchanged.
		if(val)
			autoTrigger = true;  // set trigger on change to true
	}

	public void setBackgroundColor(String rgb) {
		Color newColor;
		try {
			newColor = Color.decode(rgb);
		}
			catch (NumberFormatException e){
				System.out.print("Pritavo.class:  Invalid string for setBackgroundColor\n");
				return;
			}
		// valid input
		backgroundColor = newColor;
		setBackground(backgroundColor);
	}

	public void setBackgroundScattering(double val){
		// accepts val [0,1]   
		// A(bs) = (1 - bkgScatter)^2
		if(val >= 0) {
			bkgScatter = val;
			bkgScatterA = (1 - bkgScatter)*(1 - bkgScatter);
		}
	}

	public void setConcentration(double val){
		if(val >= 0) {
			conc = 1000.0*val;   // concentration in mol/m^3
			// prob is the absorption rate per pixel: molAbs*ln(10)*conc per cm divided by ppcm;
			// e.g. 0.199 * 2.303 * 1 / 33 is about 0.0139 per pixel.
			prob = molAbs * Math.log(10.0) * conc / ppcm;
			// scaleP is recomputed whenever prob or cellWidth changes, so the recorder shares the
			// cell's survival fraction.
			scaleP = Math.exp(-prob*cellWidth);
		}
	}

	public void setIntensity(double val){
		if(val > 0) 
			intensity = val;
	}
	
	public void setLiquidColor(String rgb) {
		Color newColor;
		try {
			newColor = Color.decode(rgb);
		}
			catch (NumberFormatException e){
				System.out.print("Pritavo.class:  Invalid string for setLiquidColor\n");
				return;
			}
		// valid input
		sampleColor = newColor;
	}

	public void setMolarAbsorptivity(double val){
		if(val >= 0) {
			molAbs = val/1000.0;  // m^3/(mol cm)
			prob = molAbs * Math.log(10.0) * conc / ppcm;
			scaleP = Math.exp(-prob*cellWidth);
		}
	}
	
	public void setOwner(SApplet owner) {
	}

	public void setPathLength(double val){
		// The cell must fit with 40 pixels to spare inside the drawing width; before setup w is 0,
		// so every value is rejected.
		if(val > 0 && val < (w-40)/ppcm){
			pathLength = val;
			// Changing the cell width moves the cell to stay centred, and cellL/cellR are offset
			// by the photon radius because photon x is its left edge.
			cellWidth = (int) Math.round(pathLength*ppcm);
			scaleP = Math.exp(-prob*cellWidth);
			cellX = (w - cellWidth)/2;
			cellXX = cellX + cellWidth;
			cellL = cellX - dia/2;
			cellR = cellXX - dia/2;
		}
	}
	
	public void setPhotonRadius(int val) {
		if(val > 0) {
			dia = 2*val;
			hDia = h-dia-1;
			cellL = cellX - val;
			cellR = cellXX - val;
		}
	}

	public void setPixelsPerCM(int val){
	
		// Ignored while the clock runs, because the cell geometry and prob used by step would
		// change mid-run.
		if(!clock.isRunning() && pathLength*val < w-20) {
			ppcm = val;
			cellWidth = (int) Math.round(pathLength*ppcm);
			cellX = (w - cellWidth)/2;
			cellXX = cellX + cellWidth;
			cellL = cellX - dia/2;
			cellR = cellXX - dia/2;
			prob = molAbs * Math.log(10.0) * conc / ppcm;
			scaleP = Math.exp(-prob*cellWidth);
		}
	}

	public void setReferenceIntensity(double val){
		// set relative intensity for %T and A
		if(val <= 0) 
			refIntensity = intensity*bkgScatterA;   // reference standard
		else
			refIntensity = val;                     // some other value 
	}

	public void setScalingFactor(double val){
		// The scaling factor determines how many photons get
		// dumped onto the recorder. The default is 0 for no
		// photons recorded.
		scale = val;
		scaleP = Math.exp(-prob*cellWidth);
	}

	public void setSpeed(double val){
		if(val > 0) 
			speed = val;
	}

	public void setTimeIncrement(double val){
		if(!clock.isRunning() && val > 0.0) {
			dtime = val;
			clock.setDt(dtime);  // set clock time step
			clock.setFPS(1/dtime);  // set frames/second
		}
	}

	public void setWavelength(double val){
		if( 380 <= val &&  val <= 780) {
			wavelength = val;
			photonColor = getColor(wavelength);
		}
	}

	public void start() {
		setup();
	}
	
	public void startSimulation() {
		if(!clock.isRunning())
			clock.startClock();
	}

	public void startTimer(){    // Start the timer
		timerOn = true;
		autoTrigger = false;
		// Timing starts from the last step time, and both counters restart so rates cover only
		// this interval.
		time0 = t;
		cntS = 0;
		cntD = 0;
		updateDataConnections();
	}

	public void step(double dt, double tm) {
		// SStepable interface
		
		int i;
		int dx;
		double pr;
				
		t0 = t;
		// The clock passes the time at the start of the step, so the end time is tm + dt; t0 keeps
		// the previous end time to size the photon batch.
		t = tm + dt;    // value passed by clock is for old time
		for(i=0; i<n; i++){
			// dx is the new x position from the creation time, not an increment; this keeps motion
			// exact when dt varies.
			dx = (int) Math.round((t-pt[i])*speed);
			// The detector test uses the position from the previous step, so a photon is counted
			// one step after it passes w.
			if(pX[i] > w){
				// photon reached the detector
				// check for autotrigger
				if(autoTimer && autoTrigger){
					startTimer();
				}
				// removePhoton moves the last photon into slot i, so i is decremented to examine
				// that moved photon on the next loop pass.
				removePhoton(i--);
				cntD++;
			}
			else { 
				// photon is still in the simulation region
				if(showCell) {   // using the cell
				    // Absorption is tested only over the pixels crossed inside the cell this step,
				    // so the total survival over the full cell is exp(-prob*cellWidth) whatever
				    // the step size.
				    if(dx > cellL && dx <= cellR) {
						// now in the cell
						if(pX[i] <= cellL) {
							// entered the cell area from left,
							// cell area = dx - cellL
							pr = (dx - cellL)*prob;
   							// Background scattering is tested once on entry and once on exit,
   							// giving a survival of (1-bkgScatter)^2, which is bkgScatterA.
   							if(rnd.nextDouble() <= getProb(pr)){
								// photon absorption
								removePhoton(i--);
								continue;
							}
							// check for background scattering
							if(rnd.nextDouble() <= bkgScatter){
								// background scattering
								removePhoton(i--);
								continue;
							}
						}
						else {
							// was in cell, still in cell
							// cell area = dx - pX[i]
							pr = (dx - pX[i])*prob;
							if(rnd.nextDouble() <= getProb(pr)){
								// photon absorption
								removePhoton(i--);
								continue;
							}
						}
					}
					else if( pX[i] <= cellR && dx > cellR) {
						// if was in cell, or crossed it in one step, now past
						// cell area = cellR - pX[i], or the whole cell if crossed
						pr = (cellR - Math.max(pX[i], cellL))*prob;
						if(rnd.nextDouble() <= getProb(pr)){
							// photon absorption
							removePhoton(i--);
							continue;
						}
						// check for background scattering, on entry too if crossed
						if(rnd.nextDouble() <= bkgScatter || (pX[i] <= cellL && rnd.nextDouble() <= bkgScatter)){
							// background scattering
							removePhoton(i--);
							continue;
						}
					} 
				}
				// photon survived, move it
				pX[i] = dx;
			}
		}
		
		// add new photons at the left
		add += (t-t0)*intensity;

		// calculate detected photons
		if(scale >0 && timerOn) {
			cntS += Math.round(Math.floor(add)*scale);  // sample photons

			// expected detector photons, rounded up or down at random
			pr = Math.floor(add)*scale*scaleP*bkgScatterA;
			if(Math.floor(pr) + rnd.nextDouble() <= pr)
				cntD += (long)(pr + 1.0);  // detector photons
			else
				cntD += (long)pr;  // detector photons
		}

		// add new photons
		while(add >= 1.0) {
			// The arrays are sized once by initPhotons; when they are full the photon is dropped
			// and not counted in cntS, but add still drops by one.
			if(n >= max){
				System.out.print("Maximum number of photons exceeded\n");
			}
			else{
				pt[n] = t;
				pX[n] = 0;
				// Vertical position is random in [0, hDia] so a photon of diameter dia stays
				// inside the region height.
				pY[n++] = (int) Math.round(hDia*rnd.nextDouble());
				cntS++;
			}
			add--;
		}
		
		// Update the photon display
		paintRegion();
		gApplet.drawImage(image,x,y,this);

		updateDataConnections();
	}
	
	public void stop() {
	}

	public void stopSimulation() {
		if(clock.isRunning())
			clock.stopClock();
	}

	public void stopTimer(){    // Stop the timer
		timerOn = false;
	}

	
	public void useCell(boolean val) {
		showCell = val;
	}

	public void init() {
		
		// Read attributes and set defaults
		// light source intensity
		try {
			intensity = Double.valueOf(getParameter("Intensity","10.0")).doubleValue();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		if(intensity <= 0)
			intensity = 10.0;
		
		// pixels per cm
		try {
			ppcm = Double.valueOf(getParameter("PixelsPerCM", "33")).doubleValue();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		if(ppcm <= 0)
			ppcm = 33.0;
		
		// color of the solution
		try {
			sampleColor = Color.decode(getParameter("LiquidColor", "#7FFFFF"));
		}
			catch (NumberFormatException e){
				sampleColor = new Color(127,255,255);
			}
		catch (Exception e) {
			e.printStackTrace();
		}
					
		// background color
		try {
		   backgroundColor = Color.decode(getParameter("BGColor",""));
		}
		catch (NumberFormatException e) {
			backgroundColor = null;
		}
		catch (Exception e) {
  		  e.printStackTrace();
		}
		
		// path length
		try {
			pathLength = Double.valueOf(getParameter("PathLength","1.00")).doubleValue();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		if(pathLength <= 0)
			pathLength = 1.0;
			
		// solution concentration
		try {
			conc = Double.valueOf(getParameter("Concentration","0.001")).doubleValue();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Negative input falls back to 1 mol/m^3; otherwise mol/L is converted by 1000, so the
		// default 0.001 mol/L becomes 1 mol/m^3.
		if(conc < 0)
			conc = 1.0;
		else
			conc *= 1000;  // converted to mole/m^3
	
		// molar absorptivity
		try {
			molAbs = Double.valueOf(getParameter("MolarAbsorptivity","199.0")).doubleValue();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Converted from L/(mol cm) to m^3/(mol cm), so the default 199 becomes 0.199.
		if(molAbs < 0)
			molAbs = 0.199;
		else
			molAbs /= 1000;
	
		// photon wavelength
		try {
			wavelength = Double.valueOf(getParameter("Wavelength","400.0")).doubleValue();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		if(wavelength < 380)
			wavelength = 380;
		else if (wavelength > 780)
			wavelength = 780;
	
		// time increment
		try {
			// Dt is not range checked here, unlike in setTimeIncrement, which requires it
			// positive.
			dtime = Double.valueOf(getParameter("Dt","0.02")).doubleValue();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	
		// show controls
		try {
			showControls = Boolean.valueOf(getParameter("ShowControls","true")).booleanValue();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	
		// control position
		try {
			controlPosition = Integer.valueOf(getParameter("ControlPosition", "2")).intValue();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		if(controlPosition < 0 || controlPosition > 3)
			controlPosition = 2;
	
		// background scattering
		try {
			// Read outside the range [0,1] falls back to 0.01; bkgScatterA follows it as in
			// setBackgroundScattering.
			bkgScatter = Double.valueOf(getParameter("BackgroundScattering", "0.01")).doubleValue();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		if(bkgScatter < 0 || bkgScatter > 1)
			bkgScatter = 0.01;
		bkgScatterA = (1 - bkgScatter)*(1 - bkgScatter);
		setReferenceIntensity(0);   // the reference standard
	
		try {
			jbInit();
		} catch(Exception e) {
			e.printStackTrace();
		}
 
	}
	
	// Component initialization
	private void jbInit() throws Exception{
		
		if(showControls){
			this.setLayout(borderLayout1);
			controlPanel.setLayout(gridLayout1);
			stopButton.setLabel("Stop");
			stopButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					stopButton_actionPerformed(e);
				}
			});
			resetButton.setLabel("Reset");
			resetButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					resetButton_actionPerformed(e);
				}
			});
			startTimerButton.setLabel("Start Timer");
			startTimerButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					startTimerButton_actionPerformed(e);
				}
			});
			startButton.setLabel("Start");
			startButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					startButton_actionPerformed(e);
				}
			});
			stopTimerButton.setLabel("Stop Timer");
			stopTimerButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					stopTimerButton_actionPerformed(e);
				}
			});
			// add the panel containing the controls to one side of the applet view
			switch (controlPosition) {
				case 0: {         // NORTH
					gridLayout1.setRows(1);
					gridLayout1.setColumns(5);
					this.add(controlPanel, BorderLayout.NORTH);
					break;
				}
				case 1: {         // EAST
					gridLayout1.setRows(5);
					gridLayout1.setColumns(1);
					this.add(controlPanel, BorderLayout.EAST);
					break;
				}
				case 2: {         // SOUTH
					gridLayout1.setRows(1);
					gridLayout1.setColumns(5);
					this.add(controlPanel, BorderLayout.SOUTH);
					break;
				}
				case 3: {         // WEST
					gridLayout1.setRows(5);
					gridLayout1.setColumns(1);
					this.add(controlPanel, BorderLayout.WEST);
					break;
				}
				default:          // Set default if value of positon is invalid
					System.out.println("Pritavo.class:  Invalid control position in jbInit");
					gridLayout1.setRows(1);
					gridLayout1.setColumns(5);
					this.add(controlPanel, BorderLayout.SOUTH);
					break;
				}
			
			controlPanel.add(startButton, null);
			controlPanel.add(stopButton, null);
			controlPanel.add(resetButton,null);
			controlPanel.add(startTimerButton, null);
			controlPanel.add(stopTimerButton, null);
		}
	}


	/**
	 * Removal is O(1): the last photon is copied into the freed slot, so photon order is not kept.
	 */
	private void removePhoton(int val){
		// remove photon val from the list of photons
		if(n <= 1)
			n = 0;
		else if(val == n)
			n--;
		else {
			n--;
			pt[val] = pt[n];
			pX[val] = pX[n];
			pY[val] = pY[n];
		}
	}
	
	private void setup() {
		// setup graphics display
		
		bounds = this.getBounds();
		setBackground(backgroundColor);
					
		// set places for the various windows
		if (showControls) {
			switch (controlPosition) {
				case 0: {         // NORTH
					xSim = 0;
					y = startButton.getBounds().height;
					wSim = bounds.width;
					h = bounds.height-startButton.getBounds().height;
					break;
				}
				case 1: {         // EAST
					xSim = 0;
					y = 0;
					wSim = bounds.width - startButton.getBounds().width;
					h = bounds.height;
					break;
				}
				case 2: {         // SOUTH
					xSim = 0;
					y = 0;
					wSim = bounds.width;
					h = bounds.height-startButton.getBounds().height;
					break;
				}
				case 3: {         // WEST
					xSim = startButton.getBounds().width;
					y = 0;
					wSim = bounds.width - startButton.getBounds().width;
					h = bounds.height;
					break;
				}
				default: {         // SOUTH
					System.out.println("Pritavo.class:  Invalid control position in setup");
					xSim = 0;
					y = 0;
					wSim = bounds.width;
					h = bounds.height-startButton.getBounds().height;
					break;
				}
			}
		}      // if(showControls)
		else {
			xSim = 0;
			y = 0;
			wSim = bounds.width; 
			h = bounds.height;
			
		}

		// The simulation image is inset by wD on both sides to leave room for the drawn side and
		// display polygons.
		x = xSim + wD;
		w = wSim - 2*wD;
		hm1 = h-1;
		// hDia keeps the bottom of each photon one pixel above the bottom edge.
		hDia = h-dia-1;
        image = createImage(w,h);
		gImage = image.getGraphics();
		gApplet = getGraphics();

		// Display Device
		xD = xSim + wSim - wD;
		dX[0] = xSim + wSim - wD;
		dX[1] = xSim + wSim - wD;
		dX[2] = xSim + wSim;
		dX[3] = xSim + wSim;
		dX[4] = xSim + wSim - wD;
		dY[0] = y;
		dY[1] = y + h;
		dY[2] = y + h - wD;
		dY[3] = y + wD;
		dY[4] = y;
		sX[0] = xSim;
		sX[1] = xSim;
		sX[2] = xSim + wD;
		sX[3] = xSim + wD;
		sX[4] = xSim;
		sY[0] = y + wD;
		sY[1] = y + h - wD;
		sY[2] = y + h;
		sY[3] = y;
		sY[4] = y + wD;


		// build the cell region
		cellWidth = (int) Math.round(pathLength*ppcm);
		cellX = (w - cellWidth)/2;
		cellXX = cellX + cellWidth;
		cellL = cellX - dia/2;
		cellR = cellXX - dia/2;

		// build the photons
		photonColor = getColor(wavelength);
		stopSimulation();
		clock.setDt(dtime);
		clock.setFPS(1/dtime);
		initPhotons();
		// prob is computed after conc and molAbs are read in init; scaleP is not set here, so it
		// stays as last set by a setter.
		prob = molAbs*Math.log(10.0)*conc/ppcm;
		cntS = 0;
		cntD = 0;
		repaint();
		isSet = true;
	}

	private void initPhotons(){
		// Room for twice the photons expected in flight: intensity times the crossing time
		// w/speed. The intensity and speed at reset fix the capacity; raising them later can hit
		// the limit.
		max = (int) Math.round(2*intensity*w/speed);
		pX = new int[max];
		pY = new int[max];
		pt = new double[max];
		n = 0;
	}

	private double getProb(double val){
		// probability of absorption
		  if(val < 0.0002)
			  return val;   // 0.02 % error max
		  if(val < 0.0243)
			  return val*(1 - 0.5*val);  // 0.5% error max
		  if(val < 0.1310)
			  return val*(1 + val*(-0.5 + val/6));  // 0.5% error max
		return 1 - Math.exp(-val);
	}

	private void paintRegion() {
		// paint the region visible from the window on the screen
		gImage.clearRect(0,0,w,h);
		if(showCell)
			paintCell();
		gImage.setColor(photonColor);
		for(int i=0; i<n; i++)
			gImage.fillOval(pX[i],pY[i],dia,dia);
	}
	
	private void paintCell() {
			gImage.setColor(sampleColor);
			gImage.fillRect(cellX,0,cellWidth,h);
			gImage.setColor(Color.black);
			gImage.drawLine(cellX,0,cellX,hm1);
			gImage.drawLine(cellXX,0,cellXX,hm1);
			gImage.drawLine(cellX,hm1,cellXX,hm1);
	}

	void startButton_actionPerformed(ActionEvent e) {
		startSimulation();
 }

	void stopButton_actionPerformed(ActionEvent e) {
		stopSimulation();
	}

	void resetButton_actionPerformed(ActionEvent e) {
		resetSimulation();
	}
	
	void startTimerButton_actionPerformed(ActionEvent e) {
		startTimer();
	}

	void stopTimerButton_actionPerformed(ActionEvent e) {
		stopTimer();
	}
}
