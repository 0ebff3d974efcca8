/*
 * Exercises TracerXML's label cycle against a temporary log path. Each test first clears the
 * singleton. The first test builds two labels of nested Method elements and merges them into one
 * document, then parses it back to check the Trace root, its Application attribute, label order,
 * nesting and non-ASCII names. The second test checks that merging with no label written prints a
 * notice and creates no file.
 */
package br.melvetro.cos.lens.odyssey.persistence.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TracerXMLTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String log;

    @Before
    public void freshInstance() throws Exception {
        // Clearing the static instance by reflection keeps any DOM or label count from an earlier
        // test in the same JVM out of this one.
        Field instance = TracerXML.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        log = new File(tmp.getRoot(), "trace").getPath();
        // The merged document is this path plus ".xml", which the tests read back; tracer.jarfile
        // becomes its Application attribute.
        System.setProperty("tracer.logfilename", log);
        System.setProperty("tracer.jarfile", "app.jar");
    }

    /**
     * Every message is opened before any is closed, so each callee nests inside the one before it:
     * "outer", "inner" gives Method outer holding Method inner.
     */
    private void label(String name, String... callees) {
        System.setProperty("tracer.label", name);
        TracerXML xml = TracerXML.getInstance();
        xml.startLabel();
        xml.setThread("main");
        for (String callee : callees) {
            xml.startMessage();
            xml.setAttribute("calleeMethod", callee);
        }
        for (String callee : callees) {
            xml.endMessage();
        }
        xml.writeXML();
    }

    @Test
    public void mergesNumberedLabelFilesUnderOneTrace() throws Exception {
        TracerXML.getInstance().initDOM();
        label("a", "outer", "inner");
        // Counts the process's open file descriptors through Linux's /proc/self/fd before the
        // second label. Comparing it with the count afterwards shows whether writeXML left its
        // file open.
        int open = new File("/proc/self/fd").list().length;
        label("b", "\u00f3ther\u03a9");
        assertEquals("writeXML closes its file", open, new File("/proc/self/fd").list().length);
        TracerXML.getInstance().generateFinalXMLFile();

        String text = Files.readString(new File(log + ".xml").toPath(), StandardCharsets.ISO_8859_1);
        // Splitting on the XML declaration and subtracting one counts the declarations. Exactly
        // one means the label files were merged without repeating theirs. ISO-8859-1 is used
        // because any byte decodes in it.
        assertEquals(1, text.split("<\\?xml").length - 1);
        Element trace = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(log + ".xml")).getDocumentElement();
        assertEquals("Trace", trace.getTagName());
        assertEquals("app.jar", trace.getAttribute("Application"));
        NodeList labels = trace.getElementsByTagName("Label");
        assertEquals(2, labels.getLength());
        Element a = (Element) labels.item(0);
        assertEquals("a", a.getAttribute("name"));
        Element outer = (Element) a.getElementsByTagName("Method").item(0);
        assertEquals("outer", outer.getAttribute("calleeMethod"));
        assertEquals("inner", ((Element) outer.getElementsByTagName("Method").item(0)).getAttribute("calleeMethod"));
        Element b = (Element) labels.item(1);
        assertEquals("b", b.getAttribute("name"));
        assertEquals(1, b.getElementsByTagName("Method").getLength());
        assertEquals("\u00f3ther\u03a9", ((Element) b.getElementsByTagName("Method").item(0)).getAttribute("calleeMethod"));
    }

    @Test
    public void noLabelWrittenGivesNoTraceFile() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is captured so the notice can be checked; the finally restores it even
        // when the call throws.
        System.setOut(new PrintStream(printed));
        try {
            TracerXML.getInstance().generateFinalXMLFile();
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("No Trace File was generated."));
        assertFalse(new File(log + ".xml").exists());
    }
}
