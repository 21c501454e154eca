/*
 * Holds one or more phylogenetic trees together with the sequence alignment they were built from,
 * and keeps the trees' taxon names in step with the alignment's sequence names. The constructors
 * resolve or build the alignment first, then check that the tree taxa match the sequences.
 * updateTrees renames tree taxa to the current sequences and records the revisions of referenced
 * documents. updateNexusSource then regenerates the Nexus text, which is what gets exported and
 * persisted to XML. taxonNames tracks the current name for each sequence index, and
 * savedTaxonNames is a snapshot of the names that the last generated Nexus text used; fromXML
 * restores both lists from that text plus the stored alignment.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.ExportableDocument;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.types.EditableSameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.documents.types.PhylogenyDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import jebl.evolution.distances.BasicDistanceMatrix;
import jebl.evolution.distances.DistanceMatrix;
import jebl.evolution.io.NexusExporter;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.RootedTree;
import jebl.evolution.trees.Tree;
import jebl.evolution.trees.Utils;

import org.jdom.Element;

/**
 * A sequence alignment whose sequences must correspond one to one, by index, with the taxa of
 * every tree; sequences can be renamed or reordered but not added or removed.
 */
public class DefaultPhylogenyDocument extends PhylogenyDocument implements ExportableDocument, EditableSameTaxaTreesDocument {

    /**
     * Attribute key on the first tree whose value, when present, is a jebl DistanceMatrix written
     * into the Nexus text ahead of the trees.
     */
    public static final String KEY_NEXUS_TREE_DISTANCE_MATRIX = "&DistanceMatrix";
    
    /**
     * Written to XML only when true and read back as true only if the allTreesAreWritable element
     * has the text "true".
     */
    private boolean allTreesWritable;

    /**
     * Preference holding the largest taxon count for which toHTML draws a single tree as text; 50
     * is stored as the default on first use.
     */
    private static final String maximumNodesPreferenceKey = "maximumNodesToDisplayInTreeTextView";
    @SuppressWarnings({"ConstantConditions"})
    private static final Preferences preferences = Preferences.userRoot().
            node("com").node("nordedex").node("geneious").node("userEditablePreferences");

    /**
     * The list of trees.
     */
    private List<? extends Tree> trees = new ArrayList<Tree>(0);


    /**
     * Free description text, returned by getDescription and persisted as the summary element.
     */
    private String summary;

    /**
     * The taxon names that were used to construct nexusSource.
     */
    private List<String> savedTaxonNames = null;

    /**
     * Current tree taxon name for each sequence index, kept in the same order as the sequences so
     * that entry i is the taxon renamed when sequence i changes.
     */
    private List<String> taxonNames;

    /**
     * Generated or imported Nexus text for the trees; export and toXML both need it to be
     * non-null.
     */
    private ImportedFileOriginalText nexusSource = null;

    public static final String KEY_DOCUMENT_SIZE = "document_size";
    public static final String KEY_SEQUENCE_RESIDUES = "sequence_residues";

    /**
     * One entry per referenced sequence: the revision of the referenced document last seen, or
     * null when there is no external document. The list only grows.
     */
    private List<Integer> referencedRevisions = null;

    public DefaultPhylogenyDocument() {
        super();
    }

    /**
     * Restores all state from an element produced by toXML.
     */
    public DefaultPhylogenyDocument(Element element) throws XMLSerializationException {
        super();
        fromXML(element);
    }

    /**
     *
     * @param trees A list of trees
     * @param sequences The aligned sequences. May be null if alignmentAnnotatedDoc is not.
     * @param summaryName The summary name of the alignment
     * @param description A description string
     * @param alignmentAnnotatedDoc The document for the AlignmentDocument (which will be used to synchronize
     * sequences). May be null if "sequences" are given.
     * @param usingTreeOrder If the taxa in the trees have numeric IDs corresponding to the indices of the input
     * sequences.
     */
    public DefaultPhylogenyDocument(List<? extends Tree> trees, List<Sequence> sequences, String summaryName,
                                    String description, AnnotatedPluginDocument alignmentAnnotatedDoc, boolean usingTreeOrder) {
        // Delegates with allTreesWritable set to false.
        this(trees, sequences, summaryName, description, alignmentAnnotatedDoc, usingTreeOrder, false);
    }

