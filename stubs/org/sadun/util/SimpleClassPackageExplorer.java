/*
 * Stand-in for org.sadun.util.SimpleClassPackageExplorer, a third-party utility library that no
 * package registry serves. It holds only the members Tracer calls, written from their callers.
 */
package org.sadun.util;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Lists the packages that hold at least one .class file in the jars and folders of a classpath.
 */
public class SimpleClassPackageExplorer {

    private final Set<String> packages = new TreeSet<>();

    /** Entries are split on the path separator; missing, empty or unreadable ones give nothing. */
    public SimpleClassPackageExplorer(String classpath) {
        for (String entry : classpath.split(File.pathSeparator)) {
            File f = new File(entry);
            if (entry.isEmpty() || !f.exists()) continue;
            if (f.isDirectory()) {
                scanFolder(f, "");
            } else {
                try (ZipFile zip = new ZipFile(f)) {
                    for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                        String name = e.nextElement().getName();
                        int slash = name.lastIndexOf('/');
                        if (name.endsWith(".class") && slash > 0) {
                            packages.add(name.substring(0, slash).replace('/', '.'));
                        }
                    }
                } catch (IOException ignored) {
                    // not a jar: nothing to list
                }
            }
        }
    }

    private void scanFolder(File folder, String pkg) {
        File[] children = folder.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) {
                scanFolder(child, pkg.isEmpty() ? child.getName() : pkg + "." + child.getName());
            } else if (child.getName().endsWith(".class") && !pkg.isEmpty()) {
                packages.add(pkg);
            }
        }
    }

    /** Each distinct package name once, in name order. */
    public String[] listPackageNames() {
        return packages.toArray(new String[0]);
    }
}
