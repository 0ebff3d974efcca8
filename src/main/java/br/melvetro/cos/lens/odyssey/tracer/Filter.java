package br.melvetro.cos.lens.odyssey.tracer;

/**
 *  Class used to implement the type of dynamic Filter the tracer uses.
 *  This class have the patterns of our filter tree and
 *  the tree of classes the tracer will report
 */

public class Filter{
    
    /**
     * Read by TracerEngine.addFilter, which rejects a null filteron when storing it as a system
     * property. enabled is cleared by removeFilter instead of removing the Filter.
     */
    public String filteron=null;
    public boolean matches=true;
    public String value="";
    public boolean enabled=true;
    
    public Filter() {
    }
    
    public String getFilteron() {
        return filteron;
    }
    
    
    public boolean getMatches() {
        return matches;
    }
    
    
    public String getValue() {
        return value;
    }
    
}