    /**
     *
     * @param trees A list of trees
     * @param sequences The aligned sequences. May be null if alignmentAnnotatedDoc is not.
     * @param summaryName The summary name of the alignment
     * @param description A description string
     * @param alignmentAnnotatedDoc The document for the AlignmentDocument (which will be used to synchronize
     * sequences). May be null if "sequences" are given.
     * @param usingTreeOrder If the taxa in the trees have numeric IDs corresponding to the indices of the input
     * sequences.
     * @param allTreesWritable If users should be able to edit all the trees
     */
    public DefaultPhylogenyDocument(List<? extends Tree> trees, List<Sequence> sequences, String summaryName,
                                    String description, AnnotatedPluginDocument alignmentAnnotatedDoc,
                                    boolean usingTreeOrder, boolean allTreesWritable) {
        // The alignment must exist before the superclass is built, so a static helper resolves it;
        // an invalid alignment argument throws here, before the empty-tree check below runs.
        super(getOrCreateAlignment(sequences, alignmentAnnotatedDoc));
        this.allTreesWritable = allTreesWritable;
        setName(summaryName);
        setCreationDate(new Date());
        if(trees == null || trees.isEmpty()) {
            throw new IllegalArgumentException("Trees may not be null or empty: " +trees);
        }
        DistanceMatrix matrix = null;
        summary = description;
        taxonNames = new ArrayList<String>();
        savedTaxonNames = new ArrayList<String>();

        // With numeric taxon ids, the names are "1".."n" in sequence order; for example, three
        // sequences give "1", "2", "3". They are not checked against the tree here.
        if(usingTreeOrder) {
            for(int i=1; i<=getNumberOfSequences(); i++) {
                taxonNames.add(""+i);
                savedTaxonNames.add(""+i);
            }
        } else {
            // Only the first tree is compared with the sequences; updateTrees later asserts that
            // every tree shares that taxon set.
            Set<String> existingTaxonNames = getTaxonNames(trees.get(0));
            List<String> sequenceNames = getSequenceNames(getSequences());
            Set<String> missingSequences = new HashSet<String>();
            for(String name : sequenceNames) {
                taxonNames.add(name);
                savedTaxonNames.add(name);
                if(!existingTaxonNames.contains(name)) {
                    missingSequences.add(name);
                }
            }
            // A count mismatch gets its own message; otherwise up to 20 unmatched names from each
            // side are listed. For example, sequences A, B, C against taxa A, B, D give
            // missingSequences {C} and missingTaxa {D}.
            if(!missingSequences.isEmpty()) {
                if(existingTaxonNames.size() != sequenceNames.size()) {
                    throw new IllegalArgumentException("Number of taxa in tree did not match number of sequences in alignment");
                }
                Set<String> missingTaxa = new HashSet<String>(existingTaxonNames);
                missingTaxa.removeAll(sequenceNames);
                assert(missingTaxa.size() == missingSequences.size());
                throw new IllegalArgumentException("Taxa in sequences and trees did not match.\nSequence names contained: " + formatNameList(missingSequences) + "\nTaxa contained: " + formatNameList(missingTaxa));
            }
        }
        // Order matters: updateTrees renames the taxa and syncs revisions before updateNexusSource
        // serialises the trees and snapshots the names.
        updateTrees(trees, false);
        updateNexusSource(false);
    }

    /**
     * Lists at most the first 20 names in the collection's iteration order, which is arbitrary for
     * the hash sets passed here.
     */
    private static String formatNameList(Collection<String> names) {
        return StringUtilities.join(", ", new ArrayList<String>(names).subList(0, Math.min(20, names.size())));
    }

    /**
     * Collects the distinct taxon names of a single tree.
     */
    private Set<String> getTaxonNames(Tree tree) {
        Set<String> names = new HashSet<String>();
        for(Taxon taxon : tree.getTaxa()) {
            names.add(taxon.getName());
        }
        return names;
    }

    /**
     * Sequence names in alignment order, duplicates kept.
     */
    private List<String> getSequenceNames(List<SequenceDocument> sequences) {
        List<String> sequenceNames = new ArrayList<String>();
        for(SequenceDocument seq : sequences) {
            sequenceNames.add(seq.getName());
        }
        return sequenceNames;
    }

