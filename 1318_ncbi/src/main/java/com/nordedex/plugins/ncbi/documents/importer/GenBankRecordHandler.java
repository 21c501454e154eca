/*
 * Turns each NCBI sequence record, an element named prefix + "Seq", into a sequence document.
 * Elements of the record reach handleRootElement, where the first handler that accepts an element
 * stores its value, and anything no handler claims is cloned into a buffered record element. When
 * the record ends, onTargetEnd builds a nucleotide, protein or contig-summary document from the
 * handlers' values and the buffer, resets every handler, validates the document, and then either
 * hands it to a retriever for the full record or adds it to the callback. Handlers and the buffer
 * hold one record's state at a time, so records must be fed in one after another.
 */
package com.nordedex.plugins.ncbi.documents.importer;

import com.nordedex.geneious.common.CollectionHelper;
import com.nordedex.geneious.common.DocumentValidator;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.contig.Contig;
import com.nordedex.plugins.ncbi.contig.ContigInterval;
import com.nordedex.plugins.ncbi.contig.ContigSource;
import com.nordedex.plugins.ncbi.documents.GenBankAminoAcidSequence;
import com.nordedex.plugins.ncbi.documents.GenBankContigSequence;
import com.nordedex.plugins.ncbi.documents.GenBankContigSummaryAminoAcidSequence;
import com.nordedex.plugins.ncbi.documents.GenBankContigSummaryNucleotideSequence;
import com.nordedex.plugins.ncbi.documents.GenBankContigSummarySequence;
import com.nordedex.plugins.ncbi.documents.GenBankNucleotideSequence;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.AbstractDocumentRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.EntrezSearchIdSource;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.GenBankDocumentRetriever;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.Utils;

import org.jdom.Element;
import org.xml.sax.SAXException;

/**
 * Parses sequence records from NCBI XML, each held in an element named by the prefix followed by "Seq".
 */
public class GenBankRecordHandler extends ScopedXmlHandler {

    /**
     * Order matters: handleRootElement stops at the first handler whose tryHandle returns true.
     * LengthElementHandler returns false even after reading, so length elements go on to the
     * remaining handlers and end up copied into the buffer as well.
     */
    private final List<ElementHandler> handlers;

    private final DateElementHandler createDate;
    private final DocumentFieldHandler moltype;
    private final StringElementHandler definition;
    private final SequenceElementHandler sequence;
    private final FeatureElementHandler featureHandler;
    private final DateElementHandler updateDate;
    private final StringFieldHandler topology;
    /**
     * Read by the feature length supplier and by the '?' placeholder in createSequence.
     */
    protected final LengthElementHandler length;
    private final AliasedElementHandler accession;
    /**
     * Buffer of every element no handler claimed; createSequence reads source-db, contig and
     * alt-seq from it, populateDocument gives it to the document, and clearHandlers empties it
     * after each record.
     */
    private final Element element;
    private final String prefix;
    /**
     * Receives each emitted document, either directly from onTargetEnd or through the retriever
     * started in retrieveFullDocument.
     */
    public final RetrieveCallback callback;
    /**
     * Static, so one value is shared by all instances; it must be assigned before a summary
     * document is emitted, where it is cast to DatabaseService.
     */
    public static GeneiousService geneiousService;

    public static final String NO_SEQUENCE_ELEMENT_MESSAGE = "No sequence element in record";

    /**
     * The import callback is wrapped as a RetrieveCallback, so importing and retrieving go through
     * the same add calls.
     */
    public GenBankRecordHandler(String prefix, DocumentFileImporter.ImportCallback callback, List<String> copiedElements) {
        this(prefix, callbackAdapter(callback), copiedElements);
    }

    public GenBankRecordHandler(String prefix, RetrieveCallback callback) {
        this(prefix, callback, Collections.<String>emptyList());
    }

    public GenBankRecordHandler(String prefix, AbstractDocumentRetriever callback) {
        this(prefix, callback == null ? null : callback.createRetrieveCallback());
    }

    /**
     * Stores a sequence read from serialized XML directly, without the sequence element handler's
     * text parsing; it must run before the record ends, because onTargetEnd resets the stored
     * sequence.
     */
    public void parseSequence(Element element) {
        try {
            sequence.setSequence(SequenceCharSequence.fromXml(element));
        } catch (XMLSerializationException e) {
            throw new RuntimeException(e);
        }
    }

