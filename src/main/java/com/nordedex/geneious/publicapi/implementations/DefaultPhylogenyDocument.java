package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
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
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import jebl.evolution.distances.DistanceMatrix;
import jebl.evolution.graphs.Node;
import jebl.evolution.io.NexusExporter;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.RootedTree;
import jebl.evolution.trees.Tree;
import jebl.evolution.trees.Utils;

import org.jdom.Element;

/**
 * A phylogeny document holding one or more trees over the same taxa, backed by an alignment.
 */
public class DefaultPhylogenyDocument extends PhylogenyDocument implements ExportableDocument, EditableSameTaxaTreesDocument {

    public static final String KEY_NEXUS_TREE_DISTANCE_MATRIX = "&DistanceMatrix";
    
    public DefaultPhylogenyDocument() {

    }

    private List<? extends Tree> trees = new ArrayList<Tree>(0);
    private String summary;

    private List<String> nexusTaxaNames = null;             // The names of the taxa as named in the nexus source... these match the taxa in the tree.
    private List<String> currentTaxaNames;                  // The names of the taxa which match the current name of the sequences in this document

    private ImportedFileOriginalText source = null;

    public static final String KEY_DOCUMENT_SIZE = "document_size";
    public static final String KEY_SEQUENCE_RESIDUES = "sequence_residues";

    public DefaultPhylogenyDocument(Element element) throws XMLSerializationException {
        fromXML(element);
    }

    public DefaultPhylogenyDocument(List<? extends Tree> trees, List<Sequence> inAlignedSequences, String name, String summary, AnnotatedPluginDocument alignmentDocument, boolean standardTranslation) {
        // An alignment document passed in is used as it is; otherwise one is built from
        // inAlignedSequences.
        super(getAlignmentDocument(inAlignedSequences, alignmentDocument));
        setName(name);
        setCreationDate(new Date());

        if(trees == null || trees.isEmpty()) {
            throw new IllegalArgumentException("Trees may not be null or empty: "+trees);
        }
        inAlignedSequences = null;
        this.summary = summary;

        currentTaxaNames = new ArrayList<String>();
        nexusTaxaNames = new ArrayList<String>();

        if (standardTranslation) {
            // With the standard translation, taxa are named "1".."n" in sequence order, e.g. three
            // sequences give "1", "2", "3".
            for (int i = 1; i <= getNumberOfSequences(); i++ ) { //For jebl trees, the taxon names are stored as integers, starting from 1
                currentTaxaNames.add(""+i);
                nexusTaxaNames.add(""+i);
            }
        } else {

            //find the taxon in the first tree matching each sequence in the phylogeny
            for(SequenceDocument sdoc : getSequences()) {
                boolean done = false;
                // Each sequence must match a taxon in the first tree by exact name; the first
                // match wins.
                for(Taxon taxon : trees.get(0).getTaxa()) {
                    if(taxon.getName().equals(sdoc.getName())) {
                        currentTaxaNames.add(taxon.getName());
                        nexusTaxaNames.add(taxon.getName());
                        done = true;
                        break;
                    }
                }

                if(!done)
                    throw new IllegalArgumentException("Cannot find the taxa "+sdoc.getName()+" in the tree!");
            }
        }

        // Runs after both name lists are filled, because the rename check indexes currentTaxaNames
        // by sequence.
        setupTrees(trees);

        generateNexusSource();
    }

    private static SequenceAlignmentDocument getAlignmentDocument(List<Sequence> inAlignedSequences, AnnotatedPluginDocument alignmentDoc) {
        if(alignmentDoc != null) {
            PluginDocument pluginDocument = alignmentDoc.getDocumentOrNull();
            if(pluginDocument instanceof SequenceAlignmentDocument) {
                return (SequenceAlignmentDocument)pluginDocument;
            } else if(inAlignedSequences == null) {
                throw new IllegalArgumentException("Could not load alignment document for phylogeny document");
            }
        } else if(inAlignedSequences == null) {
            throw new IllegalArgumentException("Either inAlignedSequences or alignmentDoc must be non-null to construct a DefaultPhylogenyDocument");
        }
        List<SequenceDocument> sequenceDocuments = new ArrayList<SequenceDocument>();
        for(Sequence inAlignedSequence : inAlignedSequences) {
            sequenceDocuments.add(SequenceUtilities.createSequenceDocument(
                    inAlignedSequence.getSequenceType(),
                    inAlignedSequence.getTaxon().getName(),
                    null,
                    inAlignedSequence.getString(),
                    new Date()));
        }

        return new DefaultAlignmentDocument(sequenceDocuments.toArray(new SequenceDocument[sequenceDocuments.size()]), null, null, "");
    }