    private static String formatTaxa(Collection<Taxon> taxa) {
        List<String> names = new ArrayList<String>();
        for(Taxon taxon : taxa) {
            names.add(taxon.getName());
        }
        return StringUtilities.join(", ", taxa);
    }

    /**
     * A loaded alignment document wins. If the document is given but is not an alignment, the
     * method falls back to the raw sequences, and it throws only if those are also null. Each raw
     * sequence becomes a sequence document named after its taxon, with its string kept unchanged.
     */
    private static SequenceAlignmentDocument getOrCreateAlignment(final List<Sequence> sequences, final AnnotatedPluginDocument alignmentAnnotatedDoc) {
        if(alignmentAnnotatedDoc != null) {
            PluginDocument alignmentDoc = alignmentAnnotatedDoc.getDocumentOrNull();
            if(DocumentType.isAlignment(alignmentDoc)) {
                return (SequenceAlignmentDocument) alignmentDoc;
            } else if(sequences == null) {
                throw new IllegalArgumentException("Could not load alignment document for phylogeny document");
            }
        } else if(sequences == null) {
            throw new IllegalArgumentException("Either inAlignedSequences or alignmentDoc must be non-null to construct a DefaultPhylogenyDocument");
        }

        List<SequenceDocument> seqDocs = new ArrayList<SequenceDocument>();
        for(Sequence sequence : sequences) {
            seqDocs.add(SequenceUtilities.createSequenceDocument(sequence.getSequenceType(), sequence.getTaxon().getName(), null, sequence.getString(), new Date()));
        }
        return new DefaultAlignmentDocument(seqDocs.toArray(new SequenceDocument[seqDocs.size()]), null, null, "");
    }

    /**
     * Sets the nexus source
     *
     * @param treeSource The nexus source text
     * @param blockEndOffset The block end offset, or -1
     */
    public void setNexusSource(String treeSource, int blockEndOffset) {
        // Stored in the "nexus" format; updateNexusSource passes -1 because its text is generated
        // rather than read from a file.
        this.nexusSource = ImportedFileOriginalText.Factory.create("nexus", treeSource, blockEndOffset);
    }

    /**
     * Returns the list of trees, synchronized with the underlying nexus source.
     *
     * @see com.nordedex.geneious.publicapi.documents.types.PhylogenyDocument#getTrees()
     */
    public List<? extends Tree> getTrees() {
        // Each call re-syncs: trees are renamed to match any renamed sequences, which can also
        // drop the distance matrix.
        return getSyncedTrees(false);
    }

    /**
     * Returns the same list instance after syncing, not a copy.
     */
    private List<? extends Tree> getSyncedTrees(boolean skipDistanceMatrixCreation) {
        updateTrees(trees, skipDistanceMatrixCreation);
        return trees;
    }

    public boolean areAllTreesWritable() {
        return allTreesWritable;
    }

    /**
     * For each sequence index i, compares the taxon named taxonNames[i] with sequence i's taxon by
     * both name and attributes, and renames it in every tree if they differ. If any taxon changed,
     * the Nexus text is regenerated with skip set to true. That call runs this method again, and
     * the second pass finds nothing to rename, so the recursion stops.
     */
    private void renameTaxaToSequences(boolean skipDistanceMatrixCreation) {
        if(trees == null) {
            return;
        }
        // Fewer sequences than names is tolerated, since only sequence indices are visited; more
        // sequences cannot be mapped to a taxon.
        if(getNumberOfSequences() > taxonNames.size()) {
            throw new IllegalStateException("Phylogeny has more sequences than taxa in tree, adding and removing sequences is not supported");
        }

        boolean anyChanged = false;
        for(int i=0; i<getNumberOfSequences(); i++) {
            Taxon oldTaxon = Taxon.getTaxon(taxonNames.get(i));
            // A taxon missing from the first tree stops the whole rename silently when assertions
            // are off, leaving later indices untouched.
            if(trees.get(0).getNode(oldTaxon) == null) {
                assert(false);
                return;
            }
            Taxon newTaxon = getSequenceAsJeblSequence(i).getTaxon();
            if(!oldTaxon.getName().equals(newTaxon.getName()) || !oldTaxon.getAttributeMap().equals(newTaxon.getAttributeMap())) {
                for(Tree tree : trees) {
                    if(tree != null) {
                        tree.renameTaxa(oldTaxon, newTaxon);
                        taxonNames.set(i, newTaxon.getName());
                        anyChanged = true;
                    }
                }
            }
        }
        if(anyChanged) {
            // Renamed taxa no longer match the matrix, and toNexus would reject it. Callers that
            // pass skip have already updated the matrix themselves, as setSequenceName does.
            if(!skipDistanceMatrixCreation) {
                removeDistanceMatrix();
            }
            updateNexusSource(true);
        }
    }