    public GenBankRecordHandler(String prefix, DocumentFileImporter.ImportCallback callback) {
        this(prefix, callback, Collections.<String>emptyList());
    }

    public GenBankRecordHandler(String prefix, RetrieveCallback callback, List<String> copiedElements) {
        // The target element is prefix + "Seq", and the prefix's Feature name is added to the
        // caller's copied names, which the walker passes on even outside a target element.
        super(prefix +"Seq", CollectionHelper.combine(prefix + "Feature", copiedElements), callback);
        this.prefix = prefix;
        this.callback = callback;
        this.element = GenBankSequenceDocument.createRootElement(prefix);

        DocumentFieldHandler organism = new DocumentFieldHandler(prefix,"organism", DocumentField.ORGANISM_FIELD);
        topology = new StringFieldHandler(prefix, "topology", DocumentField.TOPOLOGY_FIELD);
        length = new LengthElementHandler(prefix);
        // accession-version wins over primary-accession: either fills an empty value, but once the
        // alias has set one, a later primary-accession element does not replace it.
        accession = new AliasedElementHandler(prefix, "accession-version", "primary-accession", DocumentField.ACCESSION_FIELD);
        createDate = new DateElementHandler(prefix, "create-date");
        moltype = new StringFieldHandler(prefix, "moltype", DocumentField.MOLECULE_TYPE_FIELD);
        definition = new StringElementHandler(prefix, "definition");
        sequence = new SequenceElementHandler(prefix);

        // Feature positions get the record length only when the topology is circular, otherwise
        // -1. These suppliers are read when the first feature is parsed, so length and topology
        // must already be read by then for their values to take effect.
        featureHandler = new FeatureElementHandler(prefix, new Supplier<Integer>() {
            public Integer lengthValue() {
                return GenBankRecordHandler.this.isCircular2() ? GenBankRecordHandler.this.length.getLength() : -1;
            }

            @Override
            public Integer get() {
                return lengthValue();
            }
        }, new Supplier<String>() {
            // The feature parser is named after whatever accession value has been read when it is
            // built.
            public String nameValue() {
                return GenBankRecordHandler.this.accession.getValue();
            }

            @Override
            public String get() {
                return nameValue();
            }
        });
        updateDate = new DateElementHandler(prefix, "update-date");
        //noinspection unchecked
        this.handlers = Arrays.<ElementHandler>asList(
                accession,
                moltype,
                organism,
                new DocumentFieldHandler(prefix, "taxonomy", DocumentField.TAXONOMY_FIELD),
                createDate, updateDate,
                sequence,
                definition,
                length,
                topology,
                featureHandler
        );
    }

    @Override
    public void handleRootElement(Element element) {
        // Elements are offered in list order and the first handler that accepts one ends the
        // search; an unclaimed element is cloned because a JDOM element that still has a parent
        // cannot be added to another one.
        for (ElementHandler handler : handlers) {
            if (handler.tryHandle(element)) {
                return;
            }
        }

        this.element.addContent((Element) element.clone());
    }


    @Override
    public void onTargetEnd() throws SAXException {
        // Building comes first because it reads the handlers and the buffer; clearing follows
        // before validation, so a record that fails validation still leaves no state behind for
        // the next record.
        GenBankSequenceDocument document = parseBufferedXml();
        clearHandlers();
        // Null comes from a contig summary whose contents failed to parse; that record is then
        // skipped apart from the dialog already shown.
        if(document != null) {
            validateDocument(document);
            // A single-contig protein summary is replaced by the full record fetched by the
            // retriever, so the summary itself is not added.
            if(retrieveFullDocument(document)) {
                return;
            }

            AnnotatedPluginDocument annotatedDocument = DocumentUtilities.createAnnotatedPluginDocument(document);
            // Summary documents are wrapped with the shared service as their source and tagged
            // with their accession, or with their ID when the accession is missing; full documents
            // are added with no search properties.
            if (document instanceof SummaryDocument) {
                annotatedDocument.setSourceService((DatabaseService) geneiousService);
                String accession = document.getAccession();
                if (accession != null) {
                    callback.add(annotatedDocument, Collections.singletonMap(DocumentField.ACCESSION_FIELD.getCode(), accession));
                } else {
                    callback.add(annotatedDocument, Collections.singletonMap(GenBankSequenceDocument.ID_FIELD.getCode(), document.getId()));
                }
            } else {
                callback.add(document, Collections.<String, Object>emptyMap());
            }
        }
    }

