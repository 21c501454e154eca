/*
 * Runs a ligation over the sequence wrappers in CloningOptions and adds the results through the
 * operation callback. It first checks that every input document still exists and optionally
 * creates an output subfolder. Each wrapper is then prepared and processed with its neighbours,
 * and every combination of list entries is ligated. Wrappers holding several sequences expand the
 * work into a cartesian product, and a parallel list of index lists travels with each variant so
 * that later steps can pick the matching entry and its neighbours' entries. Each added ligation is
 * linked back to its inputs through involved intervals, and per-ligation primer or
 * intermediate-product documents can be added as well.
 */
package com.nordedex.plugins.cloning.sharedCloning;

import com.nordedex.geneious.common.sequenceconcatenation.LigationInput;
import com.nordedex.geneious.common.sequenceconcatenation.SequenceConcatenator;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.FileUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Declared abstract, so only subclasses are instantiated; they all share the ligation flow in
 * performOperation.
 */
public abstract class CloningOperation extends DocumentOperation {

    @Override
    public void performOperation(AnnotatedPluginDocument[] _docs, ProgressListener progressListener, Options _options,
                                 SequenceSelection selection, OperationCallback callback) throws DocumentOperationException {
        // The main listener is split into five subtasks; the preparation, ligation, database and
        // completion phases each begin one of them.
        CompositeProgressListener mainProgressListener = new CompositeProgressListener(progressListener, 5);
        CloningOptions options = (CloningOptions) _options;

        List<CloningSequenceWrapper> sequences = options.getSequences();

        List<AnnotatedPluginDocument> inputSequences = new ArrayList<>();
        for (CloningSequenceWrapper sequenceOption : sequences) {
            // Either a missing document reference or a failed load stops the whole operation
            // before any output is written.
            if(sequenceOption.getDocument() == null || sequenceOption.getLoadedDocument() == null) {
                throw new DocumentOperationException("One of the insert sequences appears to have been deleted: " + sequenceOption.getName());
            }
            // The same document may back several wrappers but is recorded only once as an input.
            if(!inputSequences.contains(sequenceOption.getDocument())) {
                inputSequences.add(sequenceOption.getDocument());
            }
        }

        // The database comes from the first wrapper, so at least one sequence is required. A
        // subfolder is created only when that database is writable; otherwise output goes where
        // the callback puts it by default.
        DatabaseService database = sequences.get(0).getDocument().getDatabase();
        if(options.isCreateSubfolder() && database instanceof WritableDatabaseService) {
            try {
                callback.setSubFolder(FileUtils.getOrCreateSubFolder(options.getSubfolderName(), (WritableDatabaseService)database, false));
            } catch (DatabaseServiceException e) {
                throw new DocumentOperationException(e);
            }
        }

        // The serialized options plus the platform version are stored for descendants that stay
        // actively linked to the input documents.
        Element optionsXML = options.valuesToXML("root");
        optionsXML.setAttribute("geneiousVersion", Geneious.getVersion());
        callback.setOptionsForActivelyLinkedDescendants(optionsXML, inputSequences, Collections.<AnnotatedPluginDocument>emptyList(), describeEnzymes(options));

        mainProgressListener.beginSubtask("Preparing sequences...");
        // Preparation runs before the variants are built, so each wrapper has already been
        // prepared and processed with its neighbours when buildVariants asks it for variants.
        prepareSequences(options, mainProgressListener, callback);

        mainProgressListener.beginSubtask("Ligating sequences...");

        // Filled by buildVariants. Entry i holds the list indices used by variant i and stays
        // aligned with sequenceVariants and, later, with ligations.
        final List<List<Integer>> indices = new ArrayList<>();
        List<List<CloningSequenceWrapper>> sequenceVariants = buildVariants(options.getSequences(), options.isCircular(), indices);

        CompositeProgressListener progress = new CompositeProgressListener(mainProgressListener, sequenceVariants.size());
        List<DefaultSequenceDocument> ligations = new LinkedList<>();
        for(int i = 0; i < sequenceVariants.size(); i++) {
            List<CloningSequenceWrapper> variant = sequenceVariants.get(i);
            // The variant supplies the concrete sequences, while the original wrappers supply the
            // URNs that the ligation inputs point to.
            LigationInput[] ligationInputs = createLigationInputs(variant, sequences, indices.get(i));
            ligations.add(createLigationDocument(options, ligationInputs, progress));
            // The guard keeps the last variant from advancing past the final subtask.
            if(progress.hasNextSubtask()) {
                progress.beginNextSubtask();
            }
        }

        mainProgressListener.beginSubtask("Adding documents to database...");

        CompositeProgressListener documentProgress = new CompositeProgressListener(mainProgressListener, ligations.size());

        // Ligations is in the same order as sequenceVariants and indices, so index i selects
        // matching entries from all three lists.
        for(int i = 0; i < ligations.size(); i++) {
            AnnotatedPluginDocument newDoc = callback.addDocument(ligations.get(i), false, documentProgress);
            options.getResultProcessor().processLigation(ligations.get(i), newDoc, sequenceVariants.get(i));

            addInvolvedAnnotations(callback, sequences, ligations.get(i), indices.get(i), newDoc, options.isCircular());

            // In per-ligation mode the primer and intermediate documents are built here for each
            // variant. Otherwise prepareSequences asks each wrapper to output them once.
            if(options.isPerLigationOutput()) {
                if(options.isIncludePrimers()) {
                    addProductsDocument(callback, indices.get(i), options.getSequences(), newDoc.getName() + " (primers)", options.isCircular(), true);
                }
                if(options.isIncludeIntermediates()) {
                    addProductsDocument(callback, indices.get(i), options.getSequences(), newDoc.getName() + " (intermediates)", options.isCircular(), false);
                }
            }

            if(documentProgress.hasNextSubtask()) {
                documentProgress.beginNextSubtask();
            }
        }
        // The final subtask covers the result processor's completion step.
        mainProgressListener.beginSubtask();
        options.getResultProcessor().complete(callback, mainProgressListener);
    }

