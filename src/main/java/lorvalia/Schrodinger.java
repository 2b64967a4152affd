/*
 * Simulates a normalized one-dimensional wave packet that evolves between fixed zero walls, as a
 * Swing applet that can also run in its own frame. Start builds a worker that runs doWork. There
 * initialize fills phir and phii from the chosen shape and normalizes them, an optional search
 * picks dt, and timeStep then advances the wave in batches of plotTimeJump steps while
 * updateStatus redraws on the event thread about every delay milliseconds. Spatial data use two
 * indexings: phir and phii by grid index 0 to npts-1, and phi2 by pixel column i*MAX_NPTS/npts, so
 * the plot spans 1000 columns for any npts. Listeners write shared fields that the running loop
 * reads; mouse clicks pause the run or move the blue probe column whose complex values fill the
 * reim history, and PrintToFile writes both series to text.
 */
package lorvalia;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Schrodinger extends JApplet implements Runnable {

	private static final long serialVersionUID = 1L;

	/**
	 * Width in pixel columns of the plot and the size of every spatial array; npts must not exceed
	 * it, and phi2 is addressed by i*MAX_NPTS/npts so it covers these columns.
	 */
	static final int MAX_NPTS = 1000;
	/**
	 * Number of grid points actually computed; the slider sets it to MAX_NPTS divided by the
	 * slider value, so the default 500 matches slider value 2.
	 */
	int npts = 500;
	/**
	 * Cap on the length of the reim phase history; plotting drops the oldest entries beyond it.
	 */
	int nReIm = 1000;
	static final int xoff = 10;
	static final int yoff = 10;
	/**
	 * Read by the doWork loop to skip stepping; set by mouse clicks, stop(), dataFile and the lag
	 * check in doWork.
	 */
	boolean paused = false;
	boolean draw = false;

	/**
	 * Largest normalized phi2 found by initialize; plotting divides by it to scale both the
	 * density curve and the phase dots.
	 */
	double max = 0;
	int xpos;

	/**
	 * Pixel column of the blue probe line, starting at column 500; plotting reads the wave at grid
	 * index reimPos divided by the slider value.
	 */
	int reimPos = npts;

	/**
	 * Target frame period in milliseconds for the doWork loop.
	 */
	int delay = 100;
	/**
	 * T counts elapsed time steps and time the matching elapsed time at dt per step; initialize
	 * resets both.
	 */
	long T=0;
	double time=0;
	double norm;
	/**
	 * phir and phii hold the real and imaginary wave at grid index i; phi2 holds their squared
	 * modulus at column i*MAX_NPTS/npts, so grid point 3 at npts 500 is phi2[6].
	 */
	double phi2[]=new double[MAX_NPTS], phir[]=new double[MAX_NPTS],
	phii[]= new double[MAX_NPTS];

	ArrayList<ReIm> reim = new ArrayList<ReIm>();

	boolean automax = true;
	int plotTimeJump = 10;
	/**
	 * Only grid points whose index is a multiple of this get a nonzero start value in the Gauss
	 * and Sine shapes; 1 fills every point.
	 */
	int sampling = 1;
	double energy = 5.0;
	double dt =0.1;
	double L=100.0;
	/**
	 * Grid spacing L/npts, 100/500 = 0.2 by default; a is the packet width in the same length
	 * units, 25 spacings or 5.0, while the a field shows and accepts it in grid spacings.
	 */
	double dx = L / npts;
	double a = 25 * dx;
	/**
	 * Order matches the switch in initialize, where index 0 falls to the default Gauss case.
	 */
	String[] functions = {"Gauss", "Square Envelope", "Square Re Im", "Dirac", "Sine"};

	JLabel refl=new JLabel("Numerical solution taken from: ");
	JTextField ref=new JTextField("http://electron6.phys.utk.edu/qm1/numerical/program1.htm");
	JLabel instruction1=new JLabel("To change parameters (enter real numbers not text), you have to press return/enter in text box! Move mouse over text fields and buttons to see the tip.");
	JLabel instruction2=new JLabel("You will receive message Change Acknowledged! while simulation is running.");
	JLabel instruction4=new JLabel("To see phase plot of the whole spatial series, use this trick: ");
	JLabel instruction5=new JLabel("Decrease dt to be small enough so that series do not evolve, and slide slowly slider from left to right.");

	JTextArea explanation=new JTextArea( 
			"This program solves the time-dependent Schroedinger equation for \n"+
			"a wavepacket representing an electron of average energy E(eV) confined to \n"+
			"a region from x=0 to x=L(1E-10m).  Time is stepped in units of dt(1E-16s)." );

	JComponent instructionBox=new JPanel();

	JTextField txtSampling = new JTextField(3);
	JTextField txtPlotTimeJump = new JTextField(3);
	JTextField txtEnergy = new JTextField(3);
	JTextField txtdt = new JTextField(3);
	JTextField txtdx = new JTextField(3);
	JTextField txta = new JTextField(3);
	JTextField txtL=new JTextField(3);
	JTextField txtnReIm=new JTextField(4);

	JCheckBox cbAutoMax= new JCheckBox("max dt?");

	JButton startButton;
	JButton interruptButton;
	JButton printButton;
	JButton drawButton;
	JComboBox functionBox;

	JTextField txtNpts = new JTextField(8);
	/**
	 * Slider value s sets npts = MAX_NPTS/s, so 1 to 50 gives 1000 down to 20 points; the start
	 * value 2 gives the default 500.
	 */
	JSlider sldNpts = new JSlider(1,50,MAX_NPTS/npts);
	String str="# of points: "+npts;

	boolean lineMove=false;
	JCheckBox mem = new JCheckBox ("Memory on right");
    boolean memory=false;

	JComponent buttonBox = new JPanel();
	String ds="      ";

	JLabel timeStep = new JLabel("Time step: 0");
	JLabel statusField = new JLabel("Click Start to begin", JLabel.CENTER);
	JLabel changeacknowledged= new JLabel("Change Acknowledged!");
	/**
	 * Countdown of timeStep calls during which the Change Acknowledged label stays shown; timeStep
	 * removes the label once it has run down.
	 */
	int cnt=0;

	JComponent statusBox = new JPanel();
	JComponent changeBox = new JPanel();
	JPanel panel;
	
    SwingWorker worker;
    SwingWorker drawing;

	/**
	 * Off-screen buffer: updateStatus draws each frame here, then copies it onto panel.
	 */
	Dimension offDimension;
	Image offImage;
	Graphics2D offGraphics;


	@Override
	public void init(){
		try {
			// Builds the components on the event thread and waits, so the GUI exists before init
			// returns.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					createGUI();
				}
			});
		} catch (Exception e) {
			System.err.println("createGUI didn't successfully complete");
		}
	}

	public void createGUI(){
		// Null layout, so every component below is placed with absolute setBounds coordinates.
		setLayout(null);

		String tt = "";

		add(refl);
		add(ref);
		refl.setBounds(270,430,440,20);
		ref.setBounds(451,430,350,20);

		add(explanation);
		explanation.setBounds(270,460,500,50);
		explanation.setEnabled(false);

		String lbls[]={"Sampling", "Plot every n-th step", "Energy", "dt", "dx" ,"a", "L", "nReIm"};

		txtSampling.setText(""+sampling);
		txtSampling.setToolTipText("Integers only!");
		txtPlotTimeJump.setText(""+plotTimeJump);
		txtEnergy.setText(""+energy);
		txtdt.setText(""+dt);
		txtdx.setText(""+L/npts);
		// Shown in grid spacings, 5.0/0.2 = 25.0 by default.
		txta.setText(""+a/dx);
		txtL.setText(""+L);
		txtnReIm.setText(""+nReIm);

		tt = "Integers only!";
		addJLabel(buttonBox,lbls[1],tt);
		buttonBox.add(txtPlotTimeJump);
		txtPlotTimeJump.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				plotTimeJump = Integer.parseInt(txtPlotTimeJump.getText());
				// Each change listener shows the label and sets cnt to 15, so it stays for about
				// 15 plotted frames.
				changeBox.add(changeacknowledged);
				cnt = 15;
			}
		});
		txtPlotTimeJump.setToolTipText(tt);

		tt = "See description below.";
		addJLabel(buttonBox,lbls[2],tt);
		buttonBox.add(txtEnergy);
		txtEnergy.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				energy = Double.parseDouble(txtEnergy.getText());
				changeBox.add(changeacknowledged);
				cnt=15;
			}
		});
		txtEnergy.setToolTipText(tt);

		cbAutoMax.setSelected(automax);
		cbAutoMax.setToolTipText("If checked, program automatically finds almost maximum dt for an accurate simulation within .001 in Phi units.");
		cbAutoMax.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				automax = !automax;
				changeBox.add(changeacknowledged);
				cnt = 15;
			}
		});
		buttonBox.add(cbAutoMax);

		tt="Time step increment";
		addJLabel(buttonBox,lbls[3],tt);
		buttonBox.add(txtdt);
		txtdt.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				dt = Double.parseDouble(txtdt.getText());
				changeBox.add(changeacknowledged);
				cnt=15;
			}
		});
		txtdt.setToolTipText(tt);

		tt = "See description below.";
		addJLabel(buttonBox,lbls[4],tt);
		buttonBox.add(txtdx);
		txtdx.setEnabled(false);
		txtdx.setToolTipText(tt);

		tt="Wave width parameter.";
		addJLabel(buttonBox,lbls[5],tt);
		buttonBox.add(txta);
		txta.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// The field is in grid spacings, so it is turned into length with the current dx:
				// 30 at dx 0.2 gives a = 6.0.
				a = Double.parseDouble(txta.getText());
				a = a*dx;
				changeBox.add(changeacknowledged);
				cnt=15;
			}
		});
		txta.setToolTipText(tt);

		tt="See description below.";
		addJLabel(buttonBox,lbls[6],tt);
		buttonBox.add(txtL);
		txtL.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// A new L changes dx, so a is rebuilt from the field's spacing count to keep the
				// same width in grid points.
				L = Double.parseDouble(txtL.getText());
				dx = L/npts;
				txtdx.setText(""+dx);
				a = Double.parseDouble(txta.getText());
				a = a*dx;
				changeBox.add(changeacknowledged);
				cnt=15;

			}
		});
		txtL.setToolTipText(tt);

		tt="Number of points that (blue) time series can contain. If too many, calculation will slow down.";
		addJLabel(buttonBox,lbls[7],tt);
		buttonBox.add(txtnReIm);
		txtnReIm.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				nReIm = Integer.parseInt(txtnReIm.getText());
				changeBox.add(changeacknowledged);
				cnt=15;
			}
		});
		txtnReIm.setToolTipText(tt);

		startButton = new JButton("Start");
		startButton.addActionListener(startListener);
		startButton.setEnabled(true);
		startButton.setToolTipText("Starts animation. You can pause/unpause animation by clicking at the plot.");

		interruptButton = new JButton("Stop");
		interruptButton.addActionListener(interruptListener);
		interruptButton.setEnabled(false);
		interruptButton.setToolTipText("Stops animation and reinitializes parameters. Enables change of density and other parameters.");
		
		printButton = new JButton("PrintToFile");
		printButton.addActionListener(printListener);
		printButton.setEnabled(true);
		printButton.setToolTipText("Creates on Desktop 'txt' file of the current plots with current parameters encoded in the filename.");

		drawButton = new JButton("Gauss Wave");
		drawButton.addActionListener(drawListener);
		drawButton.setEnabled(true);
		drawButton.setToolTipText("Allows you to draw a function with a mouse.");

		functionBox = new JComboBox(functions);
		functionBox.setEnabled(true);
		functionBox.setToolTipText("Choose a function.");
		functionBox.setSelectedIndex(0);

		txtNpts.setText(str);
		txtNpts.setEnabled(false);
		txtNpts.setToolTipText("NPTS: Number of PoinTS in space.");
		
		mem.setSelected(memory);
		mem.setToolTipText("If checked, you can start animation with high NPTS, and then restart with smaller NPTS, and keep the old wave there!");
		mem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				memory = !memory;
				changeBox.add(changeacknowledged);
				cnt=15;
			}
		});

		buttonBox.add(startButton);
		buttonBox.add(interruptButton);
		buttonBox.add(printButton);
		buttonBox.add(functionBox);
		// Stays disabled until a run finishes or is stopped.
		drawButton.setEnabled(false);

		add(buttonBox);
		Dimension size = buttonBox.getPreferredSize();
		// Sized from the box's preferred size after all controls are added, plus 30 pixels of
		// width.
		buttonBox.setBounds(1, yoff*2+5, size.width+3*10, size.height);

		add(timeStep);
		add(statusField);
		timeStep.setBounds(25,yoff*2+35, 350, 50);
		statusField.setBounds(250,yoff*2+35,750,50);

		add(changeBox);
		changeBox.setBounds(530,yoff*2+45,190,50);

		panel = new JPanel();
		panel.addMouseListener(pauseListener);
		add(panel);
		// Plot area 1011 wide, to hold MAX_NPTS columns shifted by xoff, and 311 high for the
		// 300-pixel plot; its mouse listener handles pausing and dragging the probe line.
		panel.setBounds(0,yoff*10,MAX_NPTS +xoff+1,3*(yoff*10)+xoff+1);

		sldNpts.addChangeListener(nptsListener);
		sldNpts.setToolTipText("Changes the number of points (NPTS) that is currently being calculated for animation. (dx=L/NPTS)");
		add(sldNpts);
		// reimPos is still 500 here, so this row sits at y = 100 + 330 = 430.
		sldNpts.setBounds(10,reimPos/5+yoff*33,50,20);
		JLabel sl = new JLabel("Change dx");
		add(sl);
		sl.setBounds(10+51,reimPos/5+yoff*33,90,20);
		add(txtNpts);
		txtNpts.setBounds(10+51+90,reimPos/5+yoff*33,100,20);

		instructionBox.add(instruction1);
		add(instructionBox);
		instructionBox.setBounds(10,1,900,100);

	}

	/**
	 * Puts a captioned label with a tooltip into c; used before each parameter field.
	 */
	public void addJLabel(Container c, String title, String tooltip){
		JLabel label = new JLabel(title);
		label.setToolTipText(tooltip);
		c.add(label);
	}
	
	JButton getStartButton(){
		return startButton;
	}

	/**
	 * Runs on the worker and returns the status text shown when it ends: it resets the wave,
	 * optionally searches for dt, then loops stepping and redrawing until interrupted. It returns
	 * "Interrupted" when the interrupt is seen between frames and "Done?" when it arrives during
	 * the sleep.
	 */
	Object doWork(){
		try {
			
			// Work arrays for timeStep: azr holds the diagonal term, gamr/gami and betr/beti the
			// complex sweep coefficients, phi2old the previous density; phi2current keeps the
			// fine-step result during the dt search.
			double azr[] = new double[MAX_NPTS];
			double gamr[] = new double[MAX_NPTS];
			double gami[] = new double[MAX_NPTS];
			double betr[] = new double[MAX_NPTS];
			double beti[] = new double[MAX_NPTS];
			double phi2old[] = new double[MAX_NPTS];
			double phi2current[] = new double[MAX_NPTS];

			int i;
			// Clears the phase history but keeps its entry at index 0, since the loop stops at i =
			// 1.
			for(i = reim.size() - 1; i > 0; i--) reim.remove(i);

			initialize(dx,a,phir,phii);
			
			// Constant real diagonal -2 at each grid point; timeStep supplies the dt-dependent
			// imaginary part itself.
			for(i=0; i < npts; i++)azr[i]= -2.0;
			int j;
			// Step-doubling search: each round runs 1+2^j steps of dt/2^j and one step of
			// dt(1+2^j)/2^j, which span the same time, and accepts that dt when all densities
			// agree within .001. With dt 0.1 and j 1 that is three steps of 0.05, then one step of
			// 0.15.
			if(automax){
				j=1;
				double maxt=0;
				boolean maxdtP = false;
				int start = 0;
				while(j < 5&& dt < 1000000){
					dt = dt / Math.pow(2,j);
					this.timeStep(1+(int) Math.pow(2, j),azr,gamr,gami,betr,beti,phir,phii,phi2old);
					// Saves the fine-step density before the coarse run overwrites phi2.
					for(i = 0; i < npts; i++)phi2current[i * MAX_NPTS / npts] = phi2[i * MAX_NPTS / npts];
					// Coarse step is the fine step times the number of fine steps, so each
					// accepted round grows the trial dt by (1+2^j)/2^j, 1.5 for j 1.
					dt = dt* (1 + Math.pow(2, j));
					// The single step starts from the same initial state as the fine steps.
					initialize(dx,a,phir,phii);
					this.timeStep(1,azr,gamr,gami,betr,beti,phir,phii,phi2old);
					boolean maxdt = true;
					for(i=0; i < npts; i++){
						if(Math.abs(phi2current[i * MAX_NPTS / npts] - phi2[i * MAX_NPTS / npts])> .001)maxdt = false;
					}
					// Resets the wave for the next round and for the run after the search.
					initialize(dx,a,phir,phii);
					// Keeps the largest dt that passed.
					if(maxdt && maxt < dt) maxt = dt;
					// After a failure dt shrinks by (2^j-1)/(2^j+1): 0.15 at j 1 falls to 0.15 -
					// 0.15*2/3 = 0.05.
					if(!maxdt) dt = dt - dt * 2 / (1 +  Math.pow(2, j));
					// Two failures in a row after the first two rounds raise j, giving finer
					// splits and slower growth; j reaching 5, or dt reaching 1e6, ends the search.
					if(!maxdt && maxdtP & start > 1) j = j + 1;
					maxdtP = maxdt;
					start = start + 1;
				}
				// If no dt passed, maxt is 0, so dt becomes 0 and the field asks for a smaller
				// start value.
				dt = maxt;
				if(maxt == 0){
					txtdt.setText("enter smaller dt");
				}else{
					txtdt.setText(""+dt);
				}
			}
			// Draws the initial wave; status 0 leaves the time label unchanged.
			updateStatus(0);
			long startTime = System.currentTimeMillis();
			// Runs until the thread is interrupted
			while(true){
				if(!paused){
					// Each frame advances plotTimeJump steps, then queues one redraw.
					timeStep(plotTimeJump,azr,gamr,gami,betr,beti,phir,phii,phi2old);
					T= T+plotTimeJump;
					time = time + dt * plotTimeJump;
					updateStatus(T);
				}
				if(Thread.interrupted()){
					throw new InterruptedException();
				}
				try {
					// Deadlines advance by delay from the start time, not from the end of the last
					// frame, so lateness accumulates rather than being absorbed.
					startTime = startTime + delay;
					if (startTime - System.currentTimeMillis() < 0) {
						// A missed deadline pauses stepping; while paused the loop neither steps
						// nor sleeps until the deadlines catch up with the clock, then sleeps once
						// per frame.
						paused = true;
						statusField.setText("Paused... Please decrease 'Plot every n-th step'."
						+ " Calculation is too demanding, and animation is not smooth. Click on plot to resume.");
					}
					Thread.sleep(Math.max(0, startTime - System.currentTimeMillis()));
				} catch (InterruptedException e){
					return "Done?";
				}
			}
		} catch(InterruptedException e) {
			// Redraws the current state once more before reporting the interrupt.
			updateStatus(0);
			return "Interrupted";
		}
	}

	/**
	 * Fills the grid with the shape chosen in functionBox, centred on x0 = L/2, with carrier wave
	 * number k0 from energy. It then scales phir and phii by 1/sqrt(norm) and phi2 by 1/norm, so
	 * the sum of phi2*dx over the grid becomes 1, recomputes max and resets T and time. It reads
	 * npts, sampling and memory as they stand when called.
	 */
	private void initialize(double dx,double a,double phir[],double phii[]){
		double x,k0,envelope,x0;
		int i;

		norm=0.0;
		// With the default energy 5.0, k0 = sqrt(1.315), about 1.147.
		k0= Math.sqrt(.263 * energy);
		x0=dx*npts/2.0;
		T=0;
		time=0;

		// Both end points are zeroed first; the Gauss and Sine loops skip the last point, and
		// timeStep never writes either end.
		phir[0]=0.0;
		phii[0]=0.0;
		phir[npts-1]=0.0;
		phii[npts-1]=0.0;
		phi2[0]=0.0;
		phi2[(npts - 1) * MAX_NPTS / npts]=0.0;

		switch(this.functionBox.getSelectedIndex()){
		case 1://Square Envelope
			for(int j = 1; j < npts; j++) {
				x=j*dx;
				// Flat envelope 1/(2a dx) inside |x - x0| < a; its size is cancelled by the
				// normalization below.
				envelope = 1.0 / (2.0 * a * dx);
				if(Math.abs(x - x0) < a) {
					phir[j] = Math.cos(k0 * x) * envelope;
					phii[j] = Math.sin(k0 * x) * envelope;
						phi2[j * MAX_NPTS / npts] = (phir[j] * phir[j] + phii[j] * phii[j]);
				}else{
					phir[j] = 0.0;
					phii[j] = 0.0;
						phi2[j * MAX_NPTS / npts] = 0.0;

				} // end else
			} // end for j
			break;
		case 2:	//Square ReIm
			for(int j = 1; j < npts; j++) {
				x=j*dx;
				envelope = 1.0 / (2.0 * a * dx);
				if(Math.abs(x - x0) < a) {
					// Equal, constant real and imaginary parts inside the window, with no carrier.
					phir[j] = envelope;
					phii[j] = envelope;
					phi2[j * MAX_NPTS / npts] = (phir[j] * phir[j] + phii[j] * phii[j]);
				}else {
					phir[j] = 0.0;
					phii[j] = 0.0;
					phi2[j * MAX_NPTS / npts] = 0.0;
				} // end else
			} // end for j
				break;
		case 3://Dirac
			for(int j = 1; j < npts; j++) {
				x=j*dx;
				envelope = 1.0 / (dx);
				// Only the point at x0, or the one just left of it when npts is odd, gets a value;
				// all others are zero.
				if(j==npts/2) {
					// With npts 500 and dx 0.2 this is j = 250, at x = 50.
					phir[j] = Math.cos(k0 * x) * envelope;
					phii[j] = Math.sin(k0 * x) * envelope;
						phi2[j * MAX_NPTS / npts] = phir[j] * phir[j] + phii[j] * phii[j];
				}else {
					phir[j] = 0.0;
					phii[j] =0.0;
						phi2[j * MAX_NPTS / npts] = 0.0;
				} // end else
			} //end for j
			break;
		case 4: //Sin
			for(int j = 1; j < npts; j++) {
				x=j*dx;
				// The argument reduces to x*dx*180/(pi*a*L), about 0.0229*x with the defaults.
				envelope = Math.sin(x/(a/dx)/(360 * Math.PI / 180.0) * 360.0 / L);
				// Same sampling and last-point rules as the Gauss case.
				if((j % sampling == 0) && (j < npts - 1)) {
					phir[j] = Math.cos(k0 * x) * envelope;
					phii[j] = Math.sin(k0 * x) * envelope;
						phi2[j * MAX_NPTS / npts] = phir[j] * phir[j] + phii[j] * phii[j];
				}else if( j<npts-1 || (j>npts-1 && !memory)){
					phir[j] = 0.0;
					phii[j] =0.0;
						phi2[j * MAX_NPTS / npts] = 0.0;
				} // end else

			} //end for j
			break;
		default:
			for(i = 1; i < npts; i++) {
				x=i*dx;
				// Gaussian envelope exp(-(x-x0)^2/a^2)/(a*sqrt(pi)); the squared cosine and sine
				// sum to 1, so phi2 below is just the envelope squared.
				envelope = (1.0 / a) * (1.0 / Math.sqrt(Math.PI)) * Math.exp(-Math.pow(x - x0, 2 ) / (a * a));
				if((i % sampling == 0) && (i < npts - 1)) {
					phir[i] = Math.cos(k0 * x) * envelope;
					phii[i] = Math.sin(k0 * x) * envelope;
						phi2[i * MAX_NPTS / npts] = Math.pow(envelope,2);
				}else  if(i<npts-1 || (i > npts - 1 && !memory)){
					phir[i] = 0.0;
					phii[i] =0.0;
						phi2[i * MAX_NPTS / npts] = 0.0;
				} // end else
			} //end for i
		} // end switch

		// norm approximates the integral of phi2 with spacing dx.
		for(i=0;i<npts;i++) {
				norm = norm + phi2[i * MAX_NPTS / npts] * dx;
		}
		double sqn=Math.sqrt(norm);
		max = 0;
		for(i=0;i<npts;i++) {
			phir[i]=phir[i]/sqn;
			phii[i]=phii[i]/sqn;
			phi2[i * MAX_NPTS / npts] = (phi2[i * MAX_NPTS / npts]/ norm);

			if(phi2[i * MAX_NPTS / npts]>max) {
				max=phi2[i * MAX_NPTS / npts];
			} // end if max
		} //end for i
	} // end initialize

	/**
	 * Advances the wave plotTimeJump steps with a tridiagonal Crank-Nicholson scheme: a backward
	 * sweep from the right wall builds gamma and beta, and a forward sweep builds chi, from which
	 * new phi = chi - old phi. Only points 1 to npts-2 change. The parameter hides the field of
	 * the same name, while dt and dx come from the fields.
	 */
	private void timeStep(int plotTimeJump,double azr[],double gamr[],double gami[],double betr[],double beti[],
			double phir[],double phii[],double phi2old[]){
		// dx^2/dt, so halving dt doubles it and the imaginary term azi.
		double xdt = dx * dx / dt;

		//Displays in text box a message that a parameter has been changed.
		// It is removed again after 15 timeSteps.
		if(cnt>0) cnt--;
		else if (cnt==0)changeBox.remove(changeacknowledged);

		//Crank-Nicholson semi-implicit numerical scheme.
		for(int tj=0;tj<plotTimeJump; tj++){
			// With the defaults, 0.04/0.1 = 0.4, so azi = 138.28.
			double azi = 3.457 * xdt * 100;
			double azi2 = 2.0 * azi;
			double denom= azr[npts-1]*azr[npts-1] + azi * azi;
			// gamma at the last point is -1/(azr + i*azi), split into real and imaginary parts
			// with denom = |azr + i*azi|^2.
			gamr[npts-1] = -azr[npts-1]/denom;
			gami[npts-1] = azi/denom;
			// gamma coefficients follow recursion formulae
			int i;
			for(i = npts-2; i > 0; i--) {
				denom = Math.pow(gamr[i] + azr[i-1], 2) + Math.pow(gami[i] + azi, 2);
				// gamma[i-1] = -1/(gamma[i] + azr[i-1] + i*azi), the same formula with the
				// neighbouring gamma added.
				gamr[i-1] = -(gamr[i] + azr[i-1]) / denom;
				gami[i-1] =  (gami[i] + azi) / denom;
			}//for i npts-1
			//Final Conditions on BETA = 0
			betr[npts-1] = 0.0;
			beti[npts-1] = 0.0;
			//Calculate Next Step
			for(i = npts-2; i > 0; i--){
				// In complex form beta[i-1] = gamma[i]*(beta[i] - i*azi2*phi[i]), with the current
				// phi as right-hand side; these four lines split it into real and imaginary parts.
				betr[i-1] = gamr[i] * (betr[i] + azi2 * phii[i]);
				betr[i-1] = betr[i-1] - gami[i] * (beti[i] - azi2 * phir[i]);
				beti[i-1] = gamr[i] * (beti[i] - azi2 * phir[i]);
				beti[i-1] = beti[i-1] + gami[i] * (betr[i] + azi2 * phii[i]);
			} // end for i
			double temp;
			double chir = 0.0;
			double chii = 0.0;
			double sum = 0.0;
			for(i = 1; i < npts-1; i++) {
				// temp keeps the old chir, which chii still needs after chir is overwritten.
				temp =  chir;
				// chi = gamma[i]*chi + beta[i-1], starting from 0 at the left wall.
				chir = gamr[i] * chir - gami[i] * chii + betr[i-1];
				chii = gamr[i] * chii + gami[i] * temp + beti[i-1];
				phir[i] = chir - phir[i];
				phii[i] = chii - phii[i];

				phi2old[i * MAX_NPTS / npts] = phi2[i * MAX_NPTS / npts];
				phi2[i * MAX_NPTS / npts] = phir[i] * phir[i] + phii[i] * phii[i];
			} // end for i
		} //end for tj
	}//end timeStep

	/**
	 * Queues one frame on the event thread: plotting draws it off-screen, then it is copied onto
	 * panel at (xoff, yoff). A nonzero i also updates the step and rounded time label.
	 */
	void updateStatus(final long i) {
		//Here we use invokeLater from the SwingUtilities class to perform GUI operations on the event-dispatching thread.
		Runnable redraw = new Runnable() {
			public void run() {

				Dimension d = getSize();

				// Rebuilds the buffer on first use or when the applet size has changed.
				if (offGraphics == null || d.width != offDimension.width || d.height != offDimension.height) {
					offDimension = d;
					offImage = createImage(d.width, d.height);
					offGraphics = (Graphics2D) offImage.getGraphics();
				}
				//clear the previous drawing
				offGraphics.setColor(Color.white);
				offGraphics.fillRect(0, 0, d.width, d.height);
				offGraphics.setColor(Color.black);

				if(i != 0) timeStep.setText("Time step: "+i+"  Time: "+Math.round(time));

				plotting();
				// Draw the real image
				Graphics g = panel.getGraphics();
				g.drawImage(offImage, xoff, yoff,panel);
				g.dispose();
				
			}
		};//end of runnable

		// Queue the drawing on the event dispatching thread
		SwingUtilities.invokeLater(redraw);
	}//end of updateStatus

	/**
	 * Draws the frame into offGraphics, which updateStatus prepares: axes, the density curve and
	 * the phase history. Each call also appends the current probe value to reim, so the history
	 * grows by one per redraw.
	 */
	public void plotting(){
		// draw  axes
		offGraphics.draw(new Line2D.Double(0, 0, MAX_NPTS, 0));
		offGraphics.draw(new Line2D.Double(0, 0, 0, 3*(yoff*10)));
		offGraphics.draw(new Line2D.Double(MAX_NPTS, 0, MAX_NPTS, 3*(yoff*10)));
		// Black marker at the column equal to the slider value.
		offGraphics.draw(new Line2D.Double(sldNpts.getValue(), 0, sldNpts.getValue(), 3*(yoff*10)));
		offGraphics.setColor(Color.blue);
		offGraphics.draw(new Line2D.Double(reimPos, 0, reimPos, 3*(yoff*10)));
		offGraphics.setColor(Color.black);
		offGraphics.draw(new Line2D.Double(0, 3*(yoff*10), MAX_NPTS, 3*(yoff*10)));
		// Draw connected lines
		for(int i=0; i<npts-1; i++){
			// y = 300*(1 - phi2/max/1.5), so 0 lands at y 300 and max at y 100.
			offGraphics.draw(new Line2D.Double(i * MAX_NPTS / npts,
					3*(yoff*10)*(1 - phi2[i * MAX_NPTS / npts] / max / 1.5),
					(i + 1) * MAX_NPTS / npts,
					3*(yoff*10)*(1 - phi2[(i + 1) * MAX_NPTS / npts] / max / 1.5)));
		} //end for i
		//Scaling by max, mirroring about an x-axis, and translating the point
		// 50=scale
		// 150=transfer to the middle
		reim.add(new ReIm(phir[reimPos/sldNpts.getValue()],phii[reimPos/sldNpts.getValue()]));
		while(reim.size() > nReIm) reim.remove(0);

		offGraphics.setColor(Color.blue);
		offGraphics.drawString("Real-Imaginary plane plot at position = "+reimPos/sldNpts.getValue()+" (drag blue line with mouse)", 600, 20);
		for(ReIm cords: reim)offGraphics.fillOval((int)(50*cords.getX()/max) + 800,
				(int) (1 - 50 * cords.getY()/max) + 150, 2, 2);
		offGraphics.setColor(Color.black);
	} //end plotting()

	/**
	 * Locks the shape, size and wave controls that initialize reads, then starts a worker whose
	 * construct runs doWork and whose finished re-enables the buttons and shows doWork's result as
	 * status.
	 */
	ActionListener startListener= new ActionListener() {
		public void actionPerformed(ActionEvent event) {
			startButton.setEnabled(false);
			interruptButton.setEnabled(true);
			drawButton.setEnabled(false);
			functionBox.setEnabled(false);
			txtNpts.setEnabled(false);
			txtSampling.setEnabled(false);
			txtL.setEnabled(false);
			sldNpts.setEnabled(false);
			txta.setEnabled(false);
			txtEnergy.setEnabled(false);
			statusField.setText("Working...");
			cbAutoMax.setEnabled(false);

			worker = new SwingWorker() {
				@Override
				public Object construct() {
					return doWork();
				}
				@Override
				public void finished() {
					startButton.setEnabled(true);
					interruptButton.setEnabled(false);
					drawButton.setEnabled(true);
					functionBox.setEnabled(true);
					statusField.setText(this.get().toString());
				}
			};

			worker.start();
		}//end of actionPerformed(ActionEvent)
	};//end of startListener


	/**
	 * Interrupts the worker so doWork returns, re-enables the controls locked by Start, and clears
	 * any pause so the next run starts unpaused.
	 */
	ActionListener interruptListener= new ActionListener() {
		public void actionPerformed(ActionEvent event) {
			worker.interrupt();
			interruptButton.setEnabled(false);
			startButton.setEnabled(true);
			drawButton.setEnabled(true);
			functionBox.setEnabled(true);
			txtSampling.setEnabled(true);
			txtL.setEnabled(true);
			sldNpts.setEnabled(true);
			txta.setEnabled(true);
			txtEnergy.setEnabled(true);
			cbAutoMax.setEnabled(true);
			if(paused) paused=false;
		}//end of actionPerformed(ActionEvent)
	};//end of interruptListener

	/**
	 * Swaps the button caption between its two texts and sets the sampling, width and energy
	 * fields to match; the panel's mouse enter and exit handlers read that caption to set draw.
	 */
	ActionListener drawListener= new ActionListener() {
		public void actionPerformed(ActionEvent event) {
			if (drawButton.getText()=="Gauss Wave"){
				drawButton.setText("User Drown");
				txtSampling.setEnabled(false);
				sldNpts.setEnabled(true);
				txta.setEnabled(false);
				txtEnergy.setEnabled(false);
			}else if (drawButton.getText()=="User Drown") {
				drawButton.setText("Gauss Wave");
				txtSampling.setEnabled(true);
				sldNpts.setEnabled(true);
				txta.setEnabled(true);
				txtEnergy.setEnabled(true);
			}
		}//end of actionPerformed(ActionEvent)
	};//end of drawListener

	ActionListener printListener= new ActionListener(){
		public void actionPerformed(ActionEvent event) {
			dataFile();
		} //end actionPerformed(ActionEvent)
	};//end of printListener

	//Pause when clicked,unpause.
	MouseAdapter pauseListener = new MouseAdapter() {
		@Override
		public void mouseClicked(MouseEvent arg0) {
			// Toggles pausing on each click unless the status shows the text doWork returns when
			// interrupted during its sleep.
			if(statusField.getText()!="Done?"){
				if(!paused){
					paused = true;
					statusField.setText("Paused... Click on plot to resume.");
				}else{
					paused = false;
					statusField.setText("Working...");
				}
			}
		} //end of mouseClicked(MouseEvent)
			@Override
			public void mousePressed(MouseEvent arg0) {
				// Starts a drag only when the press x lies strictly between reimPos and reimPos +
				// 20, for example 501 to 519 for reimPos 500; xpos records where it began.
				if(reimPos - xoff + yoff < getMousePosition().x && getMousePosition().x < reimPos + xoff + yoff){
					lineMove = true;
					xpos=getMousePosition().x;
				} // end if
			} // end of mousePressed(MouseEvent)

			@Override
			public void mouseReleased(MouseEvent arg0) {

				// A drag that ends at a different x moves the probe and restarts its history.
				if(lineMove && xpos!=arg0.getX() ) {
					
					for(int i = reim.size() - 1; i > 0; i--)
						reim.remove(i);
					// Removes the xoff drawing offset, then keeps the line between column 1 and the
					// last point.
					reimPos = arg0.getX() - xoff;
					if (reimPos < 1) {
						reimPos = 1;
					}
					if (reimPos > MAX_NPTS - sldNpts.getValue()) {
						reimPos = MAX_NPTS - sldNpts.getValue();
					} //end if
					// Snap the line to the current spatial grid
					reimPos = reimPos / sldNpts.getValue() * MAX_NPTS / npts;
					updateStatus(0);
				} // end if
				lineMove = false;

			} // end of mouseReleased(MouseEvent)

			@Override
			public void mouseEntered(MouseEvent arg0) {
				if(drawButton.getText()=="User Drown")draw=true;
			}

			@Override
			public void mouseExited(MouseEvent arg0) {
				if(drawButton.getText()=="User Drown")draw=false;
			}
		};//end of pauseListener

		/**
		 * Sets npts from the slider, with value 3 giving 1000/3 = 333, and recomputes dx, 100/333
		 * or about 0.3; a keeps its length in absolute units.
		 */
		ChangeListener nptsListener= new ChangeListener() {
			public void stateChanged(ChangeEvent arg0) {
				npts = MAX_NPTS/sldNpts.getValue();
				str="# of points: "+npts;
				txtNpts.setText(str);
				dx = L / npts;
				txtdx.setText(""+dx);
				updateStatus(0);
			}
		};	//end of nptsListener

		/**
		 * Writes the densities and phase history to a text file named from the current settings,
		 * with dt and dx rounded to two decimals (0.1234 gives 0.12). The name has no directory
		 * part, so FileWriter resolves it against the working directory.
		 */
		public void dataFile(){
			// Pauses the run while writing and restores the earlier pause state afterwards. wasPaused
			// records whether it was already paused.
			boolean wasPaused=true;
			try  {
				if(!paused){
					paused=true;
					wasPaused=false;

				}
				PrintWriter out = new PrintWriter( new FileWriter
						("Function-"+functionBox.getSelectedItem()+" npts-"+npts+ " time-"+Math.round(time)+" T-"+T +
								" En-"+energy+" dt-"+(double)Math.round(dt*100.0)/100+" dx-"+
								(double)Math.round(dx*100.0)/100+" L-"+L+" a-"+a/dx+" .txt"));
				writeData( out );
				out.close();
				if(!wasPaused) paused=false;
			}catch ( IOException exception ) {
				if(!wasPaused) paused=false;
				exception.printStackTrace();
			}
		} //end of dataFile()

		/**
		 * Writes two blocks, each under a header of the parameters: the npts density values in
		 * grid order, then the reim history as Re and Im columns.
		 */
		void writeData(PrintWriter out) throws IOException {
			out.println("Spatial series at itteration T = "+T+"  and time = "+time);
			out.println("Function: "+functionBox.getSelectedItem()+" ; npts = "+npts+" ; time = "+time+
					" ; T = " +T+" ; Energy = "+energy+" ; dt = "+dt+" ; dx = "+dx+" ; L = "+L+" ; a = "+a/dx);
			for(int i = 0; i < npts; i++) out.println(phi2[i * MAX_NPTS / npts]);
			out.println("Time series in positions "+reimPos/sldNpts.getValue());
			// First T assumes one history entry per frame of plotTimeJump steps: T 200, jump 10
			// and 11 entries give 100.
			out.println("Function: "+functionBox.getSelectedItem()+"Number of points = "+reim.size()+" ; First T (scaled for current 'Plot every n-th step')= "+
			(T - plotTimeJump * (reim.size()-1))+" ; Last T = " +T+" ; time = "+time+" ; npts = "+npts+" ; Energy = "+energy+" ; dt = "+dt+" ; dx = "+dx+" ; L = "+L+" ; a = "+a/dx);
			out.println("Re                     Im                     Add their squares to calculate amplitude.");
			for(int i = 0; i < reim.size(); i++) out.println(reim.get(i).getX() + "       " + reim.get(i).getY());
		} //end of WriteData()

		/**
		 * One point of the phase history: real part as x, imaginary part as y.
		 */
		class ReIm{ //Complex number
			double re = 0;
			double im = 0;
			public ReIm (double x, double y){
				re = x;
				im = y;
			} //end of Constructor
			public double getX(){return re;}
			public double getY(){return im;}

		} //end ReIm

		/**
		 * Queues a runnable whose run does nothing.
		 */
		void updateDrawing(){
			Runnable drawing = new Runnable(){
				public void run() {
				}

			};
			// Queue on the event dispatching thread
			SwingUtilities.invokeLater(drawing);
		}//end of updateDrawing

		/**
		 * Redraws every 10 ms while draw is set; draw is set when the pointer enters the panel in
		 * the drawing caption mode. Returns "Done?" once draw clears and "Interrupted" on
		 * interrupt.
		 */
		Object progres(){
			try {
				while(draw){
					updateDrawing();
					updateStatus(0);
					if(Thread.interrupted()){
						throw new InterruptedException();
					}
					Thread.sleep(10);
				}
				return "Done?";
			} catch(InterruptedException e) {
				updateStatus(0);
				return "Interrupted";
			}
		} // end of progres

		/**
		 * Runnable interface requires implementation of method "public void run()".
		 * Starts the simulation in a background worker.
		 */
		public void run() {
			// Same worker as the Start button's, but the controls are not locked first.
			worker = new SwingWorker() {
				@Override
				public Object construct() {
					return  doWork();
				}
				@Override
				public void finished() {
					startButton.setEnabled(true);
					interruptButton.setEnabled(false);
					drawButton.setEnabled(true);
					functionBox.setEnabled(true);
					statusField.setText(this.get().toString());
				}
			};
			worker.start();
		}//end of run
		

		@Override
		public String getAppletInfo() {
			//Returns info about the applet.
			return "Title: Schrodinger, 23 Jul 2005\nAuthor: Alex Example\n" +
			"Simulation of the Schrodinger wave equation.";
		}

		/**
		 * Runs the applet in a 1050 by 550 frame; init builds the GUI before the frame is shown,
		 * and start only clears the pause flag, so nothing runs until Start is clicked.
		 */
		public static void main(String[] args) {
			Schrodinger applet = new Schrodinger();

			JFrame frame = new JFrame("Scrodinger wave-equation simulation for a particle confined to a region 0 to L.");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

			frame.getContentPane().add(applet);

			frame.setSize(1050, 550);
			applet.init();
			applet.start();

			frame.setVisible(true);
		}

		/**
		 * Overrides start() from Applet. 
		 * This method is invoked after init()
		 * and unpauses the animation.
		 */
		@Override
		public void start() {
			if(paused) paused=false;
		}

		/**
		 * Overrides stop() from Applet.
		 * This method is called when one leaves
		 * the page.
		 * It pauses the animation.
		 */
		@Override
		public void stop() {
			if(!paused) paused=true;
		}

	}