    /**
     * Clearing the attribute makes toNexus write the trees without a matrix block.
     */
    private void removeDistanceMatrix() {
        //remove the distance matrix in attributes, because it is no longer
        //going to be valid.
        trees.get(0).setAttribute(KEY_NEXUS_TREE_DISTANCE_MATRIX, null);
    }

    /**
     * Only Nexus export is offered, and only once Nexus text exists.
     */
    public boolean canExport(Format format) {
        if(nexusSource != null && format == Format.NEXUS) {
            return true;
        }
        return false;
    }

    /**
     * Writes the stored Nexus text unchanged using the platform default charset; closing the
     * writer also closes the caller's stream.
     */
    public boolean export(Format format, OutputStream stream) throws IOException {
        if(canExport(format) == false) {
            return false;
        }
        OutputStreamWriter writer = new OutputStreamWriter(stream);
        writer.write(nexusSource.getSourceText());
        writer.close();
        return true;
    }

    /**
     * savedTaxonNames is written rather than taxonNames, so the names always match the Nexus text
     * stored beside them. The alignment is wrapped so that fromXML can read it as the first child
     * of the alignment element.
     */
    public Element toXML() {
        Element root = new Element("PhylogenyDocument");
        if(allTreesWritable) {
            root.addContent(new Element("allTreesAreWritable").setText("true"));
        }
        root.addContent(new Element("summary").setText(summary));

        if(nexusSource == null) {
            throw new IllegalStateException("No nexus source");
        }

        nexusSource.addTo(root);

        Element taxaNames = new Element("taxanames");
        for(String name : savedTaxonNames) {
            taxaNames.addContent(new Element("name").setText(name));
        }
        root.addContent(taxaNames);
        Element alignmentElement = new Element("alignment");
        alignmentElement.addContent(super.toXML());
        root.addContent(alignmentElement);
        return root;
    }

    /**
     * Regenerates the text from freshly synced trees and then snapshots taxonNames, keeping
     * savedTaxonNames consistent with that text.
     */
    private void updateNexusSource(boolean skipDistanceMatrixCreation) {
        //they must be in sync
        setNexusSource(toNexus(getSyncedTrees(skipDistanceMatrixCreation)), -1);
        savedTaxonNames = new ArrayList<String>(taxonNames);
    }

    /**
     * Writes the first tree's distance matrix first, but only if its taxa equal the first tree's
     * taxa as a set, and then all the trees. An empty or null list yields an empty string when
     * assertions are disabled.
     */
    static String toNexus(List<? extends Tree> trees) {
        StringWriter writer = new StringWriter();
        NexusExporter exporter = new NexusExporter(writer);
        assert(trees != null && trees.size() > 0);

        if(trees != null && trees.size() > 0) {
            Object distanceMatrix = trees.get(0).getAttribute(DefaultPhylogenyDocument.KEY_NEXUS_TREE_DISTANCE_MATRIX);
            if(distanceMatrix != null) {
                DistanceMatrix matrix = (DistanceMatrix)distanceMatrix;
                if(!new HashSet<Taxon>(matrix.getTaxa()).equals(trees.get(0).getTaxa())) {
                    throw new IllegalArgumentException("Trees and distance matrix did not contain the same taxa");
                }
                exporter.exportMatrix(matrix);
            }
            try {
                //noinspection unchecked
                exporter.exportTrees(trees);
            } catch (IOException e) {
                //StringWriter has no I/O
                throw new RuntimeException(e);
            }
        }
        return writer.toString();
    }

