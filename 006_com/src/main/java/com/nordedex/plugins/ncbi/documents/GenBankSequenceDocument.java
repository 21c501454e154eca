package com.nordedex.plugins.ncbi.documents;

import com.nordedex.geneious.common.MapUtilities;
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
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankDocumentException;
import com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankExportDocument;
import com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankFlatExporter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.ProgressListener;

import org.jdom.Element;

import unnamed.ExportDocumentFactory;
import unnamed.GenBankFetcher;
import unnamed.GenBankXmlParser;

/**
 * A sequence document for GenBank data. Has extra properties such as a GenBank ID.
 */
public class GenBankSequenceDocument extends DefaultSequenceDocument implements AdditionalSearchContent {

    /**
     * For GenBank record documents, field that contains the genbank ID (gid)
     */
    public static final DocumentField GID_FIELD = DocumentField.createStringField("GID", "The genbank ID of the sequence", "gid");
    private Element originalElements;

    /**
     * Creates an empty document, to be filled in by fromXML() on deserialization.
     */
    public GenBankSequenceDocument() {
    }

    /**
     * Creates an annotated GenBank document.
     *
     * @param name          Name of document
     * @param sequence      Contains sequence and annotations
     * @param creationDate  Date the document was created.
     */
    public GenBankSequenceDocument(String name, CharSequence sequence, Date creationDate) {
        super("", name, sequence, creationDate);
    }

    /**
     * Gets this document's XML GBSeq record.  The returned {@link org.jdom.Element} is a reference and modifying it could have strange effects.
     *
     * @return Element which represents the XML GBSeq
     */
    public Element getOriginalElements() {
        return originalElements;
    }

    /**
     * Sets the element which represents the XML GBSeq data used to create this document. A clone of the given
     * element is stored, so later changes to the passed element do not affect this document.
     *
     * @param elem the GBSeq Element to store
     */
    public void setOriginalElements(Element elem)
    {
        try
        {
            this.originalElements = (Element) elem.clone();
        }
        catch(OutOfMemoryError e)
        {
            // Rethrown as the private subtype so that fromXML can tell this failure apart from
            // other OutOfMemoryErrors and report it as an XMLSerializationException.
            throw new SafeOutOfMemoryError();
        }
    }

    /**
     * Thrown when there is not enough memory to handle the GenBank XML; fromXML reports it as an
     * XMLSerializationException.
     */
    private static class SafeOutOfMemoryError extends OutOfMemoryError
    {
        SafeOutOfMemoryError()
        {
            super("out of memory");
        }
    }

    /**
     * Creates an element with the correct name to contain a Genbank XML Element
     *
     * @param elementPrefix the prefix of the incoming document
     * @return A blank Element with the appropriate name for storing the XML
     */
    public static Element createOriginalElements(String elementPrefix) {
        return new Element(elementPrefix + "_originalElements");
    }

    /** {@inheritDoc} */
    @Override
    public Element toXML() {
        Element toXml = super.toXML();
        // Adds a copy, so the stored GBSeq element is not reparented into the output. This
        // requires originalElements to have been set.
        toXml.addContent((Element) originalElements.clone());
        return toXml;
    }

    /** {@inheritDoc} */
    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        try
        {
            // Runs before the element name is checked, so every deserialization path parses with
            // cachedPrefix, which is still null here unless getPrefix was called earlier on this
            // instance.
            parseSequence(element, cachedPrefix);
        }
        catch(SafeOutOfMemoryError e)
        {
            throw new XMLSerializationException(e);
        }