    /**
     * Builds one sequence-list document of primers (primers true) or intermediate products
     * (primers false) for a single variant, then links each product both ways with the input that
     * produced it. For each position j, prev and next are the neighbours' chosen indices. In a
     * linear ligation a missing neighbour is 0; in a circular one they wrap around, so with three
     * inputs position 0 takes index 2 as prev.
     */
    private static void addProductsDocument(OperationCallback callback, List<Integer> indexes, List<? extends CloningSequenceWrapper> sequenceOptions, String name, boolean circular, boolean primers) throws DocumentOperationException {
        List<NucleotideSequenceDocument> products = new ArrayList<>();
        for(int j = 0; j < indexes.size(); j++) {
            CloningSequenceListWrapper option = (CloningSequenceListWrapper)sequenceOptions.get(j);
            int prev = circular  || j > 0 ? indexes.get((j + indexes.size() - 1) % indexes.size()) : 0;
            int next = circular || j < indexes.size() - 1 ? indexes.get((j + 1) % indexes.size()) : 0;
            List<CloningProduct> results = primers ?option.getPrimers(indexes.get(j), prev, next) : option.getIntermediateProducts(indexes.get(j), prev, next);
            results.forEach(product -> products.add(product.sequence));
        }

        DefaultSequenceListDocument productsDoc = DefaultSequenceListDocument.forNucleotideSequences(products);
        productsDoc.setName(name);
        // The list document must exist before linking, because its URN is the target of the
        // intervals below.
        AnnotatedPluginDocument newDoc = callback.addDocument(productsDoc, true, ProgressListener.EMPTY);
        newDoc.setFieldValue(DocumentField.DESCRIPTION_FIELD, ((primers ? "Primers" : "Intermediate products") + " from Gibson Assembly"));

        URN newDocURN = newDoc.getURN();
        // Running index into the products document, shared across all inputs
        int[] selectionStart = {0};
        for(int j = 0; j < indexes.size(); j++) {
            CloningSequenceListWrapper option = (CloningSequenceListWrapper)sequenceOptions.get(j);
            int index = indexes.get(j);
            int prev = circular  || j > 0 ? indexes.get((j + indexes.size() - 1) % indexes.size()) : 0;
            int next = circular || j < indexes.size() - 1 ? indexes.get((j + 1) % indexes.size()) : 0;
            List<CloningProduct> results = primers ? option.getPrimers(indexes.get(j), prev, next) :option.getIntermediateProducts(indexes.get(j), prev, next);

            callback.addInvolvedIntervals(newDocURN, ((CloningTag) option).getUrn(), results.stream().map(r -> {
                int min = r.productInterval.getMinimumIndex();
                int max = r.productInterval.getMaximumIndex();
                // The list-document side uses the product's position as the sequence index. The
                // minimum is decremented and the maximum kept, so a product interval 5..10 becomes
                // start 4, end 10.
                return SelectionIntervals.create(selectionStart[0]++, min - 1, max);
            }).collect(Collectors.toList()));
            callback.addInvolvedIntervals(((CloningTag) option).getUrn(), newDocURN, results.stream().map(r -> {
                int min = r.sourceInterval.getMinimumIndex();
                int max = r.sourceInterval.getMaximumIndex();
                // The input side uses the chosen list index, so the link points at the list entry
                // the product came from.
                return SelectionIntervals.create(index, min - 1, max);
            }).collect(Collectors.toList()));
        }
    }

