/*
 * A dialog that lets the user pick a package from those found on a given classpath. The
 * constructor asks SimpleClassPackageExplorer for the package names and processPackage splits each
 * dotted name into nested HashMaps. getTreeModel turns those maps into JTree nodes that hold full
 * dotted names, and a selection listener copies the chosen node's text into currentselection.
 * Cancel and closing the window clear the selection, while Add keeps it. After the dialog closes,
 * getPackages reads the selection and, when the checkbox is ticked, expands it to the listed
 * sub-packages.
 */
package br.melvetro.cos.lens.odyssey.tracer;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;
import org.sadun.util.SimpleClassPackageExplorer;

/**
 *  Graphical class to allow user selection of packages he wants to track
 *  calls to.
 */

public class PackageExplorer extends JDialog {
    
    /**
     * Each key is one segment of a package name, and its value is the map of the segments below
     * it; processPackage fills it and getTreeModel walks it.
     */
    HashMap pkgs = new HashMap();
    /**
     * Holds the full dotted name of the selected node, or null; getPackages reads it once the
     * dialog is gone.
     */
    public String currentselection=null;
    /**
     * Kept after construction so getPackages can ask for the package names again when recursion is
     * on.
     */
    SimpleClassPackageExplorer scpe;
    
    /**
     * Adds one package path to the nested maps, one segment per level, and reuses a key that is
     * already there. For example, "java.util" and then "java.io" give {java={util={}, io={}}}.
     * String.split always returns at least one piece, so pieces[0] exists.
     */
    public void processPackage(HashMap map,String[] pieces) {
        if(!map.containsKey(pieces[0])) {
            map.put(pieces[0],new HashMap());
        }
        // The call recurses on a copy of the array without its first element, one level deeper in
        // the map.
        if(pieces.length>1) { // Also, process sub-packages
            String[] p2 = new String[pieces.length-1];
            for(int i=0;i<p2.length;i++) {
                p2[i] = pieces[i+1];
            }
            processPackage((HashMap)map.get(pieces[0]),p2);
        }
    }
    
    
    /**
     * Adds a child node under root for each key of map, named with the parent's full name, and
     * then recurses into the key's submap. For example, key "util" under prefix "java" gives a
     * node "java.util". Siblings come out in HashMap iteration order, not sorted.
     */
    public void getTreeModel(String packageprefix, HashMap map, DefaultMutableTreeNode root) {
        Iterator it = map.keySet().iterator();
        while(it.hasNext()) {
            String key = (String)it.next();
            String pname;
            // Top-level keys have no prefix, so no leading dot is added.
            if (packageprefix==null) {
                pname = key;
            } else {
                pname = packageprefix + "." + key;
            }
            DefaultMutableTreeNode dm = new DefaultMutableTreeNode(pname);
            root.add(dm);
            getTreeModel(pname, (HashMap)map.get(key), dm);
        }
    }
    
    
    /** Creates new form PackageExplorer */
    public PackageExplorer(Frame parent, boolean modal,String classpath) {
        super(parent, modal);
        // The widgets must exist before the tree is placed in jScrollPane1.
        initComponents();
        
        /**
         * Populates JTree with packages info.
         */
        try {
            scpe = new SimpleClassPackageExplorer(classpath);
            String[] ps = scpe.listPackageNames();
            for(int ii=0;ii<ps.length;ii++) {
                // The dot is escaped because split takes a regular expression.
                String[] pieces = ps[ii].split("\\.");
                processPackage(pkgs,pieces);
            }
            DefaultMutableTreeNode root = new DefaultMutableTreeNode("Packages");
            // Intermediate segments such as "java" become nodes even when they are not listed
            // packages themselves.
            getTreeModel(null, pkgs, root);
            final JTree jTree1 = new JTree(root);
            jScrollPane1.setViewportView(jTree1);
            jTree1.addTreeSelectionListener(new TreeSelectionListener() {
                public void valueChanged(TreeSelectionEvent event) {
                    Object o = jTree1.getLastSelectedPathComponent();
                    if (o!=null) {
                        // Nodes hold plain name strings, so toString gives the full package name;
                        // selecting the root node gives the text "Packages".
                        currentselection = o.toString();
                    } else {
                        currentselection = null;
                    }
                }
            });
            // Packs again now that the tree is in the scroll pane.
            pack();
        } catch (Exception e) {
            // On failure the exception is printed and the dialog is still shown, with an empty
            // scroll pane.
            e.printStackTrace();
        }
    }
    
    
    private void initComponents() {
        jButton1 = new JButton();
        jButton2 = new JButton();
        jCheckBox1 = new JCheckBox();
        jScrollPane1 = new JScrollPane();

        // AbsoluteLayout places each component at fixed pixel positions, and turning off resizing
        // keeps that fixed layout in place.
        getContentPane().setLayout(new AbsoluteLayout());

        setTitle("Package Selection");
        setResizable(false);
        // Closing the window through its frame behaves like Cancel.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                exitForm(evt);
            }
        });

        jButton1.setText("Cancel");
        jButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        getContentPane().add(jButton1, new AbsoluteConstraints(320, 265, -1, -1));

        jButton2.setText("Add");
        jButton2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        getContentPane().add(jButton2, new AbsoluteConstraints(260, 265, -1, -1));

        jCheckBox1.setText("Recurse Sub-Packages");
        getContentPane().add(jCheckBox1, new AbsoluteConstraints(10, 265, -1, -1));

        // The scroll pane fills 380 by 250 pixels at the top, and the checkbox and buttons sit in
        // a row at y 265 below it.
        getContentPane().add(jScrollPane1, new AbsoluteConstraints(10, 10, 380, 250));

        pack();
    }
     // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jButton1;
    private JButton jButton2;
    private JCheckBox jCheckBox1;
    private JScrollPane jScrollPane1;
    // End of variables declaration//GEN-END:variables
    
    
    
    private void jButton1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        // Clearing the selection makes getPackages return null for a cancelled dialog.
        currentselection=null;
        setVisible(false);
        dispose();
    }//GEN-LAST:event_jButton1ActionPerformed
    
    
    
    private void jButton2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton2ActionPerformed
        // Add leaves currentselection as it is, so getPackages returns what was chosen.
        setVisible(false);
        dispose();
    }//GEN-LAST:event_jButton2ActionPerformed
    
    /**
     * Returns null when nothing is selected or the dialog was cancelled. Without recursion it
     * returns only the selection; with recursion it returns the selection and every listed package
     * below it, so "demo" gives "demo.util" but not "demox".
     */
    public ArrayList getPackages() {
        if(currentselection==null) return null;
        if(!jCheckBox1.isSelected()) {
            ArrayList al = new ArrayList();
            al.add(currentselection);
            return al;
        } else {
            ArrayList al = new ArrayList();
            // Only names that scpe lists are returned. Selecting an intermediate node such as
            // "java" with recursion gives "java.util" and "java.io" but not "java" itself.
            String[] ps = scpe.listPackageNames();
            for(int i=0;i<ps.length;i++) {
                if(ps[i].equals(currentselection) || ps[i].startsWith(currentselection + ".")) {
                    al.add(ps[i]);
                }
            }
            return al;
        }
    }
    
    private void exitForm(WindowEvent evt) {//GEN-FIRST:event_exitForm
        currentselection=null;
        setVisible(false);
        dispose();
    }//GEN-LAST:event_exitForm
    
    
    /**
     *  Takes only the classpath as argument.
     */
    static public String[] getAllPackages(String classpath){
        // A new explorer is made on each call, and no dialog is built.
        SimpleClassPackageExplorer allPkg = new SimpleClassPackageExplorer(classpath);
        return allPkg.listPackageNames();
    }
    
    
    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // args[0] is the classpath. Because the dialog is modal, setVisible blocks until Add,
        // Cancel or a window close hides it, and only then is the selection printed.
        PackageExplorer pe = new PackageExplorer(new javax.swing.JFrame(), true, args[0]);
        pe.setVisible(true);
        System.out.println(pe.getPackages());
        // Exits explicitly, since the Swing threads would otherwise keep the JVM running.
        System.exit(0);
    }
}
