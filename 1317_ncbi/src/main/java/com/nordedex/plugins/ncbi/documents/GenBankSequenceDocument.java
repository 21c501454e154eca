/*
 * Holds a GenBank or INSD sequence record as a sequence document, keeping the record's raw XML as
 * "original elements" from which locus, length, keywords, element prefix and GI are read. Loading
 * goes through fromXML. A GBSeq or INSDSeq element is parsed by an importer that writes into this
 * same instance, and then any stored override properties are applied. Any other element is read as
 * the generic serialized form plus its original-elements child. The document counts as modified
 * exactly when its stored name is non-empty. While defaults are enabled, edits to description,
 * sequence, annotations or topology set that name to the derived name plus " (modified)".
 */
package com.nordedex.plugins.ncbi.documents;

import com.nordedex.geneious.common.j;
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
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankDocumentException;
import com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankExportRecord;
import com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankFlatExporter;
import com.nordedex.utilities.bs;

import java.io.IOException;
import java.io.PrintWriter;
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

import org.jdom.Element;

import unnamed.GenBankExportEntries;
import unnamed.GenBankSequenceImporter;
import unnamed.GenBankXmlReader;
import unnamed.NcbiFields;

public class GenBankSequenceDocument extends DefaultSequenceDocument implements AdditionalSearchContent
{
    /**
     * Accepted molecule-type values; asMoleculeSequence separately treats any type containing
     * "RNA" as RNA.
     */
    public static final List<String> MOLECULE_TYPES = Arrays.asList("DNA", "RNA", "mRNA", "tRNA", "rRNA", "snoRNA", "snRNA", "scRNA", "pre-RNA", "genomic", "other");
    public static final DocumentField GID_FIELD = DocumentField.createStringField("GID", "The genbank ID of the sequence", "gid");
    public static final String ORIGINAL_ELEMENTS_SUFFIX = "_originalElements";
    
    /**
     * Raw record XML from which every seq value, keyword, prefix and GI lookup reads; those
     * lookups need it to be set.
     */
    private Element originalElements;

    public GenBankSequenceDocument()
    {
    }

    public Element getOriginalElements() {
        return originalElements;
    }

    public GenBankSequenceDocument(final String description, final CharSequence sequence, Date date) {
        super("", description, sequence, date);
    }

    /**
     * Fills only fields whose current value is null, so values already loaded from the record or
     * overrides are kept.
     */
    private void applyDefaultFields() {
        for (Map.Entry<?, ?> defaultField : DefaultFieldValues.forDocument(this).entrySet()) {
            DocumentField field = (DocumentField) defaultField.getKey();
            if(getFieldValue(field.getCode()) == null) {
                setFieldValue(field, defaultField.getValue());
            }
        }
    }
    
    /**
     * The element is cloned, so later changes to the caller's element do not reach this document.
     * Running out of memory while cloning rethrows as SafeOutOfMemoryError, which fromXML turns
     * into an XMLSerializationException.
     */
    public void setOriginalElements(Element originalElements) {
        try {
            this.originalElements = (Element) originalElements.clone();
        } catch (OutOfMemoryError e) {
            throw new SafeOutOfMemoryError();
        }
    }

    /**
     * An OutOfMemoryError with a constant message.
     */
    private static class SafeOutOfMemoryError extends OutOfMemoryError {
        SafeOutOfMemoryError() {
            super("out of memory");
        }
    }

    /**
     * Creates and returns a new {@link Element} for serializing the "original elements" of a document
     *
     * @param rootName The name of the root element of the xml
     * @return A new {@link Element}
     */
    public static Element newOriginalElements(String rootName) {
        // For example, newOriginalElements("INSD") gives an element named "INSD_originalElements",
        // and extractPrefix then yields "INSD".
        return new Element(rootName + ORIGINAL_ELEMENTS_SUFFIX);
    }

