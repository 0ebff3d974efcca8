package br.melvetro.cos.lens.odyssey.tracer;

import br.melvetro.cos.lens.odyssey.persistence.xml.TracerXML;

import org.aspectj.lang.JoinPoint;

/**
 * Aspect common to every application traced by Tracer. TracerEngine.runJar writes it out as
 * TracerAspect.aj beside the generated TraceMyClasses.aj, which names the traced classes.
 *
 * Every method and constructor call made from the traced classes is recorded as a Method element
 * of TracerXML while tracer.istracing is "true" and the call passes every valid dynamic filter
 * published by TracerEngine.addFilter.
 */
public abstract aspect TracerAspect {

    protected abstract pointcut tracedClasses();

    // Before and after advice only: an around advice with try/finally inlined into a woven class
    // fails to weave.
    pointcut tracedCall(): (call(* *(..)) || call(new(..))) && tracedClasses()
        && !within(TracerAspect+)
        && if(isTraced(thisJoinPointStaticPart, thisEnclosingJoinPointStaticPart));

    /**
     * A dynamic filter N picks one value of the call; whether it matches tracer.filter.N.value
     * as a regular expression must equal tracer.filter.N.matches.
     */
    static boolean isTraced(JoinPoint.StaticPart callee, JoinPoint.StaticPart caller) {
        if (!"true".equals(System.getProperty("tracer.istracing"))) return false;
        int nfilters = 0;
        try {
            nfilters = Integer.parseInt(System.getProperty("tracer.ndynamicfilters"));
        } catch (Exception e) {
            nfilters = 0;
        }
        for (int i = 1; i <= nfilters; i++) {
            String propname = "tracer.filter." + i;
            if (!"true".equals(System.getProperty(propname + ".isvalid"))) continue;
            String filteron = System.getProperty(propname + ".filteron");
            String value;
            if ("Caller Class".equals(filteron)) {
                value = caller.getSignature().getDeclaringTypeName();
            } else if ("Caller Method".equals(filteron)) {
                value = caller.getSignature().getName();
            } else if ("Callee Class".equals(filteron)) {
                value = callee.getSignature().getDeclaringTypeName();
            } else {
                value = callee.getSignature().getName();
            }
            boolean matches = value.matches(System.getProperty(propname + ".value"));
            if (matches != "true".equals(System.getProperty(propname + ".matches"))) return false;
        }
        return true;
    }

    before(): tracedCall() {
        TracerXML xml = TracerXML.getInstance();
        synchronized (xml) {
            xml.setThread(Thread.currentThread().getName());
            xml.startMessage();
            xml.setAttribute("callerClass", thisEnclosingJoinPointStaticPart.getSignature().getDeclaringTypeName());
            xml.setAttribute("callerMethod", thisEnclosingJoinPointStaticPart.getSignature().getName());
            xml.setAttribute("calleeClass", thisJoinPointStaticPart.getSignature().getDeclaringTypeName());
            xml.setAttribute("calleeMethod", thisJoinPointStaticPart.getSignature().getName());
        }
    }

    after(): tracedCall() {
        TracerXML xml = TracerXML.getInstance();
        synchronized (xml) {
            xml.setThread(Thread.currentThread().getName());
            xml.endMessage();
        }
    }
}
