/*
 * Runs the engine's main class on whatever thread executes this Runnable. It reads the Class
 * stored by setMainclass(Class) and invokes each public main with an empty String array.
 */
package br.melvetro.cos.lens.odyssey.tracer;

import java.io.PrintStream;
import java.lang.reflect.Method;

/* Will invoke the main method of the given main class.*/
public class TracerStart implements Runnable {
    
    TracerEngine controller;
    
    PrintStream out;

    
    public TracerStart(TracerEngine tc) {
        controller = tc;
    }

    
    public void run() {
        try {
            // A null class, left when setMainclass(Class) was never called, fails here and is
            // printed below.
            Class c = controller.getMainclass();
            Method[] ms = c.getMethods();
            for(int i=0;i<ms.length;i++) {
                if(ms[i].getName().equals("main")) {
                    Object[] args = new Object[1];
                    args[0]=new String[0];
                    ms[i].invoke(null,args);
                    // This prints only after main returns, since invoke blocks until then.
                    System.out.println("Invoke exited");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