    /**
     * Replaces the tree list, asserts that all trees share one taxon set, renames taxa to match
     * the sequences, and then refreshes referencedRevisions.
     */
    private void updateTrees(List<? extends Tree> newTrees, boolean skipDistanceMatrixCreation) {
        this.trees = newTrees;

        Utils.assertAllTreesHaveTheSameTaxa(newTrees);

        renameTaxaToSequences(skipDistanceMatrixCreation);

        Map<String, Taxon> lookupMap = new HashMap<String, Taxon>();
        for(Taxon taxon : trees.get(0).getTaxa()) {
            lookupMap.put(taxon.getName(), taxon);
        }

        List<ReferencedSequence> referencedSequences = getReferencedSequences();
        if(referencedRevisions == null) {
            referencedRevisions = new ArrayList<Integer>();
        }
        // Pads with nulls so that there is one slot per referenced sequence; for example, two
        // stored entries and four references append two nulls.
        for (int i = referencedRevisions.size(); i < referencedSequences.size(); i++) {
            referencedRevisions.add(null);
        }
        for (int i = 0; i < referencedSequences.size(); i++) {
            ReferencedSequence referencedSequence = referencedSequences.get(i);
            if(referencedSequence == null) {
                referencedRevisions.set(i, null);
                continue;
            }
            // A reference that points into a sequence list document, with an index other than -1,
            // carries no revision, so its slot is cleared.
            int seqIndex = referencedSequence.getIndexInSequenceListDocument();
            if (seqIndex != -1) {
                referencedRevisions.set(i, null);
                continue;
            }
            AnnotatedPluginDocument annotatedDoc = referencedSequence.getReferencedDocument();
            Integer revision = referencedRevisions.get(i);
            // Either branch leaves the slot holding the referenced document's current revision
            // number.
            if (revision == null || annotatedDoc.getRevisionNumber() != revision) {
                referencedRevisions.set(i, annotatedDoc.getRevisionNumber());
            }
        }
    }

    /**
     * A null list is ignored. A null entry keeps the existing tree at the same index, so each null
     * position must already exist in the current list, or get throws. Regenerating with skip set
     * to true keeps any distance matrix through renaming.
     */
    public void setTrees(List<? extends Tree> trees) {
        if(trees == null) {
            return;
        }
        List<Tree> mergedTrees = new ArrayList<Tree>(trees.size());

        //we allow people to set only certain trees in the list to null, indicating that they should be left unchanged
        for(int i=0; i < trees.size(); i++) {
            Tree tree = trees.get(i);
            if(tree == null && this.trees != null) {
                tree = this.trees.get(i);
            }
            mergedTrees.add(tree);
        }

        this.trees = mergedTrees;

        updateNexusSource(true);
    }

    /**
     * Both name lists are permuted with the same index array as the sequences, so entry i still
     * names sequence i's taxon; the trees and the Nexus text are left as they are.
     */
    public void reorderSequences(int[] oldIndicesInNewOrder) {
        super.reorderSequences(oldIndicesInNewOrder);
        GeneralUtilities.reorder(savedTaxonNames, oldIndicesInNewOrder);
        GeneralUtilities.reorder(taxonNames, oldIndicesInNewOrder);
    }

    /**
     * The old name must be read before the superclass renames the sequence. The matrix is rebuilt
     * with the new taxon so that toNexus's taxon check passes once the trees are renamed by
     * updateNexusSource.
     */
    public void setSequenceName(int index, String newName, boolean isFromNexus) {
        String oldName = getSequence(index).getName();
        super.setSequenceName(index, newName, isFromNexus);
        DistanceMatrix existingMatrix = (DistanceMatrix) trees.get(0).getAttribute(KEY_NEXUS_TREE_DISTANCE_MATRIX);
        if(existingMatrix != null) {
            BasicDistanceMatrix newMatrixWithSubstitution = replaceTaxonInMatrix(newName, oldName, existingMatrix);
            trees.get(0).setAttribute(KEY_NEXUS_TREE_DISTANCE_MATRIX, newMatrixWithSubstitution);
        }
        updateNexusSource(true);
    }

