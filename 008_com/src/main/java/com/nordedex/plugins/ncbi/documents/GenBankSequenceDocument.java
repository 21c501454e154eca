/*
 * Represents a sequence record read from GBSeq or INSDSeq XML, keeping a copy of the source
 * elements next to the editable sequence. Loading walks the XML with a builder whose
 * createDocument callback fills this same object, then applies any stored override properties.
 * setExtraPropertiesFromFields then derives the GI number, common name and genetic code fields and
 * sets the URN. Getters for locus, keywords and length read from the kept elements, with child
 * names prefixed by a type taken from the root element's name. Mutating overrides call
 * setModified, which, once initialisation is marked complete, appends a suffix to a default name
 * so the record shows as edited.
 */
package com.nordedex.plugins.ncbi.documents;

import com.nordedex.geneious.common.Maps;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AdditionalSearchContent;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequencePropertiesStorage;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankDocumentException;
import com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankFlatExporter;
import com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankRecordFormatter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.ProgressListener;

import org.jdom.Element;

import unnamed.ElementTreeWalker;
import unnamed.GenBankDocumentBuilder;
import unnamed.SequenceInfoFactory;

public class GenBankSequenceDocument  extends DefaultSequenceDocument implements AdditionalSearchContent {
    /**
     * Molecule type labels in a fixed order; Arrays.asList gives a fixed-size list, so add or
     * remove throws UnsupportedOperationException.
     */
    public static final List<String> MOLECULE_TYPES = Arrays.asList(
            "DNA",
            "RNA",
            "mRNA",
            "tRNA",
            "rRNA",
            "snoRNA",
            "snRNA",
            "scRNA",
            "pre-RNA",
            "genomic",
            "other"
    );


    /**
     * Holds the GI number found as the "gi|" entry of the other-seqids element; see getGid(String,
     * Element).
     */
    public static final DocumentField GID_FIELD = DocumentField.createStringField("GID", "The genbank ID of the sequence", "gid");

    /**
     * Suffix that marks the container of original elements; fromXML finds that child by this
     * ending.
     */
    public static final String ORIGINAL_ELEMENTS_KEY = "_originalElements";

    /**
     * Copy of the source record elements; its root name gives the type prefix used by every
     * getFromXml lookup, so those getters need it set first.
     */
    private Element originalElements;

    public GenBankSequenceDocument() {}

    protected Element getOriginalElements() {
        return originalElements;
    }

    // Thrown when cloning the original elements runs out of memory
    private static class SafeOutOfMemoryError extends OutOfMemoryError {
        /**
         * A distinct subtype lets fromXML catch this cloning failure and report it as an
         * XMLSerializationException, while other OutOfMemoryErrors pass through.
         */
        SafeOutOfMemoryError() {
            super("out of memory");
        }
    }

    /**
     * @param element The original elements from the GBSeq.  The element will be cloned - the passed one is not safe to re-use
     */
    public void setOriginalElements(Element element){
        try {
            // A JDOM clone is a deep, parentless copy, so later changes to the caller's tree don't
            // reach this document.
            originalElements = (Element) element.clone();
        } catch (OutOfMemoryError e) {
            throw new SafeOutOfMemoryError();
        }
    }

    public GenBankSequenceDocument(String name, CharSequence sequenceString, Date created) {
        super("", name, sequenceString, created);
    }

    public static Element createOriginalElementsElement(String elementName) {
        // With elementName "GB" the result is "GB_originalElements"; getXmlType later recovers
        // "GB" from the text before the first underscore.
        return new Element(elementName + ORIGINAL_ELEMENTS_KEY);
    }

    public Element toXML() {
        Element result = super.toXML();
        // A clone is added because a JDOM element can have only one parent, so originalElements
        // stays free to be serialised again.
        result.addContent((Element)originalElements.clone());
         return result;
    }

