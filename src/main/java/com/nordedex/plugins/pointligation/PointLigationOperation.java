/*
 * Builds one new sequence by asking each fragment in the options, taken in index order, to make
 * its own piece from the selected documents, then joining the pieces' residues and carrying each
 * piece's annotations along at that piece's offset. Instances differ only in the name and unique
 * id given at construction, and their options are rebuilt from XML as PointLigationOptions before
 * performOperation runs. After joining, the residues can be rotated to a new origin with the
 * annotations moved to match. Extra annotations from the options are then added, the alphabet of
 * the first piece chooses a protein or nucleotide product, and the product can be reverse
 * complemented last.
 */
package com.nordedex.plugins.pointligation;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

import jebl.util.ProgressListener;

/**
 * Joins pieces of sequences (given by {@link PointLigationOptions}) into one new sequence. Several
 * operations (extraction, paste with active link, ...) share this class under their own names, so that
 * their operation records can be replayed.
 */
public class PointLigationOperation extends DocumentOperation {
    private final String name;
    private final String uniqueId;

    public PointLigationOperation(String name, String uniqueId) {
        this.name = name;
        this.uniqueId = uniqueId;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions(name);
    }

    @Override
    public String getHelp() {
        return "Joins pieces of sequences into a new sequence";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Takes one or more sequence documents; Integer.MAX_VALUE sets no practical upper limit.
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(SequenceDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    public Options getOptions(Element options, List<AnnotatedPluginDocument> nodePathsToSelect, List<AnnotatedPluginDocument> selection) throws DocumentOperationException {
        // The options come only from the XML element, so a replayed record rebuilds the same
        // fragments and settings.
        return new PointLigationOptions(options);
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws DocumentOperationException {
        if (!(options instanceof PointLigationOptions)) {
            throw new DocumentOperationException("Point ligation needs point ligation options");
        }
        PointLigationOptions ligation = (PointLigationOptions) options;
        // getFragments returns a sorted copy, so the loop below joins pieces by index whatever
        // order they were stored in.
        List<LigationFragment> fragments = ligation.getFragments();
        if (fragments.isEmpty()) {
            throw new DocumentOperationException("There is nothing to ligate");
        }
        // Each fragment gets the full input list, so it can find its source among the selected
        // documents before looking further.
        List<AnnotatedPluginDocument> inputs = Arrays.asList(documents);
        StringBuilder residues = new StringBuilder();
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        SequenceDocument.Alphabet alphabet = null;
        for (int i = 0; i < fragments.size(); i++) {
            // A true return from setProgress means the user asked to cancel.
            if (progressListener.setProgress(i, fragments.size())) {
                throw new DocumentOperationException.Canceled();
            }
            DefaultSequenceDocument piece = fragments.get(i).createSequence(inputs);
            // Only the first piece sets the alphabet; later pieces never change it.
            if (alphabet == null) {
                alphabet = SequenceUtilities.getAlphabet(piece);
            }
            // The offset is the count of residues already joined, e.g. 120 after pieces of 50 and
            // 70, and each of this piece's annotations is copied with it.
            int offset = residues.length();
            for (SequenceAnnotation annotation : piece.getSequenceAnnotations()) {
                annotations.add(new SequenceAnnotation(annotation, offset));
            }
            String pieceResidues = piece.getSequenceString();
            residues.append(pieceResidues);
            // A piece with no residues gets no concatenation annotation, since its interval would
            // be empty; a 30-residue piece at offset 120 is marked 121..150.
            if (ligation.isCreateConcatenationAnnotations() && !pieceResidues.isEmpty()) {
                annotations.add(new SequenceAnnotation(piece.getName(), "Concatenated sequence",
                        new SequenceAnnotationInterval(offset + 1, offset + pieceResidues.length())));
            }
        }
        // An origin of 1 leaves the sequence as it is, and an origin past the end is ignored. With
        // 10 residues and origin 4, the shift is 3 and the text becomes residues 4..10 followed by
        // 1..3.
        if (ligation.getOrigin() > 1 && ligation.getOrigin() <= residues.length()) {
            annotations = rotate(annotations, ligation.getOrigin() - 1, residues.length());
            String joined = residues.toString();
            residues = new StringBuilder(joined.substring(ligation.getOrigin() - 1)).append(joined, 0, ligation.getOrigin() - 1);
        }
        // These are added after rotation and are not moved, so their positions are taken as
        // positions on the finished product.
        for (SequenceAnnotation added : ligation.getAddedAnnotations()) {
            annotations.add(new SequenceAnnotation(added));
        }
        // Any alphabet other than protein, including null, gives a nucleotide product.
        DefaultSequenceDocument product = alphabet == SequenceDocument.Alphabet.PROTEIN
                ? new DefaultAminoAcidSequence(ligation.getName(), ligation.getDescription(), residues, new java.util.Date())
                : new DefaultNucleotideSequence(ligation.getName(), ligation.getDescription(), residues, new java.util.Date());
        product.setAnnotations(annotations);
        product.setCircular(ligation.isCircular());
        // This runs after the annotations and topology are set, so they go into the reverse
        // complement. The name is then set again on the returned document, so the product keeps
        // the ligation's name.
        if (ligation.isReverseComplement()) {
            product = SequenceExtractionUtilities.reverseComplement(product, false);
            product.setName(ligation.getName());
        }
        progressListener.setProgress(1.0);
        return Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(product));
    }

    /**
     * Moves the annotations for a circular sequence whose start moves forward by shift residues; an interval
     * that would cross the new start is split in two.
     */
    private static List<SequenceAnnotation> rotate(List<SequenceAnnotation> annotations, int shift, int length) {
        List<SequenceAnnotation> rotated = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation annotation : annotations) {
            List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
            for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                // Each position moves back by shift. With length 10 and shift 3, 5..7 becomes
                // 2..4, 2..3 becomes 9..10, and 2..6 is split into 9..10 and 1..3.
                int min = interval.getMinimumIndex() - shift;
                int max = interval.getMaximumIndex() - shift;
                // Both ends are at or before the new start, so the whole interval wraps to the end
                // of the sequence.
                if (max < 1) {
                    intervals.add(new SequenceAnnotationInterval(min + length, max + length, interval.getDirection()));
                } else if (min < 1) {
                    intervals.add(new SequenceAnnotationInterval(min + length, length, interval.getDirection()));
                    intervals.add(new SequenceAnnotationInterval(1, max, interval.getDirection()));
                } else {
                    intervals.add(new SequenceAnnotationInterval(min, max, interval.getDirection()));
                }
            }
            // The annotation is copied before its intervals are replaced, so the input list's
            // annotations stay as they were.
            SequenceAnnotation copy = new SequenceAnnotation(annotation);
            copy.setIntervals(intervals);
            rotated.add(copy);
        }
        return rotated;
    }
}
