/*
 * Holds a sequence document built from a GenBank or INSD XML record, and keeps a copy of the
 * record's original XML beside the parsed sequence, annotations and fields. In fromXML the record
 * is parsed by an anonymous GenBankEntryParser whose createDocument fills this same object rather
 * than a new one. A raw GBSeq or INSDSeq element then has its override properties applied, while
 * any other element is read as this class's own serialised form together with the stored original
 * elements. Locus, keywords, xrefs and other getters read from that stored element using the
 * prefix taken from its name, so originalElements must be set before they are called. The
 * overridden setters compare old and new content and record a modification in MODIFIED_FIELD only
 * while the trackModifications flag is on.
 */
package com.nordedex.plugins.ncbi.documents;

import com.nordedex.geneious.common.MapUtilities;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AdditionalSearchContent;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequencePropertiesStorage;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankDocumentException;
import com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankFlatExporter;
import com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankFlatRecord;
import com.nordedex.utilities.CollectionUtilities;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.ProgressListener;
import jebl.util.SafePrintWriter;

import org.jdom.Element;

import unnamed.GenBankXmlReader;
import unnamed.ExportDocumentSource;
import unnamed.GenBankEntryParser;

/**
 *          A document representing a GenBank XML record.
 *          
 *          Modification tracking is off until setTrackModifications(true) is called;
 *          fromXML turns it on.
 *          
 */

public class GenBankSequenceDocument extends DefaultSequenceDocument implements AdditionalSearchContent {
    /**
     * Arrays.asList returns a fixed-size list, so calling add or remove on this constant throws
     * UnsupportedOperationException.
     */
    public static final List<String> MOLECULE_TYPES = Arrays.asList("DNA", "RNA", "mRNA", "tRNA", "rRNA", "snoRNA", "snRNA", "scRNA", "pre-RNA", "genomic", "other" );
    /**
     * Holds the number that follows "gi|" in the record's other seqids. initialiseFields fills it,
     * and getGid, the URN and the NCBI link in the HTML view all read it.
     */
    public static final DocumentField GID_FIELD = DocumentField.createStringField("GID", "The genbank ID of the sequence", "gid");
    /**
     * Copy of the record's original XML. The text of its element name up to the first underscore
     * is the prefix that every Seq_ lookup puts before its child names.
     */
    private Element originalElements;

    /**
     * Leaves all content empty; fromXML fills it in.
     */
    public GenBankSequenceDocument() {
    }

    /**
     * Returns the stored copy itself, not a new clone, so a caller that changes it also changes
     * what this document reads and serialises.
     */
    public Element getOriginalElements() {
        return originalElements;
    }

    /**
     * Passes an empty name, so getName derives the name through NameField until a name is set.
     */
    public GenBankSequenceDocument(String description, CharSequence sequence, Date created) {
        super("", description, sequence, created);
    }

    /**
     * Copies the qualifiers of a single source annotation that covers the whole sequence into
     * document fields. Fields that already have a value are left as they are, so this never
     * overwrites an existing value.
     */
    private void applyDefaultFields() {
        for(Map.Entry<DocumentField, String> sourceQualifierField : SourceQualifierFields.getSourceQualifierFields(this).entrySet()) {
            DocumentField field = sourceQualifierField.getKey();
            if(getFieldValue(field.getCode()) == null) {
                setFieldValue(field, sourceQualifierField.getValue());
            }
        }
    }

    /**
     * Throws NullPointerException when given null, because clone is called on the argument.
     */
    public void setOriginalElements(Element originalElements) {
        // A copy is kept so later changes to the given element don't affect this document.
        try {
            this.originalElements = (Element)originalElements.clone();
        } catch(OutOfMemoryError e) {
            throw new SafeOutOfMemoryError();
        }
    }

    /**
     * Thrown when copying the original elements runs out of memory; fromXML turns it into an XMLSerializationException.
     */
    private static class SafeOutOfMemoryError extends OutOfMemoryError {
        SafeOutOfMemoryError() {
            super("out of memory");
        }
    }

    /**
     * Creates an empty element named <code>rootElementName</code> followed by the original elements suffix.
     * @param rootElementName the start of the element name
     * @return new element
     */
    public static Element originalElementsName(String rootElementName) {
        return new Element(rootElementName + ORIGINAL_ELEMENTS_SUFFIX);
    }

    /**
     * fromXML uses this suffix to find the stored original elements among the serialised children.
     */
    public static final String ORIGINAL_ELEMENTS_SUFFIX = "_originalElements";

