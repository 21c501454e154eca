/*
 * Imports a raw trace file by running a bundled BatchExtract executable, which writes a
 * tab-separated data file into a fresh temporary directory. The importer then reads that file back
 * as one integer list per column and hands a MicrosatsDocument to the callback. Progress is split
 * into two subtasks: the external run and the parsing. While the pay-for plugin is active,
 * auto-detection rejects every file.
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

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class MicrosatsImporter extends DocumentFileImporter {

    public String[] getPermissibleExtensions() {
        return new String[] { ".fsa" };
    }

    public String getFileTypeDescription() {
        return "ABI raw trace files";
    }

    public AutoDetectStatus tentativeAutoDetect(File file, String startOfFile) {
        if(MicrosatsPlugin.isPayPluginInstalled()) {
            return AutoDetectStatus.REJECT_FILE;
        } else {
            // Otherwise a file is accepted only when its text starts with "ABIF".
            return startOfFile.startsWith("ABIF") ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
        }
    }

    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        CompositeProgressListener composite = new CompositeProgressListener(progressListener, 2);
        String executableChoice;
        // Each recognised case of ae.a() names its own executable; any other case ends the import
        // with a DocumentImportException.
        switch (ae.a()) {
            case WINDOWS:
                executableChoice = "BatchExtract.exe";
                break;
            case MAC_OS_X:
                executableChoice = "BatchExtract_mac";
                break;
            case SOLARIS:
                executableChoice = "BatchExtract_solaris";
                break;
            case LINUX:
                executableChoice = "Batchextract_linux";
                break;
            default:
                throw new DocumentImportException("This importer does not support your operating system");
        }
        URL resource = getClass().getResource(executableChoice);
        if (resource == null) {
            throw new DocumentImportException("Could not locate the BatchExtract executable.");
        }
        File executable = new File(resource.getFile());

        // createTempFile reserves a unique name; deleting that file and creating a directory at
        // the same path gives the tool an empty output directory of its own.
        File outputDirectory = File.createTempFile("geneious", "microsats");
        outputDirectory.delete();
        outputDirectory.mkdirs();

        Execution.OutputListener listener = new Execution.OutputListener(){
            public void stdoutWritten(String data) {
                System.out.println(data);
            }

            public void stderrWritten(String data) {
                System.err.println(data);
            }
        };

        // The tool is given the input as a directory (-idpath) plus a file name (-iABI) and writes
        // to -odpath; the working directory is also set to the output directory.
        Execution execution = new Execution(new String[]{
                executable.getAbsolutePath(),
                "-idpath", file.getParent(),
                "-odpath", outputDirectory.getAbsolutePath(),
                "-iABI", file.getName()
        }, composite, listener,"", false);
        execution.setWorkingDirectory(outputDirectory.getAbsolutePath());
        try {
            execution.execute();
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new DocumentImportException(e.getMessage(), e);
        }
        System.out.println(outputDirectory.getAbsolutePath());
        // Parsing the output counts as the second of the composite listener's two subtasks.
        composite.beginNextSubtask();
        // The tool's output is expected under the input's base name followed by _RawData.dat, so
        // sample.fsa yields sample_RawData.dat. When that file is missing, the contents of log.txt
        // from the same directory are placed in the error message.
        File rawDataDat = new File(outputDirectory, FileUtilities.getFileNameWithoutExtension(file) + "_RawData.dat");
        if(!rawDataDat.exists()) {
            File logTxt = new File(outputDirectory, "log.txt");
            String log = FileUtilities.getTextFromFile(logTxt);
            throw new DocumentImportException("Could not import the file.  Geneious encountered the following error: <br><pre>" + log + "</pre>");
        }
        BufferedReader reader = new BufferedReader(new FileReader(rawDataDat));
        String line = null;
        ArrayList<Integer>[] values = null;
        // one column per channel, tab separated
        while( (line = reader.readLine()) != null) {
            String[] data = line.split("\t");
            // The first line fixes the number of columns, and each column's list is created on
            // first use.
            if(values == null) {
                values = (ArrayList<Integer>[])new ArrayList[data.length];
            }
            for (int i = 0; i < data.length; i++) {
                ArrayList<Integer> list = values[i];
                if(list == null) {
                    list = new ArrayList<Integer>();
                    values[i] = list;
                }
                list.add(Integer.parseInt(data[i]));
            }
        }
        // Copies each column's list into an int array, so the lines "1 tab 2" and "3 tab 4" give
        // {{1, 3}, {2, 4}}: one array per column, in line order.
        int[][] result = new int[values.length][];
        for (int i = 0; i < result.length; i++) {
            result[i] = new int[values[i].size()];
            for (int j = 0; j < values[i].size(); j++) {
                Integer integer = values[i].get(j);
                result[i][j] = integer;
            }
        }
        // The document is named after the input file without its extension.
        callback.addDocument(new MicrosatsDocument(FileUtilities.getFileNameWithoutExtension(file), result));
    }
}