    /**
     *
     * @param sequences A list either containing the original sequence wrappers or a specific variant of these sequence wrappers
     * @param originalSequences The original sequence wrappers. If the nth sequence is a CloningSequenceListWrapper then the nth LigationInput returned will be created based on the {@code indexes.get(n)}nth sequence
     * @param indexes For each sequence in {@code sequences} which is a CloningSequenceListWrapper this will contain the index to be used
     * @return The ligation inputs resulting from the specified {@code sequences}
     */
    private LigationInput[] createLigationInputs(List<CloningSequenceWrapper> sequences, List<? extends CloningSequenceWrapper> originalSequences, List<Integer> indexes) {
        // Sized by the original wrappers. The variant list holds one concrete sequence per
        // original wrapper at the same position.
        LigationInput[] ligationInputs = new LigationInput[originalSequences.size()];
        for(int j = 0; j < originalSequences.size(); j++) {
            // Every variant entry must already be a single sequence; buildVariants replaces each
            // list wrapper with one of its entries.
            assert !sequences.get(j).isList();
            NucleotideSequenceDocument sequence = sequences.get(j).getNucleotideSequence();
            // The URN comes from the original wrapper rather than the variant, so the
            // concatenation's source refers to the wrapper's document.
            URN doc = ((CloningTag)originalSequences.get(j)).getUrn();

            if(originalSequences.get(j).isList()) {
                // Checks that the variant entry is the list entry chosen by indexes at this
                // position.
                assert sequence.getName().equals(((CloningSequenceListWrapper) originalSequences.get(j)).getSequenceAt(indexes.get(j)).getName());
            } else {
                assert sequence.getName().equals(originalSequences.get(j).getNucleotideSequence().getName());
            }
            ligationInputs[j] = new LigationInput(sequence, doc);
        }
        return ligationInputs;
    }