    /**
     * Copies the taxon list, swapping only the old taxon, and reuses the distances unchanged. For
     * example, [A, B, C] with B renamed to X gives [A, X, C]. An old name not found gives index
     * -1, so nothing is swapped.
     */
    BasicDistanceMatrix replaceTaxonInMatrix(String newName, String oldName, DistanceMatrix existingMatrix) {
        List<Taxon> oldTaxaList = existingMatrix.getTaxa();
        int taxonIndex = oldTaxaList.indexOf(Taxon.getTaxon(oldName));
        List<Taxon> newTaxaList = new ArrayList<Taxon>();
        for(int i=0; i < oldTaxaList.size(); i++) {
            newTaxaList.add(i == taxonIndex ? Taxon.getTaxon(newName) : oldTaxaList.get(i));
        }
        return new BasicDistanceMatrix(newTaxaList, existingMatrix.getDistances());
    }

    /**
     * Adding and removing are refused because taxa map to sequences by fixed index.
     */
    public void removeSequence(int index) {
        throw new UnsupportedOperationException("DefaultPhylogenyDocument does not support removing sequences.");
    }

    public void addSequence(SequenceDocument sequence) {
        throw new UnsupportedOperationException("DefaultPhylogenyDocument does not support adding sequences.");
    }

    public boolean canAddAndRemoveSequences() {
        return false;
    }

    /**
     * Reads the name lists first, then the alignment if stored, then the Nexus text. The Nexus
     * callback rebuilds the trees through updateTrees and, when no alignment element exists, also
     * supplies the aligned sequences from which the alignment is rebuilt.
     */
    public void fromXML(Element sdElement) throws XMLSerializationException {
        allTreesWritable = "true".equals(sdElement.getChildText("allTreesAreWritable"));
        Element taxoNames = sdElement.getChild("taxanames");
        savedTaxonNames = new ArrayList<String>();
        taxonNames = new ArrayList<String>();
        if(taxoNames != null) {
            for(Element name : (List<Element>) taxoNames.getChildren()) {
                savedTaxonNames.add(name.getText());
                taxonNames.add(name.getText());
            }
        }
        Element alignmentElement = sdElement.getChild("alignment");
        final boolean needAlignment;

        if(alignmentElement != null){
            super.fromXML((Element) alignmentElement.getChildren().get(0));
            needAlignment = false;
            // Pads the name lists from the sequences when fewer names were stored; for example,
            // three saved names and five sequences append the names of sequences 3 and 4.
            for (int i = savedTaxonNames.size(); i < getNumberOfSequences(); i++) {
                savedTaxonNames.add(getSequence(i).getName());
                taxonNames.add(getSequence(i).getName());
            }
        } else{
            needAlignment = true;
        }
        
        String name = sdElement.getChildText("name");
        if (name != null) {
            setName(name);
        }
        summary = sdElement.getChildText("summary");

        String alignmentOptions = sdElement.getChildText("alignment_options");
        if(alignmentOptions != null) {
            setAlignmentOptions(alignmentOptions);
        }
        // A missing Nexus source reaches the final else and throws, so a deserialised document
        // always has Nexus text.
        nexusSource = ImportedFileOriginalText.Factory.create(sdElement);
        final AtomicReference<List<Sequence>> alignedHolder = new AtomicReference<List<Sequence>>();

        String bugPostfix = ".\n\nPlease export this document in Geneious format and email it to bug-reports@support.example so that we can fix this problem.\n\n";
        if(nexusSource != null) {
            try {
                // Trees are always requested; the alignment is requested only when none was stored
                // in XML.
                nexusSource.get(new ImportedFileOriginalText.BlockReaderCallback() {
                    public boolean wantTrees() {
                        return true;
                    }

                    public boolean wantAlign() {
                        return needAlignment;
                    }

                    public void setTrees(List<? extends Tree> trees) {
                        updateTrees(trees, false);
                    }

                    public void setAlignedSequences(List<Sequence> sequences) {
                        alignedHolder.set(sequences);
                    }
                });
            } catch (DocumentImportException e) {
                throw new XMLSerializationException(e.getMessage(), e);
            }

            // Catches the case where the callback never delivered trees.
            if (trees == null) {
                throw new XMLSerializationException("Failed to deserialize trees from nexus" + bugPostfix);
            }
            if(needAlignment){
                if(alignedHolder.get() == null){
                    throw new XMLSerializationException("Failed to deserialize alignment from nexus" + bugPostfix);
                }else{
                    // Aligned strings are kept as read, while the unaligned documents have every
                    // '-' gap removed from the same string.
                    List<CharSequence> alignedSequencesToSet = new ArrayList<CharSequence>();
                    List<SequenceDocument> unalignedSequencesToSet = new ArrayList<SequenceDocument>();
                    for(Sequence seq: alignedHolder.get()){
                        alignedSequencesToSet.add(seq.getString());
                        unalignedSequencesToSet.add(SequenceUtilities.createSequenceDocument(seq.getSequenceType(), seq.getTaxon().getName(), null, seq.getString().replace("-", ""), new Date()));
                    }

                     DefaultAlignmentDocument.initializeAlignment(this,
                                    unalignedSequencesToSet.toArray(new SequenceDocument[unalignedSequencesToSet.size()]),
                                    alignedSequencesToSet.toArray(new CharSequence[alignedSequencesToSet.size()]), null, null, this.getName());
                    // Child elements match sequence indices in order; a child named "null" leaves
                    // its index without a referenced document but still advances the index.
                    Element urns = sdElement.getChild("urns");
                    if (urns != null) {
                        int i = 0;
                        for (Object o : urns.getChildren()) {
                            Element urnElement = (Element) o;
                            try {
                                if (!urnElement.getName().equals("null")) {
                                    setReferencedDocument(i, DocumentUtilities.getDocumentByURN(URN.fromXML(urnElement)));
                                }
                                i++;
                            }
                            catch (MalformedURNException e) {
                                assert false;
                            }
                        }
                    }
                    // Pads the name lists from the rebuilt alignment, as in the branch above.
                    for (int i = savedTaxonNames.size(); i < getNumberOfSequences(); i++) {
                        savedTaxonNames.add(getSequence(i).getName());
                        taxonNames.add(getSequence(i).getName());
                    }
}
            }
            // The date is stored as milliseconds since the epoch; an unparsable value leaves the
            // creation date unchanged.
            String dateString = sdElement.getChildText("date");
            if(dateString != null){
                try {
                    setCreationDate(new Date(Long.parseLong(dateString)));
                } catch (NumberFormatException ignore) {
                }
            }
        } else {
            throw new XMLSerializationException("No nexus source in XML" + bugPostfix);
        }
    }

