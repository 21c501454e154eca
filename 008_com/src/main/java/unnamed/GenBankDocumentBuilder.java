/*
 * Builds GenBank sequence documents from streamed XML: each child element of a record is offered
 * to a fixed list of ElementHandlers, which keep values such as accession, molecule type, dates,
 * sequence, length, topology and features, while elements no handler claims are kept as copies
 * under originalElements. When a record's children are finished, getDocument picks the document
 * class and copies the collected values into its fields, then the handlers and kept elements are
 * cleared and the document goes to the RetrieveCallback. All element names are built from the
 * xmlType prefix, so one builder serves one family of GenBank XML.
 */
package unnamed;

import com.nordedex.geneious.common.Maps;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.plugins.ncbi.contig.ContigInterval;
import com.nordedex.plugins.ncbi.documents.GenBankAminoAcidSequence;
import com.nordedex.plugins.ncbi.documents.GenBankContigSummarySequence;
import com.nordedex.plugins.ncbi.documents.GenBankNucleotideSequence;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.utilities.Gettable;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * A sequence handler which builds a GenBankSequenceDocument from collected information.
 * <p/>
 * This will recognise many types of GenBank XML documents, by setting the xmlType prefix of the element names.
 */
public class GenBankDocumentBuilder extends ChildMatchingSaxHandler {
    private final List<ElementHandler> handlers;

    private final DateHandler creationDateHandler;
    private final StringAttributeField molTypeHandler;
    private final StringValue descriptionHandler;
    private final SequenceHandler sequenceHandler;
    private final FeatureHandler featureHandler;
    private final DateHandler modificationDateHandler;
    private final TopologyHandler topologyHandler;
    private final LengthAttributeField lengthHandler;
    private final StringAttributeField accessionHandler;

    /**
     * Holds clones of every child no handler claimed; it is emptied after each record, and its
     * Seq_contig child decides whether a contig summary document is built.
     */
    private final Element originalElements;

    private final String xmlType;

    public final RetrieveCallback callback;

    public GenBankDocumentBuilder(String xmlType, DocumentFileImporter.ImportCallback callBack, List<String> additionalFields) {
        // Import callbacks are wrapped by adapt so the rest of the builder deals only with a
        // RetrieveCallback.
        this(xmlType, adapt(callBack), additionalFields);
    }

    public GenBankDocumentBuilder(String xmlType, RetrieveCallback callback) {
        this(xmlType, callback, Collections.<String>emptyList());
    }

    @SuppressWarnings({"unused"})
    public void setSequence(Element sequenceElement) {
        try {
            // Replaces whatever sequence the sequence handler holds with one read from serialized
            // XML; a serialization failure is rethrown unchecked because this setter declares no
            // checked exception.
            sequenceHandler.setSequence(SequenceCharSequence.fromXml(sequenceElement));
        } catch (XMLSerializationException e) {
            throw new RuntimeException(e);
        }
    }

    public GenBankDocumentBuilder(String xmlType, DocumentFileImporter.ImportCallback callBack) {
        this(xmlType, callBack, Collections.<String>emptyList());
    }

    public GenBankDocumentBuilder(String xmlType, RetrieveCallback callback, List<String> additionalFields) {
        // The record element is named xmlType plus "Seq", and the feature element name xmlType
        // plus "Feature" is combined with any extra field names given by the caller.
        super(xmlType+"Seq", Maps.list(additionalFields, Collections.singletonList(xmlType + "Feature")), callback);
        this.xmlType = xmlType;
        this.callback = callback;
        originalElements = GenBankSequenceDocument.createOriginalElementsElement(xmlType);

        StringAttributeField organismHandler = new StringAttributeField(xmlType, "organism", DocumentField.ORGANISM_FIELD);
        topologyHandler = new TopologyHandler(xmlType, "topology", DocumentField.TOPOLOGY_FIELD);
        lengthHandler = new LengthAttributeField(xmlType);
        accessionHandler = new StringAttributeField(xmlType, "primary-accession", DocumentField.ACCESSION_FIELD);
        creationDateHandler = new DateHandler(xmlType, "create-date");
        molTypeHandler = new TopologyHandler(xmlType, "moltype", DocumentField.MOLECULE_TYPE_FIELD);
        descriptionHandler = new StringValue(xmlType, "definition");
        sequenceHandler = new SequenceHandler(xmlType);
        // The length supplier reports the record length only for circular records and -1
        // otherwise; both suppliers are read when the first feature is parsed, so they see only
        // the topology, length and accession handled before that element.
        featureHandler = new FeatureHandler(xmlType, new Gettable<Integer>() {
            public Integer get() {
                return isCircular() ? lengthHandler.getLength() : -1;
            }
        }, new Gettable<String>() {
            public String get() {
                return accessionHandler.getValue();
            }
        });
        modificationDateHandler = new DateHandler(xmlType, "update-date");
        // Order matters: handleChild stops at the first handler that accepts an element, and
        // setFields walks this same list when copying StringAttributeField values.
        handlers = Arrays.asList(
                accessionHandler,
                molTypeHandler,
                organismHandler,
                new StringAttributeField(xmlType, "taxonomy", DocumentField.TAXONOMY_FIELD),
                creationDateHandler,
                modificationDateHandler,
                sequenceHandler,
                descriptionHandler,
                lengthHandler,
                topologyHandler,
                featureHandler
        );
    }

