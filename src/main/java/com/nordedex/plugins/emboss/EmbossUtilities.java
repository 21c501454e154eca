package com.nordedex.plugins.emboss;

import com.nordedex.geneious.privateApi.emboss.EmbossUtils;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.awt.FlowLayout;
import java.awt.Font;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Helpers shared by the EMBOSS tools.
 */
public class EmbossUtilities {
    public enum Platform {
        Windows, Mac, Linux
    }

    private EmbossUtilities() {
    }

    /**
     * @return the operating system the program runs on
     */
    public static Platform getPlatform() {
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.startsWith("windows")) {
            return Platform.Windows;
        }
        if (os.startsWith("mac")) {
            return Platform.Mac;
        }
        return Platform.Linux;
    }

    /**
     * A panel telling which executable of the tool is used by default (the one on the PATH), or that
     * there is none, in which case one can be chosen with the tool's custom executable option.
     *
     * @param largeFont whether to use the normal font size rather than a smaller one
     */
    public static JPanel createPathSelector(String toolName, boolean largeFont) {
        String executableName = toolName + (getPlatform() == Platform.Windows ? ".exe" : "");
        File found = null;
        String pathVariable = System.getenv("PATH");
        if (pathVariable != null) {
            for (String folder : pathVariable.split(File.pathSeparator)) {
                File candidate = new File(folder, executableName);
                if (candidate.isFile() && candidate.canExecute()) {
                    found = candidate;
                    break;
                }
            }
        }
        JLabel label = new JLabel(found != null ? "EMBOSS " + toolName + ": " + found.getAbsolutePath()
                : "EMBOSS " + toolName + " was not found; choose it under \"Use your own executable\"");
        if (!largeFont) {
            label.setFont(label.getFont().deriveFont(Font.PLAIN, label.getFont().getSize2D() - 2));
        }
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        panel.add(label);
        return panel;
    }

    /**
     * The text of each sequence of the documents, to pass to a tool: gaps ('-') and the given extra
     * symbols are removed.
     *
     * @return each sequence and its text, in document order
     */
    public static Map<SequenceDocument, String> extractSequences(AnnotatedPluginDocument[] documents, List<Character> extraSymbolsToStrip) throws DocumentOperationException {
        List<Character> symbolsToStrip = new ArrayList<Character>(extraSymbolsToStrip);
        symbolsToStrip.add('-');
        return EmbossUtils.extractSequenceStrings(documents, symbolsToStrip);
    }

    /**
     * @return a progress listener with one subtask per sequence to run a tool on
     */
    public static CompositeProgressListener createProgressListener(int numberOfSequences, ProgressListener progressListener) {
        return new CompositeProgressListener(progressListener, numberOfSequences);
    }

    /**
     * The documents holding the sequences a tool made from a document; see
     * {@link EmbossUtils#createResultsAnnotatedDocument(AnnotatedPluginDocument, List, String, boolean, boolean)}.
     */
    public static List<AnnotatedPluginDocument> addResultDocuments(AnnotatedPluginDocument input, List<SequenceDocument> sequences, String nameSuffix,
                                                                   boolean groupInList, boolean alwaysList) {
        return EmbossUtils.createResultsAnnotatedDocument(input, sequences, nameSuffix, groupInList, alwaysList);
    }
}