    /**
     * Accepts two shapes: a raw GBSeq or INSDSeq record, or this class's own toXML output, which
     * the superclass reads before the original-elements child is restored.
     */
    public void fromXML(Element xml) throws XMLSerializationException {
        try {
            // A SafeOutOfMemoryError raised while filling from the XML becomes an
            // XMLSerializationException.
            getOriginalValues(xml, xmlType);
        } catch(SafeOutOfMemoryError e) {
            throw new XMLSerializationException(e);
        }
        if (xml.getName().equals("GBSeq")) {
            fromAbstractGenbankDocumentXml(xml, "GB");
        } else if(xml.getName().equals("INSDSeq")) {
            fromAbstractGenbankDocumentXml(xml, "INSD");
        } else {
            super.fromXML(xml);
            for(Element child : (List<Element>)xml.getChildren()) {
                if(child.getName().endsWith(ORIGINAL_ELEMENTS_KEY)) {
                    // If several children match, the last one is kept.
                    originalElements = (Element)child.clone();
                }
            }
            // An explicit name equal to the one NameField would generate is cleared, so the
            // document stays on its default name and isModified reports false.
            if(NameField.getName(this).equals(super.getName())) {
                super.setName("");
            }
        }
        // Enabled only after loading, so the setters used while filling don't mark the document as
        // edited.
        markInitialisationComplete(true);
    }

    /**
     * Gate for setModified; false until fromXML or a caller marks loading complete.
     */
    private boolean initialisationComplete = false;

    public void markInitialisationComplete(boolean initialisationComplete) {
        this.initialisationComplete = initialisationComplete;
    }

    /**
     * Runs the builder with the given prefix, such as "GB" for a GBSeq root, then applies override
     * properties and the summary id.
     */
    protected void fromAbstractGenbankDocumentXml(Element xml, String xmlType) throws XMLSerializationException {
        getOriginalValues(xml, xmlType);
        // Turned off so the overrides applied below don't rename the document; fromXML turns it
        // back on afterwards.
        markInitialisationComplete(false);
        Element overrideProperties = xml.getChild("GeneiousOverrideProperties");
        if(overrideProperties != null) {
            setOverrideProperties(xml, new SequencePropertiesStorage(overrideProperties));
        }
        String summaryId = xml.getChildText("summaryId");
        if(summaryId != null) {
            setFieldValue("SummaryId", summaryId);
        }
    }

    /**
     * Stored override annotations replace the built ones; only when there are none is a single
     * extraAnnotation child parsed and appended, and a parse error is printed and skipped.
     */
    private void setOverrideProperties(Element xml, SequencePropertiesStorage overrideProperties) {
        if(overrideProperties.getSequenceAnnotations() != null) {
            setAnnotations(overrideProperties.getSequenceAnnotations());
        } else {
            Element newExtraAnnotation = xml.getChild("extraAnnotation");
            if(newExtraAnnotation != null) {
                try {
                    addSequenceAnnotation(XMLSerializer.classFromXML(newExtraAnnotation, SequenceAnnotation.class));
                } catch (XMLSerializationException e) {
                    e.printStackTrace();
                }
            }
        }

        if(overrideProperties.getCharSequence() != null) {
            // The current annotations are passed back, so replacing the residues keeps them.
            setSequenceAndAnnotations(overrideProperties.getCharSequence(), getSequenceAnnotations());
        }
        if(overrideProperties.getName() != null) {
            super.setName(overrideProperties.getName());
        }
        if(overrideProperties.hasSetCircular()) {
            setCircular(overrideProperties.isCircular());
        }
        // The accession is read by field code from the stored properties and copied only when
        // present.
        String accession = overrideProperties.getProperty(DocumentField.ACCESSION_FIELD.getCode());
        if(accession != null) {
            setFieldValue(DocumentField.ACCESSION_FIELD.getCode(), accession);
        }
    }

    /**
     * Fills this document from the given XML, using the residues from the override properties if present.
     */
    private void getOriginalValues(Element xml, String xmlType) {
        // The anonymous builder's createDocument returns this instance rather than a new one, so
        // the walk writes straight into the current document.
        GenBankDocumentBuilder gbBuilder = new GenBankDocumentBuilder(xmlType, emptyCallback()) {
            @Override
            protected GenBankSequenceDocument createDocument(String accession, SequenceCharSequence r, Date created, String s1) {
                GenBankSequenceDocument document = GenBankSequenceDocument.this;
                // The accession argument is stored as the description; a null residue sequence
                // becomes empty and annotations start empty.
                document.setDescription(accession);
                document.setSequenceAndAnnotations(r == null ? "" : r, Collections.<SequenceAnnotation>emptyList());
                document.setCreated(created);
                return document;
            }

        };
        Element overrideProperties = xml.getChild("GeneiousOverrideProperties");
        if(overrideProperties != null) {
            
            Element residuesXml = overrideProperties.getChild("residuesXml");
            if(residuesXml != null) {
                gbBuilder.setSequence(residuesXml);
            }
        }
        // Runs after setSequence, so the builder already holds any override residues when it
        // reaches the record's own.
        ElementTreeWalker.walk(xml, gbBuilder);
    }

