/*
 * Unit tests of TracerEngine and its helpers, each on a new engine. They cover static filters
 * turned into the AspectJ pointcut, dynamic filters published as numbered system properties, the
 * jar name and main class, and launching another JVM. They also cover TracerStart, TracerFile, and
 * file copying and removal.
 */
package br.melvetro.cos.lens.odyssey.tracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TracerEngineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * ran becomes true only when main gets no arguments, so the TracerStart test also checks that
     * none are passed.
     */
    public static class FakeMain {
        static boolean ran;

        public static void main(String[] args) {
            ran = args.length == 0;
        }
    }

    @Test
    public void staticFiltersBecomeTheTracedClassesPointcut() {
        TracerEngine controller = new TracerEngine();
        // With no static filter, the pointcut matches every class. Each include becomes
        // within(...) and each exclude becomes !within(...), and they are joined with || in the
        // order added.
        assertEquals("( within(*) )", controller.generateAspectJStaticFilters());
        controller.addStaticFilter(new StaticFilter("a..*", true));
        controller.addStaticFilter(new StaticFilter("b..*", false));
        assertEquals("(within(a..*) || !within(b..*))", controller.generateAspectJStaticFilters());
    }

    @Test
    public void dynamicFiltersAreNumberedAndRemovedByInvalidating() {
        // System properties outlive a test within the JVM, so any count left by another test is
        // removed before the numbering is asserted.
        System.getProperties().remove("tracer.ndynamicfilters");
        TracerEngine controller = new TracerEngine();
        Filter first = new Filter();
        first.filteron = "Caller Class";
        first.value = "x.*";
        Filter second = new Filter();
        second.filteron = "Callee Method";
        second.matches = false;
        second.value = "y";
        controller.addFilter(first);
        controller.addFilter(second);
        // Filters are numbered from 1 in the order added, which is how TracerAspect.isTraced reads
        // them.
        assertEquals("2", System.getProperty("tracer.ndynamicfilters"));
        assertEquals("Caller Class", System.getProperty("tracer.filter.1.filteron"));
        assertEquals("false", System.getProperty("tracer.filter.2.matches"));
        assertEquals("y", System.getProperty("tracer.filter.2.value"));

        // Removing a filter does not renumber: the first filter's properties stay, and only its
        // isvalid turns false, which isTraced skips.
        controller.removeFilter(first);
        assertEquals("false", System.getProperty("tracer.filter.1.isvalid"));
        assertEquals("true", System.getProperty("tracer.filter.2.isvalid"));
        assertEquals(1, controller.getDynamicFiltersSize());
    }

    @Test
    public void jarfileNameIsTheLastPathSegmentOrEmpty() {
        TracerEngine controller = new TracerEngine();
        // Only the last path segment is published; an empty path stays empty.
        controller.setJarfile(tmp.getRoot().getPath() + File.separator + "app.jar");
        assertEquals("app.jar", System.getProperty("tracer.jarfile"));
        controller.setJarfile("");
        assertEquals("", System.getProperty("tracer.jarfile"));
    }

    @Test
    public void mainClassComesFromTheManifest() throws Exception {
        assertEquals("demo.App", new TracerEngine().findMainclass(DemoJar.build(tmp.getRoot()).getPath()));
    }

    @Test
    public void runCmdStartsTheMainClassInAnotherJvm() throws Exception {
        File done = new File("runcmd.done");
        // Deleting a marker left by an earlier run keeps the poll below from passing too early.
        done.delete();
        TracerEngine controller = new TracerEngine();
        controller.setMainclass("demo.Touch");
        controller.runCmd(DemoJar.build(tmp.getRoot()).getPath());
        // The child JVM runs on its own, so the test polls every 100 ms for up to 300 tries, about
        // 30 seconds. delete returning true both proves the marker exists and removes it.
        for (int i = 0; i < 300 && !done.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.delete());
    }

    @Test
    public void tracerStartCallsTheMainOfTheClassSet() {
        TracerEngine controller = new TracerEngine();
        controller.setMainclass(FakeMain.class);
        new TracerStart(controller).run();
        assertTrue(FakeMain.ran);
    }

    @Test
    public void tracerFileCreatesEmptyOrAppends() throws Exception {
        File log = tmp.newFile("log.txt");
        Files.writeString(log.toPath(), "old ");
        TracerFile file = TracerFile.getInstance();
        file.openFile(TracerFile.CREATE_FILE, log.getPath());
        file.write("new ");
        file.closeFile();
        // CREATE_FILE replaced "old " with an empty file, and OPEN_FILE then appends, giving "new
        // more".
        file.openFile(TracerFile.OPEN_FILE, log.getPath());
        file.write("more");
        file.closeFile();
        assertEquals("new more", Files.readString(log.toPath()));
    }

    @Test
    public void copyFileThenClearFilesRemovesTheTree() throws Exception {
        File in = tmp.newFile("in.txt");
        Files.writeString(in.toPath(), "content");
        File root = tmp.newFolder("root");
        File out = new File(new File(root, "sub"), "out.txt");
        out.getParentFile().mkdirs();
        TracerEngine controller = new TracerEngine();
        controller.copyFile(in, out);
        assertEquals("content", Files.readString(out.toPath()));
        // The folder holds a subfolder with a file, so this checks that clearFiles removes a
        // non-empty tree.
        controller.clearFiles(root);
        assertFalse(root.exists());
    }
}