    public void validateDocument(PluginDocument document) throws SAXException {
        // A null reason means the document passed; otherwise a SAXException carries the reason
        // and, for GenBank documents, the accession.
        String invalidDocumentReason = DocumentValidator.getValidationError(document);
        if(invalidDocumentReason != null) {
            StringBuilder message = new StringBuilder("Database returned invalid document");
            if(document instanceof GenBankSequenceDocument) {
                message.append(" (accession was ");
                message.append(((GenBankSequenceDocument)document).getAccession());
                message.append(")");
            }
            message.append(": ");
            message.append(invalidDocumentReason);
            throw new SAXException(message.toString());
        }
    }

    /**
     * Retrieves the full document for a contained document.
     *
     * @return False if there was nothing to retrieve; otherwise true, even if the retrieval failed.
     */
    protected boolean retrieveFullDocument(GenBankSequenceDocument document) {
        // Download errors are shown in a dialog instead of thrown, and true is still returned so
        // the summary is not also added.
        try {
            ContigLookup lookup = buildLookup(document);
            if (lookup == null) {
                return false;
            }
            // The retriever receives maps from the NCBI ID to the contig length and to the
            // summary's name, and an empty URN array.
            new GenBankDocumentRetriever(callback, lookup.lengths, lookup.names).retrieve(new URN[0]);
        } catch (DatabaseServiceException e) {
            Dialogs.showMessageDialog("Document " + accession.getValue() + " failed to download. Reason: " + e.getMessage());
        }
        return true;
    }

    @Nullable
    public static ContigLookup buildLookup(PluginDocument document) throws DatabaseServiceException {
        // Only a summary that covers exactly one contig and holds protein residues gets a lookup:
        // the contig's accession is searched in the Entrez protein database and the first ID
        // returned keys both maps. Any other document, or a search with no hits, gives null.
        if(!(document instanceof GenBankContigSummarySequence)) {
            return null;
        }
        GenBankContigSummarySequence contig = (GenBankContigSummarySequence) document;
        ContigSource source = contig.getContigSource();
        if(source.isSingleContig() && SequenceUtilities.getAlphabet(contig) == SequenceDocument.Alphabet.PROTEIN) {
            Contig c = ((ContigSource.ContigIntervalSource)source).getSingleContig();
            Query nameQuery = Query.Factory.createFieldQuery(DocumentField.ACCESSION_FIELD, Condition.EQUAL,
                    new Object[]{c.getAccession()}, Collections.<String, Object>emptyMap());
            List<String> ids = new EntrezSearchIdSource(nameQuery, "protein").nextBatch().getIds();
            if(ids.size() == 0) {
                return null;
            }
            String id = ids.get(0);
            return new ContigLookup(Collections.singletonMap(id, c.getLength()), Collections.singletonMap(id, contig.getName()));
        }
        return null;
    }

    /**
     * Runs after every record so one record's values never carry into the next; the buffer element
     * is emptied in place and reused.
     */
    private void clearHandlers() {
        for (ElementHandler handler : handlers) {
            handler.reset();
        }
        this.element.removeContent();
    }

    protected GenBankSequenceDocument parseBufferedXml() {
        // The document is built from moltype, definition, create date and sequence, then filled
        // with fields and annotations and marked parsed; a null from createSequence is returned
        // unchanged.
        String type = moltype.getValue();
        String name = definition.getValue();
        Date dateCreated = createDate.getDate();
        SequenceCharSequence seq = getSequence();
        GenBankSequenceDocument sequence = createSequence(name, seq, dateCreated, type);
        if (sequence != null) {
            populateDocument(sequence);
            sequence.setParsed(true);
        }
        return sequence;
    }