    /**
     * If {@code sequences} contains any instances of CloningSequenceListWrapper, then there is a list of sequences to be ligated.
     * The possible ligations can be represented as enumerating over the cartesian
     * product of the sizes of the lists for each option. E.g for 2 lists of size 2 and 2 lists of size 3 there are 36 different variants to be made.
     *
     * This method will create all possible variants of the ligation
     *
     * @param sequences All of the sequences which will be ligated
     * @param circular True for circular ligations
     * @param indices When building each ligation variant if there is a CloningSequenceListWrapper in {@code sequences} this will contain, for each element in the returned
     *                List<List<CloningSequenceWrapper>> the index into this sequence which was used to create this variant
     *                Must be null or an empty list
     * @return Each possible ligation variant that can created by these {@code sequences}
     */
    public static List<List<CloningSequenceWrapper>> buildVariants(List<? extends CloningSequenceWrapper> sequences, boolean circular, List<List<Integer>> indices) {
        List<List<CloningSequenceWrapper>> sequenceVariants = new ArrayList<>();

        // A null argument gets a local list, so the indices are used here but are not returned to
        // the caller.
        if(indices == null) {
            indices = new ArrayList<>();
        }
        // Appends to indices, so any entries already present would also become variants.
        enumerateCombinations(sequences, indices);
        for(List<Integer> indexesInner : indices) {
            List<CloningSequenceWrapper> variant = new ArrayList<>(indexesInner.size());
            for(int j = 0; j < sequences.size(); j++) {
                int prev;
                int next;
                if(circular) {
                    prev = indexesInner.get((sequences.size() + j - 1) % sequences.size());
                    next = indexesInner.get((j + 1) % sequences.size());
                } else {
                    // In a linear ligation the first and last positions have no neighbour and use
                    // index 0. Circular mode wraps, so with four inputs position 0 takes prev from
                    // position 3.
                    prev = j == 0 ? 0 : indexesInner.get(j - 1);
                    next = j == sequences.size() - 1 ? 0 : indexesInner.get(j + 1);
                }
                if(sequences.get(j).isList()) {
                    // A list wrapper yields the variant for its chosen entry, shaped by the
                    // neighbours' chosen entries. Single wrappers are reused as they are.
                    variant.add(((CloningSequenceListWrapper)sequences.get(j)).getVariant(indexesInner.get(j), prev, next));
                } else {
                    variant.add(sequences.get(j));
                }
            }
            sequenceVariants.add(variant);
        }
        return sequenceVariants;
    }

    /**
     * Enumerate all of the possible combinations of the {@code sequences} and store the result in {@code result}.
     * E.g if there are two inputs with 2 and 3 separate sequences in the list the result would be:
     * [[0, 0], [0, 1], [0, 2], [1, 0], [1, 1], [1, 2]]
     *
     * @param sequences The sequences to enumerate over
     * @param result Any combination will be the same size as {@code sequences} and, for each element in a combination, if the corresponding element in {@code sequences}
     *               is a CloningSequenceListWrapper it will be set to the index that combination uses
     */
    private static void enumerateCombinations(List<? extends CloningSequenceWrapper> sequences, List<List<Integer>> result) {
        // Starts with one empty combination. Each list wrapper multiplies the combinations by its
        // sequence count, and each single wrapper appends 0 to every combination. For sizes 2,
        // single, 3 this gives 6 combinations, from [0,0,0] to [1,0,2].
        List<List<Integer>> variants = new LinkedList<>();
        variants.add(new ArrayList<Integer>(sequences.size()));

        for(CloningSequenceWrapper option : sequences) {
            if(option.isList()) {
                List<List<Integer>> newVariants = new LinkedList<>();
                // Drains the old combinations in order and extends each one by every index, which
                // keeps the result in lexicographic order.
                while(!variants.isEmpty()) {
                    List<Integer> variant = variants.remove(0);
                    for(int i = 0; i < ((CloningSequenceListWrapper)option).getSequenceCount(); i++) {
                        List<Integer> newVariant = new ArrayList<>(sequences.size());
                        newVariant.addAll(variant);
                        newVariant.add(i);
                        newVariants.add(newVariant);
                    }
                }
                variants = newVariants;
            } else {
                for(List<Integer> variant : variants) {
                    variant.add(0);
                }
            }
        }
        variants.forEach(result::add);
    }

