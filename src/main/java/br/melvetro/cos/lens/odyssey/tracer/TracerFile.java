package br.melvetro.cos.lens.odyssey.tracer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Class used to create the log file for the tracer in use.
 *
 */
public class TracerFile
{
    /** Option used to open the file */
    
    public static final boolean OPEN_FILE = false;
    
    /** Option used to create a new file or recreate it if already exists */
    
    public static final boolean CREATE_FILE = true;
    
    /**Only one instance of the file can be created and used*/
    
    private static TracerFile instance;
    
    /**Handler of the file we gonna write to*/
    
    private File file;
    
    /**Handler to insert data into log file*/
    
    private PrintStream stream;
    
    /**Name of file assigned by the user.That will be used from now on*/
    
    private String fileName = null;
    
    private static final int DATASIZE = 1048576;

    

    private TracerFile()
    {
    }


    /**Method used to return a instance of file*/
    
    public static TracerFile getInstance()
    {
        // Created on first use; every caller shares this one instance and its stream.
        if (instance == null)
            instance = new TracerFile();
        return instance;
    }

    
    /**
     *Method used to open a file
     *
     * @param String op 
     * if true, then the file will be rewrite.
     * if false then it will use the given filename to write on it
     *
     * @param String name
     * name of the file inputed by the user
     */
    
    public void openFile(boolean op,String name)    
    {
        // A null name writes to System.out. Otherwise an existing file is emptied first only when
        // op is true. An IOException falls back to System.out.
        fileName = name;
        if (fileName == null) //Just in case of not having a filename to write on.
            stream = System.out;
        else
        {
            try
            {
                file = new File(fileName);
                if (!file.exists()) //Create a new file if doesn't exists
                    file.createNewFile();
                else if (op) 
                {
                	file.delete(); //Delete the old file
                    file.createNewFile(); //Create a new File
                } //else we use the old one
                // Opened in append mode, so with op false new text follows the existing content.
                FileOutputStream fout = new FileOutputStream(file,true);
                stream = new PrintStream(fout); //Write to file
            }
            catch(IOException e) //Get the exception
            {
                System.out.println(e.getMessage());
                stream = System.out;
            }
        }
    }
    
    
    /**Method used to close our file*/
    
    public void closeFile()
    {
        // openFile must have run first, or stream is null. System.out is left open for the rest
        // of the program.
        if (stream != System.out)
            stream.close();
    }

    
    /**
     * Method to write on file
     *
     * @param String s
     * text to be written into the file.
     */
    
    public void write(String s)
    {
        stream.print(s);
    }
}