        if (element.getName().equals("GBSeq")) {
            loadFromXml(element, "GB");
        } else if (element.getName().equals("INSDSeq")) {
            loadFromXml(element, "INSD");
        } else {
            super.fromXML(element);
            for (Element child : element.getChildren()) {
                // The stored GBSeq element is the child whose name ends in "_originalElements". If
                // several match, the last one is kept.
                if (child.getName().endsWith("_originalElements")) {
                    originalElements = (Element)child.clone();
                }
            }
            // The name field was being set as the name in the super.fromXml method, so we need to set it back to null
            // if appropriate
            if(NameField.getName(this).equals(super.getName())) {
                super.setName("");
            }
        }
        // Set only once loading has finished, so setters called while parsing and applying
        // override properties do not append " (modified)" to the name.
        trackModifications = true;   // Changes after this point should be tracked. Changes made so far will not...
    }

    public void setTrackModifications(boolean trackModifications) {
        this.trackModifications = trackModifications;
    }

    /**
     * Loads sequence from GBSeq xml element. Uses static method from GenBankXmlParser class.
     *
     * @param elem     Element to load from
     * @param prefix   Prefix in XML element - should be "GB" or "INSD".
     * @throws com.nordedex.geneious.publicapi.documents.XMLSerializationException if failure to parse.
     */
    protected void loadFromXml(Element elem, String prefix) throws XMLSerializationException {
        parseSequence(elem, prefix);
        // Placed after parseSequence so the document is not marked as modified while the override
        // properties below are applied.
        setTrackModifications(false);   // Don't track modifications here... They were done on the genbank site, not by the user

        Element overrideProperties = elem.getChild("GeneiousOverrideProperties");
        if (overrideProperties != null) {
            applyOverrideProperties(elem, new SequencePropertiesStorage(overrideProperties));
        }

        String summaryId = elem.getChildText("summaryId");
        if(summaryId != null)
            setFieldValue("SummaryId", summaryId);
    }

    private void applyOverrideProperties(Element elem, SequencePropertiesStorage overrideProperties) {


        // Annotations stored in the override properties replace the parsed ones completely. The
        // single extraAnnotation element is used only when no such annotations exist.
        if (overrideProperties.getSequenceAnnotations() != null) {
            setAnnotations(overrideProperties.getSequenceAnnotations());
        } else {
            Element extraAnnotation = elem.getChild("extraAnnotation");
            if (extraAnnotation != null) {
                try {
                    addSequenceAnnotation(XMLSerializer.classFromXML(extraAnnotation, SequenceAnnotation.class));
                } catch (XMLSerializationException e) {
                    // A malformed extra annotation is reported and skipped, so the rest of the
                    // override properties are still applied.
                    e.printStackTrace();
                }
            }
        }
        if (overrideProperties.getCharSequence() != null) {
            // Keeps the current annotations, including any set just above, and swaps only the
            // residues.
            setSequenceAndAnnotations(overrideProperties.getCharSequence(), getSequenceAnnotations());
        }

        if (overrideProperties.getName() != null) {
            super.setName(overrideProperties.getName());
        }

        if (overrideProperties.hasSetCircular()) {
            setCircular(overrideProperties.isCircular());
        }


        String accession = overrideProperties.getProperty(DocumentField.ACCESSION_FIELD.getCode());
        if (accession != null) {
            setFieldValue(DocumentField.ACCESSION_FIELD.getCode(), accession);
        }


    }

    private void parseSequence(Element elem, String prefix) {
        GenBankFetcher parser = new GenBankFetcher(prefix, createCallback()) {
            @Override
            protected GenBankSequenceDocument createDocument(String desc, SequenceCharSequence sequence, Date createdDate, String description) {
                // Fills in this document instead of creating a new one, so the fetcher's parse
                // results land directly on the instance being deserialized.
                GenBankSequenceDocument result = GenBankSequenceDocument.this;
                result.setDescription(desc);
                // An absent sequence becomes the empty string. Annotations are cleared here and
                // supplied later by the parser or the override properties.
                result.setSequenceAndAnnotations(sequence == null ? "" : sequence, Collections.<SequenceAnnotation>emptyList());
                result.setCreated(createdDate);
                return result;
            }
        };
        // Residues overridden in Geneious are stored in the residuesXml element of the override properties
        final Element overrideProperties = elem.getChild("GeneiousOverrideProperties");
        if(overrideProperties != null)
        {
            final Element child = overrideProperties.getChild("residuesXml");
            if(child != null)
            {
                parser.setResiduesXml(child);
            }
        }
        GenBankXmlParser.parse(elem, parser);
    }

    private RetrieveCallback createCallback() {
        return new RetrieveCallback() {
            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
            }

            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
            }
        };
    }

    /**
     * @return String representing molecule type (eg. genomic DNA, mRNA, other DNA, etc)
     */
    public String getMoleculeType() {
        return (String) getFieldValue(DocumentField.MOLECULE_TYPE_FIELD.getCode());
    }

    private boolean trackModifications = false;

    public void initialiseFields() {
        // Runs before the fields are filled in, so an RNA molecule type replaces the residues with
        // their RNA form. getMoleculeType must not be null here.
        setSequenceAndAnnotations(toRnaIfNeeded(getCharSequence()), getSequenceAnnotations());

        if(getCreationDate() == null) {
            setCreated(getModifiedDate());
        }

        // Entries whose value is null are skipped, so a missing gi, common name or genetic code
        // adds no displayable field.
        for (Map.Entry<DocumentField, Object> entry : (Set<Map.Entry<DocumentField, Object>>) (Set) MapUtilities.merge(new Map[]{
                MapUtilities.mapOf(GID_FIELD, findGi(getPrefix(), getOriginalElements())),
                MapUtilities.mapOf(DocumentField.COMMON_NAME_FIELD, stripParentheses(getOrganism(), getSeqFieldValue("source"))),
                MapUtilities.mapOf(DocumentField.GENETIC_CODE_FIELD, getGeneticCodeName())
        }).entrySet()
                )
        {
            if (entry.getValue() != null) {
                addDisplayableField(entry.getKey());
                setFieldValue(entry.getKey().getCode(), entry.getValue());
            }
        }
        // The URN is built from the gi read back from the field, so findGi must have found an id
        // or the URN gets a null id.
        setURN(new URN("sequence", "genbank", getGid()));
    }

    private static String stripParentheses(String organisim, String source) {
        if(source == null) {
            return null;
        }
        // The +1 turns a missing "(" into 0, which the check below treats as having no
        // parentheses. For "Homo sapiens (human)", open is 14, close is 19, and the result is
        // "human".
        int open = source.indexOf("(")+1;
        int close = source.indexOf(")", open);
        if(open == 0 || close == -1) {
            // Without parentheses, the source counts as a common name only if it differs from the
            // organism, so an exact repeat of the organism is dropped.
            return source.equals(organisim) ? null : source;
        }
        return source.substring(open, close);
    }

    /**
     * Assign the URN.
     */
    public void assignUrn(URN urn) {
        super.setURN(urn);
    }

    public static String findGi(String prefix, Element gbseq) {
        Element otherIds = gbseq.getChild(prefix + "Seq_other-seqids");
        if(otherIds == null) {
            return null;
        }
        for (Element seqId : otherIds.getChildren(prefix + "Seqid")) {
            String value = seqId.getTextTrim();
            // Seqids look like "gi|12345". Splitting at the first bar gives type "gi" and value
            // "12345". The type is compared case-insensitively.
            int index = value.indexOf("|");
            if(index != -1) {
                String type = value.substring(0, index);
                String result = value.substring(index + 1);
                if("gi".equals(type.toLowerCase())) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Gets the genetic code named by the transl_table qualifier of the first CDS annotation.
     *
     * @return String:genetic code name, the universal code if none is given
     */
    private String getGeneticCodeName() {
        String translationTable = findQualifierValue(getSequenceAnnotations(), "CDS", "transl_table");
        if (translationTable != null && translationTable.length() > 0) {
            try {
                // Any number that parses, such as "11", is looked up. Text that is not a number,
                // or a number with no matching code, falls back to the universal code.
                GeneticCode code = GeneticCode.valueOf(Integer.parseInt(translationTable));
                if (code != null) {
                    return code.getDescription();
                }
            } catch (NumberFormatException ignore) {
            }
        }
        return GeneticCode.UNIVERSAL.getDescription();
    }

    private CharSequence toRnaIfNeeded(CharSequence sequence) {
        if (getMoleculeType().toUpperCase().indexOf("RNA") == -1) {
            return sequence;
        }
        return SequenceUtilities.asRna(sequence);
    }

    public List<String> getKeywords() {
        Element keywordElement = getFirstSeqElement("keywords");
        List<String> result = new ArrayList<String>();
        if(keywordElement != null) {
            for (Element keyword : keywordElement.getChildren()) {
                result.add(keyword.getTextTrim());
            }
        }
        return result;
    }

    /**
     * @return String representing genbank ID.
     */
    public String getGid() {
        return (String) getFieldValue(GID_FIELD.getCode());
    }

    /**
     * @return String representing accession.
     */
    public String getAccession() {
        return (String) getFieldValue(DocumentField.ACCESSION_FIELD.getCode());
    }

    /**
     * @return String representing organism.
     */
    public String getOrganism()  {
        return (String) getFieldValue(DocumentField.ORGANISM_FIELD.getCode());
    }

    /**
     * @return String representing locus.
     */
    public String getLocus() {
        return getSeqFieldValue("locus");
    }

    private String cachedPrefix = null;

    private String extractPrefix(String name) {
        if(cachedPrefix == null) {
            // Takes the text before the first underscore, e.g. "GB_originalElements" gives "GB". A
            // name with no underscore makes indexOf return -1 and substring throw.
            cachedPrefix = name.substring(0, name.indexOf("_"));
        }
        return cachedPrefix;
    }

    public String getPrefix() {
        return extractPrefix(originalElements.getName());
    }

    /**
     * Get the value of a field inside the GbSeq element
     * @param field The field name to get. Prefix will be added automatically.
     * @return The field value
     */
    public String getSeqFieldValue(String field) {
        Element e = getFirstSeqElement(field);
        if (e == null) {
            return null;
        }
        String result = e.getAttributeValue("value");
        // The value attribute, when present, takes precedence over the element text.
        return result == null ? e.getTextTrim() : result;
    }

    public Element getFirstSeqElement(final String elementName) {
        List<Element> list = getSeqElements(originalElements, "Seq_" + elementName);
        // The null check runs after isEmpty, so it can never stop a null list from throwing.
        return (list.isEmpty() || list == null) ? null : list.get(0);
    }

    public List<Element> getSeqElements(Element seqElement, final String elementName) {
        return seqElement.getChildren(getPrefix() + elementName);
    }

    public Date getModifiedDate() {
        return (Date) getFieldValue(PluginDocument.MODIFIED_DATE_FIELD.getCode());
    }

    /**
     * @return The name of the document, or the name from NameField if no name has been set
     */
    @Override
    public String getName() {
        String name = super.getName();
        if(name != null && !"".equals(name)) {
            return name;
        }
        return NameField.getName(this);
    }

    public static List<DocumentField> getDisplayedFields() {
       return Arrays.asList(GID_FIELD, DocumentField.ACCESSION_FIELD, DocumentField.MOLECULE_TYPE_FIELD, DocumentField.COMMON_NAME_FIELD, DocumentField.TAXONOMY_FIELD, DocumentField.ORGANISM_FIELD,DocumentField.GENETIC_CODE_FIELD);
    }

    /**
     * Gets the value of the element either as the value attribute or the element text
     *
     * @param e the element to extract the attribute from
     * @return the String representing the value
     */
    public static String getElementValue(Element e) {
        if (e == null) {
            return null;
        }
        String result = e.getAttributeValue("value");
        return result == null ? e.getTextTrim() : result;
    }


    /**
     * Read the first qualifier in the first annotation of AnnType type, with the given qualifierName.
     *
     * @param annotations       List of annotations to read from
     * @param annotationType Annotation type to get qualifier from
     * @param qualifierName  Qualifier name to use.
     * @return Qualifier value or null if annotation type or qualifier is not present.
     */
    protected static String findQualifierValue(List<SequenceAnnotation> annotations, String annotationType, String qualifierName) {
        for (SequenceAnnotation sa : SequenceUtilities.getAnnotationsOfType(annotations, annotationType)) {
            for (SequenceAnnotationQualifier qual : sa.getQualifiers()) {
                if (qualifierName.equals(qual.getName())) {
                    return qual.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Overridden to make topology field reflect the circular property.
     *
     * @param circular whether or not the document should be circular
     */
    @Override
    public void setCircular(boolean circular) {
        // Acts only on a real change, so repeating the current topology neither updates the
        // topology field nor marks the document modified.
        if (circular != this.isCircular()) {
            super.setCircular(circular);
            setFieldValue(DocumentField.TOPOLOGY_FIELD.getCode(), circular ? "circular" : "linear");
            appendModifiedSuffix();
        }
    }

    public Result[] getSearchContent() {
        List<String> keywords = getKeywords();
        Result[] result = new Result[keywords.size()];
        for (int i = 0; i < keywords.size(); i++) {
            // Each keyword becomes one search result, so a record with no keywords gives an empty
            // array.
            result[i] = new Result(null, keywords.get(i));
        }
        return result;
    }

    public boolean isModified() {
        // A non-empty stored name means the document was renamed or modified locally, because a
        // freshly loaded record keeps the stored name empty and takes its name from NameField.
        return !isNameEmpty();
    }

    private void appendModifiedSuffix() {
        if(!trackModifications) {
            return;
        }
        String modified_title;
        String suffix = " (modified)";
        // The suffix is added only while no explicit name is stored. Once the name is set, later
        // edits add nothing, so " (modified)" appears at most once.
        if(isNameEmpty()) {
            modified_title = getName() + suffix;
            // Storing the suffixed name makes isNameEmpty false before setName runs, so setName
            // does not come back into this method and the suffix is not applied twice.
            super.setName(modified_title);
            setName(modified_title);
        }
    }

    private boolean isNameEmpty() {
        String oldName = super.getName();
        return oldName == null|| "".equals(oldName);
    }

    @Override
    public void setName(String name) {
        // Captured before super.setName, because afterwards the name is no longer empty and the
        // check would always pass.
        boolean nameWasEmpty = isNameEmpty();
        super.setName(name);
        if(!nameWasEmpty) {
            appendModifiedSuffix();
        }
    }

    @Override
    public void setDescription(String description) {
        super.setDescription(description);
        appendModifiedSuffix();
    }

    @Override
    public void addSequenceAnnotation(SequenceAnnotation annotation) {
        super.addSequenceAnnotation(annotation);
        appendModifiedSuffix();
    }

    @Override
    public void setSequenceAndAnnotations(CharSequence newSequence, List<SequenceAnnotation> annotations) {
        super.setSequenceAndAnnotations(newSequence, annotations);
        appendModifiedSuffix();
    }

    @Override
    public void setAnnotations(List<SequenceAnnotation> annotations) {
        super.setAnnotations(annotations);
        appendModifiedSuffix();
    }

    @Override
    public String toHTML() {
        return getHeaderHtml() + getFlatFileHtml();
    }

    private String getFlatFileHtml() {
        final int maxIntelligentLength = 10000;
        // Above 10000 residues, or at 1000 annotations or more, intelligent mode is switched off
        // and a note is appended in place of the full view.
        boolean intelligent = getSequenceLength() <= maxIntelligentLength && getSequenceAnnotations().size() < 1000;
        try {
            GenBankExportDocument genbankDocument = new GenBankExportDocument(ExportDocumentFactory.create(null, this, DocumentUtilities.getAnnotatedPluginDocumentThatContains(this), -1, null));
            StringWriter writer = new StringWriter();
            GenBankFlatExporter.write(ProgressListener.EMPTY, new PrintWriter(writer), genbankDocument, intelligent);

            if(!intelligent) {
                writer.write("This sequence is too large to show in the text view.  To see the entire sequence in GenBank flat format, export it.");
            }
            return "<pre>"+writer.toString()+"</pre>";
        } catch (IOException e) {
            return super.toHTML();
        } catch (GenBankDocumentException e) {
            return super.toHTML();
        }
    }

    private String getHeaderHtml() {
        String header = "";
        if (isModified()) {
            header += "<p><b>This is a modified version of " + getFieldValue(DocumentField.ACCESSION_FIELD.getCode()) + "</b></p>";
        }
        String gi = getGid();
        if (gi != null) {
            header += "<a href=\"http://www.ncbi.nlm.nih.gov/entrez/viewer.fcgi?db=" + (this instanceof NucleotideSequenceDocument ? "nucleotide" : "protein") + "&val=" + gi + "\">View GenBank record on NCBI website</a> (opens browser)<br><br>";
        }
        return header;
    }

    public static final List<String> MOLECULE_TYPES = Arrays.asList("DNA", "RNA", "mRNA", "tRNA", "rRNA", "snoRNA", "snRNA", "scRNA", "pre-RNA", "genomic", "other");



}