    /**
     * Set the text source of this document.
     *
     * @param fileText
     * @param nexusBlockNumber if -1 then no particular block is referenced
     */
    public void setNexusSource(String fileText, int nexusBlockNumber) {
        source = ImportedFileOriginalText.Factory.create("nexus", fileText, nexusBlockNumber);
    }

    /**
     * @return the trees in this document. May be empty. Code should not cache this field and expect
     * to always use updated results; this method may return different trees based on any sequences
     * renamed externally.
     */
    public List<? extends Tree> getTrees() {
        // Calling getTrees re-runs the rename check and the attribute copy every time, so its
        // result follows sequences renamed since the last call.
        setupTrees(trees);
        return trees;
    }

    /**
     * @return whether users may edit every tree of this document rather than only the first; this
     * document keeps no such setting, so only the first tree is writable
     */
    public boolean areAllTreesWritable() {
        return false;
    }

    /**
     * Must be called AFTER document.this.trees has been set. Named taxa (should) always match the names
     * of the sequences in this document
     */
    private void checkForRenamedSequencesAndRenameTaxaAccordingly() {
        if(trees != null) {
            // A sequence with no matching taxon name would make get(ns) go out of range below, so
            // that state is rejected here first.
            if(getNumberOfSequences() > currentTaxaNames.size()){
                throw new IllegalStateException("Phylogeny has more sequences than taxa in tree, adding and removing sequences is not supported");
            }
            boolean renamedATaxa = false;
            for(int ns = 0; ns < getNumberOfSequences(); ns++) {
                SequenceDocument seq = getSequence(ns);
                // Relies on currentTaxaNames being index-aligned with the sequences; if the
                // recorded taxon is missing from the first tree, renaming stops early and leaves
                // names as they are.
                Taxon from = Taxon.getTaxon(currentTaxaNames.get(ns));
                if(trees.get(0).getNode(from) == null) {
                    assert false;
                    return;
                }
                if(!seq.getName().equals(currentTaxaNames.get(ns))) {
                    Taxon to = Taxon.getTaxon(seq.getName());
                    for(Tree t : trees) {
                        if(t != null) {
                            // Every non-null tree gets the same rename so all trees keep the same
                            // taxa set.
                            t.renameTaxa(from, to);
                            currentTaxaNames.set(ns, to.getName());
                            renamedATaxa = true;
                        }
                    }
                }
            }
            if(renamedATaxa) {
                // After any rename the stored distance matrix is dropped, since its taxa carry the
                // old names and would no longer match the trees.
                trees.get(0).setAttribute(KEY_NEXUS_TREE_DISTANCE_MATRIX, null);
                generateNexusSource();
            }
        }
    }

    /**
     * @param format
     * @return whether this format is supported for the given document
     */
    public boolean canExport(Format format) {
        // Only NEXUS is offered, and only once there is nexus source text to write out.
        return source == null ? false : format == Format.NEXUS;
    }

    /**
     * Exports the document to the given stream. The stream will be closed after writing is finished. Do not close
     * the stream yourself.
     *
     * @param format
     * @param to
     * @throws IOException
     * @return true if write was completed, false if it was not
     */
    public boolean export(Format format, OutputStream to) throws IOException {
        if(!canExport(format)) return false;
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(to);
        // Writes with the platform default charset, and the close also closes the caller's stream.
        outputStreamWriter.write(source.getSourceText());
        outputStreamWriter.close();
        return true;
    }

    /**
     * @return a representation of this object appropriate for serialization to XML as a String.
     */
    public Element toXML() {
        Element root = new Element("PhylogenyDocument");

        root.addContent(new Element("summary").setText(summary));
        if(source == null) {
            // A document must have nexus source before it can be serialised, because the trees are
            // stored only as that text.
            throw new IllegalStateException("No nexus source");
        } else {
            source.addTo(root);
            Element et = new Element("taxanames");
            for(String s : nexusTaxaNames) {
                et.addContent(new Element("name").setText(s));
            }
            root.addContent(et);
        }
        Element alignmentElement = new Element("alignment");
        alignmentElement.addContent(super.toXML());
        root.addContent(alignmentElement);
        return root;
    }

