/*
 * Sets up and runs a traced execution of an application jar. The setters store the main class,
 * jar, classpath, label, log file name and dynamic filters in fields and in system properties,
 * where TracerXML reads tracer.label, tracer.logfilename and tracer.jarfile. Static filters shape
 * the generated pointcut. runJar fills two aspect templates, compiles them with the AspectJ
 * compiler, and weaves them into the jar. It then loads the woven classes through a new
 * URLClassLoader, sets that loader on every thread, and calls main reflectively. mainclass,
 * jarfile and classpath must be set before runJar.
 */
package br.melvetro.cos.lens.odyssey.tracer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.aspectj.tools.ajc.Main;

/**
 *    Class responsible for creating the .aj files for tracing
 *    selected packages. Given a jar file containing the app, we first compile
 *    the generated aspects with AspectJ and weave them into the
 *    application jar. After all this, we invoke the main public method of the class
 *    by using java.lang.reflect Invoke
 */

public class TracerEngine{
    
    /** Name of classpath */
    
    public String classpath;
    
    /** Name of jarfile */
    
    public String jarfile;
    
    /** Name of main class */
    
    public String mainclass;
    
    /**
     * Set only by setMainclass(Class) and separate from the mainclass string; getMainclass returns
     * it for TracerStart.
     */
    public Class classmainclass;

    /** Directory where to search for the source code */
    
    public String sourcedir;
    
    /** Array to the filters */
    
    public ArrayList filters;
    
    
    /**
     * Holds StaticFilter objects in the order they were added; generateAspectJStaticFilters reads
     * them when runJar builds the aspect source.
     */
    public Collection staticfilters = new ArrayList();
    
    
    public TracerEngine() {
        filters = new ArrayList();
        // Tracing starts off at construction and stays off until enableTracing is called.
        disableTracing();
    }
    
    
    public void setLabel(String l) {
        System.getProperties().setProperty("tracer.label",l);
    }
    
    
    /**
     * Stores the full path in jarfile and only the last path segment in tracer.jarfile. For
     * example, with "/" as the separator, "/home/app/demo.jar" gives the tokens home, app and
     * demo.jar. The loop skips two of them, so "demo.jar" is stored.
     */
    public void setJarfile(String s) {
        StringTokenizer tokenizer = new StringTokenizer(s,System.getProperty("file.separator"));

        int count = tokenizer.countTokens();
        int i=0;
        while(i<count-1){
            i++;
            tokenizer.nextToken();
        }
        // A string that is empty or holds only separators has no tokens, so an empty name is
        // stored.
        String t = count == 0 ? "" : tokenizer.nextToken();
        System.getProperties().setProperty("tracer.jarfile",t);
        jarfile=s;
    }
    
    
    public void setSourcedir(String s) {
        sourcedir = s;
    }
    
    
    public void setMainclass(String s) {
        mainclass = s;
        // runJar and runCmd use the string form; the Class form is kept in its own field.
        System.getProperties().setProperty("tracer.mainClass",s);
    }
    
    
    public void setClasspath(String s) {
        classpath = s;
    }

    
    public void setMainclass(Class c) {
        classmainclass = c;
    }

    
    /**
     * Makes the protected getPackages of ClassLoader callable from outside through getPs.
     */
    public class TracerClassLoader extends URLClassLoader {

        public TracerClassLoader(URL[] urls) {
            super(urls);
        }
        