    public String getDescription() {
        return summary;
    }

    /**
     * A single tree is drawn as text only if it has fewer taxa than the preference, which defaults
     * to 50; the Newick form is always shown. Output is then followed by the superclass's sequence
     * HTML.
     */
    public String toHTML() {
        StringBuilder stringBuilder = new StringBuilder();
        if (trees == null || trees.size() == 0) {
            return super.toHTML();
        }
        if (trees.size() == 1) {
            //store the default value if the preference has never been set
            if (preferences.get(maximumNodesPreferenceKey, null) == null) {
                preferences.putInt(maximumNodesPreferenceKey, 50);
            }
            int maximumNodesToDisplay = preferences.getInt(maximumNodesPreferenceKey, 50);
            for (Tree tree : trees) {
                // The comparison is strict, so a tree with exactly 50 taxa is not drawn at the
                // default setting.
                if (tree.getTaxa().size() < maximumNodesToDisplay) {
                    String[] treeLines = Utils.asText(tree, 100);
                    stringBuilder.append("Tree:");
                    stringBuilder.append("<pre>");
                    for(String treeLine : treeLines) {
                        stringBuilder.append("<br>");
                        stringBuilder.append(treeLine);
                    }
                    stringBuilder.append("</pre><br>");
                }
            }
        }
        stringBuilder.append("<p>In Newick format:</p>");
        stringBuilder.append("<pre>");
        // At most 10 trees are shown, each rooted first; for example, 13 trees print 10 lines and
        // then "3 more...".
        for(int i = 0; i < Math.min(trees.size(), 10); i++) {
            RootedTree tree = Utils.rootTheTree(trees.get(i));
            stringBuilder.append("  ");
            stringBuilder.append(Utils.toNewick(tree));
            stringBuilder.append("<br>");
        }
        if(trees.size() > 10) { 
            stringBuilder.append(trees.size() - 10).append(" more...<br>");
        }
        stringBuilder.append("</pre><br>");
        stringBuilder.append("Sequences:");

        stringBuilder.append(super.toHTML());

        return stringBuilder.toString();
    }
}