    /**
     * Callback whose add methods discard documents; the builder constructor takes one, but results
     * reach this instance through createDocument.
     */
    private RetrieveCallback emptyCallback() {
        return new RetrieveCallback() {

            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
            }

            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
            }
        };
    }

    public String getMolType() {
        return (String)getFieldValue(DocumentField.MOLECULE_TYPE_FIELD.getCode());
    }



    /**
     * Converts residues to RNA when the molecule type needs it, fills a missing creation date from
     * the modified date, then sets each derived field that is non-null and marks it displayable.
     * The URN is built last, from the GI field just set.
     */
    public void setExtraPropertiesFromFields() {
        setSequenceAndAnnotations(toRnaIfNecessary(getCharSequence()), getSequenceAnnotations());
        if(getCreationDate() == null) {
            setCreated(getModifiedDate());
        }
        final Map<DocumentField,String> properties = Maps.sortedMap(
                Maps.p(GID_FIELD, getGid(getXmlType(), originalElements)),
                Maps.p(DocumentField.COMMON_NAME_FIELD, getCommonNameFromSourceAndOrganism(getOrganism(), getStringFromXml("source"))),
                Maps.p(DocumentField.GENETIC_CODE_FIELD, getGeneticCode())

        );
        for (Map.Entry<DocumentField, String> entry : properties.entrySet()) {
            // Null values are skipped, e.g. a record with no gi entry leaves the GID field unset
            // and not displayed.
            if(entry.getValue() != null) {
                addDisplayableField(entry.getKey());
                setFieldValue(entry.getKey().getCode(), entry.getValue());
            }
        }
        setURN(new URN("sequence", "genbank", getGid()));
    }

    /**
     * E.g. source "Homo sapiens (human)" yields "human"; a source without brackets is returned
     * whole unless it equals the organism, which gives null.
     */
    private static String getCommonNameFromSourceAndOrganism(String organism, String source) {
        if(source == null) return null;
        // The +1 turns a missing '(' (index -1) into 0, which the check below treats as not found,
        // and starts the ')' search after the '('.
        int openingBracketPosition = source.indexOf("(") + 1;
        int closingBracketPosition = source.indexOf(")", openingBracketPosition);
        if(openingBracketPosition == 0 || closingBracketPosition == -1) { // Didn't find how to get common name from string
            if(source.equals(organism)) {
                return null;
            }
            return source;
        } else {
            return source.substring(openingBracketPosition, closingBracketPosition);    
        }
    }

    public void setUrn(URN newUrn) {
        super.setURN(newUrn);
    }

    /**
     * Scans the other-seqids children for text of the form key|value and returns the value whose
     * key is "gi", e.g. "gi|12345" gives "12345". Only the first '|' splits, so "gi|1|x" gives
     * "1|x"; null when the element or a gi entry is absent.
     */
    public static String getGid(String xmlType, Element xml) {
        Element seqIds = xml.getChild(xmlType + "Seq_other-seqids");
        if(seqIds == null) {
            return null;
        }
        for (Element seqId : (List<Element>)seqIds.getChildren(xmlType + "Seqid")) {
            String text = seqId.getTextTrim();
            int separatorIndex = text.indexOf('|');
            if(separatorIndex != -1) {
                String key = text.substring(0, separatorIndex);
                String value = text.substring(separatorIndex + 1);
                if("gi".equals(key)) return value;
            }
        }
        return null;
    }

    /**
     * Takes the transl_table qualifier of the first CDS annotation that has one; an empty,
     * non-numeric or unrecognised table falls back to the universal code.
     */
    private String getGeneticCode() {
        String transl_table = getFirstMatching(getSequenceAnnotations(), "CDS", "transl_table");

        if (transl_table != null && transl_table.length() > 0) {
            try {
                GeneticCode geneticCode = GeneticCode.valueOf(Integer.parseInt(transl_table));
                if (geneticCode != null) {
                    return geneticCode.getDescription();
                }
            } catch (NumberFormatException e) {
                // do nothing
            }
        }
        
        return GeneticCode.UNIVERSAL.getDescription();
    }

    /**
     * Checks the molecule type of this document and if necessary, returns a copy with Ts converted to Us.
     *
     * @param sequence the char sequence to check
     *
     * @return a char sequence with the same residues as <code>sequence</code> but with Ts converted to Us if the
     * molecule type contains "RNA". Otherwise simply returns <code>sequence</code>.
     */
    private CharSequence toRnaIfNecessary(CharSequence sequence) {
        String molType = getMolType();
        // The test is case-insensitive, so "mRNA", "tRNA" and "pre-RNA" all convert while "DNA"
        // and "genomic" do not.
        if(!molType.toUpperCase().contains("RNA")) {
            return sequence;
        }
        return SequenceUtilities.asRna(sequence);
    }

    /**
     * Trimmed text of each child of the keywords element, in order; an empty list when that
     * element is absent.
     */
    public List<String> getKeywords() {
        Element keywords = getFromXml("keywords");
        List<String> result = new ArrayList<String>();
        if(keywords != null) {
            for(Element keyword : (List<Element>)keywords.getChildren()) {
                result.add(keyword.getTextTrim());
            }
        }
        return result;
    }

    public String getGid() {
        return (String)getFieldValue(GID_FIELD.getCode());
    }

    public String getAccession() {
        return (String)getFieldValue(DocumentField.ACCESSION_FIELD.getCode());
    }

    public String getOrganism() {
        return (String)getFieldValue(DocumentField.ORGANISM_FIELD.getCode());
    }

    public String getLocus() {
        return getStringFromXml("locus");
    }

    private String xmlType = null;
    /**
     * The prefix is cached on first call, so later calls ignore root; e.g. "GB_originalElements"
     * gives "GB".
     */
    private String getXmlType(String root) {
        if(xmlType == null) {
            xmlType = root.substring(0, root.indexOf("_"));
        }
        return xmlType;
    }
    public String getXmlType() {
        return getXmlType(originalElements.getName());
    }

    /**
     * A value attribute, when present, wins over the element's trimmed text.
     */
    public String getStringFromXml(String childName) {
        Element result = getFromXml(childName);
        if(result == null) {
            return null;
        }
        String value = result.getAttributeValue("value");
        return value == null ? result.getTextTrim() : value;
    }

    /**
     * Returns the first child named prefix + "Seq_" + childName, e.g. "GBSeq_locus" for "locus"
     * with prefix "GB", or null when none exists.
     */
    public Element getFromXml(String childName) {
        List<Element> matches = getFromXml(originalElements, "Seq_" + childName);
        return matches.isEmpty() || matches == null ? null : matches.get(0);
    }

    public List<Element> getFromXml(Element element, String childName) {
        return element.getChildren(getXmlType() + childName);
    }

    public Date getModifiedDate() {
        return (Date)getFieldValue(PluginDocument.MODIFIED_DATE_FIELD.getCode());
    }

    /**
     * A null or empty explicit name means the shown name comes from NameField's current setting.
     */
    public String getName() {
        String name = super.getName();
        if("".equals(name) || name == null) {
            name = NameField.getName(this);
        }
        return name;
    }

    public static List<DocumentField> getDisplayableFieldList() {
        return Arrays.asList(
                GID_FIELD,
                DocumentField.ACCESSION_FIELD,
                DocumentField.MOLECULE_TYPE_FIELD,
                DocumentField.COMMON_NAME_FIELD,
                DocumentField.TAXONOMY_FIELD,
                DocumentField.ORGANISM_FIELD,
                DocumentField.GENETIC_CODE_FIELD
                );
    }

    public static String getMolTypeFromElement(Element molType) {
        if(molType == null) {
            return null;
        }
        String result = molType.getAttributeValue("value");
        return result == null ? molType.getTextTrim() : result;
    }

    /**
     * Checks annotations of the type in list order and returns the first matching qualifier value
     * found.
     */
    protected static String getFirstMatching(List<SequenceAnnotation> annotations, String type, String qualifierName) {
        List<SequenceAnnotation> annotationsOfType = SequenceUtilities.getAnnotationsOfType(annotations, type);
        for(SequenceAnnotation annotation : annotationsOfType) {
            for(SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
                if(qualifierName.equals(qualifier.getName())) {
                    return qualifier.getValue();

                }
            }
        }
        return null;
    }

    /**
     * Integer.parseInt throws NumberFormatException when the length is missing or not numeric.
     */
    protected Integer getLengthFromFields() {
        String length = getStringFromXml("length");
        return Integer.parseInt(length);
    }

    /**
     * Only a real change updates the topology field and may mark the document modified; setting
     * the current value does nothing.
     */
    public void setCircular(boolean newValue) {
        if(newValue != isCircular()) {
            super.setCircular(newValue);
            setFieldValue(DocumentField.TOPOLOGY_FIELD.getCode(), newValue ? "circular" : "linear");
            setModified();
        }
    }

    /**
     * One result per keyword, in keyword order, each with a null first argument.
     */
    public Result[] getSearchContent() {
        List<String> keywords = getKeywords();
        Result[] results = new Result[keywords.size()];
        for(int i = 0; i < keywords.size(); i++) {
            results[i] = new Result(null, keywords.get(i));
        }
        return results;
    }

    /**
     * Edits are tracked only through the name: any explicit name counts as modified.
     */
    public boolean isModified() {
        return !usingDefaultName();
    }

    public static final String MODIFIED_SUFFIX = " (modified)";

    /**
     * E.g. default name "ABC123" becomes the explicit name "ABC123 (modified)". The setName call
     * below re-enters this method, which then stops because the name is no longer the default.
     */
    private void setModified() {
        if(!initialisationComplete) return;
        if(usingDefaultName()) {
            String newName = getName() + MODIFIED_SUFFIX;
            super.setName(newName);
            setName(newName);
        }
    }

    private boolean usingDefaultName() {
        String name = super.getName();//not getName()
        return name == null || "".equals(name);
    }

    /**
     * Renaming a document that already has an explicit name marks it modified; giving the first
     * explicit name does not call setModified.
     */
    public void setName(String name) {
        boolean usingDefaultName = usingDefaultName();
        super.setName(name);
        if(!usingDefaultName) {
            setModified();
        }
    }

    /**
     * This and the setters below each mark the document modified once initialisation is complete.
     */
    public void setDescription(String description) {
        super.setDescription(description);
        setModified();
    }

    public void addSequenceAnnotation(SequenceAnnotation annotation) {
        super.addSequenceAnnotation(annotation);
        setModified();
    }

    public void setSequenceAndAnnotations(CharSequence sequence, List<SequenceAnnotation> annotations) {
        super.setSequenceAndAnnotations(sequence, annotations);
        setModified();
    }

    public void setAnnotations(List<SequenceAnnotation> annotations) {
        super.setAnnotations(annotations);
        setModified();
    }

    @Override
    public String toHTML() {
        return getHTMLHeader() + getHtmlContent();
    }

    /**
     * The flat-format sequence is included only when isPro holds and the record has at most 10000
     * residues and fewer than 1000 annotations; otherwise a note replaces it. Write or format
     * errors fall back to the superclass HTML.
     */
    private String getHtmlContent() {
        boolean isPro = License.isProVersion();
        boolean exportSequence = isPro;
        final boolean tooManyAnnotations = getSequenceAnnotations().size() >= 1000;
        if((getSequenceLength() > 10000 || tooManyAnnotations) && isPro) exportSequence = false;
        try {
            AnnotatedPluginDocument annotatedDocument = DocumentUtilities.getAnnotatedPluginDocumentThatContains(this);
            GenBankRecordFormatter formatter = new GenBankRecordFormatter(SequenceInfoFactory.create(null, this, annotatedDocument, -1, null));
            StringWriter stringWriter = new StringWriter();
            GenBankFlatExporter.writeRecordWithFlag(ProgressListener.EMPTY, new PrintWriter(stringWriter), formatter, exportSequence);
            if(!exportSequence) {
                stringWriter.write("This sequence is too large to show in the text view.  To see the entire sequence in GenBank flat format, export it.");
            }
            return "<pre>" + stringWriter.toString() + "</pre>";
        } catch (IOException e) {
            return super.toHTML();
        } catch (GenBankDocumentException e) {
            return super.toHTML();
        }
    }

    /**
     * Adds a notice naming the accession when isModified is true, and a link to the record when a
     * GI number exists; the database part is nucleotide for nucleotide documents, otherwise
     * protein.
     */
    private String getHTMLHeader() {
        String result = "";
        if(isModified()) {
            result += "<p><b>This is a modified version of " + getFieldValue(DocumentField.ACCESSION_FIELD.getCode()) + "</b></p>";
        }

        String gid = getGid();
        if(gid != null) {
            String genbankUrl = "http://www.ncbi.nlm.nih.gov/entrez/viewer.fcgi?db=" + (this instanceof NucleotideSequenceDocument ? "nucleotide" : "protein") + "&val="+gid;
            String s = "<a href=\"" + genbankUrl + "\">View GenBank record on NCBI website</a> (opens browser)<br><br>";
            result += s;
        }
        return result;
    }
}