    private void generateNexusSource() {
        // getTrees may rename taxa and call back into this method, so the nexus text is always
        // built from names that are already up to date.
        String nexusString = getNexusStringFromTrees(getTrees());
        setNexusSource(nexusString, -1);
        // The nexus taxa names are copied, not shared, so later renames of currentTaxaNames leave
        // them as the names written in this source.
        nexusTaxaNames = new ArrayList<String>(currentTaxaNames);
    }

    static String getNexusStringFromTrees(List<? extends Tree> trees) {
        StringWriter writer = new StringWriter();
        NexusExporter exporter = new NexusExporter(writer);

        assert trees != null && trees.size() > 0;
        if(trees != null && trees.size() > 0) {
            Tree tree0 = trees.get(0);
            Object distObj = tree0.getAttribute(KEY_NEXUS_TREE_DISTANCE_MATRIX);
            // The matrix is exported only when the first tree holds one; only the first tree is
            // checked.
            if(distObj != null) {
                DistanceMatrix dist = (DistanceMatrix) distObj;
                exporter.exportMatrix(dist);
            }
            exporter.exportTrees(trees);
        }
        exporter.close(); // the exporter ends the trees block ("end;") only on close
        return writer.toString();
    }

    private List<Integer> referencedDocumentRevisionNumbersInMemory = null;

    /**
     * @param inTrees Setup trees from a newTrees source. Sets the global variable trees based on this and
     *                checks that all of them have the same taxa.
     */
    private void setupTrees(List<? extends Tree> inTrees) {
        // Assigned before the taxa check and the rename pass, because the rename pass reads
        // this.trees.
        trees = inTrees;
        Utils.assertAllTreesHaveTheSameTaxa(inTrees);

        //Must call this before renaming nodes based on referenced documents

        // rename the taxa if it appears as though some individual sequences have been renamed
        checkForRenamedSequencesAndRenameTaxaAccordingly();

        Map<String,Taxon> m = new HashMap<String,Taxon>();
        Set<Taxon> taxa = trees.get(0).getTaxa();
        for(Taxon tx : taxa) {
            m.put(tx.getName(), tx);
        }

        List<SequenceAlignmentDocument.ReferencedSequence> referencedSequences = getReferencedSequences();
        if(referencedDocumentRevisionNumbersInMemory == null) {
            referencedDocumentRevisionNumbersInMemory = new ArrayList<Integer>();
        }

        // Pads the revision cache with nulls so that every referenced sequence index has a slot;
        // the list only grows and is never shortened.
        for (int i = referencedDocumentRevisionNumbersInMemory.size(); i < referencedSequences.size(); i++) {
            referencedDocumentRevisionNumbersInMemory.add(null);
        }

        for(int i = 0; i < referencedSequences.size(); i++) {
            SequenceAlignmentDocument.ReferencedSequence referencedSequence = referencedSequences.get(i);

            // Only sequences that point at a standalone document (index -1 in a sequence list)
            // have their fields copied onto tree nodes.
            if(referencedSequence != null && referencedSequence.getIndexInSequenceListDocument() == -1) {
                AnnotatedPluginDocument referencedDocument = referencedSequence.getReferencedDocument();

                Integer revisionNumberInMemory = referencedDocumentRevisionNumbersInMemory.get(i);
                // Node attributes are copied again only when the referenced document's revision
                // differs from the one last copied, or when nothing has been copied for this index
                // yet.
                if(revisionNumberInMemory == null || referencedDocument.getRevisionNumber() != revisionNumberInMemory) {
                    // The referenced document has changed since its fields were last copied onto the tree node.
                    referencedDocumentRevisionNumbersInMemory.set(i, referencedDocument.getRevisionNumber());
                    String taxaDocumentName = referencedDocument.getName();
                    Taxon taxon = m.get(taxaDocumentName);
                    if(taxon != null) {
                        for(DocumentField field : referencedDocument.getExtendedDisplayableFields()){
                            // Size, residue and name fields are skipped so they never become node
                            // attributes; the name is already carried by the taxon itself.
                            if(field.getCode().equals(KEY_DOCUMENT_SIZE) || field.getCode().equals(DocumentField.FIRST_SEQUENCE_RESIDUES.getCode())
                                    || field.getCode().equals(DocumentField.NAME_FIELD.getCode())) {
                                // Don't copy the size, residues and name fields onto the tree nodes
                                continue;
                            }
                            Object attribute = referencedDocument.getFieldValue(field);
                            if(attribute == null) {
                                continue;
                            }
                            String s = attribute.toString();
                            if(s != null && s.length() > 0) {
                                // Attributes are set only on nodes of the first tree, even when
                                // the document holds several trees.
                                Node node = trees.get(0).getNode(taxon);
                                assert node != null;
                                node.setAttribute(field.getName(), s);
                            }
                        }
                    }
                }
            } else {
                //we have a sequence in the phylogeny document that has not been saved as part of a referenced sequence list document, and hence will be embedded.
                //in this case, we need to forget about the previous referenced documents revision number so that the node attributes are updated if a referenced
                //document is added later with the same name.
                referencedDocumentRevisionNumbersInMemory.set(i, null);
            }
        }
    }

