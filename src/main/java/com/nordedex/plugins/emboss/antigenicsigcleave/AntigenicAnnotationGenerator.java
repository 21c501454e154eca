/*
 * Predicts antigenic regions on protein sequences by running the external antigenic tool on each
 * extracted sequence and converting the regions it reports into annotations. getOptions adds a
 * minimum region length to the shared EMBOSS options. generateAnnotations passes that length as
 * -minlen, feeds each sequence to EmbossRunner with a RegionParser, and returns one annotation
 * list per extracted sequence, in extraction order. When no sequence yields any region and the
 * host is a client, a message dialog is queued on the Swing event thread. The results, possibly
 * all empty, are still returned.
 */
package com.nordedex.plugins.emboss.antigenicsigcleave;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.plugins.emboss.BaseEmbossOptions;
import com.nordedex.plugins.emboss.EmbossRunner;
import com.nordedex.plugins.emboss.EmbossUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Annotation Generator for "Predict antigenic regions" operation.
 */
public class AntigenicAnnotationGenerator extends SequenceAnnotationGenerator{

    private static final String TOOL_NAME = "antigenic";
    private static final String ACTION_DESCRIPTION = "<html>Uses the EMBOSS tool <b>" + TOOL_NAME + "</b> to predict potentially antigenic regions " +
            "of a protein sequence,<br>uses the method of Kolaskar and Tongaonkar</html>";

    /**
     * Integer option from 1 to 50 with default 6; its value is sent to the tool after -minlen.
     */
    static final String MINIMUM_LENGTH_OPTION = "minimumLengthOfAntigenicRegion";

    public GeneiousActionOptions getActionOptions() {
        // Marks the action as pro only and places it in the annotate-and-predict menu at position
        // 0.61.
        return new GeneiousActionOptions("Predict Antigenic Regions", ACTION_DESCRIPTION).setProOnly(true)
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.61);
    }

    public String getHelp() {
        return "Select any number of protein sequences to predict antigenic regions.";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(AminoAcidSequenceDocument.class, 1, Integer.MAX_VALUE),
        };
    }

    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange) throws DocumentOperationException {
        Options options = new BaseEmbossOptions(this.getClass(), TOOL_NAME);

        options.addIntegerOption(MINIMUM_LENGTH_OPTION, "Minimum length of antigenic region:", 6, 1, 50);
        return options;
    }

    public List<List<SequenceAnnotation>> generateAnnotations(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange, ProgressListener progressListener, Options options) throws DocumentOperationException {
        List<List<SequenceAnnotation>> results = new ArrayList<List<SequenceAnnotation>>();
        List<String> args = new ArrayList<String>();
        args.add("-minlen");
        args.add(options.getValueAsString(MINIMUM_LENGTH_OPTION));
        args.add("-filter");
        boolean foundAntigenic = false;
        List<Character> extraSymbolsToStrip = new ArrayList<Character>();
        // '?' is handed to extractSequences as an extra symbol to strip before the tool sees the
        // sequence.
        extraSymbolsToStrip.add('?');
        Map<SequenceDocument, String> seqs = EmbossUtilities.extractSequences(annotatedDocuments, extraSymbolsToStrip);
        // One progress subtask per extracted sequence.
        CompositeProgressListener fractionProgressListener = EmbossUtilities.createProgressListener(seqs.size(), progressListener);
        int count = 0;
        for (String seq : seqs.values()) {
            fractionProgressListener.beginSubtask();
            fractionProgressListener.setMessage("Predicting antigenic regions of " + annotatedDocuments[count++].getName());
            // Empty sequences are not run; they get an empty list so results keeps one entry per
            // extracted sequence.
            if (seq.length() != 0) {
                List<String> noAnnotations = Collections.emptyList();
                // No search terms are given, because only each region's interval and score are
                // used below.
                RegionParser regionParser = new RegionParser(noAnnotations);
                int exitStatus = EmbossRunner.run(TOOL_NAME, args, seq, options, regionParser, fractionProgressListener);
                if (fractionProgressListener.isCanceled()) {
                    return null;
                }
                // Any non-zero exit status fails the operation, whatever the error text says.
                if (exitStatus != 0) {
                    throw new DocumentOperationException("Operation failed, predictions contained bad region");
                }
                String errorString = regionParser.getError();
                if (errorString.length() > 0) {
                    // errors reported by antigenic are ignored
                }
                List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
                List<RegionParser.Region> regions = regionParser.getRegions();
                // Each parsed region becomes one annotation with a single interval, and its score
                // is turned into text by string concatenation for the Score qualifier.
                for (RegionParser.Region region : regions) {
                    SequenceAnnotation annotation = new SequenceAnnotation("antigenic region (Predicted)", "antigenic");
                    annotation.addInterval(region.interval);
                    annotation.addQualifier("Score", "" + region.score);
                    annotations.add(annotation);
                    // Set by the first region from any sequence, so a single hit anywhere
                    // suppresses the dialog below.
                    foundAntigenic = true;
                }
                results.add(annotations);
            } else {
                results.add(Collections.<SequenceAnnotation>emptyList());
            }
        }
        if(!foundAntigenic) {
            if(Geneious.isClient()) {
                // invokeLater shows the dialog on the Swing event thread, and the results are
                // returned without waiting for it to close.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        JOptionPane.showMessageDialog(null,"No antigenic regions were found");
                    }
                });
            }
        }
        return results;
    }

    public String getUniqueId() {
        // Fixed identifier string, independent of the class's name or package, so moving the class
        // does not change it.
        return "com.nordedex.plugins.emboss.AntigenicAnnotationGenerator";
    }
}
