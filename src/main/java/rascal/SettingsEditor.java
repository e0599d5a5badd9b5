/*
 * Builds a modal Swing dialog with one tab per settings group and lets the user edit those
 * settings. Each user-modifiable Boolean, String or Integer setting gets a label plus a checkbox,
 * text field or spinner. Every input is stored in the fields map under "group.setting", and
 * applyModifications uses that key to read each value back into its group. Accept writes the
 * values, saves them and posts a status message; Close and the window's close button only dispose
 * the dialog and its owner.
 */
package rascal;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class SettingsEditor implements ActionListener{
	private SettingsControl settings;
	private JDialog dialog;
	private Hashtable<String, JComponent> comps = new Hashtable<String, JComponent>();
	/**
	 * Keyed by group name, a dot, then setting name; values are the JCheckBox, JTextField or
	 * JSpinner built for that setting.
	 */
	Map fields = new HashMap(); 
	static Enumeration portlist;
	/**
	 * Only ever set to true, by applyModifications, when a setting that needs a restart gets a
	 * different value.
	 */
	private boolean restart = false;
	Rascal rascal;

	private static final boolean MODIFIABLE = true;
	private static final boolean UNMODIFIABLE = false;

	private static final boolean RESTART = true;
	private static final boolean NORESTART = false;

	public SettingsEditor(SettingsControl settingscontrol, Rascal rascal){
		this.rascal = rascal;
		settings = settingscontrol;
		dialog = new JDialog();
		dialog.setTitle("Settings");
		dialog.setSize(420,270);
		dialog.setLocation(100,200);
		dialog.setResizable(false);
		dialog.setModal(true);
		dialog.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent we)
            {
            	dialog.dispose();
            	// The dialog is built without an explicit owner, so getOwner() returns the frame
            	// Swing supplies for ownerless dialogs; that frame is disposed along with the
            	// dialog.
            	dialog.getOwner().dispose();
            }
        });
		
		dialog.setLayout(new BorderLayout());

		JTabbedPane tabpane = new JTabbedPane();
		// Hashtable enumeration order is unspecified, so tab order need not match the order in
		// which groups were added.
		Hashtable<String, SettingsGroup> groups = settings.getGroups();
		Enumeration<String> groupkeys = groups.keys();
		while(groupkeys.hasMoreElements()){
			String groupname = groupkeys.nextElement();
			SettingsGroup group = groups.get(groupname);
			
			JPanel panel = new JPanel();
			GridBagLayout gbl = new GridBagLayout();
			GridBagConstraints gbcl = new GridBagConstraints();
			GridBagConstraints gbcv = new GridBagConstraints();
			panel.setLayout(gbl);
			gbcl.gridx = 0;
			gbcv.gridx = 1;
			gbcv.gridy = gbcl.gridy = 0;
			gbcv.anchor = gbcl.anchor = GridBagConstraints.NORTHWEST;
			// Only the label column has horizontal weight, so any extra width goes to the labels
			// rather than the inputs.
			gbcl.weightx = 1.5;
			gbcv.weightx = 0;
			gbcv.weighty = gbcl.weighty = 0;
			gbcl.insets = new Insets(1,1,1,1);
			gbcv.insets = new Insets(1,1,1,1);

			gbcv.fill = gbcl.fill = GridBagConstraints.BOTH;
			//add labels and fields to show the settings
			int ypos = 5;

			// This local shadows the SettingsControl field inside the loop; LinkedHashMap keeps
			// insertion order, so rows appear in the order the group defines them.
			LinkedHashMap<String, Setting> settings = group.getSettings();
			Set keys = settings.keySet();
			Object[] settingkeys = keys.toArray();
			for(int i=0;i<settingkeys.length;i++){
				String settingname = (String)settingkeys[i];
				Setting setting = settings.get(settingname);
				// Settings that are not user-modifiable get no row and no entry in fields, so
				// Accept leaves them unchanged.
				if(setting.isUserModifiable()){
					JLabel label = new JLabel(setting.getDescription());
					panel.add(label,gbcl);
					Object val = setting.getValue();
					// A value of any other type gets a label but no input, and the row counter
					// still advances.
					if(val instanceof Boolean){
						JCheckBox field = new JCheckBox();
						field.setName(setting.getDescription().toString());
						fields.put(groupname+"."+settingname, field);
						field.setSelected((Boolean)val);
						panel.add(field,gbcv);
					}else if(val instanceof String){
						JTextField field = new JTextField(setting.getValue().toString());
						fields.put(groupname+"."+settingname, field);
						panel.add(field,gbcv);
					}else if(val instanceof Integer){
						// A default JSpinner uses an integer number model, so the value read back
						// on Accept is an Integer.
						JSpinner field = new JSpinner();
						field.setValue(setting.getValue());
						fields.put(groupname+"."+settingname, field);
						panel.add(field,gbcv);
					}
					// Moves label and input to the next row together; the first shown setting sits
					// on row 0, the second on row 1, and so on.
					gbcv.gridy = ++gbcl.gridy;
				}
			}
			
			// dont display the Protocol tab
			if(!groupname.equals("Protocol")){
				//dummy JPanel to hold it all in place
				gbcv.weighty=1;
				// Placed on the first free row with weighty 1, this empty panel takes up the
				// leftover height and keeps the real rows pinned to the top.
				JPanel filler = new JPanel();
				filler.setPreferredSize(new Dimension(200,0));
				panel.add(filler,gbcv);
			
				// The Protocol group's inputs were still built and stored in fields, so Accept
				// writes their current values back even though no tab shows them.
				tabpane.addTab(groupname,new JScrollPane(panel));
			}
		}
		tabpane.setPreferredSize(new Dimension(300,200));
		dialog.add(tabpane,BorderLayout.NORTH);

		JButton cancelButton = new JButton("Close");
		JButton acceptButton = new JButton("Accept");
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);
		acceptButton.setActionCommand("accept");
		acceptButton.addActionListener(this);

		dialog.add(acceptButton,BorderLayout.WEST);
		dialog.add(cancelButton,BorderLayout.EAST);

		dialog.setVisible(true);
	}

	public void actionPerformed(ActionEvent e){
		// Only the two buttons register this listener, so any command other than the cancel one
		// applies the changes before closing.
		if(e.getActionCommand()=="cancel"){
			dialog.dispose();
			dialog.getOwner().dispose();
		}else{
			applyModifications();
			dialog.dispose();
			dialog.getOwner().dispose();
		}
	}

	private void applyModifications(){
		Hashtable<String, SettingsGroup> groups = settings.getGroups();
		Enumeration<String> groupkeys = groups.keys();
		while(groupkeys.hasMoreElements()){
			String groupname = groupkeys.nextElement();
			SettingsGroup group = groups.get(groupname);

			LinkedHashMap<String, Setting> settings = group.getSettings();
			Set keys = settings.keySet();
			Object[] settingkeys = keys.toArray();
			for(int i=0;i<settingkeys.length;i++){
				String settingname = (String)settingkeys[i];
				Setting temp = settings.get(settingname);
				// Null for settings that got no input; null fails every instanceof test below, so
				// those settings are left as they are.
				Object field = fields.get(groupname+"."+settingname);

				if(field instanceof JCheckBox){
					//set the modified boolean
					JCheckBox box = (JCheckBox)field;
					// The replacement keeps the modifiable flag, restart flag and description and
					// takes only the new value. For example, a restart-required Boolean that was
					// true and is now unchecked becomes false, which differs, so restart is set.
					Setting tempsetting = new Setting(new Boolean(box.isSelected()),temp.isUserModifiable(),temp.requiresRestart(),temp.getDescription());
					if(!temp.getValue().equals(tempsetting.getValue()) && tempsetting.requiresRestart()){
						restart = true;
					}
					group.set(settingname, tempsetting);

				}else if(field instanceof JTextField){
					JTextField text = (JTextField)field;
					// A text field always yields a String, so the old and new values are compared
					// as strings.
					Setting tempsetting = new Setting(text.getText(),temp.isUserModifiable(),temp.requiresRestart(),temp.getDescription());
					if(!temp.getValue().equals(tempsetting.getValue()) && tempsetting.requiresRestart()){
						restart = true;
					}
					group.set(settingname, tempsetting);
				}else if(field instanceof JSpinner){
					JSpinner spinner = (JSpinner)field;
					Setting tempsetting = new Setting(spinner.getValue(),temp.isUserModifiable(),temp.requiresRestart(),temp.getDescription());
					if(!temp.getValue().equals(tempsetting.getValue()) && tempsetting.requiresRestart()){
						restart = true;
					}
					group.set(settingname, tempsetting);
				}else if(field instanceof JComboBox){
					JComboBox combo = (JComboBox)field;
					Setting tempsetting = new Setting(combo.getSelectedItem(),temp.isUserModifiable(), temp.requiresRestart(), temp.getDescription());
					if(!temp.getValue().equals(tempsetting.getValue()) && tempsetting.requiresRestart()){
						restart = true;
					}
					group.set(settingname,tempsetting);
				}
			}
			// Stores the same group object back under its own key.
			groups.put(groupname,group);
		}
		//save to disk
		settings.save();
		// The restart notice is posted only when a restart-required value changed; the saving
		// message follows it in every case.
		if(restart){
			GUI.setStatusMessage("Restart to apply the changed settings");
		}
		GUI.setStatusMessage("Saving settings");
	}
}