        public Package[] getPs() {
            return getPackages();
        }
    }

    
    public void setLogfile(String l) {
        System.getProperties().setProperty("tracer.logfilename", l);
    }
   
    
    public Class getMainclass() {
        return classmainclass;
    }

    
    /**
     * Dynamic filters are numbered from 1 in system properties, and tracer.ndynamicfilters holds
     * the highest number used. For example, the first filter writes tracer.filter.1.filteron,
     * .matches, .value and .isvalid, and then sets the count to 1.
     */
    public void addFilter(Filter f) {
        filters.add(f);
        int nfilters = 0;
        try {
            // parseInt throws when the property is missing (null) or not a number, and the catch
            // then starts the count at 0.
            nfilters = Integer.parseInt(System.getProperty("tracer.ndynamicfilters"));
        } catch (Exception e) {
            System.getProperties().setProperty("tracer.ndynamicfilters", "0");
            nfilters = 0;
        }
        nfilters++;
        String propname = "tracer.filter."+nfilters;
        // Properties rejects null values, so the filter's filteron and value must be set before it
        // is added.
        System.getProperties().setProperty(propname+".filteron", f.getFilteron());
        System.getProperties().setProperty(propname+".matches", Boolean.toString(f.getMatches()));
        System.getProperties().setProperty(propname+".value", f.getValue());
        System.getProperties().setProperty(propname+".isvalid", "true");
        System.getProperties().setProperty("tracer.ndynamicfilters", Integer.toString(nfilters));
    }
    
    
    /**
     * Maps list position to property number by adding one, so the second filter in the list turns
     * off tracer.filter.2. The filter stays in the list, which keeps later positions equal to
     * their numbers. A filter that is not in the list gives an index of 0.
     */
    public void removeFilter(Filter f) {
        int idx = filters.indexOf(f) + 1;
        String propname = "tracer.filter." + idx;
        System.getProperties().setProperty(propname + ".isvalid", "false");
        f.enabled = false;
    }

    
    /**
     * Counts only filters not turned off by removeFilter, so the result can be smaller than
     * filters.size().
     */
    public int getDynamicFiltersSize() {
        int count = 0;
        for(int i = 0; i < filters.size(); i++) {
            Filter f = (Filter) filters.get(i);
            if (f.enabled) count++;            
        }
        return count;
    }

    
    public void addStaticFilter(StaticFilter sf) {
        staticfilters.add(sf);
    }
    
    
    /**
     * StaticFilter does not override equals, so only the same object that was added is removed.
     */
    public void removeStaticFilter(StaticFilter sf) {
        staticfilters.remove(sf);
    }
    
    
    
