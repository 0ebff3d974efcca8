/*
 * Traces the demo jar end to end. The engine is configured, tracing is enabled and a label is
 * opened. demo.App is then run through runJar with one static and one dynamic filter, and the
 * recorded calls are read back from the merged XML.
 */
package br.melvetro.cos.lens.odyssey.tracer;

import static org.junit.Assert.assertEquals;

import br.melvetro.cos.lens.odyssey.persistence.xml.TracerXML;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Start Program with tracing on, as TracerWindow joins TracerEngine and TracerXML. */
public class TracingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void runJarRecordsNestedCallsThroughStaticAndDynamicFilters() throws Exception {
        Field instance = TracerXML.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clears the TracerXML singleton and the dynamic filter count so nothing from other tests
        // in this JVM carries over.
        instance.set(null, null);
        System.getProperties().remove("tracer.ndynamicfilters");
        File jar = DemoJar.build(tmp.getRoot());
        String log = new File(tmp.getRoot(), "trace").getPath();

        TracerEngine controller = new TracerEngine();
        controller.setLabel("first");
        controller.setLogfile(log);
        controller.setJarfile(jar.getPath());
        controller.enableTracing();
        TracerXML.getInstance().initDOM();
        TracerXML.getInstance().startLabel();

        controller.setClasspath("");
        controller.setMainclass("demo.App");
        Filter filter = new Filter();
        filter.filteron = "Callee Method";
        filter.matches = false;
        filter.value = "toUpperCase";
        controller.addFilter(filter);
        // Calls made from demo.util classes and from the main class demo.App are traced, but not
        // those from demo.Other, so its concat and trim are absent. The dynamic filter then drops
        // the call to toUpperCase.
        controller.addStaticFilter(new StaticFilter("demo.util.*", true));
        controller.runJar();

        controller.disableTracing();
        TracerXML.getInstance().writeXML();
        TracerXML.getInstance().generateFinalXMLFile();

        Element trace = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(log + ".xml")).getDocumentElement();
        assertEquals("demo.jar", trace.getAttribute("Application"));
        Element label = (Element) trace.getElementsByTagName("Label").item(0);
        assertEquals("first", label.getAttribute("name"));
        // Each call is written as parent callee > caller -> callee. A top-level Method's parent is
        // the Label, which has no calleeMethod attribute, so its entry starts with ">".
        List<String> calls = new ArrayList<>();
        NodeList methods = label.getElementsByTagName("Method");
        for (int i = 0; i < methods.getLength(); i++) {
            Element m = (Element) methods.item(i);
            Element parent = (Element) m.getParentNode();
            calls.add(parent.getAttribute("calleeMethod") + ">" + m.getAttribute("callerClass") + "."
                    + m.getAttribute("callerMethod") + "->" + m.getAttribute("calleeClass") + "."
                    + m.getAttribute("calleeMethod"));
        }
        // getElementsByTagName lists elements in document order, so help, nested inside work,
        // comes before println, which main calls after work returns.
        assertEquals(List.of(">demo.App.main->demo.util.Util.work",
                "work>demo.util.Util.work->demo.Other.help",
                ">demo.App.main->java.io.PrintStream.println"), calls);
    }
}
