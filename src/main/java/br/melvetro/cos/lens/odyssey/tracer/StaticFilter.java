package br.melvetro.cos.lens.odyssey.tracer;

/**
 *  Class used to implement a kind of Filter for the package selection. Based on
 *  the user's choice over the packages listed in the gui, we assume he wants
 *  to track the ones selected. These patterns are joined with " || " and
 *  feed the traced classes pointcut of the generated TraceMyClasses.aj
 */

public class StaticFilter {
    /**
     * Placed inside within(...). When match is false, the expression is negated with a leading
     * "!".
     */
    public String pattern;
    public boolean match=true;
    
    
    public StaticFilter(String p, boolean m){
        pattern=p;
        match=m;
    }
    
    
    public String getPattern() {
        return pattern;
    }
    
    
    public boolean getMatch() {
        return match;
    }
}
