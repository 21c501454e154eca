package com.nordedex.iseek.doctable;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporterAndExternalViewer;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jebl.util.ProgressListener;

/**
 * Shows a document in an external program: exports it to a temporary file with the viewer's
 * exporter and opens the file with the program named by the viewer's environment variable, or
 * else (on Linux) the first of its default viewers that is installed, or else the desktop's
 * program for the file type.
 */
public class ExternalViewerLauncher {
    private ExternalViewerLauncher() {
    }

    /**
     * @see DocumentViewers#findViewer(AnnotatedPluginDocument)
     */
    public static DocumentFileExporterAndExternalViewer findViewer(AnnotatedPluginDocument document) {
        return DocumentViewers.findViewer(document);
    }

    /**
     * @throws IOException if the document cannot be exported or no program can open it
     */
    public static void launch(DocumentFileExporterAndExternalViewer viewer, PluginDocument document) throws IOException {
        String extension = viewer.getDefaultExtension();
        if (extension == null) {
            extension = "";
        } else if (!extension.isEmpty() && !extension.startsWith(".")) {
            extension = "." + extension;
        }
        File file = File.createTempFile("view", extension);
        file.deleteOnExit();
        viewer.export(file, new PluginDocument[]{document}, ProgressListener.EMPTY, null);

        String program = System.getenv(viewer.viewerAppEnvironmentVariableName());
        if (program == null && System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("linux")) {
            program = findInstalled(viewer.defaultLinuxViewers());
        }
        if (program != null) {
            List<String> command = new ArrayList<String>();
            command.add(program);
            command.add(file.getAbsolutePath());
            new ProcessBuilder(command).start();
        } else if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            Desktop.getDesktop().open(file);
        } else {
            throw new IOException("No program to view " + file.getName() + " was found. Set " + viewer.viewerAppEnvironmentVariableName() + " to the program to use.");
        }
    }

    private static String findInstalled(String[] programs) {
        if (programs == null) {
            return null;
        }
        String path = System.getenv("PATH");
        if (path == null) {
            return null;
        }
        for (String program : programs) {
            for (String directory : path.split(File.pathSeparator)) {
                File candidate = new File(directory, program);
                if (candidate.canExecute()) {
                    return candidate.getAbsolutePath();
                }
            }
        }
        return null;
    }
}
