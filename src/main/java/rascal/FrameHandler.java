package rascal;

import bridefen.AX25Frame;

import dc3com.Telemetry;

import java.io.IOException;

/**
 * Filters received AX.25 frames by source address and hands accepted ones to the GUI and to both
 * telemetry submitters.
 */
public class FrameHandler {
	private SettingsControl settings;
	private GUI gui;
	private TelemetrySubmitter telemetrysubmitter;
	private TelemetrySubmitter telemetrysubmitter_backup;
	
	//for filtering invalid frames
	private static final int[] source_addr = {136, 152, 140, 146, 134, 102}; 
	private static final int[] dest_addr = {168, 152, 154, 64, 64, 64};
//1010 1000 1001 1000 1001 1010 0100 0000 0100 0000 0100 0000
	
	public FrameHandler(SettingsControl settingsControl, Rascal rascal){		
		this.settings = settingsControl;
		//instantiate telemetrysubmitter objects to manage submission of telemetry frames to server
		telemetrysubmitter = new TelemetrySubmitter(settings,true);
		telemetrysubmitter_backup = new TelemetrySubmitter(settings,false);
		//instantiate GUI
		gui = new GUI(settings, rascal, telemetrysubmitter, telemetrysubmitter_backup);
		//starts up the telemetry submitter in it's own thread
		try{ 
			telemetrysubmitter.start();
			telemetrysubmitter_backup.start();
		} catch(Exception ex){
			System.exit(0);
		}
	}
	
	/**
	 * Frames that fail the source check are dropped without notice. One Telemetry object is built
	 * per accepted frame and shared by the GUI and both submitters.
	 */
	public void handle(AX25Frame frame) throws IOException{
		if(isValid(frame)){
			//create the telemetry object
			Telemetry tlm = new Telemetry(frame, settings, gui);
			//pass the frame and object to the GUI
			gui.handle(tlm,frame);
			//send the telemetry object to the telemetrysubmitter
			telemetrysubmitter.submit(tlm);		
			telemetrysubmitter_backup.submit(tlm);		
		}
	}
	
	/**
	 * Compares the first six source address values with source_addr and stops at the first
	 * mismatch. getSource must return at least six entries.
	 */
	private boolean isValid(AX25Frame frame){
		//check source
		int[] ax25_source = frame.getSource();
		boolean equal = true;
		int i = 0;
		while(equal&&i<6){
			equal &= (ax25_source[i]==source_addr[i]);
			i++;
		}
		return equal; 
	}
	
	public void updateTuningGUI(int freq, int level, boolean locked){
		gui.updatetuning(freq, level, locked);
	}

	public void forceRepositoryWrite(){
		telemetrysubmitter.forceRepositoryWrite();
		telemetrysubmitter_backup.forceRepositoryWrite();
	}

}
