/*
 * Compiles four small sources with the platform Java compiler and packs their classes into a
 * runnable jar for the tracing tests. Sources are written under dir/src and classes go to
 * dir/classes. The jar is dir/demo.jar, with demo.App as its Main-Class.
 */
package br.melvetro.cos.lens.odyssey.tracer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

/**
 * Builds the tiny application the tests trace: demo.App calls demo.util.Util, which calls
 * String.toUpperCase and demo.Other; demo.Touch creates runcmd.done in the working folder.
 */
class DemoJar {

    static File build(File dir) throws Exception {
        String[][] sources = {
            {"demo/App.java", "package demo; public class App { public static void main(String[] a) {"
                    + " System.out.println(demo.util.Util.work(\"hello\")); } }"},
            {"demo/util/Util.java", "package demo.util; public class Util { public static String work(String s) {"
                    + " return demo.Other.help(s.toUpperCase()); } }"},
            {"demo/Other.java", "package demo; public class Other { public static String help(String s) {"
                    + " return s.concat(\"!\").trim(); } }"},
            {"demo/Touch.java", "package demo; public class Touch { public static void main(String[] a) throws Exception {"
                    + " new java.io.File(\"runcmd.done\").createNewFile(); } }"}};
        File src = new File(dir, "src");
        File classes = new File(dir, "classes");
        // The first two slots hold "-d" and the output folder, and each remaining slot holds one
        // source path, hence the length plus two.
        String[] args = new String[sources.length + 2];
        args[0] = "-d";
        args[1] = classes.getPath();
        for (int i = 0; i < sources.length; i++) {
            File f = new File(src, sources[i][0]);
            f.getParentFile().mkdirs();
            Files.writeString(f.toPath(), sources[i][1]);
            args[i + 2] = f.getPath();
        }
        // run returns 0 only when the sources compiled; a nonzero result stops the build before an
        // incomplete jar is made.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args) != 0) {
            throw new IllegalStateException("demo sources do not compile");
        }
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "demo.App");
        File jar = new File(dir, "demo.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
            // These names must match the sources above. A class added there but not here is left
            // out of the jar, and one listed here but not compiled makes readAllBytes fail.
            for (String name : new String[] {"demo/App", "demo/util/Util", "demo/Other", "demo/Touch"}) {
                out.putNextEntry(new JarEntry(name + ".class"));
                out.write(Files.readAllBytes(new File(classes, name + ".class").toPath()));
            }
        }
        return jar;
    }
}
