package br.melvetro.cos.lens.odyssey.persistence.xml;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Single shared builder of the trace XML. Each label gets its own DOM tree, and table maps each
 * thread ID to the element that receives that thread's next Method element.
 */
public class TracerXML {
    
    private static TracerXML instance = null;
    private Document xmldoc=null;
    private String filename = null;
    
    private HashMap table = new HashMap(); //Hash between threads and Nodes
    private Element root=null;
    private Element current=null;
    private String thread=null;
    private Element label=null;
    private boolean status=false;
    
    DOMImplementation impl = null;
    private int contLabels=0;
    
    
    
    private TracerXML() {
    }
    
    
    
    public static TracerXML getInstance() {
        if (instance == null){
            instance = new TracerXML();
        }
        return instance;
    }
    
    
    
    /**
     * Must run before startLabel, which uses impl. If the parser can't be configured, impl stays
     * null and status stays false.
     */
    public void initDOM() {
        //Get a DOMImplementation
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder=null;
        try{
            builder = factory.newDocumentBuilder(); //Get a DocumentBuilder
        }catch(ParserConfigurationException pce){
            pce.printStackTrace();
            return;
        }
        impl = builder.getDOMImplementation();
        status = true;
    }
    
    
    
    public void setThread(String value){
        thread = value; // Get our thread's ID and store it.
    }
    
    
    
    public void setAttribute(String name, String value) {
        if (this.current != null)
            current.setAttributeNS(null, name, value);
    }
    
    
    
    /**
     * Appends a new Method element under the thread's open element, or under the Label root for
     * that thread's first call, and makes it the thread's open element. Requires startLabel to
     * have built xmldoc and root.
     */
    public void startMessage() {
        current = xmldoc.createElementNS(null,"Method");
        Element e;
        if(table.containsKey(thread)){
            e=(Element) table.get(thread);
            e.appendChild(current);
        }else{
            root.appendChild(current);
        }
        table.put(thread,current);
    }
    
    
    
    /**
     * Moves the thread's open element back to its parent, but only while it is a Method element.
     * This keeps a thread's open element from climbing above the Label root.
     */
    public void endMessage() {
        Element e;
        if(table.containsKey(thread)){
            e = (Element)table.get(thread);
            if (e.getNodeName()=="Method"){
                table.put(thread,e.getParentNode());
            }
        }
        else
            System.out.println("Tracer error: We have an endMessage without a startMessage.");
    }
    
    
    
    /*
     *  Method used to set the name of the label.
     */
    public void startLabel() {
        xmldoc = null;
        // Starts a new tree per label; clearing table keeps any thread from appending into the
        // previous label's tree.
        xmldoc = impl.createDocument(null,"Label",null);
        root=xmldoc.getDocumentElement();
        root.setAttributeNS(null,"name",System.getProperty("tracer.label"));
        table.clear();
    }
    
    
    
    /*
     *  Method used to write our XML Tree into DISK as a file.
     */
    public void writeXML() {
        Transformer serializer = null;
        StreamResult streamResult = null;
        // Incremented before building the name, so files are numbered from 1. For example, logfile
        // "trace" gives trace-1.xml, trace-2.xml, and generateFinalXMLFile reads them back in that
        // order.
        contLabels++;
        filename = System.getProperty("tracer.logfilename")+"-"+contLabels+".xml";
    
        DOMSource domSource = new DOMSource(xmldoc);
        
        // A byte stream lets the serializer write the ISO-8859-1 that the declaration names.
        FileOutputStream file = null;
        try{
            file = new FileOutputStream(filename);
            streamResult = new StreamResult(file);
        }catch(IOException e){
            e.printStackTrace();
            return;
        }
        TransformerFactory tf = TransformerFactory.newInstance();
        try{
            serializer = tf.newTransformer();
        }catch(TransformerConfigurationException e){
            e.printStackTrace();
            try{ file.close(); }catch(IOException ie){ ie.printStackTrace(); }
            return;
        }
        
        // The indent-amount property gives four-space nesting and only takes effect with INDENT
        // set to yes.
        serializer.setOutputProperty(OutputKeys.ENCODING,"ISO-8859-1");
        serializer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount","4");
        serializer.setOutputProperty(OutputKeys.INDENT,"yes");
        
        try{
            serializer.transform(domSource,streamResult);
        }catch(TransformerException e){
            e.printStackTrace();
        }finally{
            try{ file.close(); }catch(IOException e){ e.printStackTrace(); }
        }
    }
    
    
    
    public boolean getStatus(){
        return status;
    }
    
    
    
    /**
     *  Generate a possible final single XML file containing all the labels
     *  made during an execution.
     *
     *  Usage:  First run the method writeXML again and again, saving many XML files each with name based
     *          on the following string: tracer.logfilename + "-" + totalLabels.xml. Then, call this
     *          method by the end of an execution with all the labels done.
     */
    public void generateFinalXMLFile() throws IOException{
        // contLabels counts writeXML calls, so zero means no numbered file exists to merge.
        if (contLabels==0){
            System.out.println("No Trace File was generated.");
            return;
        }
        int cont=1;
        
        // The label files are read and merged in the ISO-8859-1 that their declaration names.
        BufferedWriter out = new BufferedWriter(new FileWriter(new File(System.getProperty("tracer.logfilename")+".xml"), StandardCharsets.ISO_8859_1));
        BufferedReader in = null;
        try{
        in = new BufferedReader(new FileReader(System.getProperty("tracer.logfilename")+"-"+cont+".xml", StandardCharsets.ISO_8859_1));
        
        // Copies the first line of file 1, expected to be the XML declaration, once. A single
        // Trace element then wraps every label document.
        String line = in.readLine();
        out.write(line);
        out.newLine();
        out.write("<Trace Application=\"" + System.getProperty("tracer.jarfile")+"\">");
        out.newLine();
        
        while(cont<=contLabels){
            // Later files have their first line (declaration) read and dropped here. File 1's was
            // already consumed above, so the read below starts at the body in both cases.
            if (cont>1){
                in = new BufferedReader(new FileReader(System.getProperty("tracer.logfilename")+"-"+cont+".xml", StandardCharsets.ISO_8859_1));
                line = in.readLine();
            }
            line = in.readLine();
            while(line != null){
                out.write(line);
                out.newLine();
                line = in.readLine();
            }
            in.close();
            cont++;
        }
        out.write("</Trace>");
        }finally{
            // Closing on failure too keeps what was merged so far.
            if (in != null) in.close();
            out.close();
        }
    }
}
