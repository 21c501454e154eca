/*
 * Presents database search hits as an alignment laid out against the query sequence, backed by a
 * FolderView that lists the hit URNs. The constructor or fromXML sets the query and folder, then
 * registers a listener so each folder change calls buildAlignment. buildAlignment resolves each
 * URN, keeps the hits whose documents are alignments, sorts them by e-value and then by name, and
 * passes them to a QueryCentricAlignmentBuilder. The built alignment and the sorted hit list are
 * shared state: row 0 maps to the query's referenced document and row i to hit i-1. toXML and
 * fromXML save and restore the name, folder, query copy and query URN.
 */
package com.nordedex.geneious.common.documents;

import com.nordedex.geneious.publicapi.databaseservice.FolderView;
import com.nordedex.geneious.publicapi.databaseservice.FolderViewDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.EValue;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

/**
 *
 * This is created when a search is performed on a database where a query sequence has been specified. The returned
 * documents are stored as a FolderView and this document view allows the return documents to be displayed in
 * an alignment after the query sequence.
 *
 */
public class SequenceSearchFolderViewDocument extends SequenceAlignmentDocument implements FolderViewDocument {
    /**
     * Holds the hit URNs; its change listener rebuilds the alignment.
     */
    private FolderView info;
    /**
     * URN of the stored query document, returned by getReferencedDocument for row 0; null when the
     * query has no known source document.
     */
    private URN queryReferenceUrn;

    private SequenceDocument query;
    private String name;

    private static final String NAME_TAG = "name";
    private static final String QUERY = "query";
    private static final String ORIGINAL_QUERY = "originalQuery";

    /**
     *
     * @param name the name of this document
     * @param query the query sequence for the search. If the query sequence is a URN of a document
     *              set the referenceUrn so the document is not duplicated when in the view
     * @param displayedFields the fields to be displayed in the folder
     * @param mainDisplayField the field to use to group the hits under (the query sequence entry will not fall into
     *                         these groups)
     */
    public SequenceSearchFolderViewDocument(String name, AnnotatedPluginDocument query,
                                            List<DocumentField> displayedFields, DocumentField mainDisplayField) {
        this.name = name;
        info = new FolderView(displayedFields, mainDisplayField);
        if(query != null) {
            PluginDocument document = query.getDocumentOrNull();
            if(document instanceof SequenceDocument) {
                this.query = (SequenceDocument)document;
                queryReferenceUrn = query.getURN();
                // The listener is registered only when the query resolves to a SequenceDocument,
                // so without such a query, folder changes do not rebuild the alignment.
                addFolderViewChangeListener();
            }
        }
    }

    /**
     * Leaves every field null until fromXML fills them.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public SequenceSearchFolderViewDocument(){

    }

    public FolderView getFolderView() {
        return info;
    }

    private void addFolderViewChangeListener() {
        info.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                buildAlignment();
            }
        });
    }


    /**
     * This document exposes no fields or values of its own.
     */
    @Override
    public List<DocumentField> getDisplayableFields() {
        return Collections.emptyList();
    }

    @Override
    public Object getFieldValue(String code) {
        return null;
    }

    @Override
    public String getName() {
        // A null name is reported as an empty string.
        if(name == null) return "";
        return name;
    }

    public URN getURN() {
        return null;
    }

    public Date getCreationDate() {
        return null;
    }

    public String getDescription() {
        return null;
    }


    /**
     * Synchronized with buildAlignment, so a reader waits for a running rebuild instead of seeing
     * a half-replaced alignment.
     */
    public synchronized int getNumberOfSequences() {
        if(alignment == null) return 0;
        return alignment.getNumberOfSequences();
    }

    public synchronized SequenceDocument getSequence(int i) {
        if(alignment == null) return null;
        return alignment.getSequence(i);
    }

    public String toHTML() {
        return null;
    }

    public Element toXML() {
        Element root = new Element("XMLSerialisableRootElement");
        root.addContent(new Element(NAME_TAG).setText(name));
        root.addContent(XMLSerializer.classToXML("info", info));
        // The full query is stored as well as its URN, so fromXML can restore the query even when
        // the URN no longer resolves.
        if (query != null) {
            root.addContent(XMLSerializer.classToXML(ORIGINAL_QUERY, this.query));
        }
        if(queryReferenceUrn != null) {
            root.addContent(queryReferenceUrn.toXML(QUERY));
        }
        return root;
    }

    List<AnnotatedPluginDocument> refDocs = new ArrayList<AnnotatedPluginDocument>();