    public String findMainclass(String j)throws Exception {
            // The jar is closed in the finally block whether or not reading the manifest succeeds;
            // exceptions reach the caller.
            JarFile jf= new JarFile(j);
            try{
            Manifest m= jf.getManifest();
            // Null when the jar has no manifest or the manifest has no Main-Class attribute.
            if (m == null) return null;
            return m.getMainAttributes().getValue("Main-Class");
            }finally{
                jf.close();
            }
    }
    
    
    public void runJar() {
        try {
            // createTempFile reserves a unique name, and deleting that file and making a directory
            // under the same name turns it into a working directory. deleteOnExit runs in reverse
            // order of registration and removes a directory only if it is empty at exit.
            File dir = File.createTempFile("tracer", ".dir");
            dir.delete();
            dir.mkdirs();
            dir.deleteOnExit();
            
            // The template comes from this class's class loader. If the resource is missing the
            // stream is null, and the failure reaches the catch at the end.
            InputStream s = this.getClass().getClassLoader().getResourceAsStream("br/melvetro/cos/lens/odyssey/tracer/TraceMyClasses_pre.java");
            StringWriter sw = new StringWriter();
            int r=0;
            while(r!=-1){
                r=s.read();
                if (r!=-1){
                    sw.write(r);
                }
            }
            s.close();
            String template=sw.toString();
            // String.replace replaces every occurrence. A null mainclass makes it throw, so
            // setMainclass must have been called first.
            String source=template.replace("@MAIN@",mainclass);
            source=source.replace("@TRACEDCLASSES@",generateAspectJStaticFilters());
            
            // Write AJ file to be compiled generated from template while using
            // the contents of the filter as patterns.
            String ds=dir.getAbsolutePath()+"/br/melvetro/cos/lens/odyssey/tracer";
            // The directories mirror the aspect's package so that the compiler finds the sources
            // in a matching package path.
            File pre = new File(ds);
            pre.mkdirs();
            pre.deleteOnExit();
            File aj = new File(ds+"/TraceMyClasses.aj");
            aj.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(aj);
            // getBytes uses the platform default charset.
            fos.write(source.getBytes());
            fos.close();
            
            // Write the TracerAspect.aj, which is common to all
            // applications traced by Tracer
            InputStream istrace = this.getClass().getClassLoader().getResourceAsStream("br/melvetro/cos/lens/odyssey/tracer/TracerAspect.java");
            sw = new StringWriter();
            r=0;
            while(r!=-1){
                r=istrace.read();
                if (r!=-1){
                    sw.write(r);
                }
            }
            istrace.close();
            File taj = new File(ds+"/TracerAspect.aj");
            taj.deleteOnExit();
            fos = new FileOutputStream(taj);
            fos.write(sw.toString().getBytes());
            fos.close();
            
            // The original streams are saved here and restored after both compiler runs, before
            // the application starts.
            PrintStream oldout = System.out;
            PrintStream olderr = System.err;
            
            /* Compile generated aspect thru AspectJ API for compilation */
            
            String[] args = new String[5];
            // The AspectJ runtime and tools jars are appended as relative paths, which resolve
            // against the working directory. The field itself grows, so each call to runJar
            // appends them again.
            classpath=classpath+System.getProperty("path.separator")+"lib/aspectjrt.jar"+System.getProperty("path.separator")+"lib/aspectjtools.jar";
            System.out.println("Compiling aspect ...");
            System.out.println("Weaving process ...");
            
            // The first run compiles the two .aj files under dir into traced.jar. -noExit stops
            // the compiler from ending the JVM.
            args[0] = "-sourceroots";
            args[1] = dir.getAbsolutePath();
            args[2] = "-outjar";
            args[3] = dir.getAbsolutePath() + System.getProperty("file.separator") +"traced.jar";
            args[4] = "-noExit";
            
            Main.main(args);
            
            /* Weave compiled aspect over given Jar file */
            
            String[] args2 = new String[9];
            // The second run weaves the aspects in traced.jar into the classes of jarfile, writes
            // the result to tracedApp.jar, and resolves references through classpath.
            args2[0] = "-aspectpath";
            args2[1] = dir.getAbsolutePath() + System.getProperty("file.separator") +"traced.jar";
            args2[2] = "-injars";
            args2[3] = jarfile;
            args2[4] = "-outjar";
            args2[5] = dir.getAbsolutePath() + System.getProperty("file.separator") +"tracedApp.jar";
            args2[6] = "-noExit";
            args2[7] = "-classpath";
            args2[8] = classpath;
            
            Main.main(args2);
            
            System.out.println("Done.");
            System.setOut(oldout);
            System.setErr(olderr);
            System.out.flush();
            System.err.flush();
            URL u = dir.toURL();
            String cpaths[] = StringUtil.split(classpath,System.getProperty("path.separator"));
            // The four fixed entries come first, then one entry per classpath element; for
            // example, three classpath elements make an array of 7. The URLs are searched in
            // order, so woven classes in tracedApp.jar are found before the unwoven ones in
            // jarfile.
            URL ours[] = new URL[cpaths.length+4];
            ours[0] = u;
            ours[1] = (new File(dir.getAbsolutePath() + System.getProperty("file.separator")+ "traced.jar")).toURL();
            ours[2] = (new File(dir.getAbsolutePath() + System.getProperty("file.separator")+ "tracedApp.jar")).toURL();
            ours[3] = (new File(jarfile)).toURL();

            for(int i=0;i<cpaths.length;i++) {
                ours[i+4] = new File(cpaths[i]).toURL();
            }
            // The one-argument constructor makes the system class loader the parent, and the
            // parent is asked first.
            URLClassLoader loader = new URLClassLoader(ours);
            
            // Climbs to the root thread group so that the enumeration covers every thread in the
            // JVM.
            ThreadGroup threadGroup = Thread.currentThread().getThreadGroup();
            while (threadGroup.getParent() != null)
                threadGroup = threadGroup.getParent();
            int size = 0;
            int read = 0;
            Thread[] threads = null;
            // activeCount is only an estimate, so a completely filled array may have left threads
            // out. The array then grows by another activeCount and the threads are listed again.
            // For example, 5 active threads give size 5 and read 5, which repeats with size 10; a
            // read of 6 then ends the loop.
            do {
                size += threadGroup.activeCount();
                threads = new Thread[size];
                read = threadGroup.enumerate(threads, true);
            } while (read >= size);
            
            // Set ContextClassLoader into all current Threads; JDK-internal threads that refuse
            // it are skipped
            for (int i = 0; i < read; i++)
                try {
                    threads[i].setContextClassLoader(loader);
                } catch (SecurityException se) {
                }
            
            
            // Loading through the new loader with initialize set to true runs the static
            // initializers of the woven class.
            Class c = Class.forName(mainclass,true,loader);
            Method[] ms = c.getMethods();
            // Every public method named main is invoked with an empty String[], one after another,
            // and each call blocks until it returns. A main with other parameters makes invoke
            // throw, and that ends runJar through the catch.
            for(int i=0;i<ms.length;i++) {
                if(ms[i].getName().equals("main")) {
                    Object[] args_temp = new Object[1];
                    args_temp[0]=new String[0];
                    System.out.println("Running target application ...");
                    ms[i].invoke(null,args_temp);
                }
            }
        } catch (Exception e) {
            // Any failure in compiling, weaving, loading or running is printed and runJar returns
            // normally.
            e.printStackTrace();
        }
        
    }
    
    
    