    /**
     * For each original wrapper, links the region of the ligation it became back to the wrapper,
     * and links the wrapper's region forward to the new document.
     */
    private void addInvolvedAnnotations(OperationCallback callback, List<? extends CloningSequenceWrapper> originalWrappers, DefaultSequenceDocument ligation, List<Integer> indexes, AnnotatedPluginDocument newDoc, boolean circular) {
        List<SequenceAnnotation> concatenatedAnnotations = SequenceUtilities.getAnnotationsOfType(ligation, "Concatenated sequence", true);
        for(int i = 0; i <originalWrappers.size(); i++) {
            CloningSequenceWrapper wrapper = originalWrappers.get(i);
            // Matches a "Concatenated sequence" annotation whose Source qualifier contains the
            // wrapper's document URN. Only the first match and its first interval are used.
            Optional<SequenceAnnotation> correspondingConcatenation = concatenatedAnnotations.stream().filter(annotation -> annotation.getQualifierValue("Source").contains(wrapper.getDocument().getURN().toString())).findFirst();
            if(correspondingConcatenation.isPresent()) {
                SequenceAnnotationInterval concatenationInterval = correspondingConcatenation.get().getInterval(0);
                // The start is reduced by one and the end kept, so an annotation 1..300 becomes
                // start 0, end 300 in the ligation.
                SequenceSelection.SelectionInterval ligationSelectionInterval = SelectionIntervals.create(0, concatenationInterval.getFrom() - 1, concatenationInterval.getTo());
                callback.addInvolvedIntervals(newDoc.getURN(), ((CloningTag) wrapper).getUrn(),
                        Collections.singletonList(ligationSelectionInterval));
            }


            SequenceSelection.SelectionInterval selection;
            if(wrapper.isList()) {
                CloningSequenceListWrapper option = (CloningSequenceListWrapper) wrapper;
                int index = indexes.get(i);
                // Uses the same neighbour rule as buildVariants, so getVariantInterval sees the
                // same index triple that produced this variant.
                int prev = circular || i > 0 ? indexes.get((i + originalWrappers.size() - 1) % originalWrappers.size()) : 0;
                int next = circular || i < originalWrappers.size() - 1 ? indexes.get((i + 1) % originalWrappers.size()) : 0;
                SequenceAnnotationInterval interval = option.getVariantInterval(indexes.get(i), prev, next);
                selection = SelectionIntervals.create(index, interval.getFrom() - 1, interval.getTo());
            } else {
                SequenceAnnotationInterval interval = wrapper.getInterval();
                // A single wrapper uses its own interval with sequence index 0.
                selection = SelectionIntervals.create(0, interval.getFrom() - 1, interval.getTo());
            }
            callback.addInvolvedIntervals(((CloningTag) wrapper).getUrn(), newDoc.getURN(),
                    Collections.singletonList(selection));
        }
    }

    /**
     * Summarises the enabled reactions for the linked-descendant record. Restriction reactions
     * contribute their enzyme name; other types contribute their label, except Gibson reactions,
     * which add nothing.
     */
    private String describeEnzymes(CloningOptions options) {
        Set<String> enzymes = new HashSet<>();
        for(CloningSequenceWrapper sequence : options.getSequences()) {
            for(CloningReaction reaction : Arrays.asList(sequence.getLeftReaction(), sequence.getRightReaction())) {
                if(reaction.isEnabled()) {
                    if(reaction.getType().equals(CloningReaction.Type.Restriction) && reaction.getEnzyme() != null) {
                        enzymes.add(reaction.getEnzyme().getName());
                    } else if(reaction.getType() != CloningReaction.Type.Gibson) {
                        enzymes.add(reaction.getType().getLabel());
                    }
                }
            }
        }
        // Up to four distinct names are joined. With five or more, the reaction type's label is
        // followed by the count, e.g. a label and " (5 enzymes)".
        return enzymes.size() <= 4 ? StringUtilities.humanJoin(enzymes) : options.getReactionType().getLabel() + " (" + enzymes.size() + " enzymes)";
    }

    private static void prepareSequences(CloningOptions options, ProgressListener progressListener, OperationCallback callback) throws DocumentOperationException {
        List<CloningSequenceWrapper> sequences = options.getSequences();
        // Two subtasks per sequence: one for preparing it and one for processing it.
        CompositeProgressListener mainProgress = new CompositeProgressListener(progressListener, 2 * sequences.size());
        // All sequences are prepared before any of them is processed
        for(int i = 0; i < sequences.size(); i++) {
            mainProgress.beginSubtask("Preparing sequence " + (i + 1));
            CloningSequenceWrapper previous = getPreviousWrapper(i, sequences, options.isCircular());
            CloningSequenceWrapper next = getNextWrapper(i, sequences, options.isCircular());
            sequences.get(i).prepare(previous, next, mainProgress);
        }
        for(int i = 0; i < sequences.size(); i++) {
            mainProgress.beginSubtask("Processing sequence " + (i + 1));
            CloningSequenceWrapper previous = getPreviousWrapper(i, sequences, options.isCircular());
            CloningSequenceWrapper next = getNextWrapper(i, sequences, options.isCircular());
            // The last flag asks wrappers to output primers and intermediates themselves only when
            // per-ligation output is off, so those documents are not produced twice.
            sequences.get(i).process(previous, next, callback, options.isIncludePrimers(), options.isIncludeIntermediates(), !options.isPerLigationOutput(), mainProgress);
        }
    }

