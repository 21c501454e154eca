/*
 * Adds chain-level annotations to each nucleotide sequence of one selected list by running the
 * generator registered as AnarciAnnotator on the sequence padded with a chain- and
 * species-specific prefix and suffix. performOperation sends each sequence through
 * annotateSequence, which tries up to three reading frames through generateChainAnnotations and
 * stops at the first frame that yields anything. generateChainAnnotations keeps only the generated
 * annotations that fall in a window anchored on the sequence's CDR3, and maps them back to
 * unpadded coordinates.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class NextgenBiologicsDatabaseCreatorStep4 extends DocumentOperation {

    @Override
    public GeneiousActionOptions getActionOptions() {
        GeneiousActionOptions options = new GeneiousActionOptions("Biologics - Database Creator (Step 4)", "",
                StandardIcons.database.getIcons()).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools);
        return GeneiousActionOptions.createSubmenuActionOptions(NextgenBiologicsDatabaseCreatorStep1.databaseCreatorSubmenu, options);
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Enabled only when exactly one sequence list document is selected, and performOperation
        // reads only that one.
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(SequenceListDocument.class, 1, 1)
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... annotatedPluginDocuments) throws DocumentOperationException {
        return new DatabaseCreator4Options();
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return new DatabaseCreator4Options();
    }

    /**
     * Holds the single species choice, limited to PRIMARY and SECONDARY with PRIMARY preselected;
     * it drives both the prefix/suffix lookup and the generator's species setting.
     */
    private static class DatabaseCreator4Options extends Options {

        private final ComboBoxOption<NextgenBiologicsDatabaseCreatorStep2.Species> speciesOption;

        public DatabaseCreator4Options() {
            speciesOption = addComboBoxOption("species", "Species:",
                    Arrays.asList(NextgenBiologicsDatabaseCreatorStep2.Species.PRIMARY, NextgenBiologicsDatabaseCreatorStep2.Species.SECONDARY),
                    NextgenBiologicsDatabaseCreatorStep2.Species.PRIMARY);
        }

    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedPluginDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        DatabaseCreator4Options porterOptions = (DatabaseCreator4Options) options;
        AnnotatedPluginDocument mergeStep = annotatedPluginDocuments[0];
        // Sequences are requested with the nucleotide alphabet, which the
        // NucleotideSequenceDocument cast below relies on.
        List<SequenceDocument> mergeDocuments = SequenceUtilities.getSequences(Collections.singletonList(mergeStep), SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        List<SequenceDocument> processed = new ArrayList<>();
        // One subtask per sequence, so cancellation is checked before each sequence, and a cancel
        // aborts the whole run without returning a partial list.
        CompositeProgressListener subProgress = new CompositeProgressListener(progressListener, mergeDocuments.size());
        for (SequenceDocument sequence : mergeDocuments) {
            subProgress.beginSubtask();
            if (subProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            // annotateSequence returns either the input or an annotated copy for every sequence,
            // so the output list keeps the input's size and order.
            processed.add(annotateSequence((NucleotideSequenceDocument) sequence, porterOptions.speciesOption.getValue()));
        }
        SequenceListDocument sequenceListDocument = DefaultSequenceListDocument.forBothSequenceTypes(processed, ProgressListener.EMPTY);
        AnnotatedPluginDocument annotatedPluginDocument = DocumentUtilities.createAnnotatedPluginDocument(sequenceListDocument);
        String name = mergeStep.getName();
        // " Step 3" is seven characters, so "X Step 3" becomes "X Step 4", while any other name
        // just gets " Step 4" appended.
        if(name.endsWith(" Step 3")) {
            name = name.substring(0, name.length()-7);
        }
        annotatedPluginDocument.setName(name + " Step 4");
        return Collections.singletonList(annotatedPluginDocument);
    }

    /**
     * Throws IllegalStateException when Step 2 finds no chain, and returns the input unchanged
     * when the chain has neither prefix nor suffix for this species or no frame gives annotations.
     */
    private static SequenceDocument annotateSequence(SequenceDocument mergeStep, NextgenBiologicsDatabaseCreatorStep2.Species species) throws DocumentOperationException {
        
        SequenceAnnotationGenerator annarci = PluginUtilities.getSequenceAnnotationGenerator("com.nordedex.plugins.nextgenBiologics.AnarciAnnotator");

        String chain = NextgenBiologicsDatabaseCreatorStep2.getChain(mergeStep);
        if(chain == null) {
            throw new IllegalStateException();
        }
        String prefix = NextgenBiologicsDatabaseCreatorStep2.getChainPrefix(chain, species);
        String suffix = NextgenBiologicsDatabaseCreatorStep2.getChainSuffix(chain, species);

        if(prefix.isEmpty() && suffix.isEmpty()) {
            return mergeStep;
        }

        // Only the first annotation named CDR3 (any case) is used; without one,
        // generateChainAnnotations drops the padding and annotates the bare sequence.
        SequenceAnnotation cdr3Annotation = findCdr3Annotation(mergeStep);

        // New annotations are appended to a copy, so the input document keeps its own annotations
        // unchanged.
        DefaultSequenceDocument copy = SequenceUtilities.createSequenceCopyEditable(mergeStep);
        List<SequenceAnnotation> annotations = new ArrayList<>(copy.getSequenceAnnotations());
        List<SequenceAnnotation> newAnnotations = Collections.emptyList();

        // Frames 0, 1 and 2 are tried in order, and a later frame runs only when the earlier ones
        // produced nothing.
        for(int i=0; i <= 2; i++) {
            newAnnotations = generateChainAnnotations(i, cdr3Annotation, prefix, suffix, mergeStep, species, annarci);
            if(!newAnnotations.isEmpty()) {
                break;
            }
        }
        if(newAnnotations.isEmpty()) {
            return mergeStep;
        }
        annotations.addAll(newAnnotations);
        copy.setAnnotations(annotations);
        return copy;
    }

    /**
     * i selects the frame: the padding length is (shift + i) mod 3, where shift rounds the CDR3
     * length up to a multiple of three. An empty result makes the caller try the next frame.
     */
    private static List<SequenceAnnotation> generateChainAnnotations(int i, SequenceAnnotation cdr3Annotation, String prefix, String suffix, SequenceDocument mergeStep, NextgenBiologicsDatabaseCreatorStep2.Species species, SequenceAnnotationGenerator annarci) throws DocumentOperationException {
        int shift = 0;
        if(cdr3Annotation == null) {
            prefix = "";
            suffix = "";
        }
        else {

            // Example: a CDR3 of 40 bases gives 40 % 3 = 1 and shift 2, so frames 0, 1 and 2 add
            // 2, 0 and 1 A bases.
            int modul3 = cdr3Annotation.getInterval().getLength() % 3;
            if (modul3 > 0) {
                shift = 3 - modul3;
            }
        }
        int offset = (shift + i) % 3;
        // The A bases go between the prefix and the sequence and after the suffix. An empty side
        // stays empty, so without a CDR3 no padding is added and all three frames annotate the
        // same text.
        if(offset > 0) {
            String p = CharSequenceUtilities.repeatedCharSequence("A", offset).toString();
            if (!prefix.isEmpty()) {
                prefix += p;
            }
            if (!suffix.isEmpty()) {
                suffix += p;
            }
        }

        // start..end is the original sequence inside the padded one, 1-based; a 10-base prefix and
        // a 400-base sequence give 11..410.
        int start = prefix.length() + 1;
        int end = start + mergeStep.getSequenceLength() - 1;

        // With a prefix, the window starts at the CDR3's last base: a CDR3 ending at 340 with a
        // 10-base prefix gives start 350. With only a suffix, it ends at the CDR3's first base: a
        // CDR3 starting at 301 gives end 301.
        if(cdr3Annotation != null) {
            if (prefix.length() > 0) {
                start += cdr3Annotation.getInterval().getMaximumIndex() - 1;
            }
            if (suffix.length() > 0) {
                end = start + cdr3Annotation.getInterval().getMinimumIndex() - 1;
            }
        }
        String chainSequence = prefix + mergeStep.getSequenceString() + suffix;
        AnnotatedPluginDocument temp = DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("a", chainSequence));
        Options options = annarci.getOptions(null, temp);
        // The species goes under the option key "species"; if the generator's options reject it,
        // the operation fails rather than annotating with another species.
        if (!options.setStringValue("species", species.getAnarciName())) {
            throw new IllegalStateException("Can't find species setting");
        }
        List<SequenceAnnotation> temporaryAnnotations = annarci.generateAnnotations(null, ProgressListener.EMPTY, options, temp).get(0);
        if(temporaryAnnotations.isEmpty()) {
            return Collections.emptyList();
        }
        SequenceAnnotationInterval processedInterval = new SequenceAnnotationInterval(start, end);

        List<SequenceAnnotation> newAnnotations = new ArrayList<>();
        for (SequenceAnnotation a : temporaryAnnotations) {
            if (a.getType().endsWith("_FR") || a.getType().endsWith("_CDR")) {
                // do not take FR and CDR annotations
                continue;
            }
            // Annotations not wholly inside start..end are dropped; without a CDR3 the window is
            // the whole original sequence.
            if (!processedInterval.contains(a.getInterval())) {
                continue;
            }
            // -prefix.length() converts padded positions back to input positions, so 350 with a
            // 10-base prefix becomes 340.
            newAnnotations.add(new SequenceAnnotation(a, -prefix.length()));
        }
        return newAnnotations;
    }

    /**
     * Matches by name, ignoring case, not by type; returns the first match or null.
     */
    private static SequenceAnnotation findCdr3Annotation(SequenceDocument mergeStep) {
        List<SequenceAnnotation> annotations = mergeStep.getSequenceAnnotations();
        for (SequenceAnnotation a : annotations) {
            if(a.getName().equalsIgnoreCase("CDR3")) {
                return a;
            }
        }
        return null;
    }


}
