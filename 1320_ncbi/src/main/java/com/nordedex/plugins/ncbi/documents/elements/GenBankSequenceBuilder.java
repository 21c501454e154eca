/*
 * Turns GenBank-style XML records, fed in one element at a time, into sequence documents and
 * passes them to a retrieve callback. handleElement offers each element to the handlers in a fixed
 * order, and any element that no handler takes is cloned into the record element. build() reads
 * the handler values and the record and produces a nucleotide, amino-acid or contig-summary
 * document. It then clears all handler state and the record for the next record, validates the
 * document, and either starts a contig download, queues a summary for later lookup by accession or
 * gid, or adds the full document. Handlers and the record are mutable state reused across records,
 * so every handleElement call for one record must come before that record's build().
 */
package com.nordedex.plugins.ncbi.documents.elements;

import com.nordedex.fileimportexport.genbank.GenBankApplicationSource;
import com.nordedex.geneious.common.CollectionUtilities;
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
import com.nordedex.plugins.ncbi.contig.ContigComponent;
import com.nordedex.plugins.ncbi.contig.ContigDescription;
import com.nordedex.plugins.ncbi.contig.ContigInterval;
import com.nordedex.plugins.ncbi.documents.GenBankAminoAcidSequence;
import com.nordedex.plugins.ncbi.documents.GenBankContigSequence;
import com.nordedex.plugins.ncbi.documents.GenBankContigSummaryAminoAcidSequence;
import com.nordedex.plugins.ncbi.documents.GenBankContigSummaryNucleotideSequence;
import com.nordedex.plugins.ncbi.documents.GenBankContigSummarySequence;
import com.nordedex.plugins.ncbi.documents.GenBankNucleotideSequence;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.EntrezSearchIdSource;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.GenBankDocumentRetriever;
import com.nordedex.utilities.NoteUtilities;

import java.util.ArrayList;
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

public class GenBankSequenceBuilder extends DocumentBuilder {

    private final DateHandler createDate;
    private final AnnotationHandler annotations;
    private final SequenceDataHandler sequenceData;
    private final DefinitionHandler definition;
    private final FieldHandler moleculeType;
    /**
     * Shared by every builder and cast to DatabaseService when a summary document is tagged in
     * build(), so any non-null value must be a DatabaseService.
     */
    public static GeneiousService service;

    /**
     * Both maps are keyed by gid; findContigSource fills them with one entry each, mapping the gid
     * to the contig component's length and to the summary document's name.
     */
    public static class AccessionLookup {
        public final Map<String, Integer> lengths;
        public final Map<String, String> names;

        public AccessionLookup(Map<String, Integer> lengths, Map<String, String> names) {
            this.lengths = lengths;
            this.names = names;
        }
    }

    protected final LengthHandler sequenceLength;
    private final DateHandler updateDate;
    /**
     * Its collected notes are copied in build() before clearRecord() runs, because clearing resets
     * every handler, this one included.
     */
    private NotesHandler notes;
    private final String prefix;
    private final SingleValueHandler topology;
    private final AccessionHandler accession;
    private final List<ElementHandler> handlers;
    /**
     * Starts with the elements from newOriginalElements and gains a clone of each unclaimed
     * element; its source-db, contig and alt-seq children decide the document kind, and it is
     * emptied after each build.
     */
    private final Element record;
    public static final String NO_SEQUENCE_MESSAGE = "No sequence element in record";
    public final RetrieveCallback retrieveCallback;

    /**
     * Wraps the importer callback so that documents added by this builder reach the importer's
     * addDocument.
     */
    public GenBankSequenceBuilder(String prefix, DocumentFileImporter.ImportCallback callback, List<String> extraNamespacePrefixes) {
        this(prefix, callbackFromImporter(callback), extraNamespacePrefixes);
    }

    public GenBankSequenceBuilder(String prefix, RetrieveCallback callback) {
        this(prefix, callback, Collections.emptyList());
    }