    protected GenBankSequenceDocument createSequence(String name, SequenceCharSequence seq, Date dateCreated, String type) {
        // source-db is read from the buffer because no handler claims it; the value UNKNOWN is
        // rejected with NO_SEQUENCE_ELEMENT_MESSAGE.
        String element = this.element.getChildText(prefix + "Seq_source-db");
        if("UNKNOWN".equals(element)) {
            throw new IllegalArgumentException(NO_SEQUENCE_ELEMENT_MESSAGE);
        }
        boolean isAmino;
        // Without moltype the residues decide through guessSequenceType; with it, AA or PEPTIDE in
        // any letter case means protein and any other value means nucleotide.
        if(type == null) {
            isAmino = Utils.guessSequenceType(seq) == SequenceType.AMINO_ACID;
        } else {
            isAmino = type.equalsIgnoreCase("AA") || type.equalsIgnoreCase("PEPTIDE");
        }

        // A contig element with no residues gives a contig summary, and an alt-seq element gives a
        // WGS contig summary that is always nucleotide. For example, moltype AA with a contig
        // element and an empty sequence yields GenBankContigSummaryAminoAcidSequence.
        if(this.element.getChild(prefix + "Seq_contig") != null && (getSequence() == null || getSequence().length() == 0)) {
            return createContigSummary(name, seq, dateCreated, new GenBankContigSequence.ContigContigGetter(), isAmino, accession.getValue());
        } else if(this.element.getChild(prefix + "Seq_alt-seq") != null) {
            return createContigSummary(name, seq, dateCreated, new GenBankContigSequence.WgsContigGetter(), false, accession.getValue());
        } else {
            // With no sequence at all, the residues are '?' repeated to the record length and the
            // document is nucleotide whatever the moltype; a length of 5 gives ?????.
            if(seq == null) {
                CharSequence placeholder = CharSequenceUtilities.repeatedCharSequence("?", length.getLength());
                SequenceCharSequence all_chars = SequenceCharSequence.valueOf(placeholder);
                return new GenBankNucleotideSequence(name, all_chars, dateCreated);
            }
            if(isAmino) {
                return new GenBankAminoAcidSequence(name, seq, dateCreated);
            } else {
                return new GenBankNucleotideSequence(name, seq, dateCreated);
            }
        }
    }

    /**
     * A DodgyContentException shows a dialog naming the accession and returns null, which
     * onTargetEnd treats as no document.
     */
    private static GenBankContigSummarySequence createContigSummary(String name, CharSequence sequence, Date dateCreated, GenBankContigSequence.ContigGetter contigGetter, boolean isAmino, String accession) {
        try {
            if(isAmino) {
                return new GenBankContigSummaryAminoAcidSequence(name, sequence, dateCreated, contigGetter);
            }
            return new GenBankContigSummaryNucleotideSequence(name, sequence, dateCreated, contigGetter);
        } catch (ContigInterval.DodgyContentException e1) {
            Dialogs.showMessageDialog("Document " + accession + " failed to download due to corrupt contents from NCBI.  Try re-running the search.");
        }
        return null;
    }

    /**
     * Returns a clone, so the copy survives clearHandlers emptying the buffer.
     */
    protected Element copyElement() {
        return (Element) element.clone();
    }

    /**
     * Modified date comes from update-date, and every DocumentFieldHandler in the list writes its
     * field even when its value is null; circularity is set and finishInitialization runs last.
     */
    private void populateDocument(GenBankSequenceDocument document) {
        document.setRecordXml(element);
        document.setAnnotations(featureHandler.getFeatures());

        addField(document, PluginDocument.MODIFIED_DATE_FIELD, updateDate.getDate());
        for (ElementHandler handler : handlers) {
            if (handler instanceof DocumentFieldHandler) {
                DocumentFieldHandler fieldHandler = (DocumentFieldHandler) handler;
                addField(document, fieldHandler.getField(), fieldHandler.getValue());
            }
        }
        document.setCircular(isCircular2());
        document.finishInitialization();
    }

    private static void addField(DefaultSequenceDocument document, DocumentField field, Object value) {
        document.addDisplayableField(field);
        document.setFieldValue(field.getCode(), value);
    }

    /**
     * True only for topology text equal to circular in any letter case, such as "Circular"; a
     * missing topology gives false.
     */
    protected boolean isCircular2() {
        String t = topology.getValue();
        return t != null && t.toLowerCase().equals("circular");
    }

    protected SequenceCharSequence getSequence() {
        return sequence.getSequence();
    }

    /**
     * Both add variants forward the document to the import callback and drop the search
     * properties.
     */
    protected static RetrieveCallback callbackAdapter(final DocumentFileImporter.ImportCallback importCallback) {
        return new RetrieveCallback() {
            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                importCallback.addDocument(document);
            }

            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                importCallback.addDocument(document);
            }
        };
    }

    /**
     * Pairs of maps keyed by the same NCBI ID, one to the contig length and one to the display
     * name; buildLookup puts one entry in each.
     */
    public static class ContigLookup {
        public final Map<String, Integer> lengths;
        public final Map<String, String> names;

        public ContigLookup(Map<String, Integer> lengths, Map<String, String> names) {
            this.lengths = lengths;
            this.names = names;
        }
    }
}