    @Override
    public void handleChild(Element element) {
        for (ElementHandler handler : handlers) {
            // First match wins; an element that gets past the loop belongs to no handler.
            if (handler.tryHandle(element)) return;
        }
        // A clone is stored because JDOM will not add an element that still has a parent, and this
        // leaves the source tree intact.
        originalElements.addContent((Element) element.clone());
    }


    @Override
    public void childrenFinished() {
        // The document is built before clear() runs, because clear wipes every handler value that
        // getDocument reads.
        GenBankSequenceDocument document = getDocument();
        clear();
        // A null document, as returned when contig content was rejected, is dropped without
        // calling the callback; the handlers are still cleared for the next record.
        if (document != null) callback.add(document, Collections.<String, Object>emptyMap());
    }

    private void clear() {
        for (ElementHandler handler : handlers) {
            handler.reset();
        }
        originalElements.removeContent();
    }

    /**
     * @return GenBankSequenceDocument that this Builder has collected information to build. Returns Null if there was an
     *         error creating the document.
     */
    protected GenBankSequenceDocument getDocument() {
        String molTypeValue = molTypeHandler.getValue();
        String description = descriptionHandler.getValue();
        Date creationDate = creationDateHandler.getDate();
        GenBankSequenceDocument document = createDocument(description, getSequence(), creationDate, molTypeValue);
        if(document != null) {
            setFields(document);
            document.markInitialisationComplete(true);
        }
        return document;
    }

    @SuppressWarnings({"ConstantConditions", "SuspiciousMethodCalls"})
    protected GenBankSequenceDocument createDocument(String description, SequenceCharSequence sequence, Date creationDate, String molTypeValue) {
        GenBankSequenceDocument document;
        // A missing molecule type or "AA"/"PEPTIDE" in any case yields a protein document; any
        // other value is treated as nucleotide.
        if (molTypeValue == null || molTypeValue.equalsIgnoreCase("AA") || molTypeValue.equalsIgnoreCase("PEPTIDE")) {
            document = new GenBankAminoAcidSequence(description, sequence, creationDate);
        } else {
            // A kept xmlType + "Seq_contig" child selects the contig summary class and returns
            // early, skipping the '?' sequence fill below.
            if (originalElements.getChild(xmlType + "Seq_contig") != null) {
                try {
                    document = new GenBankContigSummarySequence(description, sequence, creationDate);
                    return document;
                } catch (ContigInterval.DodgyContentException e) {
                    // Corrupt contig content is reported to the user and turned into a null
                    // document, which childrenFinished then skips.
                    Dialogs.showMessageDialog("Document " + accessionHandler.getValue() + " failed to download due to corrupt contents from NCBI.  Try re-running the search.");
                    return null;
                }
            }
            if (sequence == null) {
                // A record without sequence text gets one '?' per position of its reported length,
                // e.g. length 5 gives "?????".
                sequence = SequenceCharSequence.valueOf(CharSequenceUtilities.repeatedCharSequence("?", lengthHandler.getLength()));
            }
            document = new GenBankNucleotideSequence(description, sequence, creationDate);
        }
        return document;
    }

    protected Element getOriginalElements() {
        // A clone is returned so callers cannot alter the element this builder keeps reusing
        // across records.
        return (Element) originalElements.clone();
    }

    private void setFields(GenBankSequenceDocument document) {
        // Attaches the kept elements first, then the parsed features as annotations.
        document.setOriginalElements(originalElements);

        document.setAnnotations(featureHandler.getFeatures());

        addField(document, PluginDocument.MODIFIED_DATE_FIELD, modificationDateHandler.getDate());

        for (ElementHandler handler : handlers) {
            // Only StringAttributeField handlers carry a DocumentField, so each of them, including
            // both TopologyHandlers, copies its value into a displayable field; other handlers are
            // skipped.
            if(!(handler instanceof StringAttributeField)) continue;
            StringAttributeField field1 = (StringAttributeField)handler;
            addField(document, field1.getDocumentField(), field1.getValue());
        }

        document.setCircular(isCircular());
        document.setExtraPropertiesFromFields();
    }

    private static void addField(DefaultSequenceDocument document, DocumentField field, Object value) {
        // Registers the field as displayable, then sets the value under the field's code.
        document.addDisplayableField(field);
        document.setFieldValue(field.getCode(), value);
    }

    private boolean isCircular() {
        String value = topologyHandler.getValue();
        //noinspection SimplifiableIfStatement
        if (value == null) return false;
        // Lower-casing makes "CIRCULAR" and "Circular" both count; a missing topology means not
        // circular.
        value = value.toLowerCase();
        return value.equals("circular");
    }

    protected SequenceCharSequence getSequence() {
        return sequenceHandler.getSequence();
    }

    protected static RetrieveCallback adapt(final DocumentFileImporter.ImportCallback callBack) {
        return new RetrieveCallback() {
            protected void _add(PluginDocument document, Map<String, Object> properties) {
                // Both overloads forward to addDocument and ignore the properties map.
                callBack.addDocument(document);
            }

            protected void _add(AnnotatedPluginDocument document, Map<String, Object> properties) {
                callBack.addDocument(document);
            }
        };
    }


}
