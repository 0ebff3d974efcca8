/*
 * Builds a Swing window that collects settings for tracing a Java program from a JAR file and
 * forwards them to a TracerEngine, which launches the program and records its calls. The user
 * enters the JAR, main class, classpath, log file and a list of static include or exclude
 * patterns, and presses the start button. At run time, dynamic filters can be added and removed,
 * and a toggle switches tracing on and off, which also drives the TracerXML singleton through its
 * label and write steps. All settings except dynamic filters can be saved to and loaded from a
 * properties file, and a default file in the user's home directory is loaded at startup when it
 * exists.
 */
package br.melvetro.cos.lens.odyssey.tracer;

import br.melvetro.cos.lens.odyssey.persistence.xml.TracerXML;

import java.awt.CardLayout;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.AbstractListModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListModel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

/**
 * Tracer gui implementation.
 * 
 */

public class TracerWindow extends JFrame {
	static final long serialVersionUID = 1l;

	/**
	 * Created in the constructor after the components, and shared by every handler; it holds the
	 * dynamic filter list that the Runtime tab draws.
	 */
	private TracerEngine controller;

	private JButton jButton1;

	private JButton jButton10;

	private JButton jButton11;

	private JButton jButton12;

	private JButton jButton2;

	private JButton jButton3;

	private JButton jButton4;

	private JButton jButton5;

	private JButton jButton6;

	private JButton jButton7;

	private JButton jButton8;

	private JButton jButton9;

	private JCheckBox jCheckBox1;

	private JCheckBox jCheckBox2;

	private JComboBox jComboBox2;

	private JComboBox jComboBox3;

	private JLabel jLabel1;

	private JLabel jLabel2;

	private JLabel jLabel3;
    private JLabel applicationMainClass;

	private JLabel jLabel4;

	private JLabel jLabel5;

	private JLabel jLabel6;

	private JLabel jLabel7;

	private JLabel jLabel8;

	private JLabel jLabel9;

	private JLayeredPane jLayeredPane1;

	private JList jList1;

	private JPanel jPanel1;

	private JPanel jPanel10;

	private JPanel jPanel11;

	private JPanel jPanel2;

	private JPanel jPanel3;

	private JPanel jPanel4;

	private JPanel jPanel5;

	private JPanel jPanel6;

	private JPanel jPanel7;
	
	private JPanel jPanel8;

	private JPanel jPanel9;

	private JScrollPane jScrollPane1;

	private JScrollPane jScrollPane2;

	private JSeparator jSeparator1;

	private JSeparator jSeparator2;

	private JTabbedPane jTabbedPane1;

	private JTextArea jTextArea1;

	private JTextField jTextField1;

	private JTextField jTextField2;

	private JTextField jTextField3;

	private JTextField jTextField4;

	private JTextField jTextField5;

	private JTextField jTextField6;

	private JTextField jTextField7;

    private JTextField applicationMainClassField;

	/**
	 * The button's label is the tracing state: "Enable Tracing" means tracing is off, and the
	 * toggle handler compares against that exact text.
	 */
	private JToggleButton jToggleButton1;

	/**
	 * Each file chooser keeps its own last directory.
	 */
	private String lastClasspathDir;

	/**
	 * All of these start as null, so the first JFileChooser opened opens in the platform's default
	 * directory.
	 */
	private String lastJarDir;

	private String lastSaveDir;

	private String lastLogDir;

	private String lastLoadDir;
	
	/**
	 * True while "All packages" is ticked; the start action then builds its static filters from
	 * the JAR's packages instead of reading the list.
	 */
	private boolean allPack = false;

	/**
	 * Builds the widgets, then restores the default configuration if the home-directory file
	 * exists, and ticks the default box to show that it came from that file. The engine starts
	 * with tracing disabled, which matches the toggle's initial "Enable Tracing" label.
	 */
	public TracerWindow() {
		initComponents();

		// Assembles the same path that the default checkbox handler saves to, for example /home/u
		// + "/" + tracer.properties.
		File f = new File(System.getProperty("user.home")
				+ System.getProperty("file.separator") + "tracer.properties");

		if (f.exists()) {
			jCheckBox1.setSelected(true);
			loadProperties(f.getAbsolutePath());
		}

		jLabel9.setVisible(false);
		jTextField7.setVisible(false);
		// Created after loadProperties, which touches only widgets, so the load does not depend on
		// the controller.
		controller = new TracerEngine();
		controller.disableTracing();
	}

