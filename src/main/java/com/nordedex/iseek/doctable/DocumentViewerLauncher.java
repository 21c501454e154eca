/*
 * Keeps a process-wide list of external viewer programs and opens files in other applications.
 * findViewer returns the first registered viewer whose selection signatures accept a single
 * document. exportAndView writes a document to a temporary file with that viewer and opens it, and
 * openFile chooses a platform command to open any file. Registration and lookup synchronize on the
 * shared list.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporterAndExternalViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jebl.util.ProgressListener;

public class DocumentViewerLauncher {
    /**
     * Registration order decides which viewer findViewer returns when several match.
     */
    static final List<DocumentFileExporterAndExternalViewer> registeredViewers = new ArrayList<DocumentFileExporterAndExternalViewer>();

    /**
    * Register a viewer program that can show documents in a third-party application, such as a text editor.
    *
    * @param viewer a viewer that can find a program and start it.
    */
   public static void registerViewer(DocumentFileExporterAndExternalViewer viewer) {
       synchronized (registeredViewers) {
           registeredViewers.add(viewer);
       }
   }

   public static DocumentFileExporterAndExternalViewer findViewer(AnnotatedPluginDocument document) {
       synchronized (registeredViewers) {
           for (DocumentFileExporterAndExternalViewer viewer : registeredViewers) {
               // The document is wrapped in a one-element list because signatures are matched
               // against a selection.
               if (DocumentSelectionSignature.matches(viewer.getSelectionSignatures(), Arrays.asList(new AnnotatedPluginDocument[] {document}))) {
                   return viewer;
               }
           }
       }
       // Null means no registered viewer accepts the document, and callers must handle it.
       return null;
   }

    public static void exportAndView(DocumentFileExporterAndExternalViewer viewer, PluginDocument document) throws IOException {
        // The name uses the build's temporary prefix with the viewer's extension as suffix.
        File tempFile = File.createTempFile(AppBuild.getTempFilePrefix(), viewer.getDefaultExtension());
        viewer.export(tempFile, new PluginDocument[] {document}, ProgressListener.EMPTY, null);
        openFile(tempFile, viewer.viewerAppEnvironmentVariableName(), viewer.defaultLinuxViewers(), viewer.getFileTypeDescription());
    }

    public static void openPdf(File file)throws IOException {
        // On Linux the PDFViewer environment variable wins; otherwise kpdf, the first listed name,
        // is used.
        openFile(file, "PDFViewer",new String[]{"kpdf", "evince","epdf", "xpdf"}, FileUtils.describeFileType("PDF", new String[]{".pdf"}));
    }

    /**
     * On Linux, when the variable is unset, only the first default name is used, so the array must
     * be non-empty there.
     */
    public static void openFile(File file, String externalViewVariableName, String[] defaultLinuxApplicationNames, String fileTypeDescription) throws IOException {
        final String filePath = file.getAbsolutePath();
        String[] commandList = null;
        Utils.Platform platform = Utils.getPlatform();

        switch (platform) {
            case Linux:
                String linuxPdfCommand = null;
                if (externalViewVariableName != null) {
                    linuxPdfCommand = System.getenv(externalViewVariableName);
                }
                if(linuxPdfCommand == null) {
                    linuxPdfCommand = defaultLinuxApplicationNames[0];
                }
                commandList = new String[] {linuxPdfCommand, filePath};
                break;
            case Windows:
                // start opens the file in the program associated with it; the variable name is
                // cleared because the environment hint applies only on Linux.
                commandList = new String[] {"cmd.exe", "/c", "start", filePath};
                externalViewVariableName = null;
                break;
            case MacOS:
                commandList = new String[] {"open", filePath};
                externalViewVariableName = null;
                break;
            case Other:
                // On other platforms nothing is opened and no error is raised.
                return;
        }

        try {
            // exec does not wait for the program; only a failure to start it raises IOException.
            Runtime.getRuntime().exec(commandList);
        } catch (IOException e) {
            // On Linux the error message gains a hint naming the environment variable to set.
            if(externalViewVariableName != null) {
                throw new IOException(e.getMessage() + "\nYou may need to set the environment variable '" + externalViewVariableName + "' to the name of the correct viewer program for this file type.");
            } else {
                throw e;
            }
        }
    }

}
