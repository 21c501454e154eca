/*
 * Predicts signal peptide cleavage sites on protein sequences by running the external sigcleave
 * tool on each extracted sequence. Each reported region becomes an annotation that also carries
 * its mature peptide. getOptions adds a minimum scoring weight and a prokaryote flag to the shared
 * EMBOSS options, and generateAnnotations turns them into command-line arguments. It strips stop,
 * unknown and ambiguous residue symbols, then hands each sequence to EmbossRunner with a
 * RegionParser told to look for the mature peptide prefix, which toAnnotations reads back out of
 * each region. Finding no site in any sequence is an error, not just a message.
 */
package com.nordedex.plugins.emboss.antigenicsigcleave;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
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

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Annotation generator for the "Predict signal cleavage sites" operation.
 */
public class SigcleaveAnnotationGenerator extends SequenceAnnotationGenerator {

    private static final String TOOL_NAME = "sigcleave";
    private static final String ACTION_DESCRIPTION = "<html>Uses the EMBOSS tool <b>" + TOOL_NAME + "</b> to predict protein signal cleavage sites.<br>" +
            "Predicts to 75-80% accuracy using the method of von Heijne.</html>";

    static final String MINIMUM_WEIGHT_OPTION = "minimumScoringWeight";
    static final String PROKARYOTE_OPTION = "prokaryote";
    /**
     * Used both as the RegionParser search term and as the prefix toAnnotations asks each region
     * to locate, so the two uses share one value.
     */
    static final String MATURE_PEPTIDE_PREFIX = "mature_peptide:";
    /**
     * Qualifier name under which each annotation stores its mature peptide text.
     */
    static final String MATURE_PEPTIDE_QUALIFIER = "Mature peptide";

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Predict Signal Cleavage Sites", ACTION_DESCRIPTION).setProOnly(true)
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.61);
    }

    public String getHelp() {
        return "Select any number of protein sequences that you wish to predict sites of signal cleavage on.";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(AminoAcidSequenceDocument.class, 1, Integer.MAX_VALUE),
        };
    }

    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange) throws DocumentOperationException {
        Options options = new BaseEmbossOptions(this.getClass(), TOOL_NAME);

        // Default 3.5 within 0 to 100; the value is sent as text after -minweight.
        options.addDoubleOption(MINIMUM_WEIGHT_OPTION, "Minimum scoring weight for the predicted site:", 3.5, 0.0, 100.0).setDescription(
                "<html>The value of minweight should be at least 3.5. At this level, the method should correctly identify 95% of signal peptides, " +
                        "and reject 95% of non-signal peptides.<br>The cleavage site should be correctly predicted in 75-80% of cases.</html>");
        // Off by default; when it is set, only the bare -prokaryote flag is added.
        options.addBooleanOption(PROKARYOTE_OPTION, "Sequence is prokaryote", false).setDescription(
                "Signal peptides mediate translocation across the ER membrane in eukaryotes.\n" +
                        "In prokaryotes signal peptides mediate translocation across the inner and outer membranes.");
        return options;
    }

    public List<List<SequenceAnnotation>> generateAnnotations(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange, ProgressListener progressListener, Options options) throws DocumentOperationException {
        List<List<SequenceAnnotation>> results = new ArrayList<List<SequenceAnnotation>>();
        List<String> args = new ArrayList<String>();
        args.add("-minweight");
        args.add(options.getValueAsString(MINIMUM_WEIGHT_OPTION));
        boolean isProkaryote = (Boolean) options.getValue(PROKARYOTE_OPTION);
        if (isProkaryote) {
            args.add("-prokaryote");
        }
        // Comes last, after the optional flag; a prokaryote run at the default weight gives, for
        // example, -minweight 3.5 -prokaryote -filter.
        args.add("-filter");
        boolean foundSignalCleave = false;
        List<Character> extraSymbolsToStrip = new ArrayList<Character>();
        // Stop '*', unknown 'X' and '?' are handed to extractSequences to strip, along with the
        // codes below.
        extraSymbolsToStrip.add('*');
        extraSymbolsToStrip.add('X');
        extraSymbolsToStrip.add('?');
        // ambiguous and non-standard amino acid codes
        extraSymbolsToStrip.add('U');
        extraSymbolsToStrip.add('O');
        extraSymbolsToStrip.add('J');
        extraSymbolsToStrip.add('B');
        extraSymbolsToStrip.add('Z');

        Map<SequenceDocument, String> seqs = EmbossUtilities.extractSequences(annotatedDocuments, extraSymbolsToStrip);
        // One progress subtask per extracted sequence.
        CompositeProgressListener fractionProgressListener = EmbossUtilities.createProgressListener(seqs.size(), progressListener);
        int docCount = 0;
        for (String seq : seqs.values()) {
            fractionProgressListener.beginSubtask();
            fractionProgressListener.setMessage("Predicting signal cleavage sites of " + annotatedDocuments[docCount++].getName());
            // Empty sequences get an empty list instead of a run, so results keeps one entry per
            // extracted sequence.
            if (seq.length() > 0) {
                List<String> searchTerms = Collections.singletonList(MATURE_PEPTIDE_PREFIX);
                RegionParser regionParser = new RegionParser(searchTerms);
                int exitStatus = EmbossRunner.run(TOOL_NAME, args, seq, options, regionParser, fractionProgressListener);
                // Cancellation returns null and drops the annotations already built for earlier
                // sequences.
                if (fractionProgressListener.isCanceled()) {
                    return null;
                }
                String errorString = regionParser.getError();
                // Error text matters only when the exit status is non-zero; it becomes the
                // exception message, with a generic message when the tool wrote nothing.
                if (exitStatus != 0) {
                    if (errorString.length() > 0) {
                        throw new DocumentOperationException(errorString);
                    } else {
                        throw new DocumentOperationException("Operation failed, sigcleave encountered an unknown error");
                    }
                }
                List<SequenceAnnotation> annotations = toAnnotations(regionParser);
                // A site in any one sequence is enough to avoid the exception after the loop.
                if (!annotations.isEmpty()) {
                    foundSignalCleave = true;
                }
                results.add(annotations);
            } else {
                results.add(Collections.<SequenceAnnotation>emptyList());
            }
        }
        if (!foundSignalCleave) {
            // Raised only after every sequence has run, so all results are lost when none has a
            // site, including when every sequence was empty.
            throw new DocumentOperationException("No signal cleavage sites were found");
        }
        return results;
    }

    /**
     * Maps each parsed region to one annotation holding its interval, its score as text, and the
     * mature peptide that findMatureProtein extracts using the same prefix the parser searched
     * for.
     */
    private List<SequenceAnnotation> toAnnotations(RegionParser regionParser) {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        List<RegionParser.Region> regions = regionParser.getRegions();
        for (RegionParser.Region region : regions) {
            SequenceAnnotation annotation = new SequenceAnnotation("signal cleave region (Predicted)", "signal cleave");
            annotation.addInterval(region.interval);
            annotation.addQualifier("Score", "" + region.score);
            annotation.addQualifier(MATURE_PEPTIDE_QUALIFIER, region.findMatureProtein(MATURE_PEPTIDE_PREFIX));
            annotations.add(annotation);
        }
        return annotations;
    }

    public String getUniqueId() {
        // Fixed identifier string, independent of the class's name or package.
        return "com.nordedex.plugins.emboss.SigcleaveAnnotationGenerator";
    }
}