    /**
     * Replaces the trees in this document with the given trees. You can set any new tree to null in newTrees and
     * the new tree at that index will be the old one corresponding to it.
     *
     * @param newTrees
     */
    public void setTrees(List<? extends Tree> newTrees) {
        if(newTrees == null)
            return;

        // Builds a fresh list so that null slots can fall back to the old tree at the same index;
        // this needs the old list to be at least as long as newTrees.
        List<Tree> n = new ArrayList<Tree>(newTrees.size());
        for(int k = 0; k < newTrees.size(); k++) {
            Tree tree = newTrees.get(k);
            // if null passed in replace it with previous tree at that index.
            if(tree == null && trees != null) {
                tree = trees.get(k);
            }
            n.add(tree);
        }
        // Assigned straight away without setupTrees; generateNexusSource then runs the taxa check
        // and the rename pass through getTrees.
        trees = n;

        generateNexusSource();
    }

    // keep the taxa name lists in step with the new ordering of the sequences in the alignment
    public void reorderSequences(int[] ordering) {
        super.reorderSequences(ordering);
        // Both name lists must be reordered together with the sequences, since they are matched to
        // sequences by index.
        GeneralUtilities.reorder(nexusTaxaNames, ordering);
        GeneralUtilities.reorder(currentTaxaNames, ordering);
    }

	@Override
	/**
	 * Renaming a taxon may leave the distance matrix out of sync, so the matrix
	 * is dropped and the nexus source regenerated.
	 */
	public void setSequenceName(int index, String newName, boolean allowModifyingOriginals) {
		super.setSequenceName(index, newName, allowModifyingOriginals);
		// A renamed taxon would no longer match the names in the stored matrix, so the matrix is
		// removed before the source is rebuilt.
		trees.get(0).setAttribute(KEY_NEXUS_TREE_DISTANCE_MATRIX, null);
		generateNexusSource();
	}

	/**
	 * Always throws. DefaultPhylogenyDocuments cannot have sequences added or removed
	 */
	@Override
	public void removeSequence(int index) {
		throw new UnsupportedOperationException("DefaultPhylogenyDocument does not support removing sequences.");
	}
	
	/**
	 * Always throws. DefaultPhylogenyDocuments cannot have sequences added or removed
	 */
	@Override
	public void addSequence(SequenceDocument sequence) {
		throw new UnsupportedOperationException("DefaultPhylogenyDocument does not support adding sequences.");
	}
	
