/*
 * Builds and drives the main ground-station window, in which panels placed at fixed coordinates
 * show decoded satellite telemetry, audio tuning state, a terminal of received frames and
 * timestamped status messages. The constructor stores the controller and the two submitters,
 * builds each panel in turn, and then starts sampling on the first usable sound card. Received
 * data enters through handle, which stores the telemetry, updates the counters and repository
 * figures, echoes the frame to the terminal, and then, by telemetry type, either converts raw
 * housekeeping values into labelled units or redraws the four IV-curve charts. The status message
 * area and the repository labels are static, so setStatusMessage can run before any window exists
 * and updateRepositoryData needs no instance.
 */
package rascal;

import bridefen.AX25Frame;

import dc3com.Telemetry;
import dc3com.TelemetryIVCurve;
import dc3com.TelemetryIVElement;
import dc3com.TelemetryValue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Main window. Every display component is kept in a field so that handle and updatetuning can
 * rewrite it after construction; no layout manager repositions the panels, which rely on their
 * setBounds values.
 */
public class GUI extends javax.swing.JFrame {
	
	// Components
	public static SettingsControl settings;
	private SettingsEditor settingseditor;
	
	// Repositories
	private static TelemetrySubmitter primary_submitter;
	/**
	 * Both submitters are static because the static updateRepositoryData reads them; they must be
	 * assigned before initStatusPanel runs, since that method calls it.
	 */
	private static TelemetrySubmitter secondary_submitter;
	
	// Companion classes
	private Rascal rascal;
	
	// Charts
	private org.jfree.chart.ChartPanel[] curves;
	private JFrame curve_frame;
	
	// Fonts
	private static final Font plainfont = new Font("Verdana Plain", Font.PLAIN, 11);
	private static final Font boldfont =  new Font("Verdana Plain", Font.BOLD, 11);
	
	private Color defaultbackgroundcolor;
	
	/**
	 * Created on the first "Show IV curves" command and reused afterwards. The four chart panels
	 * can belong to only one container at a time, so a second frame would take them away from the
	 * first.
	 */
	private JFrame IVframe = null;
	
	/** Creates new form GUI */
	public GUI (SettingsControl settingsControl, Rascal rascal, TelemetrySubmitter primarySubmitter, TelemetrySubmitter secondarySubmitter) {
		
		// The static fields are set before any panel is built because initStatusPanel ends by
		// calling updateRepositoryData, which dereferences both submitters.
		GUI.settings = settingsControl;
		this.rascal = rascal;
		
		primary_submitter = primarySubmitter;
		secondary_submitter = secondarySubmitter;
		
		// Must run before the panel builders. It creates menuBar, which initMenuBar fills later,
		// and installs the content pane layout that the panels are added to.
		initComponents();
		
		initAudioPanels();
		initSystemVitalsPanel();
		initOBCPanel();
		initComBoPanel();
		initEPSPanel();
		initMeboZpPanel();
		initMeboZmPanel();
		initRAP1Panel();
		initRAP2Panel();
		initICBZpPanel();
		initICBZmPanel();
		initTerminalPanel();
		initStatusPanel();
		initMenuBar();
		// Creates the four chart panels. The Payload branch of handle swaps new charts into these
		// same panels, and the menu places them in the IV frame.
		initIVCurveCharts();
		
		setTitle("Delfi-C3 RASCAL");
		setBounds(50, 50, 897, 710);
		// Fixed size, because every panel and label sits at absolute coordinates chosen for this
		// 897 by 710 frame.
		setResizable(false);
		
		setVisible(true);
		
		// linelist and the combo box are filled in step by initAudioPanels, so element 0 of each
		// refers to the same card. When no card accepted the audio format, nothing is started and
		// the combo box stays disabled.
		if (this.linelist.size() > 0) {
			// select first sound card from the list
			try {
				rascal.startCollecting(linelist.elementAt(0));
				setStatusMessage("Sampling "+soundcardselect.getItemAt(0).toString());
			} catch (LineUnavailableException e) {
				// A card that is listed but refuses to open only produces a status message; the
				// window stays usable, and another card can be picked from the combo box.
				setStatusMessage("Sound card not available: "+e.getMessage());
			}
		}
		
	}
	
	/**
	 * Returns an empty titled panel. Callers add it to the frame and set its bounds before adding
	 * labels, because addInfoLabels reads the panel width to size value fields that have no unit.
	 */
	private JPanel newPanel(String bordername) {
		JPanel panel = new JPanel();
		GroupLayout panelLayout = new GroupLayout(panel);
		panel.setLayout(panelLayout);
		
		panel.setBorder(new TitledBorder(bordername));
		
		return(panel);
	}
	
	/**
	 * Places a bold name label at x=10 with width name_size, then a value label that starts as
	 * "n/a" and is returned so handle can update it. All rows are 20 px high, and the caller
	 * passes y_pos to stack them. When a unit is given, a fixed 40 px value field is followed by
	 * the unit text 50 px further right.
	 */
	private WarningLabel addInfoLabels (String name, int name_size, String unit, JPanel parentpanel, int y_pos) {
		JLabel label = new JLabel(name);
		label.setFont(GUI.boldfont);
		parentpanel.add(label);
		label.setBounds(10, y_pos, name_size, 20);
		
		WarningLabel returnlabel = new WarningLabel("n/a");
		returnlabel.setFont(GUI.plainfont);
		parentpanel.add(returnlabel);
		if (unit == null) {
			// The width fills the rest of the panel but is capped at 98. In the Satellite panel
			// (width 250, name_size 140) this gives 250-4-150 = 96. In the ICB panels (width 200,
			// name_size 110) it gives 200-4-120 = 76.
			int width = Math.min(98, parentpanel.getWidth()-4-(name_size+10));
			// Names containing "Command" get a right-aligned value that starts 20 px inside the
			// name column and is 20 px wider, which gives long command texts room to the left.
			if (name.indexOf("Command") != -1) {
				returnlabel.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
				returnlabel.setBounds(name_size-10, y_pos, width+20, 20);
			} else {
				returnlabel.setBounds(name_size+10, y_pos, width, 20);
			}
		} else {
			// Example with name_size 120: the value field spans 130 to 170 and the unit label
			// starts at 180.
			returnlabel.setBounds(name_size+10, y_pos, 40, 20);
			label = new JLabel(unit);
			label.setFont(GUI.plainfont);
			parentpanel.add(label);
			label.setBounds(name_size+10+50, y_pos, 40, 20);
		}
		
		return(returnlabel);
	}
	
	private void initIVCurveCharts() {
		
		// The charts start with no dataset. Each shows only the title and the fixed axes until the
		// first Payload packet replaces it.
		this.curves = new org.jfree.chart.ChartPanel[4];
		
		// The order Z+X+, Z+X-, Z-Y-, Z-Y+ must match the n-to-panel mapping in the Payload branch
		// of handle, because that branch writes into curves[n-1].
		for (int n=1; n<=4; n++) {
		
			String chartlabel = "Curve ";
			switch (n) {
				case 1: chartlabel += " Z+ X+"; break;
				case 2: chartlabel += " Z+ X-"; break;
				case 3: chartlabel += " Z- Y-"; break;
				case 4: chartlabel += " Z- Y+"; break;
			}
	    	org.jfree.chart.JFreeChart chart = org.jfree.chart.ChartFactory.createXYLineChart(
					chartlabel,
					"mV",
					"mA",
					null,
					org.jfree.chart.plot.PlotOrientation.VERTICAL,
					false,
					false,
					false);
		    	XYPlot plot = (XYPlot) chart.getPlot();
		    	// Fixed ranges of 0 to 2048 mV and 0 to 1024 mA keep every curve on the same
		    	// scale. handle sets the same ranges on each replacement chart.
		    	plot.getDomainAxis().setRange(0, 2048);
		    	plot.getRangeAxis().setRange(0, 1024);
	    	this.curves[n-1] = new org.jfree.chart.ChartPanel(chart);
	    
		}
	}
	