    /**
     * For a linear ligation the first wrapper has no previous neighbour and gets null; a circular
     * one wraps to the last wrapper, which with one wrapper is itself.
     */
    private static CloningSequenceWrapper getPreviousWrapper(int currentIndex, List<? extends CloningSequenceWrapper> wrappers, boolean circular) {
        if(currentIndex == 0) {
            if(circular) {
                return wrappers.get(wrappers.size() - 1);
            }
            return null;
        }
        return wrappers.get(currentIndex - 1);
    }

    /**
     * Mirrors getPreviousWrapper: null after the last wrapper in a linear ligation, and a wrap to
     * the first wrapper when circular.
     */
    private static CloningSequenceWrapper getNextWrapper(int currentIndex, List<? extends CloningSequenceWrapper> wrappers, boolean circular) {
        if(currentIndex == wrappers.size() - 1) {
            if(circular) {
                return wrappers.get(0);
            }
            return null;
        }
        return wrappers.get(currentIndex + 1);
    }

    private static DefaultSequenceDocument createLigationDocument(CloningOptions options, LigationInput[] ligationInputs, ProgressListener progressListener) throws DocumentOperationException {
        DefaultSequenceDocument document = ligateSequences(options, ligationInputs, progressListener);
        document.setName(buildLigationName(ligationInputs, options.isCircular()));
        document.setDescription(options.getDescription());
        return document;
    }

    /**
     * Linear inputs V, A, B give "Ligation of V - A - B"; circular ones give "Ligation of A - B
     * into V".
     */
    private static String buildLigationName(LigationInput[] inputs, boolean circular) {
        StringBuilder nameBuilder = new StringBuilder();
        nameBuilder.append("Ligation of ");

        // If circular the vector's name (at index 0) is skipped here and appended at the end
        for(int i = circular ? 1 : 0; i < inputs.length; i++) {
            nameBuilder.append(inputs[i].sequence.getName());
            // Breaking on the last input avoids a trailing separator.
            if(i == inputs.length - 1) {
                break;
            }
            nameBuilder.append(" - ");
        }
        if(circular) {
            nameBuilder.append(" into ").append(inputs[0].sequence.getName());
        }
        return nameBuilder.toString();
    }

    private static DefaultSequenceDocument ligateSequences(CloningOptions options, LigationInput[] inputs, ProgressListener progressListener) throws DocumentOperationException {
        // The flag depends only on the first input's end type.
        int vectorFlag = SequenceConcatenator.getEndType(inputs[0].sequence) != 1 ? 1 : 0;
        // The third argument is 0 only for a circular ligation whose first input has an end type
        // other than 1; otherwise it is -1.
        return SequenceConcatenator.concatenate(inputs, options.isCircular(), options.isCircular() && vectorFlag != 0 ? 0 : -1, null, progressListener);
    }

    /**
     * Renames the options child named "enzyme" to "enzymes" in the given options element.
     */
    protected void renameEnzymeOption(Element elementToMigrate, String oldOptionName) {
        renameOption(elementToMigrate, "enzyme", "enzymes");
    }

    private void renameOption(Element elementToMigrate, String oldOptionName, String newOptionName) {
        // The raw list returned by the JDOM 1 API needs this unchecked cast.
        List<Element> optionElements = (List<Element>) elementToMigrate.getChildren("option");
        for(Element optionElement : optionElements) {
            if(oldOptionName.equals(optionElement.getAttributeValue("name"))) {
                optionElement.setAttribute("name", newOptionName);
                // Only the first option with a matching name is renamed.
                break;
            }
        }
    }

}