    protected String generateAspectJStaticFilters() {
        Collection c = new ArrayList();
        Iterator i = staticfilters.iterator();
        while(i.hasNext()) {
            StaticFilter sf = (StaticFilter) i.next();
            String s = "within("+sf.getPattern()+")";
            if (!sf.getMatch()) {
                s = "!" + s;
            }
            c.add(s);
        }

        // With no static filters, every type is matched.
        if (c.isEmpty()) return "( within(*) )";
        
        return "("+StringUtil.join(c," || ")+")";
    }
    
    
    
    /**Method used to start disabled the tracing output*/
    
    public void disableTracing() {
        // The flag is stored as the string "false", not as a boolean.
        System.getProperties().setProperty("tracer.istracing","false");  //Disable tracer at start up
    }
    
    
    
    /**Method used to enable the trace when we have an start button at our
     **gui and the user push it to start running the target application
     **This method enable it
     */
    
    public void enableTracing() {
        System.getProperties().setProperty("tracer.istracing","true");
    }
    
    
    /**
     * Flushing both streams before and after printing makes text already buffered on either stream
     * appear before the message.
     */
    public static void debug(String d) {
        System.out.flush();
        System.err.flush();
        System.out.println(d);
        System.out.flush();
        System.err.flush();
    }
    
    
    /**
     * Deletes depth first: each file, then each subdirectory after its contents, and finally root.
     * root must be an existing directory, because list() returns null otherwise.
     */
    public void clearFiles(File root) {
        if (root==null) return;
        String[] contents = root.list();
        for(int i=0;i<contents.length;i++) {
            File fileOrdir = new File(root.getAbsolutePath() + System.getProperty("file.separator") + contents[i]);
            if (fileOrdir.isDirectory()){
                this.clearFiles(fileOrdir);
                fileOrdir.delete();
            } else
                fileOrdir.delete();
        }
        root.delete();
    }
    
    
    /**
     * Starts "java -classpath cmdClasspath mainclass" as a separate process with stderr merged
     * into stdout. It returns right after closing that output stream and does not wait for the
     * process.
     */
    public void runCmd(String cmdClasspath) throws IOException{
        String cmd[] = new String[4];
        cmd[0] = "java";
        cmd[1] = "-classpath";
        cmd[2] = cmdClasspath;
        cmd[3] = this.mainclass;
        
        ProcessBuilder builder = new ProcessBuilder(cmd);
        builder.redirectErrorStream(true);
        
        final Process app = builder.start();
        
        InputStream is = app.getInputStream();
        is.close();
        
    }
    
    
    /**
     * Both streams are closed by try-with-resources. out is truncated first, and only the bytes
     * counted by each read are written.
     */
    public void copyFile(File in,File out) throws Exception {
        try (FileInputStream fis  = new FileInputStream(in);
             FileOutputStream fos = new FileOutputStream(out)) {
        byte[] buf = new byte[1024];
        int i = 0;
        while((i=fis.read(buf))!=-1) {
            fos.write(buf, 0, i);
        }
        }
    }
}