    public GenBankSequenceBuilder(String prefix, DocumentRetriever retriever) {
        this(prefix, (retriever == null ? null : retriever.createCallback()), Collections.emptyList());
    }

    public GenBankSequenceBuilder(String prefix, DocumentFileImporter.ImportCallback callback) {
        this(prefix, callback, Collections.emptyList());
    }

    public GenBankSequenceBuilder(String prefix, RetrieveCallback retrieveCallback, List<String> extraNamespacePrefixes) {
        // The superclass gets the "Seq" element prefix and a namespace list made of the "Feature"
        // prefix plus any extra prefixes.
        super(prefix + "Seq", CollectionUtilities.combine(prefix + "Feature", extraNamespacePrefixes), retrieveCallback);
        this.prefix = prefix;
        this.retrieveCallback = retrieveCallback;
        this.record = GenBankSequenceDocument.newOriginalElements(prefix);
        FieldHandler organism = new FieldHandler(prefix, "organism", DocumentField.ORGANISM_FIELD);
        this.topology = new SingleValueHandler(prefix, "topology", DocumentField.TOPOLOGY_FIELD);
        this.sequenceLength = new LengthHandler(prefix);
        this.accession = new AccessionHandler(prefix, "accession-version", "primary-accession", DocumentField.ACCESSION_FIELD);
        this.createDate = new DateHandler(prefix, "create-date");
        this.moleculeType = new SingleValueHandler(prefix, "moltype", DocumentField.MOLECULE_TYPE_FIELD);
        this.definition = new DefinitionHandler(prefix, "definition");
        this.notes = new NotesHandler(prefix);
        sequenceData = new SequenceDataHandler(prefix);
        // The suppliers are evaluated when annotations ask for them, so they see the topology and
        // length of the current record; a linear or unknown topology yields -1 rather than the
        // length.
        annotations = new AnnotationHandler(prefix, new Supplier<Integer>() {
            public Integer computeLength() {
                return isCircular() ? sequenceLength.getValue() : -1;
            }


            @Override
            public Integer get() {
                return computeLength();
            }
        }, new Supplier<String>() {
            public String computeAccession() {
                return accession.getValue();
            }

            @Override
            public String get() {
                return computeAccession();
            }
        });
        this.updateDate = new DateHandler(prefix, "update-date");
        // Order matters: handleElement stops at the first handler whose handles() returns true,
        // and populateDocument writes FieldHandler values in this order, so a later handler never
        // sees an element an earlier one claimed.
        this.handlers = Arrays.asList(
                accession,
                moleculeType,
                organism,
                new FieldHandler(prefix, "taxonomy", DocumentField.TAXONOMY_FIELD),
                createDate,
                updateDate,
                sequenceData,
                definition,
                notes,
                sequenceLength,
                topology,
                annotations
        );
    }
    /**
     * Parses an XML sequence element straight into the sequence handler; a serialization failure
     * is rethrown unchecked.
     */
    public void loadSequence(Element seq) {
        try {
            sequenceData.setSequence(SequenceCharSequence.fromXml(seq));
        } catch (XMLSerializationException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void handleElement(Element element) {
        for (ElementHandler handler : handlers) {
            if(handler.handles(element)) {
                return;
            }
        }
        // Cloned so the record never takes an element that still belongs to another parent, which
        // JDOM would reject.
        record.addContent((Element) element.clone());
    }

    @Override
    public void build() throws SAXException {
        // The document and a copy of the notes must be taken before clearRecord(), which wipes the
        // handler values they are built from.
        GenBankSequenceDocument sequenceDocument = createDocument();
        List docNotes = new ArrayList(notes.getValue());
        // Runs even when no document was built, so a failed record leaves no state behind for the
        // next one.
        clearRecord();
        if(sequenceDocument != null) {
            validateDocument(sequenceDocument);
            // A protein contig summary with one component is replaced by a download of that
            // component, so nothing else is added for this record.
            if (downloadContigs(sequenceDocument)) return;
            AnnotatedPluginDocument annotated = DocumentUtilities.createAnnotatedPluginDocument(sequenceDocument);
            NoteUtilities.addNotesToDocument(annotated, docNotes);
            // The instanceof test below is on the editable copy, and that copy is what gets added
            // for full documents.
            GenBankSequenceDocument sequence = (GenBankSequenceDocument) copyAsEditableSequence(annotated);
            if(sequence instanceof SummaryDocument) {
                annotated.setSourceService((DatabaseService) service);
                String accession = sequence.getAccession();
                if(accession != null) {
                    // Summaries are queued with a search property naming their accession, or their
                    // gid when there is no accession, so the full record can be fetched later.
                    retrieveCallback.add(annotated, Collections.singletonMap(DocumentField.ACCESSION_FIELD.getCode(), accession));    
                }else {
                    retrieveCallback.add(annotated, Collections.singletonMap(GenBankSequenceDocument.GID_FIELD.getCode(), sequence.getGid()));
                }
            } else {
                // Full documents go through addDocumentPair, which subclasses can override to add
                // the annotated document as well.
                addDocumentPair(annotated, sequence);
            }
        }
        
    }

    /**
     * Add both the annotated and underlying plugin documents. Default behaviour is only to add the plugin document
     * @param annotated The annotated document
     * @param doc The document that's annotated
     */
    protected void addDocumentPair(AnnotatedPluginDocument annotated, PluginDocument doc) {
        addPluginDocument(doc);
    }

    protected void addAnnotatedDocument(AnnotatedPluginDocument doc) {
        retrieveCallback.add(doc, Collections.<String, Object>emptyMap());
    }
    
    protected void addPluginDocument(PluginDocument doc) {
        retrieveCallback.add(doc, Collections.<String, Object>emptyMap());
    }

    /**
     * Throws IllegalStateException if the annotated document cannot supply its underlying
     * document.
     */
    private SequenceDocument copyAsEditableSequence(AnnotatedPluginDocument annotated) {
        SequenceDocument sequenceDocument = (SequenceDocument) annotated.getDocumentOrThrow(IllegalStateException.class);
        return SequenceUtilities.createSequenceCopyEditable(sequenceDocument);
    }

    /**
     * Throws only when DocumentValidator reports a problem, with a message such as "Database
     * returned invalid document (accession was X): reason", where the accession part appears only
     * for GenBank sequences.
     */
    public void validateDocument(PluginDocument sequenceDocument) throws SAXException {
        String message = DocumentValidator.getValidationError(sequenceDocument);
        if(message != null) {
            StringBuilder messageBuilder = new StringBuilder("Database returned invalid document");
            if(sequenceDocument instanceof GenBankSequenceDocument) {
                messageBuilder.append(" (accession was ").append(((GenBankSequenceDocument) sequenceDocument).getAccession()).append(")");
            }
            messageBuilder.append(": ").append(message);
            throw new SAXException(messageBuilder.toString());
        }
    }

    /**
     * Downloads any contigs that are part of the sequence document provided
     * @param sequenceDocument The document give a list of contigs to download
     * @return True if we downloaded more sequences, false if this isn't a document with contigs
     */
    protected boolean downloadContigs(GenBankSequenceDocument sequenceDocument) {
        // Returns true when a download was started and also when the search failed after showing a
        // dialog; either way build() adds nothing more for this document.
        try {
            AccessionLookup source = findContigSource(sequenceDocument);
            if (source == null) return false;
            // The retriever is given no URNs and gets its work from the gid-keyed length and name
            // maps.
            new GenBankDocumentRetriever(retrieveCallback, source.lengths, source.names).retrieveByUrns(new URN[0]);
        } catch (DatabaseServiceException e) {
            Dialogs.showMessageDialog("Document " + accession.getValue() + " failed to download. Reason: " + e.getMessage());
        }
        return true;
    }


    /**
     * If the document contains a contig to be downloaded, find which accessions it refers to
     * @param sequenceDocument The document To find contig Accessions for
     * @return a lookup for the accessions in the contig if any we <b>should</b> download otherwise null
     * @throws DatabaseServiceException If the accession search fails
     */
    @Nullable
    public static AccessionLookup findContigSource(PluginDocument sequenceDocument) throws DatabaseServiceException {
        // Returns null unless the document is a contig summary with exactly one component, has a
        // protein alphabet, and an Entrez protein search finds a gid for that component.
        if(!(sequenceDocument instanceof GenBankContigSummarySequence)) return null;
        GenBankContigSummarySequence contigud = (GenBankContigSummarySequence) sequenceDocument;
        ContigDescription contig = contigud.getContigDescription();
        if(!contig.isSingleComponent()) return null;
        if(SequenceUtilities.getAlphabet(contigud) != SequenceDocument.Alphabet.PROTEIN) return null;
        ContigComponent accession = ((ContigDescription.SingleComponent)contig).getComponent();
        // Exact match on the accession field for the single component's accession.
        Query query = Query.Factory.createFieldQuery(DocumentField.ACCESSION_FIELD, Condition.EQUAL, new Object[]{accession.getAccession()}, Collections.<String,Object>emptyMap());
        List<String> gids = new EntrezSearchIdSource(query, "protein").nextBatch().getIds();
        if(gids.isEmpty()) return null;
        // Only the first gid of the first result batch is used.
        String gid = gids.get(0);
        return new AccessionLookup(Collections.singletonMap(gid, accession.getLength()), Collections.singletonMap(gid, contigud.getName()));
    }

    /**
     * Resets every handler and empties the record so the builder can take the next record.
     */
    private void clearRecord() {
        for (ElementHandler handler : handlers) {
            handler.clear();
        }
        record.removeContent();
    }

    protected GenBankSequenceDocument createDocument() {
        String molType = moleculeType.getValue();
        String definition = this.definition.getValue();
        Date createDate = this.createDate.getValue();
        // The kind of document is chosen from the record's children and the molecule type; a null
        // result means creation failed and the record is skipped.
        GenBankSequenceDocument seqDoc = createSequenceDocument(definition, getSequenceData(), createDate, molType);
        if(seqDoc != null) {
            populateDocument(seqDoc);
            // Tracking is switched on only after all fields are filled, so the filling itself is
            // not tracked as edits.
            seqDoc.setModificationTracking(true);
        }
        return seqDoc;
    }

    @SuppressWarnings("ConstantConditions")
    protected GenBankSequenceDocument createSequenceDocument(String definition, SequenceCharSequence sequence, Date createDate, String molType) {
        String sourceDb = record.getChildText(prefix + "Seq_source-db");
        // A source-db of "UNKNOWN" marks a record with no sequence and aborts the build with an
        // exception.
        if("UNKNOWN".equals(sourceDb)) {
            throw new IllegalArgumentException(NO_SEQUENCE_MESSAGE);
        }
        boolean isProteinSequence;
        // With no molecule type the residues decide; otherwise "AA" or "PEPTIDE" in any case means
        // protein, so "aa" is protein and "dna" is nucleotide.
        if(molType == null) {
            isProteinSequence = Utils.guessSequenceType(sequence) == SequenceType.AMINO_ACID;
        }else {
            isProteinSequence = molType.equalsIgnoreCase("AA") || molType.equalsIgnoreCase("PEPTIDE");
        }
        // A contig element with no sequence data, null or empty, gives a contig summary whose
        // parts are read from the contig description.
        if(record.getChild(prefix + "Seq_contig") != null && (sequenceData.getValue() == null || sequenceData.getValue().length() == 0)) {
            return createContigSummary(definition, sequence, createDate, new GenBankContigSequence.ContigContigGetter(), isProteinSequence, accession.getValue());
        }
        // An alt-seq element gives a WGS contig summary, always built as nucleotide whatever the
        // molecule type says.
        if(record.getChild(prefix + "Seq_alt-seq") != null) {
            return createContigSummary(definition, sequence, createDate, new GenBankContigSequence.WgsContigGetter(), false, accession.getValue());
        }


        // With no residues, a placeholder of '?' repeated for the declared length is used, so a
        // length of 5 gives "?????", and it is always treated as nucleotide.
        if(sequence == null) {
            SequenceCharSequence missingSequence = SequenceCharSequence.valueOf(CharSequenceUtilities.repeatedCharSequence("?", sequenceLength.getValue()));
            return new GenBankNucleotideSequence(definition, missingSequence, createDate);
        }
        if(isProteinSequence) {
            return new GenBankAminoAcidSequence(definition, sequence, createDate);
        }
        return new GenBankNucleotideSequence(definition, sequence, createDate);
    }

    /**
     * Content that ContigInterval rejects shows a dialog naming the accession and returns null, so
     * build() skips the record.
     */
    private static GenBankContigSummarySequence createContigSummary(String definition, CharSequence sequence, Date createDate, GenBankContigSequence.ContigGetter getter, boolean isProteinSequence, String accession) {
        try {
            if(isProteinSequence) {
                return new GenBankContigSummaryAminoAcidSequence(definition, sequence, createDate, getter);
            }
            return new GenBankContigSummaryNucleotideSequence(definition, sequence, createDate, getter);
        } catch (ContigInterval.DodgyContentException e) {
            Dialogs.showMessageDialog("Document " + accession + " failed to download due to corrupt contents from NCBI.  Try re-running the search.");
            return null;
        }
    }

    /**
     * Returns a copy, so callers cannot change the builder's working record.
     */
    protected Element cloneRecord() {
        return (Element) this.record.clone();
    }

    private void populateDocument(GenBankSequenceDocument seqDoc) {
        // The record is handed over before clearRecord() empties it in build().
        seqDoc.setOriginalElements(record);
        // The application source is guessed from the record contents and passed to the annotation
        // handler.
        seqDoc.setAnnotations(annotations.createAnnotations(getApplicationSource()));
        // The record's update date becomes the document's modified date.
        addField(seqDoc, PluginDocument.MODIFIED_DATE_FIELD, updateDate.getValue());
        for (ElementHandler handler : handlers) {
            if(handler instanceof FieldHandler) {
                FieldHandler fieldHandler = (FieldHandler) handler;
                addField(seqDoc, fieldHandler.getField(), fieldHandler.getValue());
            }
        }
        seqDoc.setCircular(isCircular());
        // Runs last so the displayed fields reflect every value set above.
        seqDoc.refreshFields();
    }

    private GenBankApplicationSource getApplicationSource() {
        return GenBankApplicationSource.guessFromDocumentContents(prefix, record);
    }

    /**
     * Registers the field as displayable, then stores the value under the field's code.
     */
    private static void addField(DefaultSequenceDocument seqDoc, DocumentField field, Object value) {
        seqDoc.addDisplayableField(field);
        seqDoc.setFieldValue(field.getCode(), value);
    }

    protected boolean isCircular() {
        String value = topology.getValue();
        // Case-insensitive match on "circular"; a missing topology counts as linear.
        return value != null && value.toLowerCase().equals("circular");
    }

    protected SequenceCharSequence getSequenceData() {
        return sequenceData.getValue();
    }

    /**
     * Both add overloads forward to the importer's addDocument and drop the search result
     * properties.
     */
    protected static RetrieveCallback callbackFromImporter(final DocumentFileImporter.ImportCallback callback) {
        return new RetrieveCallback() {
            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                callback.addDocument(document);
            }

            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                callback.addDocument(document);
            }
        };
    }


}
