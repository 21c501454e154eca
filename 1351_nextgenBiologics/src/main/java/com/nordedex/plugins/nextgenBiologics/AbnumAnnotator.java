/*
 * Adds antibody numbering annotations to protein sequences. It posts each sequence to a remote
 * numbering service once for each enabled scheme (Kabat, Chothia, Martin) and parses the
 * plain-text reply. generate walks the selected sequences, calls fetchAnnotations for every ticked
 * scheme, and collects the per-residue annotations either into a named track or directly onto the
 * sequence. fetchAnnotations reads the reply between the pre tags, checks each numbered residue
 * against the submitted sequence, and flags positions that break the running numbering.
 * AbnumOptions holds the scheme switches and the track name, and can be set from a single
 * numbering scheme.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class AbnumAnnotator extends SequenceAnnotationGenerator {
    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Biologics - Annotate via Abnum", "")
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict);
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Only protein documents qualify, matching the protein alphabet that generate uses when it
        // extracts sequences.
        return new DocumentSelectionSignature[]{DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE)};
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return new AbnumOptions();
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange) throws DocumentOperationException {
        return new AbnumOptions();
    }

    /**
     * Both getGeneralOptions and getOptions return this option set. generate casts its options to
     * this type and reads the private fields directly, which the nesting allows, so the options it
     * receives must be an AbnumOptions.
     */
    private static class AbnumOptions extends Options implements BiologicsCompareNumberingAnnotator.NumberingOptions {
        private final BooleanOption kabatOption = addBooleanOption("kabat", "Kabat", true);
        private final BooleanOption chothiaOption = addBooleanOption("chothia", "Chothia", true);
        private final BooleanOption martinOption = addBooleanOption("martin", "Martin", true);
        /**
         * An empty track name means annotations go straight onto the sequence instead of into a
         * track.
         */
        private final StringOption trackNameOption = addStringOption("track", "Track Name:", "");

        public AbnumOptions() {
        }

        @Override
        public String getName() {
            return "Abnum";
        }

        @Override
        public boolean applyNumberingScheme(NextgenBiologicsAnnotatorOptions.NumberingScheme numberingScheme) {
            boolean k = numberingScheme.equals(NextgenBiologicsAnnotatorOptions.NumberingScheme.KABAT);
            boolean c = numberingScheme.equals(NextgenBiologicsAnnotatorOptions.NumberingScheme.CHOTHIA);
            boolean m = numberingScheme.equals(NextgenBiologicsAnnotatorOptions.NumberingScheme.MARTIN);
            kabatOption.setValue(k);
            chothiaOption.setValue(c);
            martinOption.setValue(m);
            return k || m || c;
        }
    }

    @Override
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] documents, SelectionRange selectionRange, ProgressListener progressListener, Options _options) throws DocumentOperationException {
        AbnumOptions options = (AbnumOptions) _options;
        List<SequenceDocument> sequences = SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.PROTEIN, ProgressListener.EMPTY);
        // Splits the caller's progress into one equal subtask per sequence.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, sequences.size());
        List<AnnotationGeneratorResult> results = new ArrayList<AnnotationGeneratorResult>();
        for (SequenceDocument sequence : sequences) {
            progress.beginSubtask();
            // Cancellation is checked once per sequence, before any request for that sequence is
            // sent.
            if (progress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            try {
                List<SequenceAnnotation> newAnnotations = new ArrayList<SequenceAnnotation>();
                // With more than one sequence selected, an error reply from the service ends
                // parsing for that scheme instead of throwing, so the batch continues.
                boolean fastMode = sequences.size() > 1;
                // Each enabled scheme is a separate request, and the annotations are concatenated
                // in Kabat, Chothia, Martin order.
                if (options.kabatOption.getValue()) {
                    newAnnotations.addAll(fetchAnnotations(sequence.getCharSequence(), "-k", "Abnum-Kabat", fastMode));
                }
                if (options.chothiaOption.getValue()) {
                    newAnnotations.addAll(fetchAnnotations(sequence.getCharSequence(), "-c", "Abnum-Chothia", fastMode));
                }
                if (options.martinOption.getValue()) {
                    newAnnotations.addAll(fetchAnnotations(sequence.getCharSequence(), "-m", "Abnum-Martin", fastMode));
                }
                AnnotationGeneratorResult result = new AnnotationGeneratorResult();
                String trackName = options.trackNameOption.getValue();
                // A non-empty name wraps all of this sequence's annotations in one new track;
                // otherwise each annotation is added on its own.
                if(!trackName.isEmpty()) {
                    SequenceTrack track = new SequenceTrack(trackName);
                    track.setAnnotations(newAnnotations);
                    result.addSequenceTrackToAdd(track);
                }
                else {
                    for(SequenceAnnotation annotation : newAnnotations) {
                        result.addAnnotationToAdd(annotation);
                    }
                }
                // Results hold one entry per sequence, in the same order as sequences.
                results.add(result);
            } catch (IOException e) {
                throw new DocumentOperationException(e);
            } catch (DocumentImportException e) {
                throw new DocumentOperationException(e);
            }
        }
        return results;
    }

    /**
     * Posts one sequence for one scheme and returns one annotation per numbered residue. option is
     * the scheme flag sent in the form, and type is the prefix of each annotation's type.
     */
    private List<SequenceAnnotation> fetchAnnotations(SequenceCharSequence charSequence, String option, String type, boolean fastMode) throws IOException, DocumentImportException, DocumentOperationException {
        Map<String, String> postParams = new LinkedHashMap<String, String>();
        postParams.put("scheme", option);
        // The uppercased text is both sent and used for the residue check below, so the case of
        // the input does not affect that check.
        String seq = charSequence.toString().toUpperCase();
        postParams.put("aaseq", seq);
        URL url = new URL("https://www.bioinf.org.uk/abs/abnum/abnum.cgi");
        BufferedReader reader = NextgenBiologicsDatabaseCreatorStep2.postForm(url, postParams);
        String line;
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        // seqPos is the zero-based index of the next residue to match. expected is the last plain
        // numeric position seen; starting it at 0 means a first position of 1 counts as in order.
        int seqPos = 0;
        int expected = 0;
        boolean started = false;
        while ((line = reader.readLine()) != null) {
            GeneralUtilities.println("got: " + line);
            // Everything before the first line that starts with <pre> is ignored. The tag itself
            // is stripped so that data on the same line is still parsed.
            if (line.startsWith("<pre>")) {
                started = true;
                line = line.substring(5);
            }
            if (!started) {
                continue;
            }
            // Text after </pre> is cut off, and ind stays set so the loop stops once this line has
            // been handled.
            int ind = line.indexOf("</pre>");
            if (ind >= 0) {
                line = line.substring(0, ind);
            }

            // An error line throws for a lone sequence, but in fast mode it just ends reading and
            // returns the annotations parsed so far.
            if (line.startsWith("# Error")) {
                if (fastMode) {
                    break;
                }
                throw new DocumentOperationException(line);
            }
            if (line.isEmpty()) {
                if (ind >= 0) {
                    break;
                }
                continue;
            }
            // Each data line is a position token, one space, then the residue. For example, "L1 D"
            // gives position L1 and residue D.
            int spaceIndex = line.indexOf(" ");
            if (spaceIndex < 0) {
                throw new DocumentOperationException("Invalid line: " + line);
            }
            String position = line.substring(0, spaceIndex);
            String residue = line.substring(spaceIndex + 1);
            // Each line must name the next residue of the submitted sequence, so the reply is read
            // as an in-order walk over it.
            String expectedResidue = "" + seq.charAt(seqPos);
            if (!residue.equals(expectedResidue)) {
                throw new DocumentOperationException("Invalid line: " + line + " expected for char " + expectedResidue + " at " + seqPos);
            }
            // The first character is dropped from the name and appended to the type instead. With
            // type Abnum-Kabat, the line "L27A S" gives an annotation named 27A of type
            // Abnum-KabatL.
            position = position.substring(1);
            boolean unexpected = false;
            // A position is highlighted when it does not follow the previous numeric one: after
            // 26, position 27 is normal, but 29 is flagged and becomes the new baseline. A token
            // with an insertion letter such as 27A fails to parse, is flagged, and leaves the
            // baseline at 27, so a following 28 is not flagged.
            try {
                int positionNumber = Integer.parseInt(position);
                if (positionNumber != expected + 1) {
                    unexpected = true;
                }
                expected = positionNumber;
            } catch (NumberFormatException e) {
                unexpected = true;  //insertion code
            }
            // Each annotation covers exactly one residue, at the one-based position seqPos + 1,
            // with no direction.
            SequenceAnnotation newAnnot = new SequenceAnnotation(position, type + line.charAt(0), new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(seqPos + 1, seqPos + 1, SequenceAnnotationInterval.Direction.none)});
            if (unexpected) {
                newAnnot.addQualifier("Highlight", "true");
            }
            seqPos++;
            annotations.add(newAnnot);
            // A data line that also carried </pre> is the last one read.
            if (ind >= 0) {
                break;
            }
        }

        return annotations;
    }
}
