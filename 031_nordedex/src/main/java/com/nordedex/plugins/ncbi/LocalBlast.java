/*
 * Runs a local blastall program found under a directory read from user preferences. runBlast picks
 * the protein or nucleotide database file, turns the search settings into command-line flags, and
 * writes the query to in.txt. It then runs the program with that directory as the working
 * directory, so the relative in.txt and out.txt paths resolve there. Text the program prints is
 * collected and shown in one dialog unless running from a script, and results are read back from
 * out.txt through getOutputPath.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.components.Dialogs;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DocumentRetrieverException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.utilities.Execution.Execution;
import com.nordedex.utilities.Execution.ExecutionFactory;
import com.nordedex.utilities.Mutable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import jebl.util.ProgressListener;

public class LocalBlast extends Blast {
    /**
     * Read once when the object is created, so a changed preference affects only later instances.
     */
    private final String localLocation = readLocalLocation();
    private final String inputPath= localLocation+ File.separator+ "in.txt";
    private final String outputPath= localLocation+File.separator+ "out.txt";

    @Override
    public boolean runBlast(String accessionNo, List settings, String database, String program, RetrieveCallback callback) throws DocumentRetrieverException {
        List<BlastProgram> programList = BlastProgram.getAllPrograms();
        boolean isProtein=false;
        // If several programs share the name, the last one decides. An unknown program name leaves
        // isProtein false, which selects the .nt extension.
        for(BlastProgram p: programList) if (p.name.equals(program)) isProtein = p.isProteinDatabase;

        String ext=isProtein ? ".aa" : ".nt";
        database=database.replaceAll(" ","_");

        String blast=localLocation+ File.separator+"bin"+ File.separator+"blastall";
        Logs.info(localLocation+ File.separator+ "data"+ File.separator +database+ext);
        File file;
        // A flat file data/<db><ext> is preferred. Otherwise the database is assumed to sit in its
        // own folder, e.g. "my db" with a protein program gives data/my_db/my_db.aa.
        if((file=new File(localLocation+ File.separator+ "data"+ File.separator +database+ext)).exists()) database =  "data"+ File.separator +database+ext;
        else database= "data"+ File.separator +database+ File.separator +database+ext;
        // in.txt and out.txt are relative and rely on the working directory set below.
        String[] args = {
                blast,
                "-p"+program,
                "-d"+database,
                "-iin.txt",
                "-oout.txt",
                "-m7"
        };
        List<String> commands = new ArrayList<String>();
        for(String s:args) commands.add(s);
        boolean isFilterOn=false;
        // Each setting is an option name and value pair. OTHER_ADVANCED is appended as one
        // argument without splitting, and options not matched below are dropped.
        for(String[]setting: (List<String[]>)settings){
            String option=setting[0];
            String value=setting[1];
            Logs.info(option+" : "+value);
            if(option.equals("MATRIX_NAME")) commands.add("-M"+value);
            else if(option.equals("EXPECT")) commands.add("-e"+value);
            else if(option.equals("GAPCOSTS")){
                // The value holds two numbers separated by a space, e.g. "11 1" gives -G11 and
                // -E1. A value with no space throws ArrayIndexOutOfBoundsException.
                String[]values= value.split(" ");
                commands.add("-G"+ values[0]);
                commands.add("-E"+values[1]);
            }
            else if(option.equals("FILTER") && value.equals("L")){
                commands.add("-FT");
                isFilterOn=true;
            }
            else if(option.equals("WORD_SIZE")) commands.add("-W"+value);
            else if(option.equals("LCASE_MASK")) {
                if (value.equals("on")) commands.add("-UT");
            } else if(option.equals("OTHER_ADVANCED")) commands.add(value);
            else if(option.equals("FILTER") && value.equals("m")) Logs.info("low complexity filter is off");
            else if(option.equals("CCD_SEARCH")||option.equals("COMPOSITION_BASED_STATISTICS")||option.equals("PHI_PATTERN")){
                continue; // these options are ignored
            }
        }
        // The low-complexity filter is off unless FILTER was L, so an explicit "m" or no FILTER
        // setting both yield -FF.
        if(!isFilterOn) commands.add("-FF");
        try {
            file =new File(inputPath);
            FileWriter writer = new FileWriter(file);
            Logs.info(file.getAbsolutePath());
            // Writes a one-record FASTA input whose body is the accessionNo argument. A write
            // failure makes runBlast return false.
            writer.write(">querySubject\r\n"+accessionNo);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        try {
            final Mutable<String> output=new Mutable<String>();
            output.set("");
            // Both streams go into one buffer, so anything the program prints, not only errors, is
            // later shown as a warning.
            Execution.OutputListener outputListener=new Execution.OutputListener(){
                public void stdoutReceived(String err) {
                    Logs.info(err);
                    output.set(output.get()+err+"\n");
                }

                public void stderrReceived(String err) {
                    Logs.warning(err);
                    output.set(output.get()+err+"\n");
                }

                public void executionStateChanged(boolean started) {

                }
            };
            String[]command=commands.toArray(new String[0]);
            Execution execution= ExecutionFactory.createExecution(command, ProgressListener.EMPTY, outputListener, false);
            execution.setWorkingDirectory(localLocation);
            String allc="";
            for(String s: command)allc+=s+" ";
            Logs.info(allc);

            execution.execute();
            if(!output.get().equals("") && !PrivateApiUtilities.isRunningFromScript()) Dialogs.showMessageDialog("BLAST reported the following warnings:\n"+output.get());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
        // True means only that the input was written and execute returned without an exception.
        return true;
    }

    @Override
    public String getOutputPath() {
        return outputPath;
    }
    public static String readLocalLocation(){
        // The location is stored per user under this class's package node. The default applies
        // when it was never set.
        final Preferences prefs = Preferences.userNodeForPackage(LocalBlast.class);
        return prefs.get("LOCAL_LOCATION", "");
    }
    public InputStream logStream;
    public final byte[] buffer = new byte[4096];
    /**
     * Copies logStream into log.txt in 4096-byte chunks until read returns a count of zero or
     * less. logStream must be set before the thread starts, and if the file cannot be opened, the
     * stream is still drained without writing.
     */
    public final Thread logThread = new Thread(new Runnable() {
        public void run() {
            FileOutputStream fos=null;
            try {
                fos = new FileOutputStream(localLocation+File.separator+"log.txt");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            try {
                int read;
                while((read=logStream.read(buffer))>0)
                    if(fos!=null)fos.write(buffer, 0, read);

            } catch (IOException e) {}
        }
    });

    @Override
    public String getFailureMessage() {
        return "Failed to find file "+outputPath;
    }
}
