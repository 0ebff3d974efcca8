package br.melvetro.cos.lens.odyssey.tracer;

/**
 * Template of the aspect generated for each traced application. TracerEngine.runJar fills in the
 * static filters and the main class, whose own code is always traced, writes it out as
 * TraceMyClasses.aj and compiles it with the AspectJ compiler.
 */
public aspect TraceMyClasses extends TracerAspect {

    protected pointcut tracedClasses(): @TRACEDCLASSES@ || within(@MAIN@);
}
