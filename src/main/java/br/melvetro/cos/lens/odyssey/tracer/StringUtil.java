package br.melvetro.cos.lens.odyssey.tracer;

import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 *  String helpers used by TracerEngine to split the classpath and to join
 *  the static filters into one pointcut expression.
 */

public class StringUtil {
    
    /**
     * Empty pieces are dropped; for example, "a.jar::b.jar" split on ":" gives "a.jar" and
     * "b.jar".
     */
    public static String[] split(String s, String separator) {
        StringTokenizer tokenizer = new StringTokenizer(s,separator);
        String[] pieces = new String[tokenizer.countTokens()];
        for(int i=0;i<pieces.length;i++) {
            pieces[i] = tokenizer.nextToken();
        }
        return pieces;
    }
    
    
    public static String join(Collection c, String separator) {
        StringBuffer sb = new StringBuffer();
        Iterator i = c.iterator();
        while(i.hasNext()) {
            sb.append(i.next());
            if (i.hasNext()) sb.append(separator);
        }
        return sb.toString();
    }
}