    @Override
    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType type) {
        // Never reports support below major version 6.0, even when the superclass would allow an
        // earlier version.
        return Geneious.MajorVersion.max(Geneious.MajorVersion.Version6_0, super.getVersionSupport(type));
    }

    @Override
    public Element toXML() {
        // Serialises for the running major version with no progress reporting.
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    @Override
    public Element toXML(Geneious.MajorVersion geneiousVersion, ProgressListener progressListener) {
        Element root = super.toXML(geneiousVersion, progressListener);
        // Appends a clone so the serialised tree never shares an element with this document;
        // fromXML later finds it again by its suffix. This line needs originalElements to be set.
        root.addContent((Element)originalElements.clone());
        return root;
    }

    @Override
    public void fromXML(Element e) throws XMLSerializationException {
        try {
            // Parses first, so the description, sequence and creation date come from the record. A
            // SafeOutOfMemoryError raised while parsing is reported as an
            // XMLSerializationException.
            parseGenBank(e, prefix);
        } catch(SafeOutOfMemoryError oom) {
            throw new XMLSerializationException(oom);
        }

        // Raw GenBank (GBSeq) and INSD (INSDSeq) roots are read with their own element prefix; any
        // other root is treated as this class's toXML output.
        if (e.getName().equals("GBSeq")) {
            fromGenBankElement(e, "GB");
        } else if (e.getName().equals("INSDSeq")) {
            fromGenBankElement(e,  "INSD");
        }
        else {
            super.fromXML(e);
            // Read in the optional extra elements
            List<Element> children = e.getChildren();
            // Copies each child whose name ends with the suffix; if several match, the last one is
            // kept.
            for (Element child : children) {
                if(child.getName().endsWith(ORIGINAL_ELEMENTS_SUFFIX)) {
                    originalElements = (Element)child.clone();
                }
            }
            // A stored name that equals the one NameField would derive is cleared, so getName
            // keeps deriving it and follows later changes to the NameField setting.
            if(NameField.getName(this).equals(super.getName())) {
                super.setName("");
            }
        }
        // Tracking starts only after all loading is done, so the setter calls above never mark the
        // document modified.
        setTrackModifications(true);
    }

    public void setTrackModifications(boolean track) {
        // Set before setModified is called, because setModified does nothing while tracking is
        // off.
        trackModifications = track;
        if(track) {
            // Writes the modified flag from isModified. With no stored flag, isModified counts a
            // non-empty overridden name as a modification.
            setModified(isModified());
            applyDefaultFields();
        }
    }

    /**
     * Applies GeneiousOverrideProperties edits with tracking switched off, so they don't count as
     * modifications; fromXML switches tracking back on afterwards.
     */
    protected void fromGenBankElement(Element element, String elementPrefix) throws XMLSerializationException {
        parseGenBank(element, elementPrefix);

        setTrackModifications(false);
        Element overrideProperties = element.getChild("GeneiousOverrideProperties");
        if (overrideProperties != null) {
            SequencePropertiesStorage properties = new SequencePropertiesStorage(overrideProperties);
            applyOverrideProperties(element, properties);
        }

        // The optional summaryId child is stored in the summary id field.
        String summaryId = element.getChildText("summaryId");
        if(summaryId != null) {
            setFieldValue(unnamed.NcbiDocumentFields.SUMMARY_ID, summaryId);
        }
    }

    /**
     * Stored annotations replace the parsed ones outright. Only when the override holds no
     * annotations is a single extraAnnotation child added, and if that child can't be read the
     * error is printed and skipped.
     */
    private void applyOverrideProperties(Element element, SequencePropertiesStorage properties) {
        if (properties.getSequenceAnnotations() != null) {
            setAnnotations(properties.getSequenceAnnotations());
        } else {
            Element extraAnnotation = element.getChild("extraAnnotation");
            if (extraAnnotation != null) {
                try {
                    addSequenceAnnotation(XMLSerializer.classFromXML(extraAnnotation, SequenceAnnotation.class));
                } catch (XMLSerializationException e) {
                    e.printStackTrace();
                }
            }
        }

        // Runs after the annotations are settled, so the overriding sequence is set together with
        // whatever annotations are now present.
        if (properties.getCharSequence() != null) {
            setSequenceAndAnnotations(properties.getCharSequence(), getSequenceAnnotations());
        }

        if (properties.getName() != null) {
            super.setName(properties.getName());
        }

        // Topology is applied only when the override set it explicitly; otherwise the parsed
        // topology stays.
        if (properties.hasSetCircular()) {
            setCircular(properties.isCircular());
        }

        String accession = properties.getProperty(DocumentField.ACCESSION_FIELD.getCode());
        if(accession != null) {
            setFieldValue(DocumentField.ACCESSION_FIELD.getCode(), accession);
        }
    }



    /**
     * @param geneticSequenceElement the root element
     * @param prefix the prefix of the contained element names, such as "GB" or "INSD"
     */
    private void parseGenBank(Element geneticSequenceElement, String prefix) {
        // createDocument returns this object, so parsing fills this document in place. A null
        // sequence becomes an empty one, and annotations start out empty.
        GenBankEntryParser entryParser = new GenBankEntryParser(prefix, noOpCallback(), Collections.emptyList()) {
            @Override
            protected GenBankSequenceDocument createDocument(String description, SequenceCharSequence sequence, Date date, String sequenceName) {
                GenBankSequenceDocument document = GenBankSequenceDocument.this;
                document.setDescription(description);
                document.setSequenceAndAnnotations(sequence == null ? "" : sequence, Collections.<SequenceAnnotation>emptyList());
                document.setCreated(date);
                return document;
            }
        };
        // If the override properties hold residues, they are handed to the parser before the
        // record is read.
        Element overrideProperties = geneticSequenceElement.getChild("GeneiousOverrideProperties");
        if(overrideProperties != null) {
            Element residuesXml = overrideProperties.getChild("residuesXml");
            if(residuesXml != null) {
                entryParser.readResidues(residuesXml);
            }
        }

        GenBankXmlReader.read(geneticSequenceElement, entryParser);
    }

    /**
     * Both add methods discard the document, since the parser's results reach this object through
     * createDocument instead.
     */
    private RetrieveCallback noOpCallback() {
        return new RetrieveCallback() {
            protected void _add(PluginDocument document, Map<String, Object> map) {}

            protected void _add(AnnotatedPluginDocument document, Map<String, Object> map) {}
        };
    }

    /**
     * Returns null when no molecule type field is set; asMoleculeSequence calls toUpperCase on
     * this value, so initialiseFields needs it set.
     */
    public String getMoleculeType() {
        return (String)getFieldValue(DocumentField.MOLECULE_TYPE_FIELD.getCode());
    }

    /**
     * Off by default. While it is false, setModified ignores every call and the setters skip
     * comparing old and new content.
     */
    private boolean trackModifications = false;
    


    public void initialiseFields() {
        // A molecule type containing RNA in any case, such as "mRNA" or "rRNA", converts the
        // sequence to RNA letters; any other type leaves it unchanged.
        setSequenceAndAnnotations(asMoleculeSequence(getCharSequence()), getSequenceAnnotations());

        // A missing creation date falls back to the modified date.
        if(getCreationDate() == null) {
            setCreated(getModifiedDate());
        }

        @SuppressWarnings("unchecked")
        Map<DocumentField,String> fieldValues = MapUtilities.merge(
                MapUtilities.singletonMap(GID_FIELD, getGenInfoId(getPrefix(), originalElements)),
                MapUtilities.singletonMap(DocumentField.COMMON_NAME_FIELD, stripParentheses(getOrganism(), getSeqFieldValue("source"))),
                MapUtilities.singletonMap(DocumentField.GENETIC_CODE_FIELD, getGeneticCodeDescription())
        );


            // Each non-null value becomes a displayable field. A record with no gi seqid, for
            // example, gets no GID field.
            for(Map.Entry<DocumentField, String> fieldValue : fieldValues.entrySet()) {
              if(fieldValue.getValue() != null) {
                  addDisplayableField(fieldValue.getKey());
                  setFieldValue(fieldValue.getKey().getCode(), fieldValue.getValue());
              }
            }

        // Runs after the loop, so getGid returns the GID that was just set.
        setURN(new URN("sequence", "genbank", getGid()));
    }

    /**
     * Returns the text inside the first pair of parentheses in the source: "human (Homo sapiens)"
     * gives "Homo sapiens". With no such pair, it returns null when the source equals the organism
     * and the whole source otherwise.
     */
    private static String stripParentheses(String organism, String source) {
        if(source == null) {
            return null;
        }
        int firstStart = source.indexOf("(");
        // indexOf returns -1 when there is no "(", so after adding 1, firstStart is 0 exactly in
        // that case.
        firstStart += 1;
        int firstEnd = source.indexOf(")", firstStart);
        if(firstStart != 0 && firstEnd != -1) {
            return source.substring(firstStart, firstEnd);
        }
        if(source.equals(organism)) {
            return null;
        }
        return source;
    }

    public void assignUrn(URN urn) {
        super.setURN(urn);
    }

    /**
     * Scans the Seqid entries under the other-seqids child for one written as "gi|number" and
     * returns the part after the first bar, so "gi|12345" gives "12345". The "gi" part matches in
     * any case. Entries without a bar are skipped, and the result is null when nothing matches or
     * the container is missing.
     */
    public static String getGenInfoId(String prefix, Element originalElements) {
        Element container = originalElements.getChild(prefix+"Seq_other-seqids");
        if (container == null)
            return null;

        for (Element seqId : (List<Element>)container.getChildren(prefix+"Seqid")) {
            String text = seqId.getTextTrim();
            int barPos = text.indexOf("|");
            if (barPos==-1){
                continue;
            }
            String part1 = text.substring(0, barPos);
            String part2 = text.substring(barPos+1);
            if ("gi".equals(part1.toLowerCase())) {
                return part2;
            }
        }
        return null;
    }

    /**
     * Uses the first transl_table qualifier found on a CDS annotation. An empty, non-numeric or
     * unknown table number gives the universal code's description.
     */
    private String getGeneticCodeDescription() {
        String gCode = getQualifierValue(getSequenceAnnotations(), "CDS", "transl_table");

        if(gCode != null && gCode.length() > 0) {
            try {
                GeneticCode code = GeneticCode.valueOf(Integer.parseInt(gCode));
                if(code != null) {
                    return code.getDescription();
                }
            } catch(NumberFormatException e) {
                // Ignore - will just return the universal code if there is any problem
            }
        }
        return GeneticCode.UNIVERSAL.getDescription();
    }

    private CharSequence asMoleculeSequence(CharSequence seq) {
        if (!getMoleculeType().toUpperCase().contains("RNA")) {
            return seq;
        } else {
            return SequenceUtilities.asRna(seq);
        }
    }

    /**
     * Returns the trimmed text of each child of the keywords element, or an empty list when there
     * is no such element.
     */
    public List<String> getKeywords() {
        Element kwds = getSeqElement("keywords");
        List<String> keywords = new ArrayList<String>();
        if (kwds!=null) {
            for (Element kWord : (List<Element>)kwds.getChildren()) {
                keywords.add(kWord.getTextTrim());
            }
        }
        return keywords;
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
        return getSeqFieldValue("locus");
    }

    private String prefix = null;
    /**
     * The first result is cached in the prefix field, so later calls ignore their argument. The
     * prefix is the text before the first underscore: "GBSeq_originalElements" gives "GBSeq", and
     * getSeqElement("locus") then looks for "GBSeq_locus". A name with no underscore throws
     * StringIndexOutOfBoundsException.
     */
    private String prefixOf(String originalElementName) {
        if(prefix == null) {
            prefix = originalElementName.substring(0, originalElementName.indexOf("_"));
        }
        return prefix;
    }

    public String getPrefix() {
        return prefixOf(originalElements.getName());
    }

    /**
     * Prefers the value attribute and falls back to the trimmed text; returns null when the
     * element is missing.
     */
    public String getSeqFieldValue(String name) {
        Element element = getSeqElement(name);
        if(element == null) {
            return null;
        }
        String value = element.getAttributeValue("value");
        if (value == null) {
            value = element.getTextTrim();
        }
        return value;
    }

    /**
     * Only the first matching child is used; returns null when there is none.
     */
    public Element getSeqElement(String name) {
        List<Element> elements = getPrefixedChildren(originalElements, "Seq_" + name);
        return elements == null || elements.isEmpty() ? null : elements.get(0);
    }


    public List<Element> getPrefixedChildren(Element element, String name) {
        return (List<Element>)element.getChildren(getPrefix() + name);
    }

    public Date getModifiedDate() {
        return (Date)getFieldValue(PluginDocument.MODIFIED_DATE_FIELD.getCode());
    }

    @Override
    public String getName() {
        // An empty or null stored name means the name is derived from the current NameField
        // setting on every call.
        String name = super.getName();
        if("".equals(name) || name==null) { //this probably means it has not been overridden
            return NameField.getName(this);
        }
        return name;
    }

    public static List<DocumentField> getCommonFieldList() {
        return Arrays.asList(
            GID_FIELD,
            DocumentField.ACCESSION_FIELD,
            DocumentField.MOLECULE_TYPE_FIELD,
            DocumentField.COMMON_NAME_FIELD,
            DocumentField.TAXONOMY_FIELD,
            DocumentField.ORGANISM_FIELD,
            DocumentField.GENETIC_CODE_FIELD);
    }

    /**
     * Applies the same value-attribute-then-text rule as getSeqFieldValue, but to any element, and
     * returns null for a null element.
     */
    public static String getElementValue(Element element) {
        if(element == null) {
            return null;
        }
        String value = element.getAttributeValue("value");
        if (value == null) {
            value = element.getTextTrim();
        }
        return value;
    }

    /**
     * Goes through the annotations of the given type in list order and returns the value of the
     * first qualifier with that name, or null when none has it.
     */
    protected static String getQualifierValue(List<SequenceAnnotation> annotations, String annotationType, String qualifier) {
        List<SequenceAnnotation> ofType = SequenceUtilities.getAnnotationsOfType(annotations, annotationType);
        for (SequenceAnnotation seqAnn : ofType) {
             for(SequenceAnnotationQualifier seqQual : seqAnn.getQualifiers()) {
                 if(qualifier.equals(seqQual.getName())) {
                     return seqQual.getValue();
                 }
             }
        }
        return null;
    }

    /**
     * A missing length element makes parseInt receive null and throw NumberFormatException, so
     * both a missing and a non-numeric length fall back to the actual sequence length.
     */
    protected Integer getDeclaredLength() {
        try {
            return Integer.parseInt(getSeqFieldValue("length"));
        } catch(NumberFormatException e) {
            // Assume declared length is the same as the actual length
            return getSequenceLength();
        }
    }

    @Override
    public void setCircular(boolean newCircular) {
        // Only a real change updates the topology field and marks the document modified, so
        // setting the current value again does not count as an edit.
        if(newCircular != isCircular()) {
            super.setCircular(newCircular);
            setFieldValue(DocumentField.TOPOLOGY_FIELD.getCode(), newCircular ? "circular" : "linear");
            markModified();
        }
    }

    /**
     * Builds one result per keyword with no field given, which makes the keywords searchable
     * content.
     */
    public Result[] getSearchContent() {
        List<String> keyWords = getKeywords();
        Result[] results = new Result[keyWords.size()];
        for(int i=0; i<keyWords.size(); i++) {
            results[i] = new Result(null, keyWords.get(i));
        }
        return results;
    }



    public static final DocumentField MODIFIED_FIELD = DocumentField.createBooleanField("Is Modified", "Whether this document has been modified from its original", "hasBeenModified", false, false);

    /**
     * A stored modified flag takes precedence. Without one, a non-empty overridden name alone
     * counts as a modification.
     */
    public boolean isModified() {
        Object value = getFieldValue(MODIFIED_FIELD.getCode());
        if(value != null) {
            return ((Boolean)value).booleanValue();
        }
        String name = super.getName();
        if(name == null || "".equals(name)) {
            return false;
        }
        return true;
    }

    private void markModified() {
        setModified(true);
    }

    public void setModified(boolean modified) {
        if(!trackModifications) {
            return;
        }
        setFieldValue(MODIFIED_FIELD.getCode(), modified);
    }

    @Override
    public void addSequenceAnnotation(SequenceAnnotation annotation) {
        super.addSequenceAnnotation(annotation);
        // Annotations whose type starts with "invisible_" are added without marking the document
        // modified.
        if(!annotation.getType().startsWith("invisible_")) {
            markModified();
        }
    }


    @Override
    public void setSequenceAndAnnotations(CharSequence seq, List<SequenceAnnotation> annotations) {
        boolean modified = false;
        // Compares only while tracking is on and the document is not yet modified, and must run
        // before the superclass call replaces the old values. Sequence letters are compared
        // ignoring case, and a missing old sequence counts as a change.
        if (trackModifications && !isModified()) {
            modified = annotationsDiffer(annotations, getSequenceAnnotations()) || getCharSequence() == null || !CharSequenceUtilities.equalsIgnoreCase(seq, getCharSequence());
        }
        super.setSequenceAndAnnotations(seq, annotations);
        if (modified) {
            markModified();
        }
    }

    /**
     * Compares sizes and then sets, so order doesn't matter: [A, B] and [B, A] are equal, while
     * [A, A] and [A, B] differ because their sets differ.
     */
    private static boolean annotationsDiffer(Collection<SequenceAnnotation> one, Collection<SequenceAnnotation> two) {
        Collection<SequenceAnnotation> oneCopy = CollectionUtilities.copy(one);
        Collection<SequenceAnnotation> twoCopy = CollectionUtilities.copy(two);
        return oneCopy.size() != twoCopy.size() || !new HashSet<SequenceAnnotation>(oneCopy).equals(new HashSet<SequenceAnnotation>(twoCopy));
    }

    @Override
    public void setAnnotations(List<SequenceAnnotation> newAnnotations) {
        // Computed before the superclass call replaces the annotations.
        boolean modified = (trackModifications && !isModified() && annotationsDiffer(newAnnotations, getSequenceAnnotations()));
        super.setAnnotations(newAnnotations);
        if (modified) {
            markModified();
        }
    }

    @Override
    public String toHTML() {
        return headerHtml() + genBankFlatText();
    }


    private String genBankFlatText() {
        // When the sequence is longer than 10,000 residues or has 1,000 or more annotations (track
        // annotations included), the exporter gets false as its last argument and a note about the
        // size is appended.
        boolean tooLong = getSequenceLength() > 10000 || countAnnotations() >= 1000;
        try {
            GenBankFlatRecord flatRecord = new GenBankFlatRecord(ExportDocumentSource.create(null, this, DocumentUtilities.getAnnotatedPluginDocumentThatContains(this), -1, null));
            flatRecord.setTruncateLongValues(true);
            flatRecord.setLinkPubmed(true);

            StringWriter result = new StringWriter();
            GenBankFlatExporter.writeRecordTo(ProgressListener.EMPTY, new SafePrintWriter(result), flatRecord, !tooLong);
            if(tooLong) {
                result.write("This sequence is too large to show in the text view.  To see the entire sequence in GenBank flat format, export it.");
            }
        	return "<pre>" + result.toString() + "</pre>";
        } catch(IOException ex) {
            return super.toHTML();
        } catch(GenBankDocumentException ex) {
            return super.toHTML();
        }
    }

    private int countAnnotations() {
        int counter = getSequenceAnnotations().size();

        SequenceTrack.Manager trackManager = getTrackManager(true);
        if(trackManager != null) {
            for(SequenceTrack track : trackManager.getTracks()) {
                counter += track.getSequenceAnnotationCount();
            }
        }
        return counter;
    }

    private String headerHtml() {
        String html = "";

        // The modified warning is shown only when there is an accession to name as the original.
        if(isModified() && getFieldValue(DocumentField.ACCESSION_FIELD.getCode()) != null) {
            html += "<p><img src='" + IconUtilities.createIconUrl(StandardIcons.warning.getIcons().getIcon16()) + "'/>&nbsp;"
                    + "<i>This is a <b>modified version</b> of " + getFieldValue(DocumentField.ACCESSION_FIELD.getCode())
                    + "</i></p><br>";
        }

        String gid = getGid();
        if(gid != null) {
            // Links to the record on the NCBI website by its GID, choosing the nucleotide or
            // protein database by whether this is a nucleotide document.
            html += "<a href=\"http://www.ncbi.nlm.nih.gov/entrez/viewer.fcgi?db=" + (this instanceof NucleotideSequenceDocument ? "nucleotide" : "protein") + "&val=" + gid + "\">View GenBank record on NCBI website</a> (opens browser)<br><br>";
        }

        return html;
    }

    public String getSourceDb() {
        return getSeqFieldValue("source-db");
    }

    /**
     * Builds one "dbname: id" line for each cross-reference that has both a child ending in
     * "dbname" and one ending in "id", and indents continuation lines with spaces. The final trim
     * removes the trailing separator and indent. Returns an empty string when there is no xrefs
     * element.
     */
    public String getXrefsText() {
        StringBuilder xRefStr = new StringBuilder();
        Element xrefs = getSeqElement("xrefs");
        if(xrefs != null) {
            for(Element xRef : (List<Element>)xrefs.getChildren()) {
                List<Element> xRefElements = xRef.getChildren();
                String dbName = null, id = null;
                for(Element child : xRefElements) {
                    if(child.getName().endsWith("dbname")) {
                        dbName = child.getValue();
                    } else if(child.getName().endsWith("id")) {
                        id = child.getValue();
                    }
                }
                if(dbName != null && id != null) {
                    xRefStr.append(dbName).append(": ").append(id).append(GenBankFlatRecord.LINE_SEPARATOR).append("            ");
                }
            }

            return xRefStr.toString().trim();
        }
        return "";
    }
}
