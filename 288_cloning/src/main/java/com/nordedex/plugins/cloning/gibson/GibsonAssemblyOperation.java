package com.nordedex.plugins.cloning.gibson;

import com.nordedex.geneious.common.sequenceconcatenation.SequenceConcatenator;
import com.nordedex.geneious.plugins.ExtractionFromPrimerAnnotation;
import com.nordedex.geneious.privateApi.plugin.CloningMenu;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocumentWithEditableAnnotations;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

public class GibsonAssemblyOperation extends DocumentOperation{

    @Override
    public String getHelp() {
        return "Select two or more nucleotide sequence documents that shall be ligated in a specified order.";
    }

    public DocumentSelectionSignature[] getSelectionSignatures(){
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(PluginDocument.class, 0, Integer.MAX_VALUE)
        };
    }

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Old Gibson Assembly...", "Perform a Gibson Assembly operation (or similar) on selected nucleotide documents", CloningMenu.CLONING_ICON)
            .setProOnly(true)
            .setAvailableToWorkflows(true);
    }

    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        return new GibsonAssemblyOptions(annotatedDocuments);
    }

    @Override
    public void performOperation(
            AnnotatedPluginDocument[] annotatedDocuments,
            ProgressListener progressListener,
            Options rawOptions,
            SequenceSelection selectedIntervals,
            OperationCallback callback) throws DocumentOperationException {

        HashMap<SequenceDocument, AnnotatedPluginDocument> documentMap = new HashMap<SequenceDocument, AnnotatedPluginDocument>();
        HashMap<SequenceDocument, Integer> indexMap = new HashMap<SequenceDocument, Integer>();
        ReconstitutedGibsonOptions submitOptions = null;
        GibsonAssemblyOptions options;

        // isAssignableFrom is called on the runtime class of rawOptions. It is true only if that
        // class is ReconstitutedGibsonOptions itself or a subclass of it. In that case the inputs
        // come back from options that were stored with an earlier product.
        boolean isSubmit = rawOptions.getClass().isAssignableFrom(ReconstitutedGibsonOptions.class);
        if(!isSubmit){
            options = (GibsonAssemblyOptions) rawOptions;
        }else{
            submitOptions = (ReconstitutedGibsonOptions) rawOptions;
            options = submitOptions.getAssemblyOptions();
        }

        // With a backbone, sortedAnnotatedDocuments and sequenceLists always hold the backbone at
        // index 0. createPrimers and buildProductDocument depend on this.
        boolean usingBackbone = true;

        List<AnnotatedPluginDocument> sortedAnnotatedDocuments = new ArrayList<AnnotatedPluginDocument>();
        if(options.getBackboneDocument() != null){
            sortedAnnotatedDocuments.add(options.getBackboneDocument());
        }else{
            usingBackbone = false;
        }
        sortedAnnotatedDocuments.addAll(options.getInsertDocuments());

        // Get the sequence data and check if sufficient sequences where provided
        List<List<SequenceDocument>> sequenceLists = new ArrayList<List<SequenceDocument>>();
        if(!isSubmit){
            sequenceLists = collectSequences(sortedAnnotatedDocuments, documentMap, indexMap);
        }else{
            // get sequences from submit options
            if(usingBackbone) {
                sequenceLists.add(submitOptions.getVectorSequences());
            }
            sequenceLists.addAll(submitOptions.getInsertSequences());

            documentMap = submitOptions.getDocumentsBySequence();
            indexMap = submitOptions.getSequenceIndices();
        }

        // Both paths are checked here, because options restored from a product can also hold too
        // few or too short sequences.
        checkSequenceLengths(sequenceLists, options.getBackboneTagFromSelection());

        // Create the report document and process the overhangs
        GibsonReportDocument reportDocument = new GibsonReportDocument(options, documentMap);
        // Trimming replaces sequence objects. documentMap and indexMap are rewritten to the new
        // keys, and every later lookup by target document depends on that.
        trimOverhangs(sequenceLists, reportDocument, documentMap, indexMap, options.isFivePrime(), options.isThreePrime());

        // Find the ligation pairs
        List<SequenceDocument[]> ligationPairs;
        // With the backbone renderer, every part of the first list is paired only with the first
        // entry of each other list. Otherwise LigationPairFinder builds the pairs.
        if (options.createBackboneRenderer()){
            ligationPairs = makeJunctionPairs(sequenceLists);
        }else{
            ligationPairs = findLigationPairs(sequenceLists);
        }

        // Create the primer descriptions
        List<GibsonPrimerDesigner[]> primerSets = createPrimerSets(ligationPairs, options, usingBackbone);

        appendExtensionWarnings(primerSets, reportDocument);

        // Set the sub folder
        if (options.getSelectedBackboneDocument()) {
            try {
                callback.setSubFolder(options.getFirstInsertTag());
            } catch (DatabaseServiceException e) {
                throw new DocumentOperationException(e);
            }
        }

        // Progress tracking
        CompositeProgressListener progressOverall = new CompositeProgressListener(progressListener, new double[]{0.05, 0.9, 0.05});

        progressOverall.beginSubtask("Preparing and ligating sequences");
        // ligatedProducts has the same order as primerSets. createProducts matches them by index.
        List<SequenceDocument> ligatedProducts = ligateProducts(primerSets, progressOverall);

        progressOverall.beginSubtask("Creating primer");
        createProducts(primerSets, ligatedProducts, documentMap, indexMap, options, reportDocument, progressOverall, callback);

        progressOverall.beginSubtask("Checking for possible misligations");
        checkMisligations(primerSets, options.getBackboneTagFromSelection(), reportDocument);

        // When the operation is rerun from stored options, no new report document is added.
        if(!isSubmit){
            addReportDocument(reportDocument, callback);
        }
    }

    private void appendExtensionWarnings(List<GibsonPrimerDesigner[]> primerSets, GibsonReportDocument reportDocument) {
        for(GibsonPrimerDesigner[] designers : primerSets){
            for(GibsonPrimerDesigner designer : designers){
                CharSequence leftExtension = designer.getExtensionAt(designer.getTargetDocument(), 1);
                CharSequence rightExtension = designer.getExtensionAt(designer.getTargetDocument(), designer.getTargetDocument().getSequenceLength());
                // getExtensionAt at position 1 and at the last base gives the bases each end will
                // gain. A hint is added only if at least one of them is non-empty.
                if(!"".equals(leftExtension) || !"".equals(rightExtension)){
                    reportDocument.addHint("Bases annotated with 'Gibson Primer Extension' have been detected between the primer binding site and the primer extension.<br>" +
                        "These bases will be introduced to the sequence by primer extension (they have been added to the primer).<br>" +
                        "Remove the 'Gibson Primer Extension' annotation if it doesn't have to be appended by primer extension.<br><br>");
                    String documentLink = reportDocument.documentLink(designer.getTargetDocument());
                    if("".equals(leftExtension) == false)
                        reportDocument.addHint("The bases <b>" + leftExtension.toString().toUpperCase() + "</b> will be added to " + documentLink + "<br>");
                    if("".equals(rightExtension) == false)
                        reportDocument.addHint("The bases <b>" + rightExtension.toString().toUpperCase() + "</b> will be added to " + documentLink + "<br>");
                }
            }
        }
    }

    /**
     *
     * @param sequenceListDocuments A List of List of Documents. Each List contains the documents of one assembly.
     *                              e.g. a two part backbone assembly would give [[BB doc],[Part 1, Part 2]],
     *                              a three part assembly [[Part 1],[Part 2],[Part 3]]
     *                              A four part assembly consisting of two assemblies like ABxCD would be
     *                              [[A, B, C, D]]
     * @return List of pairs of reactive ends (documents)
     */
    private List<SequenceDocument[]> makeJunctionPairs(List<List<SequenceDocument>> sequenceListDocuments){

        List<SequenceDocument[]> pairs = new ArrayList<SequenceDocument[]>();

        // Pair every document of the first list with the first document of each other list
        for(SequenceDocument firstDoc : sequenceListDocuments.get(0)) {
            for (List<SequenceDocument> oneListOfDocuments : sequenceListDocuments.subList(1, sequenceListDocuments.size())) {
                pairs.add(new SequenceDocument[]{firstDoc, oneListOfDocuments.get(0)});
            }
        }

        return pairs;
    }

    public static List<SequenceDocument[]> findLigationPairs(List<List<SequenceDocument>> sequenceListDocuments) {
        LigationPairFinder finder = new LigationPairFinder(sequenceListDocuments);
        return finder.find();
    }

    private List<GibsonPrimerDesigner[]> createPrimerSets(List<SequenceDocument[]> ligationPairs, GibsonAssemblyOptions options, boolean isUsingBackbone) throws DocumentOperationException {

        List<GibsonPrimerDesigner[]> primerSets = new ArrayList<GibsonPrimerDesigner[]>();

        for(SequenceDocument[] pair : ligationPairs){

            // There is one designer per fragment of the set, in the same order. Index 0 is treated
            // as the start of the pattern.
            GibsonPrimerDesigner[] primer = new GibsonPrimerDesigner[pair.length];
            for(int i = 0; i < pair.length; i++)
                primer[i] = createPrimers(i, pair, options, isUsingBackbone);

            primerSets.add(primer);

        }

        return primerSets;
    }

    /**
     * Updates the documentMap and indexMap with trimmed sequences and their annotated documents as well as an
     * overview on what trimming was done and on what documents in the list of sequenceLists.
     *
     * @throws DocumentOperationException
     */
    private void trimOverhangs(List<List<SequenceDocument>> sequenceLists, GibsonReportDocument reportDocument,
                               HashMap<SequenceDocument, AnnotatedPluginDocument> documentMap,
                               HashMap<SequenceDocument, Integer> indexMap,
                               boolean isFivePrime, boolean isThreePrime)
            throws DocumentOperationException {

        // The work is done on copies, so the lookups into documentMap and indexMap below still
        // find the original sequences while the keys are being replaced.
        Map<SequenceDocument, AnnotatedPluginDocument> sourceDocuments = new HashMap<SequenceDocument, AnnotatedPluginDocument>(documentMap);
        HashMap<SequenceDocument, Integer> sourceIndexMap = new HashMap<SequenceDocument, Integer>(indexMap);

        // For each sequence list (vector or insert etc.) in the set of sequence lists
        for(List<SequenceDocument> sequenceList : sequenceLists){

            boolean listHasChanged = false;
            List<SequenceDocument> trimmedSequenceList = new ArrayList<SequenceDocument>(); // new set of trimmed (+- filled) sequences
            // Sequences are replaced in this copy while the list is walked. List.set does not
            // change the list's structure, so the for-each loop does not fail.
            trimmedSequenceList.addAll(sequenceList);

            // For each sequence document in that particular sequence list of the sequence lists
            for(SequenceDocument theSequence : trimmedSequenceList){

                boolean isTrimmed = false;
                boolean isFilled = false;
                int fivePrimePosition = 0;
                int threePrimePosition = theSequence.getSequenceLength();
                SequenceDocument originalSequence = theSequence;
                List<SequenceAnnotation> overhangsToKeep = new ArrayList<SequenceAnnotation>();

                // For each overhang annotation of that particular document-sequence
                for(SequenceAnnotation overhang : SequenceUtilities.getAnnotationsOfType(theSequence, "overhang", true)){

                    if(overhang.getNumberOfIntervals() == 1) {
                        SequenceAnnotationInterval interval = overhang.getInterval();
                        SequenceAnnotationInterval.Direction direction = interval.getDirection();

                        // Indices here are 1-based. An overhang counts as being at an end only if
                        // it touches base 1 or the last base.
                        boolean atHomeOfUpstream = interval.getMinimumIndex() == 1;
                        boolean atEndOfDownstream = interval.getMaximumIndex() == theSequence.getSequenceLength();

                        if (direction == SequenceAnnotationInterval.Direction.leftToRight){ // upstream direction
                            if (atHomeOfUpstream){
                                if(isFivePrime){
                                    // drop the overhang's bases
                                    fivePrimePosition = interval.getTo();
                                    isTrimmed = true;
                                }else{
                                    overhangsToKeep.add(overhang);
                                    isFilled = true;
                                }
                            }else if(atEndOfDownstream){
                                if(isThreePrime){
                                    // getFrom()-1 is the last base kept. An overhang from 97 to
                                    // 100 on a sequence of 100 bases keeps bases up to 96.
                                    threePrimePosition = interval.getFrom()-1;
                                    isTrimmed = true;
                                }else{
                                    overhangsToKeep.add(overhang);
                                    isFilled = true;
                                }
                            }
                        }else if(direction == SequenceAnnotationInterval.Direction.rightToLeft){ // downstream direction

                            if (atHomeOfUpstream){
                                if(isThreePrime){
                                    // For a reverse overhang at the start, the cut begins at
                                    // getFrom(). This depends on the 3' setting, not the 5' one.
                                    fivePrimePosition = interval.getFrom();
                                    isTrimmed = true;
                                }else{
                                    overhangsToKeep.add(overhang);
                                    isFilled = true;
                                }
                            }
                            // This is a plain if, not else-if. An overhang that covers the whole
                            // sequence can hit both ends.
                            if (atEndOfDownstream){
                                if(isFivePrime){
                                    // This uses getTo() - 1. For an overhang that ends at the last
                                    // base, the cut is one base earlier than at 275.
                                    threePrimePosition = interval.getTo() - 1;
                                    isTrimmed = true;
                                }else{
                                    overhangsToKeep.add(overhang);
                                    isFilled = true;
                                }
                            }
                        }else{
                            // Only forward or reverse overhangs are accepted. Any other direction
                            // stops the whole operation.
                            throw new DocumentOperationException("Invalid overhang on sequence "
                                    + theSequence.getName() + ". The overhang needs to be in either forward or reverse direction.");
                        }
                    }else{
                        throw new DocumentOperationException("The sequence " + theSequence.getName()
                                + " has an overhang annotation with multiple intervals. Please adjust the overhang so that"
                                + " it only has one interval or remove the annotation.");
                    }
                }

                // Overhangs that are filled up lose their overhang annotation on the copy
                DefaultSequenceDocument tempSeq = SequenceUtilities.createSequenceCopyEditable(theSequence);
                // Overhangs that are kept are filled, so their annotations are taken off the copy.
                // Trimmed overhangs lose their bases instead.
                if (overhangsToKeep.size() > 0){
                    List<SequenceAnnotation> tempAnnotations = tempSeq.getSequenceAnnotations();
                    tempAnnotations.removeAll(overhangsToKeep);
                    tempSeq.setAnnotations(tempAnnotations);
                }

                // if something needs to be changed from the initial document
                if (fivePrimePosition > 0 || threePrimePosition < theSequence.getSequenceLength()){
                    tempSeq = SequenceExtractionUtilities.extractIntervals(tempSeq, new Interval[]{new Interval(fivePrimePosition, threePrimePosition)});
                    tempSeq.setName(theSequence.getName());
                }

                if (isTrimmed || isFilled){
                    listHasChanged = true;
                    // indexOf finds the first equal element. The original object is still in the
                    // list at this point, so its slot is the one replaced.
                    trimmedSequenceList.set(trimmedSequenceList.indexOf(originalSequence), tempSeq);
                    // replace the sequence by the changed copy, keeping its annotated document and index
                    sourceDocuments.put(tempSeq, documentMap.get(originalSequence));
                    sourceDocuments.remove(originalSequence);
                    sourceIndexMap.put(tempSeq, indexMap.get(originalSequence));
                    sourceIndexMap.remove(originalSequence);
                    // to the report
                    reportDocument.addSourceDocument(tempSeq, originalSequence);
                }

                if (isTrimmed){
                    // The 5' text wins whenever isFivePrime is set, even if the trimmed overhang
                    // was a 3' one.
                    String fivePrimeHint = isFivePrime
                            ? " with 5' extensions"
                            : isThreePrime ? " with 3' extensions" : "";

                    reportDocument.addHint(reportDocument.documentLink(originalSequence)
                            + " contains overhangs"
                            + fivePrimeHint
                            + ". The overhanging bases have been removed.<br>");
                }
                if (isFilled){

                    String hint = isFivePrime
                            ? " with 3' extensions"
                            : isThreePrime ? " with 5' extensions" : "";

                    reportDocument.addHint(reportDocument.documentLink(originalSequence)
                            + " contains overhangs"
                            + hint
                            + ". The missing bases have been filled up.<br>");

                }
            }

            if(listHasChanged){
                // Only the first list equal to sequenceList is replaced. The outer for-each stays
                // valid because set does not change the size.
                sequenceLists.set(sequenceLists.indexOf(sequenceList), trimmedSequenceList);
            }
        }

        // Write the updated maps back into the given parameters
        documentMap.clear();
        documentMap.putAll(sourceDocuments);
        indexMap.clear();
        indexMap.putAll(sourceIndexMap);
    }

    private void addReportDocument(GibsonReportDocument reportDocument, OperationCallback callback) throws DocumentOperationException {
        // Operation records are stopped before the report is added, so that the report gets no
        // record of its own.
        callback.stopCreatingOperationRecords();
        reportDocument.buildHtml();
        AnnotatedPluginDocument annotatedReport =
                DocumentUtilities.createAnnotatedPluginDocument(reportDocument);
        callback.addDocument(annotatedReport, false, ProgressListener.EMPTY);
    }

    /**
     * Collect the sequences of the APD objects and put it to a HashMap with the sequence the annotated document
     *
     * @param documents                 Document list of annotated plugin documents from user selection
     * @param annotatedDocuments        The hash map that shall be filled with sequence:document pairs
     * @param indexMap                  The map that shall be filled with sequence:index pairs
     * @return                          One list of sequences per annotated plugin document
     * @throws DocumentOperationException
     */
    private static List<List<SequenceDocument>> collectSequences(
            List<AnnotatedPluginDocument> documents,
            HashMap<SequenceDocument, AnnotatedPluginDocument> annotatedDocuments, HashMap<SequenceDocument, Integer> indexMap)
            throws DocumentOperationException{

        List<List<SequenceDocument>> listOfSequenceLists = new ArrayList<List<SequenceDocument>>();

        for(AnnotatedPluginDocument doc : documents){

            // One list is made per input document. A sequence list document gives several
            // sequences, and each gets its position in that list as its index.
            List<SequenceDocument> sequences = SequenceUtilities.getSequences(new AnnotatedPluginDocument[]{doc}, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
            List<SequenceDocument> tempSequences = new ArrayList<SequenceDocument>();
            tempSequences.addAll(sequences);
            listOfSequenceLists.add(tempSequences);
            for(int i = 0; i < tempSequences.size(); i++) {
                indexMap.put(tempSequences.get(i), i);
                annotatedDocuments.put(tempSequences.get(i), doc);
            }
        }
        return listOfSequenceLists;
    }

    /**
     * To ensure valid input the selected documents need to have certain lengths
     *
     * @param selectedSequenceLists    List of selected sequences documents
     * @param backboneTagFromSelection Min overlap length
     * @throws DocumentOperationException
     */
    private void checkSequenceLengths(List<List<SequenceDocument>> selectedSequenceLists, int backboneTagFromSelection) throws DocumentOperationException {
        // Sequence lists are counted here, not sequences. A single list document holding many
        // sequences is still refused.
        if(selectedSequenceLists.size() < 2){

            throw new DocumentOperationException("Please select at least 2 nucleotide sequences");

        }else{

            for(List<SequenceDocument> sequenceList : selectedSequenceLists){
                for(SequenceDocument sequence : sequenceList){
                    if(sequence.getSequenceLength() < (backboneTagFromSelection*2)){
                        throw new DocumentOperationException(
                                String.format("<html>Sequence \"%s\" is too short for the specified Min Overhang Length.<br><br>",
                                        sequence.getName()) +
                                        "Sequences must be at least twice the specified Min Overhang Length.</html>");
                    }
                }
            }
        }
    }

    /**
     * Ligates primers to get the new products from the input sequences/primer pairs
     *
     * @param primers   Primer designer sets, one per product
     * @param progress  To track progress
     * @return  A list of new product sequences
     * @throws DocumentOperationException
     */
    private List<SequenceDocument> ligateProducts(List<GibsonPrimerDesigner[]> primers, ProgressListener progress) throws DocumentOperationException{

        List<SequenceDocument> listOfProductSequences = new ArrayList<SequenceDocument>();
        CompositeProgressListener progOverall = new CompositeProgressListener(progress, primers.size());

        List<GibsonPrimerDesigner[]> clonedPrimers = new ArrayList<GibsonPrimerDesigner[]>();
        clonedPrimers.addAll(primers);

        // process every primerset - and depending on the number of primers per primerset ligate together the sequences
        for(GibsonPrimerDesigner[] designers : clonedPrimers){

            // The designer array is copied, so the original array in primers is left as it was.
            GibsonPrimerDesigner[] clonedDesigners = designers.clone();

            progOverall.beginSubtask();

            String productName = buildProductName(clonedDesigners);
            StringBuilder description = new StringBuilder().append("Gibson Assembly of ").append(productName);
            SequenceDocument[] fragments = new SequenceDocument[clonedDesigners.length];

            int i = 0;
            for(GibsonPrimerDesigner designer : clonedDesigners){

                fragments[i++] = designer.annotateOverhangs();

                if(designer.isTargetChanged()){

                    description.append(" into ").append(designer.getTargetDocument().getName());

                }
            }

            // The first designer decides whether the product is built around a backbone. That
            // designer is the one whose target was set with the flag in createPrimers.
            listOfProductSequences.add(buildProductDocument(fragments, productName, description.toString(), clonedDesigners[0].isTargetChanged(), progOverall));
        }

        return listOfProductSequences;
    }

    /**
     * Creates a new product sequence document by concatenating the fragments, optionally into the circular
     * backbone given as the first fragment
     *
     * @param primerBindingSites    The fragments to be concatenated
     * @param productName           The name of the new product
     * @param productDescription    The goal description for the new product
     * @param isBackbone            Whether the first fragment is a backbone the others are inserted into
     * @param progressListener      To track progress
     * @return                      The new product document
     * @throws DocumentOperationException
     */
    private static DefaultSequenceDocument buildProductDocument(SequenceDocument[] primerBindingSites, String productName,
                               String productDescription, Boolean isBackbone, ProgressListener progressListener)
            throws DocumentOperationException {

        List<SequenceAnnotation> resultingAnnotations = new ArrayList<SequenceAnnotation>();
        int originIndex = 0;
        // The origin is taken into account only when the backbone has exactly one origin
        // annotation. Otherwise the inserted region is placed as if the origin were at index 0.
        if(isBackbone) {

            List<SequenceAnnotation> origin = SequenceUtilities.getAnnotationsOfType(primerBindingSites[0], "origin", false);
            if(origin.size() == 1){
                originIndex = origin.get(0).getInterval().getMinimumIndex() - 1;
            }

        }
        DefaultSequenceDocument newSequenceDocument =
                SequenceConcatenator.concatenate(primerBindingSites, isBackbone, (isBackbone ? 0 : -1), progressListener);

        String annotationName = productName;

        if(isBackbone) {

            annotationName += " ligated into " + primerBindingSites[0].getName();

        }

        newSequenceDocument.setName(annotationName);
        newSequenceDocument.setDescription(productDescription);
        resultingAnnotations.addAll(newSequenceDocument.getSequenceAnnotations());

        if(isBackbone) {

            SequenceAnnotationInterval fragmentLocation =
                    new SequenceAnnotationInterval(primerBindingSites[0].getSequenceLength() + 1 - originIndex, newSequenceDocument.getSequenceLength() - originIndex);
            resultingAnnotations.add(new SequenceAnnotation(productName, "Inserted sequence", new SequenceAnnotationInterval[] { fragmentLocation }));

        }

        // Annotations of type "Concatenated sequence" made by the concatenation are removed, and
        // the product gets the single "Inserted sequence" annotation instead.
        resultingAnnotations.removeAll(SequenceUtilities.getAnnotationsOfType(resultingAnnotations, "Concatenated sequence"));
        newSequenceDocument.setAnnotations(resultingAnnotations);

        return newSequenceDocument;
    }

    /**
     * Processing product+primerdesigners to product fragments with annotations which shall be added to the
     * AnnotatedPluginDocuments
     * @param primers    Primer designer sets, one per ligated product
     * @param ligatedProducts    List with ligated products
     * @param documentMap     map with sequence:document pairs
     * @param indexMap     map with sequence:index pairs
     * @param options   The users assembly optons
     * @param reportDocument    The report document
     * @param progress  To track progress
     * @param callback  To save product document fragments
     * @throws DocumentOperationException
     */
    private void createProducts(List<GibsonPrimerDesigner[]> primers, List<SequenceDocument> ligatedProducts,
                                HashMap<SequenceDocument, AnnotatedPluginDocument> documentMap, HashMap<SequenceDocument, Integer> indexMap,
                                GibsonAssemblyOptions options, GibsonReportDocument reportDocument, CompositeProgressListener progress,
                                OperationCallback callback) throws DocumentOperationException {

        CompositeProgressListener progressProductCreation = new CompositeProgressListener(progress, ligatedProducts.size());

        for(int i = 0; i < ligatedProducts.size(); i++) {

            progressProductCreation.beginSubtask("Product " + (i+1) + " of " + ligatedProducts.size());
            if(progressProductCreation.isCanceled()){
                throw new DocumentOperationException("The operation has been canceled.");
            }
            processProduct(ligatedProducts.get(i), primers.get(i), documentMap, indexMap, options, reportDocument, progressProductCreation, callback);

        }

    }

    /**
     * Processes one product to its final result
     *
     * @param ligatedProduct        The product where primer information shall be added
     * @param designers             The primers and their resulting primer pairs
     * @param documentMap           map with sequence:document pairs
     * @param indexMap              map with sequence:index pairs
     * @param options               The users assembly options
     * @param reportDocument        the report document with the fragments and source document names
     * @param progressCreation      To track progress
     * @param callback              To save document fragments
     * @throws DocumentOperationException
     */
    private void processProduct(SequenceDocument ligatedProduct, GibsonPrimerDesigner[] designers,
                                HashMap<SequenceDocument, AnnotatedPluginDocument> documentMap,
                                HashMap<SequenceDocument, Integer> indexMap, GibsonAssemblyOptions options,
                                GibsonReportDocument reportDocument, CompositeProgressListener progressCreation, OperationCallback callback)
            throws DocumentOperationException{

        CompositeProgressListener progressProduct = new CompositeProgressListener(progressCreation, new double[]{0.9, 0.1});

        progressProduct.beginSubtask();
        List<SequenceAnnotation> annotations =
                mapPrimerAnnotations(ligatedProduct, designers, reportDocument, progressProduct);

        progressProduct.beginSubtask();
        List<SequenceAnnotation> existingAnnotations = ligatedProduct.getSequenceAnnotations();
        existingAnnotations.addAll(annotations);
        // This cast depends on buildProductDocument always returning a DefaultSequenceDocument.
        SequenceDocumentWithEditableAnnotations sequenceDocumentWithEditableAnnotations = (SequenceDocumentWithEditableAnnotations) ligatedProduct;
        sequenceDocumentWithEditableAnnotations.setAnnotations(existingAnnotations);

        boolean savePrimers = options.isSavePrimers();

        if(savePrimers){

            ExtractionFromPrimerAnnotation extractPrimerAnnotation = new ExtractionFromPrimerAnnotation();
            // When no sequence lists are wanted, an empty immutable list is used. It is never
            // added to, because each primer then goes straight to the callback.
            List<NucleotideSequenceDocument> primerSequences = options.hasSequenceLists() ? new ArrayList<NucleotideSequenceDocument>() : Collections.<NucleotideSequenceDocument>emptyList();

            for(SequenceAnnotation annotation : annotations){

                DefaultSequenceDocument sequence =
                        SequenceExtractionUtilities.extractIntervals(
                                ligatedProduct, new SequenceAnnotationInterval[]{annotation.getInterval()});
                DefaultSequenceDocument nucSeq = extractPrimerAnnotation.createPrimerDocument(sequence, annotation, null, false);

                if(options.hasSequenceLists()){
                    primerSequences.add((NucleotideSequenceDocument) nucSeq);
                }else{
                    callback.addDocument(nucSeq, true, ProgressListener.EMPTY);
                }
            }

            if(!primerSequences.isEmpty()){
                DefaultSequenceListDocument sequenceListDocument = DefaultSequenceListDocument.forNucleotideSequences(primerSequences);
                sequenceListDocument.setName(ligatedProduct.getName() + " - primers");
                callback.addDocument(sequenceListDocument, true, ProgressListener.EMPTY);
            }

        }

        // This must run after the annotations are set, so that the stored product carries the
        // primer sites.
        AnnotatedPluginDocument resultDocument = addProductDocument(Arrays.asList(designers), (DefaultSequenceDocument) sequenceDocumentWithEditableAnnotations, options, documentMap, indexMap, callback);

        reportDocument.addFragments(sequenceDocumentWithEditableAnnotations, resultDocument, Arrays.asList(designers));

    }

    /**
     * Designs the primers and maps their binding sites onto the assembled product.
     *
     * @param ligatedProduct        The sequence document of type SequenceDocumentWithEditableAnnotations with
     *                              annotations
     * @param designers             The primer designers
     * @param reportDocument        The report document that shall be updated
     * @param progress              To track progress
     * @return                      The annotations for the primer binding sites
     * @throws DocumentOperationException
     */
    private static List<SequenceAnnotation> mapPrimerAnnotations(SequenceDocument ligatedProduct,
                                                                 GibsonPrimerDesigner[] designers,
                                                                 GibsonReportDocument reportDocument,
                                                                 ProgressListener progress)
            throws DocumentOperationException {

        CompositeProgressListener progressMapping = new CompositeProgressListener(progress, designers.length+2);

        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();

        for(GibsonPrimerDesigner primerDesigner : designers){

            progressMapping.beginSubtask();
            // Designers whose target was changed get no primers. The same check keeps their names
            // out of the product name in buildProductName.
            if(primerDesigner.isTargetChanged()){
                continue;
            }
            primerDesigner.design(progressMapping);
            // When a design fails, the fragment gets no primer annotations and no error is raised.
            if(!primerDesigner.designSucceeded){
                continue;
            }
            SequenceAnnotation fwdAnnotation = primerDesigner.getForwardPrimer();
            SequenceAnnotation revAnnotation = primerDesigner.getReversePrimer();

            String documentName = primerDesigner.getTargetDocument().getName();
            List<SequenceAnnotationInterval> fwdIntervals =
                    mapPrimerBindingSite(ligatedProduct, primerDesigner.getForwardPrimerSequence(), true, documentName + " (fwd)", reportDocument);
            if (fwdIntervals != null){
                fwdAnnotation.setIntervals(fwdIntervals);
                annotations.add(fwdAnnotation);
            }
            List<SequenceAnnotationInterval> revIntervals =
                    mapPrimerBindingSite(ligatedProduct, SequenceUtilities.reverseComplement(primerDesigner.getReversePrimerSequence()), false, documentName + " (rev)", reportDocument);
            if (revIntervals != null){
                revAnnotation.setIntervals(revIntervals);
                annotations.add(revAnnotation);
            }
        }
        return annotations;
    }

    /**
     *
     * To find a primer binding site on the ligated product we need to consider the circularity of the plasmid.
     *
     * @param ligatedProduct    The ligated product
     * @param primerBindingSite Primer binding segment
     * @param isForwardPrimer   Should we process a forward primer?
     * @param primerName        Primer name for error message (report in outer method)
     * @param reportDocument        To inform user about failed mapping
     * @return                  The binding site interval, or null if the primer binds at multiple locations
     */
    private static List<SequenceAnnotationInterval> mapPrimerBindingSite(SequenceDocument ligatedProduct,
                                              CharSequence primerBindingSite,
                                              boolean isForwardPrimer,
                                              String primerName, GibsonReportDocument reportDocument)
            throws DocumentOperationException {

        // The result is 0-based, so + 1 makes it the 1-based index used by annotation intervals.
        // An ambiguous result of -1 becomes 0.
        int rawBindingPosition =
                findBindingPosition(new DefaultNucleotideSequence("", "", SequenceUtilities.asDna(ligatedProduct.getCharSequence()), null), primerBindingSite, primerName) + 1;
        if (rawBindingPosition == 0) {
            reportDocument.addHint(primerName + " can bind at multiple locations and can't be correctly mapped to the product. Please check manually:<br>Primer binding site: " + primerBindingSite + "<br>");
            return null;
        }
        int endPosition = rawBindingPosition + primerBindingSite.length() - 1;

        SequenceAnnotationInterval interval;
        if (isForwardPrimer) {

            interval = new SequenceAnnotationInterval(rawBindingPosition, endPosition);

        } else {

            // Reverse primers get a reversed interval (end before start), so the annotation points
            // right to left.
            interval = new SequenceAnnotationInterval(endPosition, rawBindingPosition);

        }
        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
        intervals.add(interval);
        return intervals;
    }

    private static int findBindingPosition(SequenceDocument ligatedProduct, CharSequence primerBindingSite, String primerName)
            throws DocumentOperationException {

        int counter = 0;
        int lastPosition = -1;
        int i = 0;

        String ligatedProductString = ligatedProduct.getSequenceString().toUpperCase();
        String primerBindingSiteString = primerBindingSite.toString().toUpperCase();

        // find multiple occurrences
        while (i != -1) {
            // Searching from lastPosition + 1 lets overlapping matches be counted too. "AA" in
            // "AAA" counts twice.
            i = ligatedProductString.indexOf(primerBindingSiteString, lastPosition + 1);
            if (i != -1) {
                lastPosition = i;
                counter++;
            }
        }

        // deal with circularity
        if (counter < 1 && ligatedProduct.isCircular()) {

            String temp = ligatedProductString + ligatedProductString;
            lastPosition = temp.indexOf(primerBindingSiteString);
            if(lastPosition != -1) {
                if(lastPosition >= ligatedProduct.getSequenceLength()){
                    return lastPosition - ligatedProduct.getSequenceLength();
                }else{
                    return lastPosition;
                }
            }

        }

        // for more occurrences we do not have unambiguous interval origin points
        if (counter == 1) {

            return lastPosition;

        } else if (counter > 1) {

            // -1 means ambiguous. The caller adds 1 and takes 0 as "multiple locations", so this
            // return value and that + 1 have to stay paired.
            return -1;

        } else {

            // No match at all, not even across the origin of a circular product, is treated as an
            // internal error and stops the operation.
            throw new DocumentOperationException("Something went wrong during the operation. " + primerName
                    + " could not be mapped to the product. Please contact support.");

        }
    }

    /**
     * Creates the primer designer for one fragment of a ligation set
     * @param index      Index of the fragment in the set
     * @param pair       The fragments of the ligation set
     * @param options    The users assembly options
     * @param isUsingBackbone    Whether the first fragment is a backbone closing the circle
     * @return   New Gibson Primer Designer
     */
    private static GibsonPrimerDesigner createPrimers(int index, SequenceDocument[] pair, GibsonAssemblyOptions options, boolean isUsingBackbone) throws DocumentOperationException {

        GibsonPrimerDesigner designer = new GibsonPrimerDesigner(options);

        boolean startsPattern = index == 0;
        boolean endsPattern = index == pair.length - 1;

        if (isUsingBackbone) {

            if(startsPattern) {

                // The backbone is joined to the last part on its left and to the next part on its
                // right, which closes the circle.
                designer.setLeftDocument(pair[pair.length-1]);
                designer.setTargetDocument(pair[0], true);
                designer.setRightDocument(pair[1]);

            } else if (endsPattern) {

                // The flag is true only when the set holds just the backbone and one part, so the
                // left neighbour is the backbone.
                designer.setLeftDocument(pair[index-1], pair.length==2);
                designer.setTargetDocument(pair[index]);
                designer.setRightDocument(pair[0], true);

            } else {

                designer.setLeftDocument(pair[index-1], index==1);
                designer.setTargetDocument(pair[index]);
                designer.setRightDocument(pair[index+1]);

            }

        } else {

            if(startsPattern) {

                designer.setTargetDocument(pair[index]);
                designer.setRightDocument(pair[index+1]);

            } else if (endsPattern) {

                designer.setLeftDocument(pair[index-1]);
                designer.setTargetDocument(pair[index]);

            } else {

                designer.setLeftDocument(pair[index-1]);
                designer.setTargetDocument(pair[index]);
                designer.setRightDocument(pair[index+1]);

            }

        }

        return designer;
    }

    /**
     * Joins the names of all input documents to one name
     * @param primerDesigners   List with primer designers
     * @return                  Product name
     */
    private String buildProductName(GibsonPrimerDesigner[] primerDesigners) {

        StringBuilder productNameBuilder = new StringBuilder();

        boolean first = true;
        for (int i = 0; i < primerDesigners.length; i++) {

            GibsonPrimerDesigner designer = primerDesigners[i];

            // The separator is written before every designer once a name has been added. This
            // includes skipped designers, so a skipped one in the middle leaves a doubled " - ".
            if (!first) {
                productNameBuilder.append(" - ");
            }

            if (!designer.isTargetChanged()) {
                productNameBuilder.append(designer.getTargetDocument().getName());
                first = false;
            }

        }
        return productNameBuilder.toString();
    }

    public static void checkMisligations(List<GibsonPrimerDesigner[]> primerSets, int minOverlapLength, GibsonReportDocument reportDocument) {
        List<SequenceDocument[]> misligations = buildJunctionPairs(primerSets);
        for (SequenceDocument[] pair : misligations) {
            // A pair is reported when its overlap is more than half the minimum overlap length.
            // For a minimum of 20 an overlap of 11 or more bases triggers a warning. Integer
            // division rounds odd minimums down, so 21 also needs 11.
            if (overlapLength(pair[0], pair[1], minOverlapLength) > minOverlapLength / 2) {
                reportDocument.addLigationWarning(pair);
            }
        }
    }

    // Collects the fragment pairs, in both orientations, that are not meant to be joined
    private static List<SequenceDocument[]> buildJunctionPairs(List<GibsonPrimerDesigner[]> primerSets) {
        List<SequenceDocument[]> mismatchedPairs = new ArrayList<SequenceDocument[]>();
        for (GibsonPrimerDesigner[] primers : primerSets) {
            List<GibsonPrimerDesigner> sortedPrimers = new ArrayList<GibsonPrimerDesigner>();
            sortedPrimers.addAll(Arrays.asList(primers));
            for (int i = 0; i < sortedPrimers.size() - 1; i++) {
                for (int j = i + 1; j < sortedPrimers.size(); j++) {
                    if (j > i + 1) {
                        mismatchedPairs.add(new SequenceDocument[]{sortedPrimers.get(i).getTargetDocument(), sortedPrimers.get(j).getTargetDocument()});
                    }
                    mismatchedPairs.add(new SequenceDocument[]{sortedPrimers.get(i).getTargetDocument(), SequenceExtractionUtilities.reverseComplement(sortedPrimers.get(j).getTargetDocument())});
                    mismatchedPairs.add(new SequenceDocument[]{SequenceExtractionUtilities.reverseComplement(sortedPrimers.get(i).getTargetDocument()), sortedPrimers.get(j).getTargetDocument()});
                    // The first and last fragment of a set are left out here, so a set of two
                    // fragments gets only the two mixed-strand pairs.
                    if (i != 0 || j != sortedPrimers.size() - 1) {
                        mismatchedPairs.add(new SequenceDocument[]{SequenceExtractionUtilities.reverseComplement(sortedPrimers.get(i).getTargetDocument()), SequenceExtractionUtilities.reverseComplement(sortedPrimers.get(j).getTargetDocument())});
                    }
                }
            }
        }
        return mismatchedPairs;
    }

    private static int overlapLength(SequenceDocument fragment1, SequenceDocument fragment2, int minOverlap) {

        if (fragment1 == null) {

            return 0;

        } else if (fragment2 == null) {

            return 0;

        } else {

            // Compare the end of the first fragment with the start of the second one
            int compareLength = fragment1.getSequenceLength() < fragment2.getSequenceLength() ? fragment1.getSequenceLength() : fragment2.getSequenceLength();
            // compareLength is the shorter of the two lengths, so each subSequence stays in range.
            // minOverlap has to be no larger than fragment1 or fragment2, or the slices below run
            // out of range. checkSequenceLengths only checks the input sequences, and for them it
            // requires twice the overlap length.
            SequenceCharSequence fragment1Start = fragment1.getCharSequence().subSequence(fragment1.getSequenceLength() - compareLength, fragment1.getSequenceLength());
            // This slice is taken from fragment1 as well, so the search below looks for
            // fragment1's last minOverlap bases inside fragment2's first compareLength bases. With
            // compareLength 40 and minOverlap 20, a hit at index 5 gives fragment1EndFull the
            // length 25.
            SequenceCharSequence fragment2MinStart = fragment1.getCharSequence().subSequence(fragment1.getSequenceLength() - minOverlap, fragment1.getSequenceLength());
            SequenceCharSequence fragment1End = fragment2.getCharSequence().subSequence(0, compareLength);
            SequenceCharSequence fragment2MinEnd = fragment2.getCharSequence().subSequence(0, minOverlap);

            // A return of 0 means no overlap at all. checkMisligations then never counts the pair,
            // because 0 is never greater than half the minimum.
            if (fragment1End.indexOf(fragment2MinStart) == -1)
                return 0;
            SequenceCharSequence fragment1EndFull = fragment1End.subSequence(0, fragment1End.indexOf(fragment2MinStart) + fragment2MinStart.length());

            if (fragment1Start.indexOf(fragment2MinEnd) == -1)
                return 0;
            int minIndex = 0;
            // This moves to the last match of fragment2's first minOverlap bases in fragment1's
            // tail. After the first cut the match sits at index 0, so later searches start at
            // index 1. The loop stops once no later match is left.
            while (fragment1Start.indexOf(fragment2MinEnd, minIndex) != -1) {
                fragment1Start = fragment1Start.subSequence(fragment1Start.indexOf(fragment2MinEnd, minIndex), fragment1Start.length());
                minIndex = 1;
            }

            // The case of the letters is ignored. A warning is only possible when the overlap
            // found from each side is the same string.
            if (fragment1EndFull.equalsIgnoreCase(fragment1Start)) {

                return fragment1EndFull.length();

            } else {

                return 0;

            }
        }
    }

    private List<SequenceDocument> getDocuments(GibsonPrimerDesigner[] designers) {
        List<SequenceDocument> documents = new ArrayList<SequenceDocument>();
        for(GibsonPrimerDesigner pd : designers){
            documents.add(pd.getTargetDocument());
        }
        return documents;
    }

    private List<AnnotatedPluginDocument> getAnnotatedDocuments(GibsonPrimerDesigner[] designers, HashMap<SequenceDocument, AnnotatedPluginDocument> documentMap) throws DocumentOperationException {

        List<AnnotatedPluginDocument> annotatedDocuments = new ArrayList<AnnotatedPluginDocument>();
        for(GibsonPrimerDesigner pd : designers){
            // Every target must have an annotated document. Otherwise the product cannot be linked
            // to its inputs.
            if(documentMap.get(pd.getTargetDocument()) == null){
                throw new DocumentOperationException(pd.getTargetDocument().getName() + " was not found in any of the APDs");
            }
            annotatedDocuments.add(documentMap.get(pd.getTargetDocument()));
        }

        return annotatedDocuments;
    }


    /**
     * Adds the assembled product and links it to its input documents with the options needed to redo the assembly.
     *
     * @param primerDesigners   The primer designers of the product's fragments
     * @param product           The product sequence document
     * @param options           The assembly options
     * @param documentMap       HashMap with sequences as keys and annotated documents as values
     * @param indexMap          HashMap with sequences as keys and their order as values
     * @param callback          For saving the product document
     * @return                  The added product document
     * @throws DocumentOperationException    If a fragment has no annotated document
     */
    private AnnotatedPluginDocument addProductDocument(List<GibsonPrimerDesigner> primerDesigners, DefaultSequenceDocument product, GibsonAssemblyOptions options, HashMap<SequenceDocument,
            AnnotatedPluginDocument> documentMap, HashMap<SequenceDocument, Integer> indexMap, OperationCallback callback) throws DocumentOperationException {

        List<AnnotatedPluginDocument> annotatedDocuments =
                getAnnotatedDocuments(primerDesigners.toArray(new GibsonPrimerDesigner[primerDesigners.size()]), documentMap);
        // The inputs are linked with options that can redo the assembly later. Those options are
        // read back through getOptions(Element, ...).
        callback.setOptionsForActivelyLinkedDescendants(
                serializeOptions(options,
                        annotatedDocuments,
                        getDocuments(primerDesigners.toArray(new GibsonPrimerDesigner[primerDesigners.size()])),
                        documentMap, indexMap),
                annotatedDocuments, Collections.<AnnotatedPluginDocument>emptyList());
        AnnotatedPluginDocument newDoc = callback.addDocument(product, true, ProgressListener.EMPTY);
        return newDoc;

    }

    private Element serializeOptions(Options options, List<AnnotatedPluginDocument> inputDocs, List<SequenceDocument> annotatedSequences,
                                     HashMap<SequenceDocument, AnnotatedPluginDocument> documentMap, HashMap<SequenceDocument, Integer> indexMap ){
        // Plain assembly options are wrapped together with the sequence maps, so that a later run
        // can rebuild the same inputs without collecting them again.
        if(options instanceof GibsonAssemblyOptions){
            ReconstitutedGibsonOptions reconstitutedGibsonOptions = new ReconstitutedGibsonOptions((GibsonAssemblyOptions) options, inputDocs, annotatedSequences, documentMap, indexMap);
            return reconstitutedGibsonOptions.toXML();
        }else{
            return options.toXML();
        }
    }

    @Override
    public Options getOptions(Element optionsXML, List<AnnotatedPluginDocument> alignmentDocuments, List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        try{
            return new ReconstitutedGibsonOptions(optionsXML);
        } catch (XMLSerializationException e) {
            throw new DocumentOperationException(e);
        }
    }
}
