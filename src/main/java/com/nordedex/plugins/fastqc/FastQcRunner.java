/*
 * Runs FastQC on a FASTQ file as a child process, returns the HTML report it writes, and builds
 * the rule for which documents it can run on. generateReport prefers the FastQC classes bundled as
 * a class resource, launched with the current Java runtime, and otherwise uses a fastqc executable
 * found on PATH. It runs the tool in the file's own directory, logs the process output, and
 * expects the report beside the input. The selection signature accepts one nucleotide sequence
 * list whose sequence count reaches a user preference.
 */
package com.nordedex.plugins.fastqc;

import com.nordedex.geneious.privateApi.ExecutionForOperation;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;

import jebl.util.BasicProgressListener;

/**
 * Runs FastQC as an external process and provides the document selection signature for it.
 *
 */

class FastQcRunner {
    /**
     * Second classpath entry, resolved inside the bundled FastQC directory.
     */
    private static final String jbzip2JarName = "jbzip2-0.9.jar";
    /**
     * Preference key read by the selection signature, with defaultMinimumSequences passed as its
     * fallback.
     */
    private static final String minimumSequencesPreference = "QCReport.minimumNumberOfSequences";
    private static final int defaultMinimumSequences = 1000;

    /**
     * Contains an HTML link, unlike shortDescription, which is plain text.
     */
    public static String description = "Produces and displays a quality control report using the FastQC analysis tool " +
            "<a href=\"https://www.bioinformatics.babraham.ac.uk/projects/fastqc/\">(https://www.bioinformatics.babraham.ac.uk/projects/fastqc/)</a>. " +
            "It runs on any nucleotide sequence list where all of the sequences have read quality.";
    public static String shortDescription = "Produces and displays a quality control report using the FastQC analysis tool. " +
            "It runs on any nucleotide sequence list where all of the sequences have read quality.";

    private FastQcRunner() {
        // this is a utilities class only
    }

    /*
     * Runs FastQC on the given file from the command line and returns the generated html report.
     */
    public static File generateReport(File fastQFile) throws IOException, InterruptedException, DocumentOperationException {
        File fastQCResources;
        try {
            // getResourceForClass signals a missing bundle with IllegalStateException; the run
            // fails here only if there is also no fastqc on PATH.
            fastQCResources = FileUtilities.getResourceForClass(FastQcRunner.class, "FastQC");
        } catch (IllegalStateException e) {
            if (getInstalledFastQc() == null) {
                throw new DocumentOperationException("Could not load FastQC binaries .", e);
            }
            fastQCResources = null;
        }
        List<String> arguments = new ArrayList<String>();
        if (fastQCResources == null) {
            // No bundled FastQC: the one installed on the system (e.g. Debian's package fastqc)
            arguments.add(getInstalledFastQc());
        } else {
        arguments.add(SystemUtilities.getJavaExecutable());
        arguments.add("-classpath");
        // The classpath holds the FastQC directory itself plus the jbzip2 jar inside it, joined by
        // the platform path separator.
        arguments.add(fastQCResources.getAbsolutePath() + File.pathSeparatorChar + fastQCResources.getAbsolutePath() + File.separator + jbzip2JarName);
        arguments.add("uk.ac.babraham.FastQC.FastQCApplication");
        }
        // Only the file name is passed, because the process runs with the file's parent directory
        // as its working directory.
        arguments.add(fastQFile.getName());
        File errorLog = FileUtilities.createTempFile("ErrorLog", ".txt", true);
        File outputLog = FileUtilities.createTempFile("output", ".txt", true);
        BasicProgressListener progress = new BasicProgressListener();
        // Passed to execute as its memory limit argument.
        int maximum1GbMemory = 1000000;
        ExecutionForOperation.execute("FastQC Quality Report", arguments, new HashMap<String,String>(), fastQFile.getParentFile(), progress, maximum1GbMemory, outputLog, errorLog);
        // Both logs are read as ISO-8859-1, which maps every byte to a character, and the
        // collected text is reused in the failure message below.
        StringBuilder errorLogMessage = new StringBuilder();
        try {
            errorLogMessage.append("output='");
            errorLogMessage.append(Files.readString(outputLog.toPath(), StandardCharsets.ISO_8859_1));
            errorLogMessage.append("error='");
            errorLogMessage.append(Files.readString(errorLog.toPath(), StandardCharsets.ISO_8859_1));
            Logs.fine(errorLogMessage.toString());
        } catch (IOException e) {
            errorLogMessage.append("error reading output from fastqc.");
            Logs.warning(errorLogMessage.toString());
        }
        // Assumes the name ends in a six-character extension such as .fastq: /tmp/reads.fastq
        // gives /tmp/reads_fastqc.html.
        String path = fastQFile.getAbsolutePath();
        //removing .fastq from the end of the file
        File htmlFile = new File(path.substring(0, path.length()-6)+"_fastqc.html");
        if(!FileUtilities.exists(htmlFile)) {
            // When no report exists, the exception message carries the collected process output
            // and error text.
            throw new DocumentOperationException("Report was not generated." + errorLogMessage);
        }
        return htmlFile;
    }

    /** @return the fastqc program on the PATH, or null if there is none */
    private static String getInstalledFastQc() {
        String path = System.getenv("PATH");
        // PATH entries are checked in order and the first executable named fastqc is returned; an
        // unset PATH gives null.
        for (String directory : path == null ? new String[0] : path.split(File.pathSeparator)) {
            File candidate = new File(directory, "fastqc");
            if (candidate.canExecute()) {
                return candidate.getAbsolutePath();
            }
        }
        return null;
    }

    @Nonnull
    static DocumentSelectionSignature createSelectionSignature() {
        return DocumentSelectionSignature.forMatching(new DocumentSelectionSignature.SignatureMatcher() {
            @Override
            public boolean matches(List<AnnotatedPluginDocument> documents) {
                // Exactly one document is required. With the default of 1000, a count of 1000
                // matches and 999 does not; a field value that is not an Integer, including a
                // missing one, is rejected.
                if(documents.size() != 1) {
                    return false;
                }
                if(!SequenceListDocument.class.isAssignableFrom(documents.get(0).getDocumentClass())) {
                    return false;
                }

                Object value = documents.get(0).getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
                if(!(value instanceof Integer)) {
                    return false;
                }

                int minimumNumberOfSequences = UserEditablePreferences.getIntSettingIfNotPresent(
                        minimumSequencesPreference, defaultMinimumSequences
                );
                return (Integer)value >= minimumNumberOfSequences;
            }
        });
    }
}