	/**
	 * Creates every widget, then lays out four tabs (Tracer, Runtime, Configuration, About) with
	 * absolute pixel positions. Each button's listener forwards to the matching private handler
	 * below.
	 */
	private void initComponents() {
		jTabbedPane1 = new JTabbedPane();
		jPanel1 = new JPanel();
		jPanel4 = new JPanel();
		jLabel1 = new JLabel();
		jSeparator1 = new JSeparator();
		jLabel2 = new JLabel();
		jTextField1 = new JTextField();
		jButton1 = new JButton();
		jLabel3 = new JLabel();
        applicationMainClass = new JLabel();
        applicationMainClassField = new JTextField();
		jTextField2 = new JTextField();
		jButton2 = new JButton();
		jLabel9 = new JLabel();
		jTextField7 = new JTextField();
		jPanel5 = new JPanel();
		jLabel4 = new JLabel();
		jLabel5 = new JLabel();
		jTextField3 = new JTextField();
		jButton3 = new JButton();
		jButton4 = new JButton();
		jButton5 = new JButton();
		jScrollPane1 = new JScrollPane();
		jList1 = new JList();
		jPanel6 = new JPanel();
		jButton6 = new JButton();
		jTextField4 = new JTextField();
		jLabel6 = new JLabel();
		jButton7 = new JButton();
		jPanel7 = new JPanel();
		jPanel8 = new JPanel();
		jTextField5 = new JTextField();
		jLabel7 = new JLabel();
		jButton8 = new JButton();
		jToggleButton1 = new JToggleButton();
		jPanel9 = new JPanel();
		jComboBox2 = new JComboBox();
		jComboBox3 = new JComboBox();
		jTextField6 = new JTextField();
		jButton9 = new JButton();
		jSeparator2 = new JSeparator();
		jPanel10 = new JPanel();
		jLayeredPane1 = new JLayeredPane();
		jScrollPane2 = new JScrollPane();
		jPanel11 = new JPanel();
		jLabel8 = new JLabel();
		jPanel2 = new JPanel();
		jButton10 = new JButton();
		jButton11 = new JButton();
		jCheckBox1 = new JCheckBox();
		jCheckBox2 = new JCheckBox();
		jPanel3 = new JPanel();
		jTextArea1 = new JTextArea();
		jButton12 = new JButton();

		// The content pane holds one card, the tabbed pane, added under the name "Configuration".
		getContentPane().setLayout(new CardLayout());

		setTitle("Tracing Java Applications");
		setResizable(true);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				exitForm(evt);
			}
		});

		jPanel1.setLayout(new AbsoluteLayout());

		jPanel4.setLayout(new AbsoluteLayout());

		jPanel4.setBorder(new TitledBorder("Application"));
		jLabel2.setText("Jar File:");
		jPanel4.add(jLabel2, new AbsoluteConstraints(10, 30, -1, -1));
		jPanel4.add(jTextField1, new AbsoluteConstraints(80, 25, 280, 25));

		jButton1.setText("Select JAR File");
		jButton1.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButton1ActionPerformed(evt);
			}
		});

		jPanel4.add(jButton1, new AbsoluteConstraints(370, 25, -1, -1));

		applicationMainClass.setText("MainClass:");
		jPanel4.add(applicationMainClass, new AbsoluteConstraints(10, 65, -1, -1));
		jPanel4.add(applicationMainClassField, new AbsoluteConstraints(80, 60, 280, 25));

		jLabel3.setText("ClassPath:");
		jPanel4.add(jLabel3, new AbsoluteConstraints(10, 95, -1, -1));
		jPanel4.add(jTextField2, new AbsoluteConstraints(80, 90, 280, 25));

		jButton2.setText("Browse");
		jButton2.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButton2ActionPerformed(evt);
			}
		});

		jPanel4.add(jButton2, new AbsoluteConstraints(370, 90, -1, -1));

		jButton12.setText("Clear");
		jButton12.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButton12ActionPerformed(evt);
			}
		});

		jPanel4.add(jButton12, new AbsoluteConstraints(460, 90, -1, -1));

		// Panels are stacked at fixed y offsets: Application at y=0 with height 120, Static
		// Filters at y=122, and Log at y=423.
		jPanel1.add(jPanel4, new AbsoluteConstraints(0, 0, 550, 120));

		jPanel5.setLayout(new AbsoluteLayout());

		jPanel5.setBorder(new TitledBorder("Static Filters"));
		jLabel4.setText("Trace These Classes:");
		jPanel5.add(jLabel4, new AbsoluteConstraints(10, 90, -1, -1));

		jCheckBox2.setText("All packages");
		jCheckBox2.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jCheckBox2ActionPerformed(evt);
			}
		});
		
		jPanel5.add(jCheckBox2, new AbsoluteConstraints(430, 87, -1, -1));
		
		jLabel5.setText("Class or Package:");
		jPanel5.add(jLabel5, new AbsoluteConstraints(10, 30, -1, -1));
		jPanel5.add(jTextField3, new AbsoluteConstraints(130, 25, 400, 25));

		jButton3.setText("Add");
		jButton3.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButton3ActionPerformed(evt);
			}
		});

		jPanel5.add(jButton3, new AbsoluteConstraints(130, 55, -1, -1));

		jButton4.setText("Browse");
		jButton4.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButton4ActionPerformed(evt);
			}
		});

		jPanel5.add(jButton4, new AbsoluteConstraints(200, 55, -1, -1));

		jButton5.setText("Remove");
		jButton5.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButton5ActionPerformed(evt);
			}
		});

		jPanel5.add(jButton5, new AbsoluteConstraints(290, 55, -1, -1));

		jScrollPane1.setViewportView(jList1);
		jPanel5.add(jScrollPane1, new AbsoluteConstraints(10, 110, 520, 200));

		jPanel1.add(jPanel5, new AbsoluteConstraints(0, 122, 550, 320));

		jPanel6.setLayout(new AbsoluteLayout());

		jPanel6.setBorder(new TitledBorder("Log"));
		jButton6.setText("Select Log File");
		jButton6.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButton6ActionPerformed(evt);
			}
		});

		jPanel6.add(jButton6, new AbsoluteConstraints(405, 25, -1, -1));
		jPanel6.add(jTextField4, new AbsoluteConstraints(80, 25, 310, 25));

		jLabel6.setText("Log File:");
		jPanel6.add(jLabel6, new AbsoluteConstraints(10, 30, -1, -1));

		jPanel1.add(jPanel6, new AbsoluteConstraints(0, 423, 570, 70));

		jButton7.setText("Quit");
		jButton7.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButton7ActionPerformed(evt);
			}
		});

		jPanel1.add(jButton7, new AbsoluteConstraints(465, 500, -1, -1));

		jButton8.setText("Start Program");
		jButton8.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButton8ActionPerformed(evt);
			}
		});

		jPanel1.add(jButton8, new AbsoluteConstraints(335, 500, -1, -1));

		jTabbedPane1.addTab("Tracer", jPanel1);

		jPanel7.setLayout(new AbsoluteLayout());

		jPanel8.setLayout(new AbsoluteLayout());

		jPanel8.setBorder(new TitledBorder("Tracing"));
		jPanel8.add(jTextField5, new AbsoluteConstraints(125, 25, 400, 25));

		jLabel7.setText("Use Case Scenario:");
		jPanel8.add(jLabel7, new AbsoluteConstraints(10, 30, -1, -1));

		jToggleButton1.setText("Enable Tracing");
		jToggleButton1.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jToggleButton1ActionPerformed(evt);
			}
		});

		jPanel8.add(jToggleButton1, new AbsoluteConstraints(10, 60, -1, -1));

		jPanel7.add(jPanel8, new AbsoluteConstraints(0, 0, 550, 100));

		jPanel9.setLayout(new AbsoluteLayout());

		jPanel9.setBorder(new TitledBorder("Dynamic Filters"));
		jComboBox2.setModel(new DefaultComboBoxModel(new String[] {
				"Caller Class", "Caller Method", "Callee Class",
				"Callee Method" }));

		jPanel9.add(jComboBox2, new AbsoluteConstraints(10, 20, 130, -1));

		jComboBox3.setModel(new DefaultComboBoxModel(new String[] { "Matches",
				"Doesn't Match" }));

		jPanel9.add(jComboBox3, new AbsoluteConstraints(150, 20, 110, -1));
		jPanel9.add(jTextField6, new AbsoluteConstraints(270, 20, 170, 25));

		jButton9.setText("Add");
		jButton9.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButton9ActionPerformed(evt);
			}
		});

		jPanel9.add(jButton9, new AbsoluteConstraints(460, 20, -1, -1));
		jPanel9.add(jSeparator2, new AbsoluteConstraints(10, 50, 480, 5));

		// GridLayout(1, 0) gives one row, so the layered pane fills the whole dynamic filter area.
		jPanel10.setLayout(new GridLayout(1, 0));

		jPanel11.setLayout(new AbsoluteLayout());

		jLabel8.setHorizontalAlignment(
				SwingConstants.CENTER);
		jLabel8.setText("No Dynamic Filters Defined");
		jPanel11.add(jLabel8, new AbsoluteConstraints(170, 110, -1, -1));

		// jPanel11 uses absolute positions, and each filter row is added at a y computed from its
		// index, so the scroll pane shows whatever rows have been placed.
		jScrollPane2.setViewportView(jPanel11);

		// JLayeredPane has no layout manager, so the scroll pane is shown only because it is given
		// explicit bounds, which match the 480x270 area of jPanel10.
		jScrollPane2.setBounds(0, 0, 480, 270);
		jLayeredPane1.add(jScrollPane2, javax.swing.JLayeredPane.DEFAULT_LAYER);

		jPanel10.add(jLayeredPane1);

		jPanel9.add(jPanel10, new AbsoluteConstraints(10, 60, 480, 270));

		jPanel7.add(jPanel9, new AbsoluteConstraints(0, 100, 550, 340));

		jTabbedPane1.addTab("Runtime", jPanel7);

		jPanel2.setLayout(new AbsoluteLayout());

		jButton10.setText("Load Configuration");
		jButton10.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButton10ActionPerformed(evt);
			}
		});

		jPanel2.add(jButton10, new AbsoluteConstraints(90, 70, 330, -1));

		jButton11.setText("Save Configuration");
		jButton11.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButton11ActionPerformed(evt);
			}
		});

		jPanel2.add(jButton11, new AbsoluteConstraints(90, 120, 330, -1));

		jCheckBox1.setText("Use Current Configuration As Default");
		jCheckBox1.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jCheckBox1ActionPerformed(evt);
			}
		});

		jPanel2.add(jCheckBox1, new AbsoluteConstraints(90, 170, 330, -1));

		jTabbedPane1.addTab("Configuration", jPanel2);

		jPanel3.setLayout(new AbsoluteLayout());

		jTextArea1.setBackground(new java.awt.Color(204, 204, 204));
		jTextArea1.setEditable(false);
		jTextArea1.setText("Tracer\n\n" + "Version: 1.1.0\n"
				+ "ODYSSEY PROPRIETARY/CONFIDENTIAL. Use is subject to license terms.\n\n" +
				"Copyright \u00a92003-2006 The Sample Tools Group (http://tools.example/index_en.html).\n");
		jPanel3.add(jTextArea1,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 10, 500,
						110));

		jTabbedPane1.addTab("About", jPanel3);

		getContentPane().add(jTabbedPane1, "Configuration");

		pack();
	}

	/**
	 * Clears only the classpath field; the Browse button appends to whatever text is left there.
	 */
	private void jButton12ActionPerformed(java.awt.event.ActionEvent evt) {
		jTextField2.setText("");
	}

	/**
	 * Builds a dynamic filter from the two combo boxes and the text field, registers it with the
	 * controller, then draws one row for it: a label and a Remove button. The match flag is true
	 * only when the second combo shows exactly "Matches". The value is taken as typed, so it may
	 * be empty.
	 */
	private void jButton9ActionPerformed(java.awt.event.ActionEvent evt) {
		final Filter filter = new Filter();
		filter.filteron = jComboBox2.getSelectedItem().toString();
		String matchText = jComboBox3.getSelectedItem().toString();
		if (matchText.equals("Matches")) {
			filter.matches = true;
		} else {
			filter.matches = false;
		}
		filter.value = jTextField6.getText();

		controller.addFilter(filter);
		JLabel filterLabel = new JLabel();
		filterLabel.setHorizontalAlignment(
				SwingConstants.LEFT);
		filterLabel.setText(filter.filteron + " "
				+ jComboBox3.getSelectedItem().toString() + " \"" + filter.value + "\"");
		// The row is worked out from getDynamicFiltersSize() read after addFilter. With a count of
		// 1 the label sits at y=10 and its button at y=5. With a count of 2 they sit at y=40 and
		// y=35, giving 30 pixels per row.
		jPanel11.add(filterLabel, new AbsoluteConstraints(10, 10 + (controller
				.getDynamicFiltersSize() - 1)
				* 30, -1, -1));
		// Hides the "No Dynamic Filters Defined" placeholder once a row exists.
		jLabel8.setVisible(false);

		JButton jbutton = new JButton("Remove Filter");
		jbutton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				// The listener captures this Filter object, so removal targets that exact
				// instance, not a position.
				removefilterActionPerformed(filter);
		  }}
  		);
		jPanel11.add(jbutton, new AbsoluteConstraints(250, 5 + (controller
																.getDynamicFiltersSize() - 1)
																* 30, -1, -1));
		repaint();
	}

	/**
	 * Rebuilds the dynamic filter panel from controller.filters. It lists only filters whose
	 * enabled flag is set, and row counts only those, so rows close up with no gaps. For example,
	 * with three filters where the middle one is disabled, the shown two land at y=10 and y=40.
	 */
	private void redrawDynamicFilters() {
		int row = 0;
		jPanel11.removeAll();
		for (int i = 0; i < controller.filters.size(); i++) {
			final Filter filter = (Filter) controller.filters.get(i);
			// The label text is rebuilt from the matches flag, so it reads the same as the text
			// from the combo box when the filter was added.
			if (filter.enabled) {
				JLabel filterLabel = new JLabel();
				filterLabel.setHorizontalAlignment(
						SwingConstants.LEFT);
				filterLabel.setText(filter.filteron + " "
						+ (filter.matches ? "Matches" : "Doesn't Match") + " \"" + filter.value + "\"");
				jPanel11.add(filterLabel, new AbsoluteConstraints(10, 10 + row * 30, -1, -1));

				JButton jbutton = new JButton("Remove Filter");
				jbutton.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						removefilterActionPerformed(filter);
				  }}
			  		);
				jPanel11.add(jbutton, new AbsoluteConstraints(250, 5 + row * 30, -1, -1));
				row++;
			}
		}
		// removeAll also took the placeholder; it comes back, shown only when no filter is left.
		jPanel11.add(jLabel8, new AbsoluteConstraints(170, 110, -1, -1));
		jLabel8.setVisible(row == 0);
		
		repaint();
		
	}

	/**
	 * The controller is updated first, so the redraw reads the list after the removal.
	 */
	private void removefilterActionPerformed(Filter filter) {
		controller.removeFilter(filter);
		redrawDynamicFilters();
	}

	/**
	 * Saves only when the box becomes ticked. Unticking leaves the home-directory file in place,
	 * so it is still loaded at the next start.
	 */
	private void jCheckBox1ActionPerformed(java.awt.event.ActionEvent evt) {
		if (jCheckBox1.isSelected())
			saveProperties(System.getProperty("user.home")
					+ System.getProperty("file.separator") + "tracer.properties");
	}

	/**
	 * Switches between manual static filters and all packages. When ticked, it locks the manual
	 * editing controls and fills the list with one "+package.*" entry for each package found in
	 * the JAR path currently typed. When unticked, it unlocks the controls and empties the list,
	 * which drops any entries typed or loaded before.
	 */
	private void jCheckBox2ActionPerformed(java.awt.event.ActionEvent evt) {
		if (jCheckBox2.isSelected()) {
			jTextField3.setEditable(false);
			jButton3.setEnabled(false);
			jButton4.setEnabled(false);
			jButton5.setEnabled(false);
			jScrollPane1.setEnabled(false);
			jList1.setEnabled(false);
			allPack = true;
			String[] packages = PackageExplorer.getAllPackages(jTextField1.getText());
			final ArrayList al = new ArrayList();
			for(int i = 0; i < packages.length; i++){
				// The leading "+" matches the include sign the start action reads. For example,
				// package a.b becomes "+a.b.*".
				al.add("+"+packages[i] + ".*");
			}
			// The list models in this class wrap a fresh ArrayList each time. Edits replace the
			// whole model, never change it in place.
			jList1.setModel(new AbstractListModel() {
				ArrayList items = al;
				public int getSize() {
					return items.size();
				}
				public Object getElementAt(int i) {
					return items.get(i);
				}
			});
		} else {
			jTextField3.setEditable(true);
			jButton3.setEnabled(true);
			jButton4.setEnabled(true);
			jButton5.setEnabled(true);
			jScrollPane1.setEnabled(true);
			jList1.setEnabled(true);
			allPack = false;
			jList1.setModel(new AbstractListModel() {
				public int getSize() {
					return 0;
				}

				public Object getElementAt(int i) {
					return null;
				}
			});
		}
	}

	/**
	 * Loads a chosen properties file into the fields and static list, and remembers its folder for
	 * the next Load dialog. A cancelled dialog changes nothing.
	 */
	private void jButton10ActionPerformed(java.awt.event.ActionEvent evt) {
		JFileChooser chooser = new JFileChooser(lastLoadDir);
		int returnVal = chooser.showOpenDialog(getContentPane());
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			lastLoadDir = chooser.getSelectedFile().getParent();
			loadProperties(chooser.getSelectedFile().getAbsolutePath());
		}
	}

	/**
	 * Checks that the JAR, main class and log file are filled in, in that order, and shows a
	 * warning for the first one that is empty and stops there. It then hands every field to the
	 * controller and adds the static filters. Only then does it call runJar, with a wait cursor
	 * shown while these steps run.
	 */
	private void jButton8ActionPerformed(java.awt.event.ActionEvent evt) {

		if (jTextField1.getText().length() == 0) {
			JOptionPane.showMessageDialog(getContentPane(),
					"Field Jar File required.", "Warning",
					JOptionPane.WARNING_MESSAGE);
			return;
		} else if (applicationMainClassField.getText().length() == 0) {
			JOptionPane.showMessageDialog(getContentPane(),
					"Field Main Class required.", "Warning",
					JOptionPane.WARNING_MESSAGE);
			return;
		} else if (jTextField4.getText().length() == 0) {
			JOptionPane.showMessageDialog(getContentPane(),
					"Log File required.", "Warning", JOptionPane.WARNING_MESSAGE);
			return;
		}

		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		controller.setJarfile(jTextField1.getText());

		controller.setClasspath(jTextField2.getText());

		// The use case label from the Runtime tab is sent too, so it may be empty here.
		controller.setLabel(jTextField5.getText());

		controller.setLogfile(jTextField4.getText());
		
		controller.setMainclass(applicationMainClassField.getText());

		if(!allPack) {
			ListModel lm = jList1.getModel();
			for (int i = 0; i < lm.getSize(); i++) {
				// Each entry is a sign followed by a pattern. "+a.b.*" becomes pattern "a.b.*"
				// included, and any other first character, such as "-a.b.*", becomes pattern
				// "a.b.*" with the include flag false.
				String s = (String) lm.getElementAt(i);
				// An empty entry (Add with an empty field) or a missing one from a loaded
				// configuration has no sign and no pattern, so it is skipped.
				if (s == null || s.length() == 0) continue;
				controller.addStaticFilter(new StaticFilter(s.substring(1), s.charAt(0) == '+'));
			}
		}else{
			// In all-packages mode the packages are read again from the JAR path now in the field,
			// not taken from the list shown, so the JAR path decides the result.
			String[] s = PackageExplorer.getAllPackages(jTextField1.getText());
			for(int i = 0; i < s.length; i ++){
				controller.addStaticFilter(new StaticFilter(s[i]+".*", true));
			}
		}
		controller.runJar();

		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Flips tracing on or off, and requires a log file first. Label, log file and JAR are sent to
	 * the controller before the state changes, so each tracing period is recorded with the current
	 * label. Enabling sets up the XML document once, when its status is false, and then opens a
	 * label section. Disabling writes the XML.
	 */
	private void jToggleButton1ActionPerformed(java.awt.event.ActionEvent evt) {
		if (jTextField4.getText().length() == 0) {
			JOptionPane.showMessageDialog(getContentPane(),
					"Log File required.", "Warning", JOptionPane.WARNING_MESSAGE);
			return;
		}

		controller.setLabel(jTextField5.getText());

		controller.setLogfile(jTextField4.getText());
		
		controller.setJarfile(jTextField1.getText());

		if ("Enable Tracing".equals(jToggleButton1.getText())) {
			jToggleButton1.setText("Disable Tracing");
			controller.enableTracing();
			if (TracerXML.getInstance().getStatus() == false)
				TracerXML.getInstance().initDOM();
			TracerXML.getInstance().startLabel();
		} else {
			jToggleButton1.setText("Enable Tracing");
			controller.disableTracing();
			TracerXML.getInstance().writeXML();

		}
	}

	/**
	 * Quit writes the final XML file only when a log file has been given. An IOException is
	 * printed and the program exits anyway.
	 */
	private void jButton7ActionPerformed(java.awt.event.ActionEvent evt) {
		if (jTextField4.getText().length() != 0) {
			try {
				TracerXML.getInstance().generateFinalXMLFile();
			} catch (IOException ie) {
				ie.printStackTrace();
			}
		}
		System.exit(0);
	}

	/**
	 * Appends the typed text to the static list as it stands, empty text included. Manual entries
	 * therefore need their own leading "+" or "-" for the start action to read them as intended.
	 */
	private void jButton3ActionPerformed(java.awt.event.ActionEvent evt) {
		ListModel lm = jList1.getModel();
		final ArrayList entries = new ArrayList();
		for (int i = 0; i < lm.getSize(); i++) {
			entries.add(lm.getElementAt(i));
		}
		entries.add(jTextField3.getText());
		jList1.setModel(new javax.swing.AbstractListModel() {
			ArrayList items = entries;

			public int getSize() {
				return items.size();
			}

			public Object getElementAt(int i) {
				return items.get(i);
			}
		});
		jTextField3.setText("");
	}

	/**
	 * Copies the list, removes every selected entry, and clears the text field. If nothing is
	 * selected, the model is left as it was.
	 */
	private void jButton5ActionPerformed(java.awt.event.ActionEvent evt) {
		ListModel lm = jList1.getModel();
		final ArrayList entries = new ArrayList();
		int size = lm.getSize();
		for (int i = 0; i < size; i++) {
			entries.add(lm.getElementAt(i));
		}
		int[] selected = jList1.getSelectedIndices();
		if (selected.length > 0) {
			// indices shift down by one after each removal
			for (int j = 0; j < selected.length; j++) {
				// getSelectedIndices returns indices in ascending order, and each earlier removal
				// shifts later items down by one. For a selection of {1, 3}, this removes index 1,
				// then index 3-1=2, which is the item first at 3.
				entries.remove(selected[j]-j);
			}
			jList1.setModel(new javax.swing.AbstractListModel() {
				ArrayList items = entries;

				public int getSize() {
					return items.size();
				}

				public Object getElementAt(int i) {
					return items.get(i);
				}
			});
		}
		jTextField3.setText("");
	}

	/**
	 * Opens a package picker for the JAR path in the field and reads its choice once setVisible
	 * returns. A null result adds nothing. Otherwise each package is appended as an include entry
	 * "+package.*" after the existing entries, so duplicates are possible.
	 */
	private void jButton4ActionPerformed(java.awt.event.ActionEvent evt) {
		PackageExplorer pe = new PackageExplorer(new JFrame(), true, jTextField1
				.getText());
		pe.setVisible(true);
		ArrayList al = pe.getPackages();
		
		if (al != null) {
			Iterator it = al.iterator();
			ListModel lm = jList1.getModel();
			final ArrayList entries = new ArrayList();
			for (int i = 0; i < lm.getSize(); i++) {
				entries.add(lm.getElementAt(i));
			}
			while (it.hasNext()) {
				entries.add("+" + it.next() + ".*");
			}
			jList1.setModel(new javax.swing.AbstractListModel() {
				ArrayList items = entries;

				public int getSize() {
					return items.size();
				}

				public Object getElementAt(int i) {
					return items.get(i);
				}
			});
		}
	}

	/**
	 * Stores the chosen JAR and its folder. It then asks the controller for the main class of
	 * whatever path the field now holds, which also happens when the dialog is cancelled. A
	 * failure there is printed, and the main class field is left unchanged.
	 */
	private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {

		JFileChooser chooser = new JFileChooser(lastJarDir);
		int returnVal = chooser.showOpenDialog(getContentPane());
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			lastJarDir = chooser.getSelectedFile().getParent();
			jTextField1.setText(chooser.getSelectedFile().getAbsolutePath());
		}
		try {
			String mainClass = controller.findMainclass(jTextField1.getText());
			applicationMainClassField.setText(mainClass);
			controller.setMainclass(mainClass);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the current settings to the chosen file and remembers its folder. A cancelled dialog
	 * writes nothing.
	 */
	private void jButton11ActionPerformed(java.awt.event.ActionEvent evt) {
		JFileChooser chooser = new JFileChooser(lastSaveDir);
		int returnVal = chooser.showSaveDialog(getContentPane());
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			lastSaveDir = chooser.getSelectedFile().getParent();
			saveProperties(chooser.getSelectedFile().getAbsolutePath());
		}

	}

	/**
	 * An open dialog is used only to pick a path; the file is not read here.
	 */
	private void jButton6ActionPerformed(java.awt.event.ActionEvent evt) {
		JFileChooser chooser = new JFileChooser(lastLogDir);
		int returnVal = chooser.showOpenDialog(getContentPane());
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			lastLogDir = chooser.getSelectedFile().getParent();
			jTextField4.setText(chooser.getSelectedFile().getAbsolutePath());
		}

	}

	/**
	 * Appends the chosen file to the classpath, with the platform's path separator placed before
	 * it when the field already has text. For example, "/lib/a.jar" plus "/lib/b.jar" on Unix
	 * gives "/lib/a.jar:/lib/b.jar".
	 */
	private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {
		JFileChooser chooser = new JFileChooser(lastClasspathDir);
		int returnVal = chooser.showOpenDialog(getContentPane());
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			String s = jTextField2.getText();
			if (s.length() != 0) {
				s = s + System.getProperty("path.separator");
			}
			lastClasspathDir = chooser.getSelectedFile().getParent();
			jTextField2.setText(s + chooser.getSelectedFile().getAbsolutePath());
		}
	}

	/** Exit the Application */
	private void exitForm(java.awt.event.WindowEvent evt) {
		// Closing the window follows the same steps as the Quit button.
		if (jTextField4.getText().length() != 0) {
			try {
				TracerXML.getInstance().generateFinalXMLFile();
			} catch (IOException ie) {
				ie.printStackTrace();
			}
		}
		System.exit(0);
	}

	/**
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String args[]) {
		// Builds the window, which may load the default configuration, then shows it.
		new TracerWindow().setVisible(true);
	}

	/**
	 * Reads a file written by saveProperties. Any exception is printed, and whatever steps have
	 * already run stay in effect. For example, a missing "tracer.nstaticfilters" makes parseInt
	 * throw after the text fields are set, which leaves the list as it was. The all-packages box
	 * and dynamic filters are not touched.
	 */
	public void loadProperties(String filename) {
		try {
			Properties properties = new Properties();
			try (FileInputStream in = new FileInputStream(filename)) {
				properties.load(in);
			}
			jTextField1.setText((String) properties.get("tracer.jarfile"));
			jTextField2.setText((String) properties.get("tracer.classpath"));
			jTextField4.setText((String) properties.get("tracer.logfile"));
			jTextField5.setText((String) properties.get("tracer.label"));
			applicationMainClassField.setText(properties.getProperty("tracer.mainClass"));

			int nstaticfilters = Integer.parseInt((String) properties.get(
					"tracer.nstaticfilters"));
			final ArrayList al = new ArrayList();
			// Static filters are read from keys tracer.staticfilter.0 up to count-1. A missing key
			// adds a null entry, which the start action skips.
			for (int i = 0; i < nstaticfilters; i++) {
				String filter = (String) properties.get("tracer.staticfilter." + i);
				al.add(filter);
			}
			jList1.setModel(new AbstractListModel() {
				ArrayList items = al;
				public int getSize() {
					return items.size();
				}
				public Object getElementAt(int i) {
					return items.get(i);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves the five text fields and the static list under fixed "tracer." keys. The list is saved
	 * as a count plus one indexed key per entry. In all-packages mode the generated "+package.*"
	 * entries are saved too, but the mode itself is not. Any failure, including a failed write, is
	 * printed and not reported in the window.
	 */
	public void saveProperties(String filename) {
		try {
			Properties properties = new Properties();
			properties.setProperty("tracer.jarfile", jTextField1.getText());
			properties.setProperty("tracer.classpath", jTextField2.getText());
			properties.setProperty("tracer.logfile", jTextField4.getText());
			properties.setProperty("tracer.label", jTextField5.getText());
			properties.setProperty("tracer.mainClass", applicationMainClassField.getText());
			ListModel lm = jList1.getModel();
			int nstaticfilters = lm.getSize();
			properties.setProperty("tracer.nstaticfilters", Integer
					.toString(nstaticfilters));
			for (int i = 0; i < nstaticfilters; i++) {
				properties.setProperty("tracer.staticfilter." + i, (String) lm
						.getElementAt(i));
			}
			try (FileOutputStream out = new FileOutputStream(filename)) {
				properties.store(out,
						"Tracer Properties");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