	/**
	 * DefaultPhylogenyDocuments cannot have sequences added or removed
	 */
	@Override
	public boolean canAddAndRemoveSequences() {
		return false;
	}
    /**
     * Initialise this document from the given xml element. If you override this method, make sure to call super.fromXML().
     * <p/>
     * <em>Note:</em> do not call <code>setFieldValue(DocumentField.NAME_FIELD, ...);</code> from this method as it
     * will override the filename specified in any loaded document.
     *
     * @param doc an XML explanation of the object. Should have been produced previously by calling toXML() on an object.
     * @throws XMLSerializationException should be thrown if there is any problem with deserializing the XML.
     */
    @SuppressWarnings("unchecked")
    public void fromXML(Element doc) throws XMLSerializationException {
        Element tnames = doc.getChild("taxanames");
        nexusTaxaNames = new ArrayList<String>();
        currentTaxaNames = new ArrayList<String>();
        if(tnames != null) {
            List<Element> children = tnames.getChildren();
            for(Element e : children) {
                nexusTaxaNames.add(e.getText());
                currentTaxaNames.add(e.getText());
            }
        }


        Element alignmentElement = doc.getChild("alignment");
        boolean wantAlignmentFromNexus;
        if(alignmentElement != null) {
            // The alignment is restored from XML when it is present; otherwise it is read from the
            // nexus alignment block further down.
            super.fromXML((Element) alignmentElement.getChildren().get(0));
            wantAlignmentFromNexus = false;

            // Sequences beyond the stored taxa names take their own names, so the name lists keep
            // one entry per sequence.
            for(int i = nexusTaxaNames.size(); i < getNumberOfSequences(); i++) {
                nexusTaxaNames.add(getSequence(i).getName());
                currentTaxaNames.add(getSequence(i).getName());
            }
        } else {
            wantAlignmentFromNexus = true;
        }

        String name = doc.getChildText("name");
        if (name != null) {
            setName(name);
        }
        summary = doc.getChildText("summary");

        String alignmentOptions = doc.getChildText("alignment_options");
        if(alignmentOptions != null) {
            setAlignmentOptions(alignmentOptions);
        }

        // Trees are rebuilt by parsing the stored nexus text; setupTrees runs inside the callback
        // while the text is being parsed.
        this.source = ImportedFileOriginalText.Factory.create(doc);
        final AtomicReference<List<Sequence>> alignmentFromNexus = new AtomicReference<List<Sequence>>();

        String trailingMessage = ".\n\nPlease export this document in Geneious format and email it to bug-reports@vendor.example so that we can fix this problem.\n\n";
        if(source == null) {
            throw new XMLSerializationException("No nexus source in XML" + trailingMessage);
        }

        // Set the trees from the nexus source.
        try {
            source.get(new ImportedFileOriginalText.BlockReaderCallback() {

                public boolean wantTrees() {
                    return true;
                }

                public boolean wantAlign() {
                    return wantAlignmentFromNexus;
                }

                public void setTrees(List<? extends Tree> trees) {
                    setupTrees(trees);
                }

                public void setAlignedSequences(List<Sequence> sequences) {
                    alignmentFromNexus.set(sequences);
                }
            });
        } catch (DocumentImportException e) {
            throw new XMLSerializationException(e.getMessage(), e);
        }
        // trees is non-null only when the nexus text gave at least one tree block to the callback.
        if(trees == null) {
            throw new XMLSerializationException("Failed to deserialize trees from nexus" + trailingMessage);
        }
        if(wantAlignmentFromNexus) {
            if(alignmentFromNexus.get() == null) {
                throw new XMLSerializationException("Failed to deserialize alignment from nexus" + trailingMessage);
            }

            List<String> alignedSequenceStrings = new ArrayList<String>();

            List<SequenceDocument> ungappedSequences = new ArrayList<SequenceDocument>();
            for (Sequence sequence : alignmentFromNexus.get()) {
                alignedSequenceStrings.add(sequence.getString());
                ungappedSequences.add(SequenceUtilities.createSequenceDocument(
                        sequence.getSequenceType(),
                        sequence.getTaxon().getName(),
                        null,
                        sequence.getString().replace("-", ""),
                        new Date()
                ));
            }

            DefaultAlignmentDocument.initialise(this,
                    ungappedSequences.toArray(new SequenceDocument[ungappedSequences.size()]),
                    alignedSequenceStrings.toArray(new CharSequence[alignedSequenceStrings.size()]),
                    null,
                    null,
                    getName());


            Element urns = doc.getChild("urns");
            if(urns != null) {
                List<Element> children = urns.getChildren();
                int sequenceIndex = 0;
                // Child elements are matched to sequences by position; an element named "null"
                // keeps its place but sets no reference.
                for(Element e : children) {

                    try {
                        if(!e.getName().equals("null")) {
                            URN referenceUrn = URN.fromXML(e);
                            AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(referenceUrn);
                            setReferencedDocument(sequenceIndex, document);
                        }
                        // The index is not advanced when a URN fails to parse, so any later
                        // references would move down one position.
                        sequenceIndex++;
                    } catch (MalformedURNException e1) {
                        assert(false);
                    }
                }
            }
            for(int i = nexusTaxaNames.size(); i < getNumberOfSequences(); i++) {
                nexusTaxaNames.add(getSequence(i).getName());
                currentTaxaNames.add(getSequence(i).getName());
            }
        }


        // try to read the creation date
        String dateText = doc.getChildText("date");
        if(dateText != null) {
            try {
                // The date is stored as milliseconds since the epoch; text that is not a number
                // leaves the date unchanged.
                setCreationDate(new Date(Long.parseLong(dateText)));
            } catch (NumberFormatException e) {
                // silently ignore
            }
        }

    }