	private final int samplerate = 38400;
	private final int MONO = 1;
	/**
	 * 38400 samples per second of signed 16-bit mono PCM, 2 bytes per frame, with frame rate equal
	 * to sample rate and big-endian byte order (last argument true). Only mixers able to supply a
	 * capture line in exactly this format are offered.
	 */
	private AudioFormat format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, samplerate, 16, MONO, 2, samplerate, true);
	/**
	 * Kept parallel to the combo box items: a line is appended only after its mixer name, so combo
	 * index i selects linelist element i.
	 */
	private Vector<TargetDataLine> linelist = new Vector<TargetDataLine>();
	
	/** Initializes audio panels */
	private void initAudioPanels() {
		// level indication panel
		JPanel panel = newPanel("Audio level");
		add(panel);
		panel.setBounds(0, 0, 300, 100);
		
		JProgressBar bar = new JProgressBar();
			// 32768 is the largest magnitude of a signed 16-bit sample, so a full-scale input
			// fills the bar. updatetuning turns it red above 20000.
			bar.setMaximum(32768);
			panel.add(bar);
			bar.setBounds(30, 30, 240, 15);
			
		tuning_audiolevel = bar;
		
		JComboBox soundcardbox = new JComboBox();
			Mixer.Info[] mixers = AudioSystem.getMixerInfo();
			// Each mixer is probed with getTargetDataLine. A mixer that throws for this format is
			// skipped without a message and never appears in either list.
			for (int i=0; i<mixers.length; i++) {
				try {
					TargetDataLine line = AudioSystem.getTargetDataLine(this.format, mixers[i]);
					soundcardbox.addItem(mixers[i].getName());
					linelist.add(line);
				} catch (Exception e) {
					// this is not a working sound card
				}
			}
			// The listener is registered only after the items are added, so filling the box starts
			// no sampling; the constructor starts the first card itself. With an empty list the
			// box is disabled, which avoids indexing an empty linelist.
			if (this.linelist.size() != 0) {
				soundcardbox.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						soundcardselectActionPerformed(evt);
					}
				});
			} else {
				soundcardbox.setEnabled(false);
			}
			soundcardbox.setBounds(30, 60, 240, 20);
		
		panel.add(soundcardbox);
		
		soundcardselect = soundcardbox;
		
		// frequency panel
		panel = newPanel("Frequency");
		add(panel);
		panel.setBounds(300, 0, 300, 100);
		
		// Range 1400 to 1800 with a start value of 1600, matching the initial text of the
		// frequency label below.
		JSlider freqslider = new JSlider(JSlider.HORIZONTAL, 1400, 1800, 1600);
			freqslider.setMajorTickSpacing(100);
			freqslider.setMinorTickSpacing(10);
			freqslider.setPaintLabels(true);
			freqslider.setPaintTicks(true);
			freqslider.setBounds(10, 20, 280, 50);
			// Display only. The slider is disabled and is moved solely by updatetuning.
			freqslider.setEnabled(false);
		panel.add(freqslider);
		
		tuning_freqslider = freqslider;
		
		// Starts red with "No sync". updatetuning later switches the text and colour according to
		// the lock flag.
		JLabel synclabel = new JLabel("No sync");
			synclabel.setForeground(new Color(255, 0, 0));
			synclabel.setBounds(200, 75, 100, 20);
			synclabel.setHorizontalAlignment(javax.swing.JTextField.LEADING);
		panel.add(synclabel);
		
		tuning_lockstate = synclabel;
		
		JLabel freqlabel = new JLabel("1600");
		JLabel frequnitlabel = new JLabel(" Hz");
			freqlabel.setBounds(40, 75, 50, 20);
			freqlabel.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
			frequnitlabel.setBounds(90, 75, 20, 20);
		panel.add(frequnitlabel);
		panel.add(freqlabel);
		
		tuning_freqlabel = freqlabel;
		
		// put the logo in the right place
		ImageIcon logo = new ImageIcon("lib/delfi.dat");
		// The logo is shown only if the image fully loaded; if the file is missing or unreadable,
		// the area at x 625 stays empty and nothing is reported.
		if (logo.getImageLoadStatus() == java.awt.MediaTracker.COMPLETE) {
			JLabel logolabel = new JLabel(logo);
			add(logolabel);
			logolabel.setBounds(625, 0, 250, 100);
		}
	}
	
	/** Initializes the panel showing system vitals */
	private void initSystemVitalsPanel() {
		JPanel panel = newPanel("Satellite");
		panel.setBounds(0, 100, 250, 160);
		add(panel);
			
		// Rows start at y=15 and step by 20, so the five rows end at y=115, inside the 160 px
		// panel height.
		int y_pos = 15;
		int infolabelsize = 140;
		
		system_packetcount = addInfoLabels("Packet counter", infolabelsize, "packets", panel, y_pos);
		y_pos+=20;
		
		system_bootattempt = addInfoLabels("Bootcounter attempt", infolabelsize, "boots", panel, y_pos);
		y_pos+=20;
		
		system_bootsuccess = addInfoLabels("Bootcounter succes", infolabelsize, "boots", panel, y_pos);
		y_pos+=20;
		
		system_opmode = addInfoLabels("Operational mode", infolabelsize, null, panel, y_pos);
		y_pos+=20;
		
		system_cmdrxrap = addInfoLabels("Last Rx Cmd RAP", infolabelsize, null, panel, y_pos);
		y_pos+=20;
	
		// the following labels are not shown on any panel
		system_lastrxcmd = new WarningLabel();
		system_lastexecmd = new WarningLabel();
	}
	
	/** Initializes panel with OBC vitals */
	private void initOBCPanel() {
		JPanel panel= newPanel("OBC");
		add(panel);
		panel.setBounds(250, 100, 220, 80);
		
		int y_pos = 15;
		int infolabelsize = 120;
		
		obc_temp = addInfoLabels("OBC temperature", infolabelsize, "deg. C", panel, y_pos);
		// Every numeric label in the panels receives a warning pair and an error pair of limits in
		// the same order (low, high). How WarningLabel uses them is decided inside that class.
		obc_temp.setWarningLevels(-5, 30);
		obc_temp.setErrorLevels(-30, 60);
		y_pos+= 20;
		
		
		obc_sysbus = addInfoLabels("System bus voltage", infolabelsize, "V", panel, y_pos);
		obc_sysbus.setWarningLevels(10, 12.5);
		obc_sysbus.setErrorLevels(8, 12.5);
		y_pos+= 20;
		
		obc_current = addInfoLabels("OBC current", infolabelsize, "mA", panel, y_pos);
		obc_current.setWarningLevels(2, 4);
		obc_current.setErrorLevels(1, 6);
		y_pos+= 20;
		
	}
	
	/** Initializes panel with ComBo vitals */
	private void initComBoPanel() {
		JPanel panel= newPanel("ComBo");
		add(panel);
		panel.setBounds(250, 180, 220, 80);
		
		int y_pos = 15;
		int infolabelsize = 120;
		
		combo_cepmode = addInfoLabels("CEP mode", infolabelsize, null, panel, y_pos);
		y_pos+= 20;
		
		combo_awpmode = addInfoLabels("AWP mode", infolabelsize, null, panel, y_pos);
		y_pos+= 20;
		
		combo_current = addInfoLabels("ComBo Current", infolabelsize, "mA", panel, y_pos);
		combo_current.setWarningLevels(3, 10);
		combo_current.setErrorLevels(1, 15);
		y_pos+= 20;
	}
	
	private void initEPSPanel() {
		JPanel panel= newPanel("EPS");
		add(panel);
		panel.setBounds(470, 100, 210, 160);
		
		int y_pos = 15;
		int infolabelsize = 120;
		
		eps_empmode = addInfoLabels("EMP op. mode", infolabelsize, null, panel, y_pos);
		y_pos+= 20;
		
		eps_zpxp = addInfoLabels("GaAs Z+ X+ current", infolabelsize, "mA", panel, y_pos);
		y_pos+= 20;
		
		eps_zpxm = addInfoLabels("GaAs Z+ X- current", infolabelsize, "mA", panel, y_pos);
		y_pos+= 20;
		
		eps_zmyp = addInfoLabels("GaAs Z- Y+ current", infolabelsize, "mA", panel, y_pos);
		y_pos+= 20;
		
		eps_zmym = addInfoLabels("GaAs Z- Y- current", infolabelsize, "mA", panel, y_pos);
		y_pos+= 20;
				
	}
	
	private void initMeboZpPanel() {
		JPanel panel= newPanel("MeBo Z+");
		add(panel);
		panel.setBounds(680, 100, 210, 80);
		
		int y_pos = 15;
		int infolabelsize = 120;
		
		mebozp_mepmode = addInfoLabels("MEP Z+ op. mode", infolabelsize, null, panel, y_pos);
		y_pos+= 20;
		
		mebozp_mdpmode = addInfoLabels("MDP Z+ op. mode", infolabelsize, null, panel, y_pos);
		y_pos+= 20;
		
		mebozp_current = addInfoLabels("MeBo Z+ current", infolabelsize, "mA", panel, y_pos);
		mebozp_current.setWarningLevels(1, 5);
		mebozp_current.setErrorLevels(0.5, 7);
		y_pos+= 20;
	}
	
	private void initMeboZmPanel() {
		JPanel panel= newPanel("MeBo Z-");
		add(panel);
		panel.setBounds(680, 180, 210, 80);
		
		int y_pos = 15;
		int infolabelsize = 120;
		
		mebozm_mepmode = addInfoLabels("MEP Z- op. mode", infolabelsize, null, panel, y_pos);
		y_pos+= 20;
		
		mebozm_mdpmode = addInfoLabels("MDP Z- op. mode", infolabelsize, null, panel, y_pos);
		y_pos+= 20;
		
		mebozm_current = addInfoLabels("MeBo Z- current", infolabelsize, "mA", panel, y_pos);
		mebozm_current.setWarningLevels(1, 5);
		mebozm_current.setErrorLevels(0.5, 7);
		y_pos+= 20;
	}
	
	private void initRAP1Panel() {
		JPanel panel= newPanel("RAP 1");
		add(panel);
		panel.setBounds(0, 260, 245, 220);
		
		int y_pos = 15;
		int infolabelsize = 135;
		
		rap1_repmode = addInfoLabels("REP1 op. mode", infolabelsize, null, panel, y_pos);
		y_pos+= 20;
		
		rap1_rcpmode = addInfoLabels("RCP1 op. mode", infolabelsize, null, panel, y_pos);
		y_pos+= 20;
		
		rap1_rbpmode = addInfoLabels("RBP1 op. mode", infolabelsize, null, panel, y_pos);
		y_pos+= 20;

		rap1_temp = addInfoLabels("RAP 1 temperature", infolabelsize, "deg. C", panel, y_pos);
		rap1_temp.setWarningLevels(-5, 40);
		rap1_temp.setErrorLevels(-30, 60);
		y_pos+= 20;
		
		rap1_rxi = addInfoLabels("RAP 1 Rx current", infolabelsize, "mA", panel, y_pos);
		rap1_rxi.setWarningLevels(20, 30);
		rap1_rxi.setErrorLevels(0, 40);
		y_pos+= 20;
		
		rap1_txi = addInfoLabels("RAP 1 Tx current", infolabelsize, "mA", panel, y_pos);
		rap1_txi.setWarningLevels(110, 130);
		rap1_txi.setErrorLevels(100, 140);
		y_pos+= 20;
		
		rap1_fwd = addInfoLabels("RAP 1 fwd. power", infolabelsize, "mW", panel, y_pos);
		rap1_fwd.setWarningLevels(60, 150);
		rap1_fwd.setErrorLevels(40, 175);
		y_pos+= 20;
		
		rap1_refl = addInfoLabels("RAP 1 refl. power", infolabelsize, "mW", panel, y_pos);
		rap1_refl.setWarningLevels(-1, 10);
		rap1_refl.setErrorLevels(-1, 20);
		y_pos+= 20;
		
		// not shown on any panel
		rap1_rssi = new WarningLabel();
		rap1_doppler = new WarningLabel();
	}
	
	private void initRAP2Panel() {
		JPanel panel= newPanel("RAP 2");
		add(panel);
		panel.setBounds(245, 260, 245, 220);
		
		int y_pos = 15;
		int infolabelsize = 135;
		
		rap2_repmode = addInfoLabels("REP2 op. mode", infolabelsize, null, panel, y_pos);
		y_pos+= 20;
		
		rap2_rcpmode = addInfoLabels("RCP2 op. mode", infolabelsize, null, panel, y_pos);
		y_pos+= 20;
		
		rap2_rbpmode = addInfoLabels("RBP2 op. mode", infolabelsize, null, panel, y_pos);
		y_pos+= 20;

		rap2_temp = addInfoLabels("RAP 2 temperature", infolabelsize, "deg. C", panel, y_pos);
		rap2_temp.setWarningLevels(-5, 40);
		rap2_temp.setErrorLevels(-30, 60);
		y_pos+= 20;
		
		rap2_rxi = addInfoLabels("RAP 2 Rx current", infolabelsize, "mA", panel, y_pos);
		rap2_rxi.setWarningLevels(20, 30);
		rap2_rxi.setErrorLevels(0, 40);
		y_pos+= 20;
		
		rap2_txi = addInfoLabels("RAP 2 Tx current", infolabelsize, "mA", panel, y_pos);
		rap2_txi.setWarningLevels(110, 130);
		rap2_txi.setErrorLevels(100, 140);
		y_pos+= 20;
		
		rap2_fwd = addInfoLabels("RAP 2 fwd. power", infolabelsize, "mW", panel, y_pos);
		rap2_fwd.setWarningLevels(60, 150);
		rap2_fwd.setErrorLevels(40, 175);
		y_pos+= 20;
		
		rap2_refl = addInfoLabels("RAP 2 refl. power", infolabelsize, "mW", panel, y_pos);
		rap2_refl.setWarningLevels(-1, 10);
		rap2_refl.setErrorLevels(-1, 20);
		y_pos+= 20;
		
		// not shown on any panel
		rap2_rssi = new WarningLabel();
		rap2_doppler = new WarningLabel();
		
	}
	
	private void initICBZpPanel() {
		JPanel panel= newPanel("ICB Z+");
		add(panel);
		panel.setBounds(490, 260, 200, 220);
		
		int y_pos = 15;
		int infolabelsize = 110;
		
		icbzp_adp1mode = addInfoLabels("ADP 1 op. mode", infolabelsize, null, panel, y_pos);
		y_pos+= 20;
		icbzp_adp2mode = addInfoLabels("ADP 2 op. mode", infolabelsize, null, panel, y_pos);
		y_pos+= 20;
		// Deployment rows have no unit, so setDeployStatus writes the whole text into the value
		// field.
		icbzp_spzpxp = addInfoLabels("Solar Panel Z+ X+", infolabelsize, null, panel, y_pos);
		y_pos+= 20;
		icbzp_spzpxm = addInfoLabels("Solar Panel Z+ X-", infolabelsize, null, panel, y_pos);
		y_pos+= 20;
		icbzp_mabzpxp = addInfoLabels("Antenna Z+ X+", infolabelsize, null, panel, y_pos);
		y_pos+= 20;
		icbzp_mabzpxm = addInfoLabels("Antenna Z+ X-", infolabelsize, null, panel, y_pos);
		y_pos+= 20;
		icbzp_mabzpyp = addInfoLabels("Antenna Z+ Y+", infolabelsize, null, panel, y_pos);
		y_pos+= 20;
		icbzp_mabzpym = addInfoLabels("Antenna Z+ Y-", infolabelsize, null, panel, y_pos);
		y_pos+= 20;
		
	}
	
	private void initICBZmPanel() {
		JPanel panel= newPanel("ICB Z-");
		add(panel);
		panel.setBounds(690, 260, 200, 220);
		
		int y_pos = 15;
		int infolabelsize = 110;
		
		icbzm_adp3mode = addInfoLabels("ADP3 op. mode", infolabelsize, null, panel, y_pos);
		y_pos+= 20;
		icbzm_adp4mode = addInfoLabels("ADP4 op. mode", infolabelsize, null, panel, y_pos);
		y_pos+= 20;
		icbzm_spzmyp = addInfoLabels("Solar Panel Z- Y+", infolabelsize, null, panel, y_pos);
		y_pos+= 20;
		icbzm_spzmym = addInfoLabels("Solar Panel Z- Y-", infolabelsize, null, panel, y_pos);
		y_pos+= 20;
		icbzm_mabzmxp = addInfoLabels("Antenna Z- X+", infolabelsize, null, panel, y_pos);
		y_pos+= 20;
		icbzm_mabzmxm = addInfoLabels("Antenna Z- X-", infolabelsize, null, panel, y_pos);
		y_pos+= 20;
		icbzm_mabzmyp = addInfoLabels("Antenna Z- Y+", infolabelsize, null, panel, y_pos);
		y_pos+= 20;
		icbzm_mabzmym = addInfoLabels("Antenna Z- Y-", infolabelsize, null, panel, y_pos);
		y_pos+= 20;
		
	}
	
	private void initTerminalPanel() {
		JPanel panel= newPanel("Terminal");
		add(panel);
		panel.setBounds(0, 480, 490, 175);
		
		JScrollPane pane = new JScrollPane();
		
		JTextArea area = new JTextArea();
			area.setFont(new java.awt.Font("Courier New", Font.PLAIN, 10));
			area.setBackground(new java.awt.Color(0, 0, 0));
			area.setForeground(new java.awt.Color(255, 255, 255));
			// Lines are not wrapped, so each frame stays on one row and the scroll pane scrolls
			// sideways. addFrameToTerminal keeps the caret at the end so new frames stay visible.
			area.setAutoscrolls(true);
			area.setLineWrap(false);
			area.setEditable(false);
			
			terminal_area = area;
		
		pane.setViewportView(area);
		
		panel.add(pane);
		
		pane.setBounds(8, 20, 475, 150);
	}
	
	private void initStatusPanel() {
		JPanel panel= newPanel("Status messages");
		add(panel);
		panel.setBounds(490, 480, 400, 175);
		
		JLabel label = new JLabel("Packets received:");
		panel.add(label);
		label.setFont(GUI.boldfont);
		label.setBounds(10, 15, 110, 20);
		
		label = new JLabel("0");
		panel.add(label);
		label.setFont(GUI.plainfont);
		label.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
		label.setBounds(120, 15, 30, 20);
		
		status_packetsrx = label;
		
		label = new JLabel("Last packet received:");
		panel.add(label);
		label.setFont(GUI.boldfont);
		label.setBounds(170, 15, 120, 20);
		
		label = new JLabel("never");
		panel.add(label);
		label.setFont(GUI.plainfont);
		label.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
		label.setBounds(285, 15, 110, 20);
		
		status_updatetime = label;
		
		label = new JLabel("Primary repository");
		panel.add(label);
		label.setFont(GUI.boldfont);
		label.setHorizontalAlignment(javax.swing.JTextField.CENTER);
		label.setBounds(10, 35, 190, 20);
		
		label = new JLabel("Secondary repository");
		panel.add(label);
		label.setFont(GUI.boldfont);
		label.setHorizontalAlignment(javax.swing.JTextField.CENTER);
		label.setBounds(200, 35, 190, 20);
		
		 label = new JLabel("Disk:");
		 panel.add(label);
		 label.setFont(GUI.boldfont);
		 label.setBounds(15, 55, 35, 20);
		 
		 label = new JLabel("0");
		 panel.add(label);
		 label.setFont(GUI.plainfont);
		 label.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
		 label.setBounds(50, 55, 40, 20);
		 
		 status_rep1_ondisk = label;
		 
		 label = new JLabel("Sent:");
		 panel.add(label);
		 label.setFont(GUI.boldfont);
		 label.setBounds(105, 55, 40, 20);
		 
		 label = new JLabel("0");
		 panel.add(label);
		 label.setFont(GUI.plainfont);
		 label.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
		 label.setBounds(145, 55, 40, 20);
		 
		 status_rep1_sent = label;
		 
		 label = new JLabel("Disk:");
		 panel.add(label);
		 label.setFont(GUI.boldfont);
		 label.setBounds(205, 55, 35, 20);
		 
		 label = new JLabel("0");
		 panel.add(label);
		 label.setFont(GUI.plainfont);
		 label.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
		 label.setBounds(240, 55, 40, 20);
		 
		 status_rep2_ondisk = label;
		 
		 label = new JLabel("Sent:");
		 panel.add(label);
		 label.setFont(GUI.boldfont);
		 label.setBounds(295, 55, 40, 20);
		 
		 label = new JLabel("0");
		 panel.add(label);
		 label.setFont(GUI.plainfont);
		 label.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
		 label.setBounds(340, 55, 40, 20);
		 
		 status_rep2_sent = label;
		 
		 // lines and separators
		 
		 JSeparator sep = new JSeparator();
		 	panel.add(sep);
		 	sep.setForeground(java.awt.Color.BLACK);
		 	// Three vertical and three horizontal one-pixel separators draw a grid around the two
		 	// repository columns. The vertical ones sit at x 5, 200 and 395, bracketing the labels
		 	// placed at 10 and 200.
		 	sep.setBounds(5, 35, 1, 40);
		 	sep.setOrientation(javax.swing.SwingConstants.VERTICAL);
		 	
		 sep = new JSeparator();
		 	panel.add(sep);
		 	sep.setForeground(java.awt.Color.BLACK);
		 	sep.setBounds(200, 35, 1, 40);
		 	sep.setOrientation(javax.swing.SwingConstants.VERTICAL);
		 	
		 sep = new JSeparator();
		 	panel.add(sep);
		 	sep.setForeground(java.awt.Color.BLACK);
		 	sep.setBounds(395, 35, 1, 40);
		 	sep.setOrientation(javax.swing.SwingConstants.VERTICAL);
		 	
		 sep = new JSeparator();
		 	panel.add(sep);
		 	sep.setForeground(java.awt.Color.BLACK);
		 	sep.setBounds(5, 35, 391, 1);
		 	sep.setOrientation(javax.swing.SwingConstants.HORIZONTAL);
		 	
		 sep = new JSeparator();
		 	panel.add(sep);
		 	sep.setForeground(java.awt.Color.GRAY);
		 	sep.setBounds(5, 55, 391, 1);
		 	sep.setOrientation(javax.swing.SwingConstants.HORIZONTAL);
		 	
		 sep = new JSeparator();
		 	panel.add(sep);
		 	sep.setForeground(java.awt.Color.BLACK);
		 	sep.setBounds(5, 75, 391, 1);
		 	sep.setOrientation(javax.swing.SwingConstants.HORIZONTAL);
		 	
		 // Fills the four repository counters at once rather than leaving them at "0" until the
		 // first packet. The submitters must already be set, which the constructor ensures.
		 updateRepositoryData();
		 
		// the textarea
		JScrollPane pane = new JScrollPane();
		
		// The message area may already exist because setStatusMessage creates it on demand;
		// reusing it keeps any messages logged before the window was built.
		if (GUI.status_msgarea == null) {
			this.createStatusMessageTextArea();
		}
		
		pane.setViewportView(GUI.status_msgarea);
		
		panel.add(pane);
		
		pane.setBounds(5, 80, 390, 90);
	}
	
	private void initMenuBar() {
		
		JMenu menu = new JMenu("File");
		
			JMenuItem item = new JMenuItem("About RASCAL");
				item.setActionCommand("about");
				item.addActionListener(new MenuActionListener());
			menu.add(item);
			
			item = new JMenuItem("Exit");
				item.setActionCommand("exit");
				item.addActionListener(new MenuActionListener());
			menu.add(item);
			
		menuBar.add(menu);
		
		menu = new JMenu("Options");
			
			item = new JMenuItem("Settings");
				item.setActionCommand("settings");
				item.addActionListener(new MenuActionListener());
			menu.add(item);
			item = new JMenuItem("Copy terminal to clipboard");
				item.setActionCommand("termtoclipboard");
				item.addActionListener(new MenuActionListener());
			menu.add(item);
			item = new JMenuItem("Show IV curves");
				item.setActionCommand("curves");
				item.addActionListener(new MenuActionListener());
			menu.add(item);
			
		menuBar.add(menu);
		
	}
	
	// Static
	
	private static int packets_received = 0;
	
	/**
	 * Creates the single shared message area. Unlike the terminal it wraps long lines, so status
	 * text never needs sideways scrolling.
	 */
	private static void createStatusMessageTextArea() {
		JTextArea area = new JTextArea();
		
		area.setFont(new java.awt.Font("Courier New", Font.PLAIN, 10));
		area.setBackground(new java.awt.Color(0, 0, 0));
		area.setForeground(new java.awt.Color(255, 255, 255));
		area.setAutoscrolls(true);
		area.setLineWrap(true);
		area.setEditable(false);
		
		GUI.status_msgarea = area;
	}
	
	/**
	 * Appends "[time] message" to the static message area and scrolls to the end. It may be called
	 * before any GUI exists; the text is kept and appears once initStatusPanel places the area.
	 */
	public static void setStatusMessage(String message) {
		if (GUI.status_msgarea == null) {
			GUI.createStatusMessageTextArea();
		}
		// Each entry becomes "[HH:mm:ss] message" plus a newline, using local time from a new
		// formatter on every call.
		String messagestring = "[";
		Date date = new Date();
		DateFormat format = new SimpleDateFormat("HH:mm:ss");
		messagestring += format.format(date)+"] "+message+"\n";
		GUI.status_msgarea.append(messagestring);
		// Moving the caret to the document end makes the scroll pane follow the newest message.
		GUI.status_msgarea.setCaretPosition(GUI.status_msgarea.getDocument().getLength());
	}
	
	/**
	 * Static and shared by every caller of setStatusMessage, whether or not a GUI instance exists.
	 */
	private static JTextArea status_msgarea;
	
	// Display components
		
	private JTextArea terminal_area;
	
	private JLabel status_packetsrx;
	private JLabel status_updatetime;
	
	/**
	 * Static so the static updateRepositoryData can write them; they stay null until
	 * initStatusPanel creates them.
	 */
	private static JLabel status_rep1_ondisk;
	private static JLabel status_rep1_sent;
	private static JLabel status_rep2_ondisk;
	private static JLabel status_rep2_sent;
	
	private JLabel tuning_lockstate;
	private JLabel tuning_freqlabel;
	private JSlider tuning_freqslider;
	private JProgressBar tuning_audiolevel;
	
	private JComboBox soundcardselect;
	
	private WarningLabel system_packetcount;
	private WarningLabel system_bootattempt;
	private WarningLabel system_bootsuccess;
	private WarningLabel system_opmode;
	private WarningLabel system_cmdrxrap;
	private WarningLabel system_lastrxcmd;
	private WarningLabel system_lastexecmd;
	
	private WarningLabel obc_temp;
	private WarningLabel obc_sysbus;
	private WarningLabel obc_depbus;
	private WarningLabel obc_current;
	
	private WarningLabel combo_cepmode;
	private WarningLabel combo_awpmode;
	private WarningLabel combo_current;
	
	private WarningLabel eps_empmode;
	private WarningLabel eps_zpxp;
	private WarningLabel eps_zpxm;
	private WarningLabel eps_zmyp;
	private WarningLabel eps_zmym;
	
	private WarningLabel mebozp_mepmode;
	private WarningLabel mebozp_mdpmode;
	private WarningLabel mebozp_current;
	
	private WarningLabel mebozm_mepmode;
	private WarningLabel mebozm_mdpmode;
	private WarningLabel mebozm_current;
	
	private WarningLabel rap1_repmode;
	private WarningLabel rap1_rbpmode;
	private WarningLabel rap1_rcpmode;
	private WarningLabel rap1_temp;
	private WarningLabel rap1_rxi;
	private WarningLabel rap1_txi;
	private WarningLabel rap1_fwd;
	private WarningLabel rap1_refl;
	private WarningLabel rap1_rssi;
	private WarningLabel rap1_doppler;
	
	private WarningLabel rap2_repmode;
	private WarningLabel rap2_rbpmode;
	private WarningLabel rap2_rcpmode;
	private WarningLabel rap2_temp;
	private WarningLabel rap2_rxi;
	private WarningLabel rap2_txi;
	private WarningLabel rap2_fwd;
	private WarningLabel rap2_refl;
	private WarningLabel rap2_rssi;
	private WarningLabel rap2_doppler;
	
	private WarningLabel icbzp_adp1mode;
	private WarningLabel icbzp_adp2mode;
	private WarningLabel icbzp_spzpxp;
	private WarningLabel icbzp_spzpxm;
	private WarningLabel icbzp_mabzpxp;
	private WarningLabel icbzp_mabzpxm;
	private WarningLabel icbzp_mabzpyp;
	private WarningLabel icbzp_mabzpym;
	
	private WarningLabel icbzm_adp3mode;
	private WarningLabel icbzm_adp4mode;
	private WarningLabel icbzm_spzmyp;
	private WarningLabel icbzm_spzmym;
	private WarningLabel icbzm_mabzmxp;
	private WarningLabel icbzm_mabzmxm;
	private WarningLabel icbzm_mabzmyp;
	private WarningLabel icbzm_mabzmym;
	
	/** This is for GUI updates */
	private Telemetry tlm;
	
	/**
	 * Shows, for each repository, the count from getRepositorySize and the count from
	 * getSubmitCount. handle calls it on every packet, and initStatusPanel calls it once at
	 * startup.
	 */
	public static void updateRepositoryData() {
		status_rep1_ondisk.setText(String.valueOf(primary_submitter.getRepositorySize()));
		status_rep1_sent.setText(String.valueOf(primary_submitter.getSubmitCount()));
		status_rep2_ondisk.setText(String.valueOf(secondary_submitter.getRepositorySize()));
		status_rep2_sent.setText(String.valueOf(secondary_submitter.getSubmitCount()));
	}
	
	/**
	 * Prints "from: SRC to: DST" followed by the frame text. Only the first six address bytes of
	 * each side are used, so each call sign is six characters, including any padding those bytes
	 * carry.
	 */
	private void addFrameToTerminal(AX25Frame frame) {
		String framestring = frame.toString();
		String outputstring = "from: ";
		int[] dest = frame.getDestination();
		int[] src = frame.getSource();
		for (int i=0; i<6; i++) {
			// AX.25 stores each call sign character shifted left by one bit, so shifting right
			// recovers the ASCII code. For example 0x82 becomes 0x41, which is 'A'.
			outputstring += (char)(src[i]>>1);
		}
		outputstring += " to: ";
		for (int i=0; i<6; i++) {
			outputstring += (char)(dest[i]>>1);
		}
		terminal_area.append(outputstring+" "+framestring+"\n");
		terminal_area.setCaretPosition(terminal_area.getDocument().getLength());		
	}
	
	/**
	 * Entry point for each decoded packet. It updates the counters, time, repository figures, boot
	 * attempt, sequence number and terminal for every packet type. Housekeeping packets then
	 * rewrite the panel labels, and Payload packets rebuild the four IV charts. Any other type
	 * stops after the common part.
	 */
	public void handle(Telemetry telemetry, AX25Frame frame) {
		
		// Must come first: the helper methods called below read from tlm.
		tlm = telemetry;
		
		// Pre-increment, so the first packet shows 1. The static counter is shared by all GUI
		// instances.
		status_packetsrx.setText((++packets_received)+"");
		Date date = new Date();
		DateFormat format = new SimpleDateFormat("dd/MMM/yy HH:mm:ss");
		status_updatetime.setText(format.format(date));
		updateRepositoryData();

		system_bootattempt.setText(tlm.attbootcounter);
		system_packetcount.setText(tlm.seq);
		
		this.addFrameToTerminal(frame);
		
		int value;
		
		switch (tlm.getType()) {
		case Housekeeping:
			
			value = ((TelemetryValue) tlm.getField("Boot counter")).getValue();
			system_bootsuccess.setText(value);
			
			value = ((TelemetryValue) tlm.getField("operationalMode")).getValue();
			// Only codes 0 to 4 have names; any other code leaves the previous text in place.
			switch (value) {
				case 0: system_opmode.setText(" idle"); break;
				case 1: system_opmode.setText(" deployment"); break;
				case 2: system_opmode.setText(" basic"); break;
				case 3: system_opmode.setText(" science"); break;
				case 4: system_opmode.setText(" transponder"); break;
				default:
			}
			
			value = ((TelemetryValue) tlm.getField("LastRxdCmd_RXid")).getValue();
			// Code 0 selects RAP 1 and code 1 selects RAP 2; any other value keeps the old text.
			if (value == 0) {
				system_cmdrxrap.setText(" RAP 1");
			} else if (value == 1) {
				system_cmdrxrap.setText(" RAP 2");
			}
			
			system_lastexecmd.setText(tlm.getField("LastExeCmd_cmd").toString());
			system_lastrxcmd.setText(tlm.getField("LastRxdCmd_cmd").toString());
			
			// OBC
			
			value = ((TelemetryValue) tlm.getField("OBC_T")).getValue();
			// Linear conversion from the raw count. For example, raw 100 gives 100*0.685-55 = 13.5
			// deg. C.
			obc_temp.setText(value*0.685 - 55);
			
			value = ((TelemetryValue) tlm.getField("bus_V_sys")).getValue();
			// For example, raw 245 gives 245*0.049 = 12.005 V.
			obc_sysbus.setText(value*0.049);
			
			value = ((TelemetryValue) tlm.getField("FM340 I")).getValue();
			// The same 0.395 factor converts each current reading in this method, so raw 10 always
			// gives 3.95 mA.
			obc_current.setText(value*0.395);
			
			// ComBo
			
			setPICMode("CEP", combo_cepmode);
			setPICMode("AWP", combo_awpmode);
			
			value = ((TelemetryValue) tlm.getField("ComBo I")).getValue();
			combo_current.setText(value*0.395);
			
			// EPS
			
			setPICMode("EMP", eps_empmode);
			
			value = ((TelemetryValue) tlm.getField("GaAsCurrent_ZpXp")).getValue();
			// All four GaAs currents share the factor 1.953; raw 100 gives 195.3 mA.
			eps_zpxp.setText(value*1.953);
			
			value = ((TelemetryValue) tlm.getField("GaAsCurrent_ZpXm")).getValue();
			eps_zpxm.setText(value*1.953);
			
			value = ((TelemetryValue) tlm.getField("GaAsCurrent_ZmYp")).getValue();
			eps_zmyp.setText(value*1.953);
			
			value = ((TelemetryValue) tlm.getField("GaAsCurrent_ZmYm")).getValue();
			eps_zmym.setText(value*1.953);
			
			// MeBo Z+
			
			setPICMode("MEP1", mebozp_mepmode);
			setPICMode("MDP1", mebozp_mdpmode);
			
			value = ((TelemetryValue) tlm.getField("MeBo ZpI")).getValue();
			mebozp_current.setText(value*0.395);
			
			// MeBo Z-
			
			setPICMode("MEP2", mebozm_mepmode);
			setPICMode("MDP2", mebozm_mdpmode);
			
			value = ((TelemetryValue) tlm.getField("MeBo ZmI")).getValue();
			mebozm_current.setText(value*0.395);
			
			// RAP 1
			
			setPICMode("REP1", rap1_repmode);
			setPICMode("RBP1", rap1_rbpmode);
			setPICMode("RCP1", rap1_rcpmode);
			
			value = ((TelemetryValue) tlm.getField("RAP1_T")).getValue();
			// For example, raw 400 gives 400*0.213-68.1 = 17.1 deg. C.
			rap1_temp.setText(value*0.213 - 68.1);
			
			value = ((TelemetryValue) tlm.getField("RAP1 Rx I")).getValue();
			rap1_rxi.setText(value*0.395);
			
			value = ((TelemetryValue) tlm.getField("RAP1 Tx I")).getValue();
			rap1_txi.setText(value*0.395);
			
			value = ((TelemetryValue) tlm.getField("RAP1 fwd.P")).getValue();
			// Power follows the square of the raw value: raw 500 gives 250000*0.000478 = 119.5 mW.
			// The square is computed in int before it is scaled, so it is exact only while the
			// magnitude of value is at most 46340.
			rap1_fwd.setText(value*value*0.000478);
			
			value = ((TelemetryValue) tlm.getField("RAP1 refl. P")).getValue();
			rap1_refl.setText(value*value*0.000478);
			
			value = ((TelemetryValue) tlm.getField("RAP1 RSSI")).getValue();
			// For example, raw 100 gives 100*3.23*(-0.32)+905.08 = 801.72.
			rap1_rssi.setText(value*3.23*(-0.32)+905.08);
			
			value = ((TelemetryValue) tlm.getField("RAP1 dopplerV")).getValue();
			// The two large constants combine to an offset of 28771, so raw 0 gives 28771, and
			// each raw step subtracts 3.23*23.81686, which is about 76.93.
			rap1_doppler.setText(value*3.23*(-23.81686) + 4.35687771e8 - 435659000);
			
			// RAP 2
			
			setPICMode("REP2", rap2_repmode);
			setPICMode("RBP2", rap2_rbpmode);
			setPICMode("RCP2", rap2_rcpmode);
			
			value = ((TelemetryValue) tlm.getField("RAP2_T")).getValue();
			rap2_temp.setText(value*0.213 - 68.1);
			
			value = ((TelemetryValue) tlm.getField("RAP2 Rx I")).getValue();
			rap2_rxi.setText(value*0.395);
			
			value = ((TelemetryValue) tlm.getField("RAP2 Tx I")).getValue();
			rap2_txi.setText(value*0.395);
			
			value = ((TelemetryValue) tlm.getField("RAP2 fwd.P")).getValue();
			rap2_fwd.setText(value*value*0.000478);
			
			value = ((TelemetryValue) tlm.getField("RAP2 refl. P")).getValue();
			rap2_refl.setText(value*value*0.000478);
			
			value = ((TelemetryValue) tlm.getField("RAP2 RSSI")).getValue();
			// For example, raw 100 gives 100*3.23*(-0.461538)+1174.7692, which is about 1025.69.
			rap2_rssi.setText(value*3.23*(-0.461538)+1174.7692);
			
			value = ((TelemetryValue) tlm.getField("RAP2 dopplerV")).getValue();
			// The constants combine to an offset of 26047, and each raw step subtracts
			// 3.23*20.2703, which is about 65.47.
			rap2_doppler.setText(value*3.23*(-20.2703) + 4.35626047e8 - 435600000);
						
			// ICB Z+
			
			setPICMode("ADP1", icbzp_adp1mode);
			setPICMode("ADP2", icbzp_adp2mode);
			
			// Each deployment field is read separately; 0 shows undeployed, 1 shows deployed, and
			// any other value keeps the old text.
			setDeployStatus("deployStatusVector_SP_ZpXp", icbzp_spzpxp);
			setDeployStatus("deployStatusVector_SP_ZpXm", icbzp_spzpxm);
			setDeployStatus("deployStatusVector_MAB_ZpXp", icbzp_mabzpxp);
			setDeployStatus("deployStatusVector_MAB_ZpXm", icbzp_mabzpxm);
			setDeployStatus("deployStatusVector_MAB_ZpYp", icbzp_mabzpyp);
			setDeployStatus("deployStatusVector_MAB_ZpYm", icbzp_mabzpym);
			
			// ICB Z-
			
			setPICMode("ADP3", icbzm_adp3mode);
			setPICMode("ADP4", icbzm_adp4mode);
			
			setDeployStatus("deployStatusVector_SP_ZmYp", icbzm_spzmyp);
			setDeployStatus("deployStatusVector_SP_ZmYm", icbzm_spzmym);
			setDeployStatus("deployStatusVector_MAB_ZmXp", icbzm_mabzmxp);
			setDeployStatus("deployStatusVector_MAB_ZmXm", icbzm_mabzmxm);
			setDeployStatus("deployStatusVector_MAB_ZmYp", icbzm_mabzmyp);
			setDeployStatus("deployStatusVector_MAB_ZmYm", icbzm_mabzmym);
			
			break;
		case Payload:
			
			// For each panel n, the field names are built from panelname, and the temperature uses
			// a panel-specific slope with the same -235 offset. For example, raw 200 on Z+X+ gives
			// -235+200*1.389 = 42.8.
			for (int n=1; n<=4; n++) {
				
				String chartlabel = "Curve ";
				String panelname = "";
				String TFSC_temp_value = "";
				switch (n) {
					case 1:
						chartlabel += " Z+ X+"; panelname = "ZpXp";
						value = ((TelemetryValue) tlm.getField("TFSC_"+panelname+"_T")).getValue();
						TFSC_temp_value = String.valueOf(-235.0 + value*1.389);
						break;
					case 2: chartlabel += " Z+ X-"; panelname = "ZpXm";
						value = ((TelemetryValue) tlm.getField("TFSC_"+panelname+"_T")).getValue();
						TFSC_temp_value = String.valueOf(-235.0 + value*1.492);
						break;
					case 3: chartlabel += " Z- Y-"; panelname = "ZmYm";
						value = ((TelemetryValue) tlm.getField("TFSC_"+panelname+"_T")).getValue();
						TFSC_temp_value = String.valueOf(-235.0 + value*1.445);
						break;
					case 4: chartlabel += " Z- Y+"; panelname = "ZmYp";
						value = ((TelemetryValue) tlm.getField("TFSC_"+panelname+"_T")).getValue();
						TFSC_temp_value = String.valueOf(-235.0 + value*1.445);
						break;
				}
				
				// The curve array is indexed at 0 below, so each curve is expected to hold at
				// least one point.
				TelemetryIVCurve iv_curve = (TelemetryIVCurve) tlm.getField("IVcurve_"+panelname);
				TelemetryIVElement[] curve = iv_curve.getCurve();
				
				XYSeries series = new XYSeries("");
				
				// An extra point at 0 mV with the first current anchors the curve to the vertical
				// axis.
				series.add(0.0, curve[0].getI()*4);
				
				for (int i=0; i<curve.length; i++) {
					series.add((curve[i].getV()*8), curve[i].getI()*4);
				}
				
				XYSeriesCollection collection = new XYSeriesCollection(series);
				
				JFreeChart chart = ChartFactory.createXYLineChart(
						chartlabel,
						"mV",
						"mA",
						collection,
						org.jfree.chart.plot.PlotOrientation.VERTICAL,
						false,
						false,
						false);
				    	XYPlot plot = (XYPlot) chart.getPlot();
				    	plot.getDomainAxis().setRange(0, 2048);
				    	plot.getRangeAxis().setRange(0, 1024);
				    	// The temperature text is cut, not rounded, to six characters before " C"
				    	// is added, so a value such as 15.0199999 shows as "15.019 C".
				    	TFSC_temp_value = TFSC_temp_value.substring(0, Math.min(6, TFSC_temp_value.length())) + " C";
				    	// The annotation is placed in data coordinates (1750 mV, 900 mA), which
				    	// with the fixed axis ranges lands near the upper right of the plot.
				    	XYTextAnnotation textannotation = new XYTextAnnotation(TFSC_temp_value, 1750, 900);
				    	plot.addAnnotation(textannotation);
				    	
					// Replacing the chart inside the existing panel updates an open IV frame
					// directly, since that frame holds these same panel objects.
					curves[n-1].setChart(chart);
			    	
			}
			break;
		default:
		}
	}
	
	/**
	 * Reads the named mode field from tlm: 0 shows " OBM", 1 shows " OBC", and other values leave
	 * the label unchanged. handle must store tlm before calling it.
	 */
	private void setPICMode(String fieldname, JLabel textlabel) {
		int value = ((TelemetryValue) tlm.getField(fieldname)).getValue();
		if (value == 0) {
			textlabel.setText(" OBM");
		} else if (value == 1) {
			textlabel.setText(" OBC");
			textlabel.setBackground(this.defaultbackgroundcolor);
		}
	}
	
	/**
	 * Same pattern as setPICMode for deployment flags: 0 shows " undeployed", 1 shows " deployed",
	 * and anything else keeps the old text.
	 */
	private void setDeployStatus(String fieldname, JLabel textlabel) {
		int value = ((TelemetryValue) tlm.getField(fieldname)).getValue();
		if (value == 0) {
			textlabel.setText(" undeployed");
		} else if (value == 1) {
			textlabel.setText(" deployed");
			textlabel.setBackground(this.defaultbackgroundcolor);
		}
	}
	
	/**
	 * Refreshes the tuning panel from the demodulator state: frequency text, slider position,
	 * audio level bar and lock indicator.
	 */
	public void updatetuning(int freq, int audiolevel, boolean locked) {
		tuning_freqlabel.setText(""+freq);
		tuning_audiolevel.setValue(audiolevel);
		// 20000 of the 32768 bar maximum, about 61 percent, is the point where the bar turns from
		// green to red.
		if (audiolevel > 20000) {
			tuning_audiolevel.setForeground(new Color(255, 0, 0));
		} else {
			tuning_audiolevel.setForeground(new Color(0, 255, 0));
		}
		// JSlider keeps its value inside 1400 to 1800, so a frequency outside that span pins the
		// slider at an end while the label still shows the exact number.
		tuning_freqslider.setValue(freq);
		if (locked) {
			tuning_lockstate.setEnabled(true);
			tuning_lockstate.setText("Sync");
			tuning_lockstate.setForeground(new Color(0, 255, 0));
		} else {
			// When unlocked, the label is only disabled and renamed; its foreground stays as last
			// set, and Swing paints it with its disabled look.
			tuning_lockstate.setEnabled(false);
			tuning_lockstate.setText("No Sync");
		}
	}
	
	// Listeners

	private class MenuActionListener implements java.awt.event.ActionListener {
		/**
		 * One listener class serves every menu item and dispatches on the action command strings
		 * set in initMenuBar, so a new item needs a matching string here.
		 */
		public void actionPerformed(ActionEvent actionEvent) {
			String actioncommand = ((JMenuItem) actionEvent.getSource()).getActionCommand();
			if (actioncommand == "settings") {
				new SettingsEditor(settings, rascal);
			}
			if (actioncommand == "about") {
				showAboutDialog();
			}
			if (actioncommand == "exit") {
				closeRASCAL();
			}
			if (actioncommand == "termtoclipboard") {
				Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
				StringSelection select = new StringSelection(terminal_area.getText());
				clip.setContents(select, null);
				setStatusMessage("Terminal data copied to clipboard");
			}
			if (actioncommand == "curves") {
				// An existing IV frame is shown again instead of creating a second one, because
				// the chart panels can be in only one frame. setVisible on a disposed frame
				// displays it again.
				if (IVframe != null) {
					IVframe.setVisible(true);
					return;
				}
				JFrame frame = new JFrame("IV Curves");
				// Closing the IV window disposes it without ending the program; the reference in
				// IVframe is kept for reuse.
				frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				
				GridLayout grid = new GridLayout(2, 2);
				frame.setLayout(grid);
				
				frame.setBounds(30,  30,  700,  700);
				
				// The 2 by 2 grid fills row by row, so the charts appear as Z+X+ and Z+X- on top,
				// and Z-Y- and Z-Y+ below.
				frame.add(curves[0]);
				frame.add(curves[1]);
				frame.add(curves[2]);
				frame.add(curves[3]);
				
				frame.setResizable(false);
			
				frame.setVisible(true);
			
				IVframe = frame;
			}
		}
		
		private void showAboutDialog() {
			
			JDialog aboutdialog = new JDialog();
				aboutdialog.setBounds(200, 200, 300, 410);
				// Modal, so showAboutDialog does not return until the user closes the dialog.
				aboutdialog.setModal(true);
				aboutdialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
				aboutdialog.setTitle("About Delfi-C3 RASCAL");
			
			// image
			
			ImageIcon logo = new ImageIcon("lib/delfi.dat");
			JLabel label = new JLabel(logo);
				label.setBounds(25, 10, 250, 100);
			aboutdialog.add(label);
			
			// line
			JSeparator sep = new JSeparator();
				sep.setBounds(0, 110, 300, 1);
			aboutdialog.add(sep);
			
			// title
			
			label = new JLabel("Delfi-C3 RASCAL");
				label.setBounds(0, 110, 300, 40);
				label.setHorizontalAlignment(SwingConstants.CENTER);
				label.setVerticalAlignment(SwingConstants.CENTER);
				label.setFont(new Font("Verdana Plain", Font.BOLD, 25));
			aboutdialog.add(label);
			
			label = new JLabel("Version 1.0.1");
				label.setFont(new Font("Verdana Plain", Font.PLAIN, 12));
				label.setBounds(0, 150, 300, 20);
				label.setHorizontalAlignment(SwingConstants.CENTER);
			aboutdialog.add(label);
			
			label = new JLabel("released April 26 2008");
				label.setFont(new Font("Verdana Plain", Font.PLAIN, 12));
				label.setBounds(0, 170, 300, 20);
				label.setHorizontalAlignment(SwingConstants.CENTER);
			aboutdialog.add(label);
			
			// line
			sep = new JSeparator();
				sep.setBounds(0, 195, 300, 1);
			aboutdialog.add(sep);
			
			// leads
			
			label = new JLabel("Development leads");
				label.setFont(new Font("Verdana Plain", Font.BOLD, 13));
				label.setBounds(10, 200, 300, 20);
			aboutdialog.add(label);
			
			label = new JLabel("<html>&nbsp;Alex Carter<br />&nbsp;Sam Porter (N0CALL)</html>");
				label.setFont(new Font("Verdana Plain", Font.PLAIN, 12));
				label.setVerticalAlignment(SwingConstants.TOP);
				label.setBounds(25, 222, 200, 40);
			aboutdialog.add(label);
			
			// developers
			
			label = new JLabel("Developers");
				label.setFont(new Font("Verdana Plain", Font.BOLD, 13));
				label.setBounds(10, 265, 300, 20);
			aboutdialog.add(label);
			
			String developers = "<html>";
			developers += "&nbsp;Jordan Hale<br />";
			developers += "&nbsp;Chris Moreno<br />";
			developers += "&nbsp;Taylor Reed<br />";
			developers += "&nbsp;Morgan Blake<br />";
			developers += "&nbsp;Casey Lind";
			developers += "</html>";
			
			label = new JLabel(developers);
				label.setBounds(25, 287, 300, 80);
				label.setFont(new Font("Verdana Plain", Font.PLAIN, 12));
				label.setVerticalAlignment(SwingConstants.TOP);
			aboutdialog.add(label);
			
			// The content pane of a JDialog uses BorderLayout, which lays out only the last
			// component added without a constraint. This empty label takes that role, so the
			// earlier labels keep their setBounds positions.
			label = new JLabel();
			aboutdialog.add(label);
			
			aboutdialog.setResizable(false);
			aboutdialog.setVisible(true);
		}
		
	}
	
	/**
	 * Creates the menu bar, sets the close behaviour, and gives the content pane a GroupLayout
	 * with a minimum size.
	 */
	private void initComponents() {

        menuBar = new javax.swing.JMenuBar();

        // The window listener below runs closeRASCAL before the default close operation is
        // reached, and closeRASCAL itself ends the process.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        setJMenuBar(menuBar);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 1056, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 626, Short.MAX_VALUE)
        );

        pack();
    }

    private void formWindowClosing(java.awt.event.WindowEvent evt) {
        closeRASCAL();
    }
    
    /**
     * Stops audio capture before System.exit, so the sampling line is released by the controller
     * rather than dropped when the process ends.
     */
    private void closeRASCAL() {
    	setStatusMessage("Closing RASCAL");
    	setVisible(false);
    	rascal.stopCollecting();
    	System.exit(0);
    }

    /**
     * Uses the selected index directly as the linelist index, which depends on the two lists
     * having been filled in step. A card that cannot be opened is only reported in the status
     * area.
     */
    private void soundcardselectActionPerformed(ActionEvent evt) {
    	try {
    		rascal.startCollecting(linelist.elementAt(soundcardselect.getSelectedIndex()));
    		setStatusMessage("Sampling "+soundcardselect.getSelectedItem().toString());
    	} catch (LineUnavailableException e) {
    		setStatusMessage("Sound card not available: "+e.getMessage());
    	}
    }

    // Variables declaration - do not modify
    private javax.swing.JMenuBar menuBar;
    // End of variables declaration

}
