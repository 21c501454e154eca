/*
 * Imports an ABIF trace file by running a bundled BatchExtract executable chosen for the current
 * OS. The tool writes a tab-separated _RawData.dat file into a new temp directory. That file is
 * then parsed column by column into int arrays, and one MicrosatsDocument named after the input
 * file is emitted. When the separate microsatellite plugin is active, auto-detection rejects every
 * file. Progress is split into two subtasks: running the tool and parsing its output.
 */
package com.nordedex.plugins.microsats;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.utilities.ae;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class MicrosatsImporter extends DocumentFileImporter {
    public String[] getPermissibleExtensions() {
        return new String[]{".fsa"};
    }

    public String getFileTypeDescription() {
        return "ABI raw trace files";
    }

    public AutoDetectStatus tentativeAutoDetect(File file, String firstFourKilobytes) {
        if(MicrosatsPlugin.isMicrosatellitePluginActive()) return AutoDetectStatus.REJECT_FILE;
        // Accepts only content that begins with the ABIF signature.
        return firstFourKilobytes.startsWith("ABIF") ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
    }

    public void importDocuments(File file, ImportCallback callback, ProgressListener listener) throws IOException, DocumentImportException {
        CompositeProgressListener progressListener = new CompositeProgressListener(listener, 2);
        String binaryName;
        // Each supported platform maps to its own executable resource next to this class; any
        // other value aborts the import.
        switch(ae.a()) {
            case Windows:
                binaryName = "BatchExtract.exe";
                break;
            case Linux:
                binaryName = "Batchextract_linux";
                break;
            case MacOS:
                binaryName = "BatchExtract_mac";
                break;
            case SolarisX86:
                binaryName = "BatchExtract_solaris";
                break;
            default:
                throw new DocumentImportException("This importer does not support your operating system");
        }
        URL binary = getClass().getResource(binaryName);
        if(binary == null) throw new DocumentImportException("Could not locate the BatchExtract executable.");
        // Only the %20 escape in the resource URL is undone before the path is used as a file, so
        // the executable must exist as a plain file on disk.
        File binaryFile = new File(binary.getFile().replace("%20", " "));
        if(!binaryFile.exists()) throw new DocumentImportException("BatchExtract executable does not exist at "  + binaryFile.getCanonicalPath());

        // createTempFile reserves a unique name; deleting that file and creating a directory with
        // the same name gives a fresh output directory.
        File outputDirectory = File.createTempFile("geneious", "microsats");
        outputDirectory.delete();
        outputDirectory.mkdirs();
        Execution.OutputListener outputListener = new Execution.OutputListener() {
            public void stdoutWritten(String line) {
                System.out.println(line);
            }

            public void stderrWritten(String line) {
                System.err.println(line);
            }
        };
        Execution execution = new Execution(new String[]{
                binaryFile.getAbsolutePath(), 
                "-idpath", file.getParent(),
                "-odpath", outputDirectory.getAbsolutePath(),
                "-iABI", file.getName()
        }, progressListener, outputListener, "", false);
        // The output directory is also the working directory, so the log.txt read on failure is
        // expected there.
        execution.setWorkingDirectory(outputDirectory.getAbsolutePath());
        try {
            execution.execute();
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new DocumentImportException(e.getMessage(), e);
        }

        System.out.println(outputDirectory.getAbsolutePath());
        progressListener.beginNextSubtask();
        List<MicrosatsDocument> toReturn = new ArrayList<MicrosatsDocument>();

        // The output is named after the input without its extension, so sample.fsa gives
        // sample_RawData.dat. If that file is missing, the tool's log is shown to the user.
        File data = new File(outputDirectory, FileUtilities.getFileNameWithoutExtension(file) +"_RawData.dat");
        if(!data.exists()) {
            String log = FileUtilities.getTextFromFile(new File(outputDirectory, "log.txt"));
            throw new DocumentImportException("Could not import the file.  Geneious encountered the following error: <br><pre>" + log + "</pre>");
        }
        BufferedReader reader = new BufferedReader(new FileReader(data));
        String line = null;
        ArrayList<Integer>[] values = null;
        try {
            while((line = reader.readLine()) != null) {
                // Each line is one sample, and column i across all lines becomes row i. The first
                // line fixes the number of rows, so no later line may have more columns.
                String[] items = line.split("\t");
                if(values == null) {
                    values = new ArrayList[items.length];
                }
                for(int i=0; i<items.length; i++) {
                    ArrayList<Integer> trace = values[i];
                    if(trace == null) {
                        trace = new ArrayList<Integer>();
                        values[i] = trace;
                    }
                    // A field that is not an integer throws NumberFormatException out of the
                    // import; the finally block still closes the reader.
                    trace.add(Integer.parseInt(items[i]));

                }
            }
        } finally {
            reader.close();
        }
        // Unboxes the lists into the int[][] the document stores. Row 0 becomes the x positions
        // the graph panel plots against, and each later row becomes one trace.
        int[][] actual = new int[values.length][];
        for(int i=0; i<actual.length; i++) {
            actual[i] = new int[values[i].size()];
            for(int j=0; j<values[i].size(); j++) {
                actual[i][j] = values[i].get(j);
            }
        }

        callback.addDocument(new MicrosatsDocument(
                FileUtilities.getFileNameWithoutExtension(file), actual));
    }
}
