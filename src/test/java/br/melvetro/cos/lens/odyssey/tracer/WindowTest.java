/*
 * Drives TracerWindow and PackageExplorer through their components. Configuration is loaded, saved
 * and made the default. The package dialog is checked for the demo jar's packages and for what its
 * tree selection returns. Buttons and the tree are found by walking the component hierarchy.
 */
package br.melvetro.cos.lens.odyssey.tracer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JTree;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Tracer window's configuration and the Package Selection dialog; needs a display. */
public class WindowTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String home;

    /**
     * user.home points at the temporary folder so the default tracer.properties is written there;
     * it is restored after each test.
     */
    @Before
    public void fakeHome() {
        home = System.getProperty("user.home");
        System.setProperty("user.home", tmp.getRoot().getPath());
    }

    @After
    public void realHome() {
        System.setProperty("user.home", home);
    }

    /**
     * Depth-first search that returns the first component of the given type, in child order. When
     * text is given it must equal a button's label, so a non-null text is only for button types.
     */
    private static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)
                    && (text == null || text.equals(((AbstractButton) child).getText()))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Properties read(File f) throws Exception {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(f)) {
            p.load(in);
        }
        return p;
    }

    @Test
    public void configurationRoundTripsAndBecomesTheDefault() throws Exception {
        // Static filters are stored from index 0, with a + or - prefix for include or exclude.
        Properties saved = new Properties();
        saved.setProperty("tracer.jarfile", "/apps/app.jar");
        saved.setProperty("tracer.classpath", "/apps/a.jar");
        saved.setProperty("tracer.logfile", "/apps/trace");
        saved.setProperty("tracer.label", "login");
        saved.setProperty("tracer.mainClass", "app.Main");
        saved.setProperty("tracer.nstaticfilters", "2");
        saved.setProperty("tracer.staticfilter.0", "+app.*");
        saved.setProperty("tracer.staticfilter.1", "-app.ui.*");
        File config = tmp.newFile("config.properties");
        try (FileOutputStream out = new FileOutputStream(config)) {
            saved.store(out, null);
        }

        TracerWindow window = new TracerWindow();
        window.loadProperties(config.getPath());
        File copy = new File(tmp.getRoot(), "copy.properties");
        window.saveProperties(copy.getPath());
        // Properties.equals compares every key and value, so the copy holds exactly the loaded
        // settings, no more and no fewer.
        assertEquals(saved, read(copy));

        find(window.getContentPane(), AbstractButton.class, "Use Current Configuration As Default").doClick();
        window.dispose();
        File defaults = new File(tmp.getRoot(), "tracer.properties");
        // After the default box is clicked and the window disposed, the same settings are found as
        // tracer.properties in user.home.
        assertEquals(saved, read(defaults));

        TracerWindow next = new TracerWindow();
        // A new window starts with the box selected and saves the same settings, so it read the
        // defaults file when it was built.
        assertTrue(find(next.getContentPane(), AbstractButton.class, "Use Current Configuration As Default").isSelected());
        next.saveProperties(copy.getPath());
        assertEquals(saved, read(copy));
        next.dispose();
    }

    @Test
    public void packageExplorerListsAndReturnsTheSelection() throws Exception {
        String jar = DemoJar.build(tmp.getRoot()).getPath();
        // The demo jar's two packages, in name order.
        assertArrayEquals(new String[] {"demo", "demo.util"}, PackageExplorer.getAllPackages(jar));

        PackageExplorer pe = new PackageExplorer(null, false, jar);
        // Nothing is selected yet, so no list is returned.
        assertNull(pe.getPackages());
        JTree tree = find(pe.getContentPane(), JTree.class, null);
        // Row 1 selects demo alone; clicking Recurse Sub-Packages then adds its sub-package
        // demo.util.
        tree.setSelectionRow(1);
        assertEquals(List.of("demo"), pe.getPackages());
        find(pe.getContentPane(), AbstractButton.class, "Recurse Sub-Packages").doClick();
        assertEquals(List.of("demo", "demo.util"), pe.getPackages());
        pe.dispose();
    }
}