    /**
     * @return a long string description of this document suitable for showing to a user as the main component of the "description" field
     */
    public String getDescription() {
        return summary;
    }

    public String toHTML() {
        StringBuilder html = new StringBuilder();

        
        if(trees == null || trees.size() == 0) {
            return super.toHTML();
        } else {
            if(trees.size() == 1) {
                // first get tree as text, if not too many taxa.

                for(Tree tree : trees) {
                    // A text drawing of the tree is shown only for a single tree with fewer than
                    // 50 taxa.
                    if(tree.getTaxa().size() < 50) {
                        String[] t = Utils.asText(tree, 100);
                        html.append("Tree:");
                        html.append("<pre>");
                        for(String s : t) {
                            html.append("<").append("br").append(">");
                            html.append(s);
                        }
                        html.append("</pre><br>");
                    }
                }
            }
            appendDistanceMatrixToHtml(html, trees.get(0));
            html.append("<p>In Newick format:</p>");
            html.append("<pre>");
            // At most 10 trees are written in Newick; for example, 25 trees give 10 lines followed
            // by "15 more...".
            for(int i=0; i<Math.min(trees.size(), 10); i++) {
                // Each tree is rooted first, since the Newick output here is taken from a rooted
                // tree.
                RootedTree rtree = Utils.rootTheTree(trees.get(i));

                html.append("  ");

                html.append(
                        Utils.toNewick(rtree)
                );
                html.append("<br>");
            }
            if(trees.size() > 10) {
                html.append(trees.size() - 10).append(" more...<br>");
            }
            html.append("</pre><br>");
            
            // then get sequences
            html.append("Sequences:");
            html.append(super.toHTML());

            return html.toString();
        }
    }

    static void appendDistanceMatrixToHtml(StringBuilder html, Tree tree0) {
        
        Object distObj = tree0.getAttribute(KEY_NEXUS_TREE_DISTANCE_MATRIX);
        if(distObj == null) {
            html.append("<p><b>No distance matrix available</b> - " +
                    "Either multiple distance matrices are present from bootstrapping "
                    +"or tree was not generated by the ").append(Geneious.getName()).append(" tree builder.</p>");
        } else {
            StringBuilder distanceBuilder = new StringBuilder();
            DistanceMatrix dist = (DistanceMatrix) distObj;
            distanceBuilder.append("<p><table border=\"1\"><caption>Distance Matrix (Substitutions per site)</caption><tbody>");

            distanceBuilder.append("<tr align=\"center\"><td></td>");
            List<Taxon> taxa = dist.getTaxa();
            for(Taxon t : taxa) {
                distanceBuilder.append("<td>").append(t.getName()).append("</td>");
            }
            distanceBuilder.append("</tr>");

            // The matrix table may use only what is left of a 70000-character budget after the
            // HTML already built; for example, with 12000 characters already in html, the table
            // may reach 58000 characters.
            int maxDistanceMatrixSize = 70000 - html.length();

            for(Taxon t : taxa) {
                distanceBuilder.append("<tr align=\"center\"><td>").append(t.getName()).append("</td>");
                for(Taxon t1 : taxa) {
                    String d = "-";
                    if(t != t1) {
                        double distance = dist.getDistance(t, t1);
                        d = String.format("%.5g",distance);
                    }
                    distanceBuilder.append("<td>").append(d).append("</td>");
                    if(distanceBuilder.length() > maxDistanceMatrixSize) {
                        break;
                    }
                }
                distanceBuilder.append("</tr>");
            }
            distanceBuilder.append("</tbody></table></p>");
            // A table that went over the budget is replaced by a short notice rather than shown
            // cut off partway.
            if(distanceBuilder.length() <= maxDistanceMatrixSize) {
                html.append(distanceBuilder);
            } else {
                html.append("<p><b>Distance matrix too large to display</b></p>");
            }
        }
    }
}