    public void fromXML(Element documentElement) throws XMLSerializationException {
        info = (FolderView) XMLSerializer.classFromXML(documentElement.getChild("info"), FolderView.class);
        name = documentElement.getChildText(NAME_TAG);
        Element qElement = documentElement.getChild(ORIGINAL_QUERY);
        if(qElement != null) {
            query = (SequenceDocument) XMLSerializer.classFromXML(qElement, SequenceDocument.class);
        }
        try {
            Element queryElement = documentElement.getChild(QUERY);
            if(queryElement != null) {
                URN urn = URN.fromXML(queryElement);
                AnnotatedPluginDocument annotatedQuery = DocumentUtilities.getDocumentByURN(urn);
                if(annotatedQuery != null) {
                    PluginDocument queryD = annotatedQuery.getDocumentOrNull();
                    if(queryD instanceof SequenceDocument) {
                        if(query != null) {
                            // The URN is relinked only when the residues still match, ignoring
                            // case, so a document edited since saving is not reported as row 0's
                            // reference.
                            if(((SequenceDocument)queryD).getCharSequence().equalsIgnoreCase(query.getCharSequence())){
                                queryReferenceUrn = urn;
                            }
                        }
                        else {
                            // With no stored copy, the resolved document becomes the query, and
                            // queryReferenceUrn stays null.
                            query = (SequenceDocument)queryD;
                        }
                    }
                }
            }
        }
        catch (MalformedURNException e) {
            // A bad URN surfaces as a serialization failure rather than being skipped.
            throw new XMLSerializationException(e.getMessage(), e);
        }

        for(URN urn : (List<URN>) (List) info.getDocumentUrns()) {
            refDocs.add(DocumentUtilities.getDocumentByURN(urn));
        }

        // The listener is added before the first build, so any later folder change triggers
        // another rebuild.
        addFolderViewChangeListener();
        buildAlignment();
    }

    /**
     * Cached alignment of query plus hits; null until first built, when the folder is empty, or
     * after a failed build.
     */
    private SequenceAlignmentDocument alignment;
    private synchronized void buildAlignment() {
        if(alignmentNeedsRebuilding(getFolderView().getDocumentUrns().size())) {
            QueryCentricAlignmentBuilder builder = new QueryCentricAlignmentBuilder(query);
            try {
                addDocumentsForUrns(builder);
                alignment = builder.buildAlignment();
            } catch (DocumentOperationException ignore) {
                alignment = null;
            }
        }
    }

    /**
     * Field code read from each hit to rank it.
     */
    private static final String EVALUE_CODE = "evalue";

    /**
     * Hits with an EValue come before hits without one; two EValues compare in EValue's natural
     * order, and ties or missing values fall back to name. For example, if hit X has an EValue and
     * hit Y has none, compare(X, Y) returns -1, so X is placed first.
     */
    private Comparator<AnnotatedPluginDocument> searchHitComparator = new Comparator<AnnotatedPluginDocument>() {
        public int compare(AnnotatedPluginDocument doc1, AnnotatedPluginDocument doc2) {
            Object eValueDoc1 = doc1.getFieldValue(EVALUE_CODE);
            Object eValueDoc2 = doc2.getFieldValue(EVALUE_CODE);
            if((eValueDoc1 instanceof EValue) || (eValueDoc2 instanceof EValue)) {
                if(!(eValueDoc1 instanceof EValue)) {
                    return 1;
                }
                if(!(eValueDoc2 instanceof EValue)) {
                    return -1;
                }
                int comparison = ((EValue)eValueDoc1).compareTo((EValue)eValueDoc2);
                if(comparison == 0) {
                    return doc1.getName().compareTo(doc2.getName());
                }
                return comparison;
            }
            return doc1.getName().compareTo(doc2.getName());
        }
    };

    /**
     * Hits in the order they were added to the builder; getReferencedDocument maps row i to entry
     * i-1. It is replaced on each rebuild.
     */
    List<AnnotatedPluginDocument> sortedHits; 
    private void addDocumentsForUrns(QueryCentricAlignmentBuilder builder) throws DocumentOperationException {
        sortedHits = new ArrayList<AnnotatedPluginDocument>();
        // URNs that do not resolve, or that resolve to something other than an alignment, are
        // dropped here.
        for(URN urn : (List<URN>) (List) getFolderView().getDocumentUrns()) {
            AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(urn);
            if(doc != null && doc.getDocument() instanceof SequenceAlignmentDocument) {
                sortedHits.add(doc);
            }
        }
        Collections.sort(sortedHits, searchHitComparator);
        for(AnnotatedPluginDocument doc : sortedHits) {
            PluginDocument pluginDoc = doc.getDocument();
            if(pluginDoc instanceof SequenceAlignmentDocument) {
                builder.addSearchHit((SequenceAlignmentDocument)pluginDoc);
            }
        }
    }

    private boolean alignmentNeedsRebuilding(int numFolderDocs) {
        // One row beyond the folder count is expected for the query. For example, 3 folder URNs
        // and a 4-row alignment need no rebuild, while 4 URNs with that alignment do; an empty
        // folder with no alignment also skips building.
        return (alignment == null && numFolderDocs > 0) ||
                (alignment != null && alignment.getNumberOfSequences() != numFolderDocs + 1);
    }

    public synchronized AnnotatedPluginDocument getReferencedDocument(int i) {
        // Row 0 is the query, which has a referenced document only when queryReferenceUrn was set.
        if(i == 0) {
            if(queryReferenceUrn != null) {
                return DocumentUtilities.getDocumentByURN(queryReferenceUrn);
            }
            return null;
        }
        // Valid for i from 1 to sortedHits.size(); rows follow the sorted hit order used when
        // building.
        return sortedHits.get(i - 1);
    }

    @Override
    public int getContigReferenceSequenceIndex() {
        return 0;
    }

    @Override
    public boolean isQueryCentricAlignment() {
        return true;
    }
}