    @Override
    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType what) {
        return Geneious.MajorVersion.max(Geneious.MajorVersion.Version6_0, super.getVersionSupport(what));
    }

    @Override
    public Element toXML() {
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    @Override
    public Element toXML(Geneious.MajorVersion majorVersion, ProgressListener progress) {
        Element to = super.toXML(majorVersion, progress);
        // A clone is added so the serialized tree and the stored element stay separate objects.
        to.addContent((Element)originalElements.clone());
        return to;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException  {
        try {
            // Any SafeOutOfMemoryError raised during the import is rethrown as an
            // XMLSerializationException, so callers see one error type for a failed load.
            importSequence(element, prefix);
        }catch(SafeOutOfMemoryError oome) {
            throw new XMLSerializationException(oome);
        }
        
        if(element.getName().equals("GBSeq"))
        {
            loadFromXml(element, "GB");
        }
        else if(element.getName().equals("INSDSeq"))
        {
            loadFromXml(element, "INSD");
        } else {
            // Generic serialized form: after the base fields, the child whose name ends in
            // "_originalElements" becomes the original elements. If there are several, the last
            // one wins.
            super.fromXML(element);
            List children = element.getChildren();
            for (Object aChildren : children) {
                Element child = (Element)aChildren;
                if(child.getName().endsWith(ORIGINAL_ELEMENTS_SUFFIX)) {
                    this.originalElements = (Element)child.clone();
                }
            }
            // If the stored name equals the derived name, it is cleared. getName then derives it
            // again, and isModified reports false.
            if(NameField.getName(this).equals(super.getName())) {
                super.setName("");
            }
        }
        // Enabled last so that loading itself never renames the document. Enabling also fills
        // default field values.
        setDefaultsEnabled(true);
    }

    /**
     * While this is false, updateModifiedName does nothing, so edits do not add the modified
     * suffix.
     */
    public void setDefaultsEnabled(boolean defaultsEnabled) {
        this.defaultsEnabled = defaultsEnabled;
        if(defaultsEnabled)   {
            applyDefaultFields();
        }
    }

    protected void loadFromXml(Element el, String nodePrefixUpperCase) throws XMLSerializationException {
        importSequence(el, nodePrefixUpperCase);
        // Turned off before overrides are applied, so restoring a saved edit does not count as a
        // new modification. fromXML turns it back on afterwards.
        setDefaultsEnabled(false);
        Element overrides = el.getChild("GeneiousOverrideProperties");
        if(overrides != null) {
            SequencePropertiesStorage properties = new SequencePropertiesStorage(overrides);
            applyOverrides(el, properties);
        }
        String summaryId = el.getChildText("summaryId");
        if(summaryId != null) {
            setFieldValue(NcbiFields.SUMMARY_ID_FIELD, summaryId);
        }
    }

    /**
     * Stored annotations replace the imported ones. Only without them is a single
     * "extraAnnotation" added, and if that fails to parse it is printed and skipped. An overriding
     * sequence keeps the annotations that are current at that point.
     */
    private void applyOverrides(Element el, SequencePropertiesStorage properties) {
        if(properties.getSequenceAnnotations() != null) {
            setAnnotations(properties.getSequenceAnnotations());
        }
        else
        {
            Element extraAnnotationsElements = el.getChild("extraAnnotation");
            if(extraAnnotationsElements != null)
            {
                try
                {
                    SequenceAnnotation extraAnnotation = (SequenceAnnotation)XMLSerializer.classFromXML(extraAnnotationsElements, SequenceAnnotation.class);
                    addSequenceAnnotation(extraAnnotation);
                } catch (XMLSerializationException e)
                {
                    e.printStackTrace();
                }
            }
        }
        if(properties.getCharSequence() != null) {
            setSequenceAndAnnotations(properties.getCharSequence(), getSequenceAnnotations());
        }
        if(properties.getName() != null) {
            super.setName(properties.getName());
        }
        if(properties.hasSetCircular()) {
            setCircular(properties.isCircular());
        }
        String accession = properties.getProperty(DocumentField.ACCESSION_FIELD.getCode());
        if(accession != null) {
            setFieldValue(DocumentField.ACCESSION_FIELD.getCode(), accession);
        }
    }

    /**
     * Prefix of the original element names, cached by {@link #extractPrefix(String)}.
     */
    private String prefix = null;

    /**
     * The anonymous importer's createDocument fills and returns this instance instead of creating
     * a new document. So everything GenBankXmlReader reads lands in this object, and a null
     * sequence becomes "".
     */
    private void importSequence(Element el, String nodePrefixUpperCase) {
        GenBankSequenceImporter importer = new GenBankSequenceImporter(nodePrefixUpperCase, createRetrieveCallback(), Collections.emptyList())
        {
            @Override
            protected GenBankSequenceDocument createDocument(String versionId, SequenceCharSequence sequence, Date serverModifiedDate, String failReason) {
                GenBankSequenceDocument document = GenBankSequenceDocument.this;
                document.setDescription(versionId);
                document.setSequenceAndAnnotations(sequence == null ? "" : sequence, Collections.<SequenceAnnotation>emptyList());
                document.setCreated(serverModifiedDate);
                return document;
            }
        };

        // Residues stored with the overrides are handed to the importer before the record itself
        // is read.
        Element overrides = el.getChild("GeneiousOverrideProperties");
        if(overrides != null) {
            Element residues = overrides.getChild("residuesXml");
            if(residues != null) {
                importer.readResidues(residues);
            }
        }
        GenBankXmlReader.read(el, importer);
    }

    /**
     * Its add methods do nothing, because the importer writes directly into this document rather
     * than reporting results.
     */
    private RetrieveCallback createRetrieveCallback() {
        return new RetrieveCallback() {
                    protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                    }

                    protected void _add(AnnotatedPluginDocument doc, Map<String, Object> searchResultProperties) {
                    }
                };
    }

    
    public String getMoleculeType() {
        return (String)getFieldValue(DocumentField.MOLECULE_TYPE_FIELD.getCode());
    }
    
    /**
     * Gates updateModifiedName; set through setDefaultsEnabled.
     */
    private boolean defaultsEnabled = false;

    /**
     * Converts the sequence to RNA when the molecule type requires it. If no creation date is set,
     * the modified-date field is used. Each of GID, common name and genetic code is added as a
     * displayable field and given a value only when that value is non-null. The URN is then built
     * from the GID field.
     */
    public void populateFields()  {
        setSequenceAndAnnotations(asMoleculeSequence(getCharSequence()), getSequenceAnnotations());
        
        if(getCreationDate() == null) {
            setCreated(readModifiedDate());
        }

        for (Map.Entry<?, ?> entry : j.b(
                j.a(GID_FIELD, getGiFromSeqIds(getPrefix(), originalElements)),
                j.a(DocumentField.COMMON_NAME_FIELD, extractCommonName(getOrganism(), getSeqValue("source"))),
                j.a(DocumentField.GENETIC_CODE_FIELD, getGeneticCodeName())
        ).entrySet()) {
            if(entry.getValue() != null) {
                addDisplayableField((DocumentField) entry.getKey());
                setFieldValue(((DocumentField) entry.getKey()).getCode(), entry.getValue());
            }
        }

        setURN(new URN("sequence", "genbank", getGid()));
    }

    /**
     * For example, source "Mus musculus (house mouse)" gives "house mouse". With no "(", indexOf
     * returns -1, so bracketIndex is 0. In that case the whole source is returned, or null if it
     * equals the organism.
     */
    private static String extractCommonName(String organism, String source) {
        if(source == null) {
            return null;
        }
        int bracketIndex = source.indexOf("(")+1;
        int termination = source.indexOf(")", bracketIndex);
        if(bracketIndex == 0 || termination == -1) {
            if(source.equals(organism)) {
                return null;
            }
            else {
                return source;
            }
        }
        else {
            return source.substring(bracketIndex, termination);
        }
    }

    public void assignUrn(URN urn){
        super.setURN(urn);
    }

    /**
     * extracts the appropriate GI number from a seq-ids list.
     * @param prefix prefix of the element names
     * @param seqIds element holding the other-seqids list
     * @return the value of the Seq-id, or null if there isn't one.
     */
    @SuppressWarnings("unchecked")
    public static String getGiFromSeqIds(String prefix, Element seqIds) {
        // Seqid texts are split at the first '|', and the source part is compared
        // case-insensitively. For example, "ref|NM_1" is skipped and "GI|123|x" returns "123|x".
        // If nothing matches, the result is null.
        Element parent = seqIds.getChild(prefix+"Seq_other-seqids");
        if(parent == null) {
            return null;
        }
        List<Element> seqIdElements = parent.getChildren(prefix+"Seqid");
        for(Element element : seqIdElements) {
            String seqId = element.getTextTrim();
            int index = seqId.indexOf("|");
            if(index != -1)
            {
                String source = seqId.substring(0, index);
                String singleSeqId = seqId.substring(index+1);
                if("gi".equals(source.toLowerCase())) {
                    return singleSeqId;
                }
            }
        }
        return null;
    }


    /**
     * Uses the first transl_table qualifier found on a CDS annotation. For example, "11" gives the
     * description of table 11. An empty, non-numeric or unknown value falls back to the universal
     * code.
     */
    private String getGeneticCodeName() {
        String transTable = getQualifierValue(getSequenceAnnotations(), "CDS", "transl_table");
        if(transTable != null && transTable.length() > 0) {
            try{
                GeneticCode code = GeneticCode.valueOf(Integer.parseInt(transTable));
                if(code != null) {
                    return code.getDescription();
                }
            }
            catch(NumberFormatException e) {
                //ignore
            }
        }
        return GeneticCode.UNIVERSAL.getDescription();
    }

    /**
     * Any molecule type containing "RNA", in any case, such as "mRNA" or "pre-RNA", converts the
     * sequence. The molecule-type field must be set before this runs.
     */
    private CharSequence asMoleculeSequence(CharSequence charSequence) {
        if(!getMoleculeType().toUpperCase().contains("RNA")) {
            return charSequence;
        }
        return SequenceUtilities.asRna(charSequence);
    }

    public List<String> getKeywords() {
        // Each child of the keywords element contributes its trimmed text. Without that element
        // the list is empty.
        Element kws = findSeqElement("keywords");
        List<String> keywordStrings = new ArrayList<String>();
        if(kws != null) {
            List<Element> keywords = kws.getChildren();
            for(Element keyword : keywords) {
                keywordStrings.add(keyword.getTextTrim());
            }
        }
        return keywordStrings;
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
        return getSeqValue("locus");
    }

    /**
     * Appended to the derived name by updateModifiedName when a document is first edited.
     */
    public static final String MODIFIED_SUFFIX = " (modified)";

    /**
     * @param elementName element name, which should contain a '_'
     * @return the part before the first '_', cached after the first call
     */
    private String extractPrefix(String elementName) {
        // Only the first call computes the prefix, so later calls return it even if given a
        // different name.
        if(prefix == null) {
            prefix = elementName.substring(0, elementName.indexOf("_"));
        }
        return prefix;
    }

    /**
     * @return the prefix of this document's root element
     */
    public String getPrefix(){
        return extractPrefix(originalElements.getName());
    }

    /**
     * A "value" attribute takes priority over the element's trimmed text. The result is null when
     * the element is absent.
     */
    public String getSeqValue(String element) {
        Element theElement = findSeqElement(element);
        if(theElement == null) {
            return null;
        }
        String value = theElement.getAttributeValue("value");
        if(value == null) {
            value = theElement.getTextTrim();
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    public Element findSeqElement(String element) {
        // Names are built as prefix + "Seq_" + element. For example, prefix "INSD" and "locus"
        // look up "INSDSeq_locus", and only the first match is used.
        List<Element> elements = getChildrenWithPrefix(originalElements, "Seq_" + element);
        return elements.isEmpty() ? null : (elements == null ? null : elements.get(0));
    }

    public List<Element> getChildrenWithPrefix(Element parent, String nodeName) {
        return parent.getChildren(getPrefix()+nodeName);
    }
    
    public Date readModifiedDate() {
        return (Date)getFieldValue(PluginDocument.MODIFIED_DATE_FIELD.getCode());
    }

    /**
     * An empty or null stored name falls back to NameField's derived name. A stored name is
     * therefore only ever present for modified documents.
     */
    public String getName() {
        String name = super.getName();
        if("".equals(name) || name == null) {
            return NameField.getName(this);
        }
        else {
            return name;
        }
    }

    public static List<DocumentField> getStandardFields() {
        return Arrays.asList(GID_FIELD,
                                    DocumentField.ACCESSION_FIELD,
                                    DocumentField.MOLECULE_TYPE_FIELD,
                                    DocumentField.COMMON_NAME_FIELD,
                                    DocumentField.TAXONOMY_FIELD,
                                    DocumentField.ORGANISM_FIELD,
                                    DocumentField.GENETIC_CODE_FIELD);
    }

    public static String getElementValue(Element element) {
        if(element == null) {
            return null;
        }
        String value = element.getAttributeValue("value");
        if(value == null) {
            value = element.getTextTrim();
        }
        return value;
    }

    /**
     * Returns the first qualifier named codonName across annotations of the given type, in list
     * order.
     */
    protected static String getQualifierValue(List<SequenceAnnotation> annotations, String cds, String codonName)  {
        for(SequenceAnnotation annotation : SequenceUtilities.getAnnotationsOfType(annotations, cds)) {
            for(SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
                if(codonName.equals(qualifier.getName())) {
                    return qualifier.getValue();
                }
            }
        }
        return null;
    }

    protected Integer getLengthOrDefault() {
        try {
            // A missing "length" makes parseInt(null) throw NumberFormatException, so both missing
            // and non-numeric values fall back to the actual sequence length.
            return Integer.parseInt(getSeqValue("length"));
        } catch (NumberFormatException ex) {
            return getSequenceLength();
        }
    }

    /**
     * Only an actual change updates the topology field ("circular" or "linear") and may mark the
     * document modified.
     */
    public void setCircular(boolean circular) {
        if(circular != isCircular()) {
            super.setCircular(circular);
            setFieldValue(DocumentField.TOPOLOGY_FIELD.getCode(), circular ? "circular" : "linear");
            updateModifiedName();
        }
    }

    /**
     * One Result per keyword, in keyword order, each with a null first argument.
     */
    public Result[] getSearchContent() {
        List<String> keywords = getKeywords();
        Result[] result = new Result[keywords.size()];
        for (int i = 0; i < keywords.size(); i++) {
            result[i] = new Result(null, keywords.get(i));
        }
        return result;
    }

    public boolean isModified() {
        return !isNameEmpty();
    }

    /**
     * Acts only while defaults are enabled and the stored name is empty, so the suffix is added
     * once. The second call goes through setName with a non-empty name, which finds nothing left
     * to do.
     */
    private void updateModifiedName() {
        if(!defaultsEnabled) {
            return;
        }
        if(isNameEmpty()) {
            String toSet = getName() + MODIFIED_SUFFIX;
            super.setName(toSet);
            setName(toSet);
        }
    }

    private boolean isNameEmpty() {
        String nameIncludingDodgyChar = super.getName();
        return nameIncludingDodgyChar == null ||
                "".equals(nameIncludingDodgyChar);
    }



    /**
     * updateModifiedName runs only if a name was already stored. Clearing the name of a modified
     * document while defaults are enabled therefore stores the derived name plus the suffix again.
     */
    public void setName(String name) {
        boolean wasNameEmpty = isNameEmpty();
        super.setName(name);
        if(!wasNameEmpty)  {
            updateModifiedName();
        }
    }

    public void setDescription(String description) {
        super.setDescription(description);
        updateModifiedName();
    }

    public void addSequenceAnnotation(SequenceAnnotation annotation) {
        super.addSequenceAnnotation(annotation);
        // Annotations whose type starts with "invisible_" do not mark the document modified.
        boolean ignoredAnnot = annotation.getType().startsWith("invisible_");
        if(!ignoredAnnot) {
            updateModifiedName();
        }
    }

    public void setSequenceAndAnnotations(CharSequence sequence, List<SequenceAnnotation> annotations) {
        // Worked out before the super call, because afterwards the old sequence and annotations
        // would no longer be available to compare. A change counts if the annotation sets differ,
        // there was no sequence yet, or the residues differ ignoring case.
        boolean update = defaultsEnabled && !isModified() &&
                        (annotationsDiffer(annotations, getSequenceAnnotations()) ||
                         getCharSequence() == null ||
                         !CharSequenceUtilities.equalsIgnoreCase(sequence, getCharSequence()));
        super.setSequenceAndAnnotations(sequence, annotations);
        if(update) {
            updateModifiedName();
        }
    }

    private static boolean annotationsDiffer(Collection<SequenceAnnotation> first, Collection<SequenceAnnotation> second) {
        Collection<SequenceAnnotation> copy1 = bs.c(first);
        Collection<SequenceAnnotation> copy2 = bs.c(second);
        // Differing sizes count as different; otherwise the two collections are compared as sets.
        return copy1.size() != copy2.size() || !new HashSet<SequenceAnnotation>(copy1).equals(new HashSet<SequenceAnnotation>(copy2));
    }

    public void setAnnotations(List<SequenceAnnotation> annotations) {
        // Decided before the super call, for the same reason as in setSequenceAndAnnotations.
        boolean update = defaultsEnabled && !isModified() &&
                annotationsDiffer(annotations, getSequenceAnnotations());
        super.setAnnotations(annotations);
        if(update) {
            updateModifiedName();
        }
    }

    /**
     * Overrides the default HTML implementation to show as much of a GenBank flat file as possible.
     */
    @Override
    public String toHTML() {
        return buildHeaderHtml() + buildGenBankText();
    }

    private String buildGenBankText() {
        // For example, a 12000-residue sequence, or 1000 or more annotations including those on
        // tracks, gets a partial body followed by a notice.
        boolean shouldShowWholeBody = getSequenceLength() <= 10000 && countAnnotations() < 1000;
        try{
            GenBankExportRecord toExport = new GenBankExportRecord(GenBankExportEntries.create(null, this, DocumentUtilities.getAnnotatedPluginDocumentThatContains(this), -1, null));
            toExport.setForDisplay(true);
            StringWriter uh = new StringWriter();
            GenBankFlatExporter.write(ProgressListener.EMPTY, new PrintWriter(uh), toExport, shouldShowWholeBody);
            if (!shouldShowWholeBody) {
                uh.write("This sequence is too large to show in the text view.  To see the entire sequence in GenBank flat format, export it.");
            }
            return "<pre>" + uh.toString() + "</pre>";            
        }catch(IOException ioe) {
            // If either the writer or the export record fails, the default HTML is shown instead.
            return super.toHTML();
        }catch(GenBankDocumentException gde) {
            return super.toHTML();
        }
    }

    private int countAnnotations() {
        int annotNumber = getSequenceAnnotations().size();
        SequenceTrack.Manager trackManager = getTrackManager(true);
        if(trackManager != null) {
            for (SequenceTrack track : trackManager.getTracks()) {
                annotNumber += track.getSequenceAnnotationCount();
            }
        }
        return annotNumber;
    }

    private String buildHeaderHtml() {
        String header = "";
        // The banner names the accession field's value. The NCBI link is added only when a GID is
        // present, and points to the nucleotide or protein database depending on whether this is a
        // nucleotide document.
        if(isModified()) {
            header += "<p><b>This is a modified version of " + getFieldValue(DocumentField.ACCESSION_FIELD.getCode()) + "</b></p>";
        }
        String gid = getGid();
        if(gid != null) {
            String db = this instanceof NucleotideSequenceDocument ? "nucleotide" : "protein";
            String gbLink = "http://www.ncbi.nlm.nih.gov/entrez/viewer.fcgi?db=" + db + "&val=" + gid;
            header += "<a href=\"" + gbLink + "\">View GenBank record on NCBI website</a> (opens browser)<br><br>";
        }
        return header;
    }
}
