/*
 * Wraps a GenBank or INSD sequence record as an editable sequence document that keeps a copy of
 * the source XML ("original elements") beside the parsed sequence, annotations and fields. Loading
 * goes through fromXML: an anonymous builder fills this same instance, override properties saved
 * from earlier edits are applied with modification tracking off, and tracking is then switched on.
 * From then on, setters that change the sequence, annotations or topology set a stored "modified"
 * flag. Lookups such as locus, keywords, cross-references and length read child elements of the
 * original elements, whose names begin with a prefix taken from the root element name. toHTML
 * shows an NCBI link header followed by a GenBank flat-file rendering.
 */
package com.nordedex.plugins.ncbi.documents;

import com.nordedex.geneious.common.A;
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
import com.nordedex.plugins.ncbi.DocumentFieldLookup;
import com.nordedex.plugins.ncbi.NCBIProperties;
import com.nordedex.plugins.ncbi.blast.ncbiblast.retrieval.BlastDocumentFields;
import com.nordedex.plugins.ncbi.documents.elements.DocumentImporter;
import com.nordedex.plugins.ncbi.documents.elements.GenBankSequenceBuilder;
import com.nordedex.plugins.ncbi.importexport.header.ExportDocument;
import com.nordedex.plugins.ncbi.importexport.header.ExportDocumentFactory;
import com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankDocumentException;
import com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankFlatExporter;
import com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankFlatWriter;
import com.nordedex.utilities.AnnotationConverter;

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

public class GenBankSequenceDocument extends DefaultSequenceDocument implements AdditionalSearchContent {
    /**
     * Molecule type values offered for GenBank sequences.
     */
    public static final List<String> MOLECULE_TYPES = Arrays.asList("DNA", "RNA", "mRNA", "tRNA", "rRNA", "snoRNA", "snRNA", "scRNA", "pre-RNA", "genomic", "other");
    /**
     * Holds the GenBank "gi" identifier, filled by refreshFields and used for the URN when
     * present.
     */
    public static final DocumentField GID_FIELD = DocumentField.createStringField("GID", "The genbank ID of the sequence", "gid");

    /**
     * Names of original-element roots end with this, e.g. "GB" + suffix; fromXML uses the suffix
     * to find the saved copy, and computeNamePrefix strips everything from the first underscore to
     * get the prefix back.
     */
    public static final String ORIGINAL_ELEMENTS_SUFFIX = "_originalElements";

    /**
     * Copy of the source record's XML; set through setOriginalElements or fromXML, and must be
     * non-null before toXML, getNamePrefix or any getSeq lookup is called.
     */
    private Element originalElements;

    public GenBankSequenceDocument() {
        // for unmarshalling
    }

    public Element getOriginalElements() {
        return originalElements;
    }

    public GenBankSequenceDocument(String description, CharSequence sequence, Date date) {
        super("", description, sequence, date);
    }

    /**
     * Fills fields from the document's source qualifiers, but only where no value is set yet, so
     * values that are already stored are never overwritten.
     */
    private void applyDefaultFieldValues() {
        for (Map.Entry<DocumentField, String> entry : SourceQualifiers.getSourceFields(this).entrySet()) {
            DocumentField field = entry.getKey();
            if(getFieldValue(field.getCode())==null) {
                setFieldValue(field, entry.getValue());
            }
        }
    }

    /**
     * Stores a clone so later changes to the caller's element do not reach this document; an
     * OutOfMemoryError from the clone is rethrown as the private subtype, which fromXML catches
     * and turns into an XMLSerializationException.
     */
    public void setOriginalElements(Element originalElements) {
        try {
            this.originalElements = (Element) originalElements.clone();
        }
        catch (OutOfMemoryError e) {
            throw new SafeOutOfMemoryError();
        }

    }

    /**
     * Marker subtype of OutOfMemoryError, so fromXML can tell it apart from other memory errors
     * and report it as a serialization failure.
     */
    private static class SafeOutOfMemoryError extends OutOfMemoryError {
        private static final long serialVersionUID = 8228564086184010518L;

        SafeOutOfMemoryError() {
            super("out of memory");
        }
    }

    /**
     * Creates the empty root that holds a record's original elements, e.g. prefix "GB" gives an
     * element named "GB_originalElements".
     */
    public static Element newOriginalElements(String namePrefix) {
        return new Element(namePrefix + ORIGINAL_ELEMENTS_SUFFIX);
    }

    @Override
    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType whatWanted) {
        // Reports at least Version6_0, or a later version if the superclass needs one.
        Geneious.MajorVersion thisClassVersion = Geneious.MajorVersion.Version6_0;
        return Geneious.MajorVersion.max(thisClassVersion, super.getVersionSupport(whatWanted));
    }

    @Override
    public Element toXML() {
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    @Override
    public Element toXML(Geneious.MajorVersion majorVersion, ProgressListener progress) {
        Element result = super.toXML(majorVersion, progress);
        // Adds a clone of the original elements to the serialized form so fromXML can restore them
        // from the child whose name ends with the suffix.
        result.addContent((Element)originalElements.clone());

        return result;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        // Runs the builder on the element with the cached prefix, before the element-name checks
        // below choose the loading path.
        try {
            importElement(element, namePrefix);
        } catch (SafeOutOfMemoryError e) {
            throw new XMLSerializationException(e);
        }

        // Raw GBSeq and INSDSeq records are read with their own prefixes; any other element is a
        // document saved earlier by toXML.
        if(element.getName().equals("GBSeq")) {
            readElement(element, "GB");
        }
        else if(element.getName().equals("INSDSeq")) {
            readElement(element, "INSD");
        }
        else {
            super.fromXML(element);
            List<?> children = element.getChildren();
            for(Object child : children) {
                final Element childElement = (Element) child;
                if(childElement.getName().endsWith(ORIGINAL_ELEMENTS_SUFFIX)) {
                    originalElements = (Element)childElement.clone();
                }
            }

            // If the stored name equals the computed one, clearing it lets getName compute the
            // name again and keeps hasBeenModified from treating it as a user-set name.
            if(NameField.getName(this).equals(super.getName())) {
                super.setName("");
            }
        }
        // Turned on last, so the steps above, including overrides applied by readElement, never
        // set the modified flag themselves.
        setModificationTracking(true);
    }

    /**
     * Switching on also stores the current result of hasBeenModified as an explicit flag and fills
     * default source fields; switching off makes setModified ignore calls.
     */
    public void setModificationTracking(boolean trackModifications) {
        this.trackModifications = trackModifications;
        if(trackModifications) {
            setModified(hasBeenModified());
            applyDefaultFieldValues();
        }
    }

    /**
     * Builds the sequence from the raw record, then applies any saved override properties with
     * tracking off so they count as the loaded state, not as edits.
     */
    protected void readElement(Element elRoot, String prefix) throws XMLSerializationException {
        importElement(elRoot, prefix);

        setModificationTracking(false);

        Element overrideProperties = elRoot.getChild("GeneiousOverrideProperties");
        if(overrideProperties != null) {
            applyOverrideProperties(elRoot, new SequencePropertiesStorage(overrideProperties));
        }

        // Older saves kept the BLAST summary id as a plain "summaryId" child; it is moved into the
        // summary-id field here.
        String legacySummaryId = elRoot.getChildText("summaryId");
        if(legacySummaryId != null) {
            setFieldValue(BlastDocumentFields.SUMMARY_ID_FIELD, legacySummaryId);
        }
    }

    /**
     * Saved annotations replace the current ones; only when none are saved is a single
     * "extraAnnotation" child added, and a parse failure there is printed and skipped. A saved
     * sequence, name, circular flag or accession each overrides its value only when present.
     */
    private void applyOverrideProperties(Element elRoot, SequencePropertiesStorage properties) {
        if(properties.getSequenceAnnotations() != null) {
            setAnnotations(properties.getSequenceAnnotations());
        }
        else {
            Element extraAnnotation = elRoot.getChild("extraAnnotation");
            try {
                if (extraAnnotation != null) {
                    addSequenceAnnotation(XMLSerializer.classFromXML(extraAnnotation, SequenceAnnotation.class));
                }
            } catch (XMLSerializationException e) {
                e.printStackTrace();
            }
        }
        if(properties.getCharSequence() != null) {
            // Keeps the annotations already set above while replacing the residues.
            setSequenceAndAnnotations(properties.getCharSequence(), getSequenceAnnotations());
        }
        if(properties.getName() != null) {
            super.setName(properties.getName());
        }
        if(properties.hasSetCircular()) {
            setCircular(properties.isCircular());
        }
        final String accession = properties.getProperty(DocumentField.ACCESSION_FIELD.getCode());
        if(accession != null) {
            setFieldValue(DocumentField.ACCESSION_FIELD.getCode(), accession);
        }
    }

    /**
     * Feeds the record through a GenBank builder whose document factory returns this instance, so
     * the parsed data lands here instead of in a new document.
     */
    private void importElement(Element elRoot, String prefix) {
        // The builder fills in this document instead of creating a new one
        GenBankSequenceBuilder builder = new GenBankSequenceBuilder(prefix, createNullCallback(), Collections.emptyList()) {
            @Override
            protected GenBankSequenceDocument createSequenceDocument(String name, SequenceCharSequence sequence, Date date,
                                                                     String accession) {
                GenBankSequenceDocument result = GenBankSequenceDocument.this;
                result.setDescription(name);
                // An absent sequence becomes an empty one, and annotations start empty for the
                // builder to add to.
                result.setSequenceAndAnnotations(sequence != null ? sequence : "", Collections.<SequenceAnnotation>emptyList());
                result.setCreated(date);
                return result;
            }
        };
        // Residues saved in the override properties are loaded into the builder before the import,
        // when present.
        Element overrideProperties = elRoot.getChild("GeneiousOverrideProperties");
        if (overrideProperties != null) {
            Element residuesElement = overrideProperties.getChild("residuesXml");
            if (residuesElement != null) {
                builder.loadSequence(residuesElement);
            }
        }

        DocumentImporter.importInto(elRoot, builder);
    }

    /**
     * Callback whose two add methods do nothing, so documents the builder reports through it are
     * discarded.
     */
    private RetrieveCallback createNullCallback() {
        return new RetrieveCallback() {
            protected void _add(PluginDocument document, Map<String, Object> properties) {
            }

            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
            }
        };
    }

    public String getMoleculeType() {
        return (String)getFieldValue(DocumentField.MOLECULE_TYPE_FIELD.getCode());
    }

    /**
     * False until setModificationTracking(true) runs; while false, setModified does nothing, which
     * keeps loading steps from marking the document as modified.
     */
    private boolean trackModifications = false;

    /**
     * Derives display fields from the loaded data: converts to RNA where needed, falls back to the
     * modified date when there is no creation date, and sets GID, common name and genetic code. A
     * field is added and made displayable only when its value is non-null. The URN uses the gi id,
     * or the accession when there is none.
     */
    public void refreshFields() {
        setSequenceAndAnnotations(asRnaIfNeeded(getCharSequence()), getSequenceAnnotations());
        if(getCreationDate()==null) {
            setCreated(getModifiedDate());
        }

        Map<DocumentField, String> fields = A.b(new Map[]{
                A.a(GID_FIELD, lookupGi(getNamePrefix(), originalElements)),
                A.a(DocumentField.COMMON_NAME_FIELD, extractBracketedValue(getOrganism(), getSeqValue("source"))),
                A.a(DocumentField.GENETIC_CODE_FIELD, getGeneticCodeDescription())
        });

        for (Map.Entry<DocumentField, String> entry : fields.entrySet()) {
            if (entry.getValue() != null) {
                addDisplayableField(entry.getKey());
                setFieldValue(entry.getKey().getCode(), entry.getValue());
            }
        }

        String gid = getGid();
        if(gid == null) {
            gid = getAccessionOrGid();
        }
        setURN(new URN("sequence", "genbank", gid));
    }

    /**
     * Returns the text inside the first parentheses of the source, e.g. "Homo sapiens (human)":
     * "(" is at 13, so start becomes 14, ")" is at 19, giving "human". Without "(" the increment
     * leaves start at 0; in that case, or when there is no ")", the whole source is returned
     * unless it equals the organism, which gives null.
     */
    private static String extractBracketedValue(String organism, String source) {
        if(source == null) {
            return null;
        }

        int start = source.indexOf("(");
        start++;
        int end = source.indexOf(")", start);
        if (start == 0 || end == -1) {
            return source.equals(organism) ? null : source;
        }
        else {
            return source.substring(start, end);
        }
    }

    /**
     * Sets the URN directly, with no other side effects added here.
     */
    public void assignUrn(URN newUrn) {
        super.setURN(newUrn);
    }

    private static String lookupGi(String prefix, Element element) {
        return (String) DocumentFieldLookup.lookup(prefix, element).get("gi");
    }

    /**
     * Uses the first "transl_table" qualifier on a CDS annotation, e.g. "11" gives the description
     * of GeneticCode.valueOf(11). An empty, non-numeric or unknown value falls back to the
     * universal code.
     */
    private String getGeneticCodeDescription() {
        String geneticCode = getQualifierValue(getSequenceAnnotations(), "CDS", "transl_table");
        if(geneticCode != null && geneticCode.length() > 0) {
            try {
                GeneticCode code = GeneticCode.valueOf(Integer.parseInt(geneticCode));
                if(code !=null) {
                    return code.getDescription();
                }
            }
            catch(NumberFormatException ignore) {

            }
        }
        return GeneticCode.UNIVERSAL.getDescription();//if we can't find the definition from CDS features, go with the default
    }

    /**
     * Only nucleotide documents are converted. With no molecule type, the residues decide;
     * otherwise any type containing "RNA" in any case, e.g. "mRNA", gives the RNA form.
     */
    private CharSequence asRnaIfNeeded(CharSequence charSequence) {
        if(this instanceof NucleotideSequenceDocument) {
            String moleculeType = getMoleculeType();
            if(moleculeType == null) {
                if (SequenceUtilities.isRna(charSequence)) {
                    return SequenceUtilities.asRna(charSequence);
                }
            }
            else {
                if(moleculeType.toUpperCase().contains("RNA")) {
                    return SequenceUtilities.asRna(charSequence);
                }
            }
        }
        return charSequence;
    }

    /**
     * Returns the trimmed text of each child of the keywords element, or an empty list when there
     * is no keywords element.
     */
    public List<String> getKeywords() {
        Element keywordsEl = getSeqElement("keywords");
        List<String> keywords = new ArrayList<String>();
        if(keywordsEl != null) {
            List<?> els = keywordsEl.getChildren();
            for (Object el : els) {
                Element keywordEl = (Element) el;
                keywords.add(keywordEl.getTextTrim());
            }
        }
        return keywords;
    }

    public String getGid() {
        return (String) getFieldValue(GID_FIELD.getCode());
    }

    /**
     * An empty accession counts as missing, so the gi id is used instead; the result is null when
     * neither is set.
     */
    public String getAccessionOrGid() {
        String value = getAccession();
        if (value == null || value.equals("")) {
            value = getGid();
        }
        return value;
    }

    public String getAccession() {
        return (String) getFieldValue(DocumentField.ACCESSION_FIELD.getCode());
    }

    public String getOrganism() {
        return (String) getFieldValue(DocumentField.ORGANISM_FIELD.getCode());
    }

    public String getLocus() {
        return getSeqValue("locus");
    }

    /**
     * Cached after first use, so later calls return the first prefix found even if the original
     * elements change.
     */
    private String namePrefix = null;
    /**
     * Takes the text before the first underscore, e.g. "GB_originalElements" gives "GB"; a root
     * name without an underscore makes substring throw.
     */
    private String computeNamePrefix(String rootName) {
        if(namePrefix == null) {
            namePrefix = rootName.substring(0, rootName.indexOf("_"));
        }
        return namePrefix;
    }

    public String getNamePrefix() {
        return (computeNamePrefix(originalElements.getName()));
    }

    /**
     * Prefers a "value" attribute over the element's trimmed text; null when the element is
     * absent.
     */
    public String getSeqValue(String name) {
        Element el = getSeqElement(name);
        if(el == null) {
            return null;
        }
        String value = el.getAttributeValue("value");
        if (value == null) {
            value = el.getTextTrim();
        }
        return value;
    }

    /**
     * Looks up prefix + "Seq_" + name under the original elements, e.g. "GBSeq_locus", and returns
     * the first match or null.
     */
    public Element getSeqElement(String name) {
        List<Element> list = getNamedChildren(originalElements, "Seq_" + name);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    public List<Element> getNamedChildren(Element parent, String name) {
        return parent.getChildren(getNamePrefix() + name);
    }

    public Date getModifiedDate() {
        return (Date) getFieldValue(PluginDocument.MODIFIED_DATE_FIELD.getCode());
    }

    @Override
    public String getName() {
        String name = super.getName();
        if("".equals(name) || name == null) {
            return NameField.getName(this);
        }
        return name;
    }

    /**
     * Fixed field list: gi, accession, molecule type, common name, taxonomy, organism and genetic
     * code.
     */
    public static List<DocumentField> getStandardFields() {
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

    /**
     * Static form of the getSeqValue rule, taking an element that may be null.
     */
    public static String getElementValue(Element element) {
        if(element == null) {
            return null;
        }
        else {
            String value = element.getAttributeValue("value");
            if (value == null) {
                value = element.getTextTrim();
            }
            return value;
        }
    }

    /**
     * Returns the value of the first qualifier named qualifierId on the first annotation of the
     * given type that has one, or null.
     */
    protected static String getQualifierValue(List<SequenceAnnotation> annotations, String featureKey, String qualifierId) {
        List<SequenceAnnotation> matchingAnnotations = SequenceUtilities.getAnnotationsOfType(annotations, featureKey);
        for (SequenceAnnotation annotation : matchingAnnotations) {
            for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
                if (qualifierId.equals(qualifier.getName())) {
                    return qualifier.getValue();
                }
            }
        }
        return null;
    }

    protected Integer getLength() {
        try {
            // A missing or non-numeric "length" value makes parseInt throw NumberFormatException,
            // and the real sequence length is returned instead.
            return Integer.parseInt(getSeqValue("length"));
        }
        catch (NumberFormatException e) {
            return getSequenceLength();
        }
    }

    @Override
    public void setCircular(boolean circular) {
        // Only an actual change updates the topology field to "circular" or "linear" and marks the
        // document modified.
        if(circular != isCircular()) {
            super.setCircular(circular);
            setFieldValue(DocumentField.TOPOLOGY_FIELD.getCode(), circular ? "circular" : "linear");
            markModified();
        }
    }

    /**
     * Gives each keyword as one extra search result with no field name.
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
     * Stored flag read by hasBeenModified; once set, it takes precedence over the name-based
     * fallback.
     */
    public static final DocumentField IS_MODIFIED_FIELD = DocumentField.createBooleanField("Is Modified", "Whether this document has been modified from its original", "hasBeenModified", false, false);

    /**
     * Determines if this document has been modified from its original state.
     *
     * @return the stored modified flag, or if none is stored, whether this document has its own name set.
     */
    public boolean hasBeenModified() {
        final Object value = getFieldValue(IS_MODIFIED_FIELD.getCode());
        if (value != null) {
            return (Boolean) value;
        }
        final String name = super.getName();
        return !(name == null || "".equals(name));
    }

    private void markModified() {
        setModified(true);
    }

    /**
     * Has no effect unless modification tracking is on.
     * @param value whether this document has been modified
     */
    public void setModified(boolean value) {
        if(!trackModifications) {
            return;
        }
        setFieldValue(IS_MODIFIED_FIELD.getCode(), value);
    }

    @Override
    public void addSequenceAnnotation(SequenceAnnotation annotation) {
        super.addSequenceAnnotation(annotation);
        // Annotations the user cannot see do not count as modifications.
        if(!annotation.isInvisible()) {
            markModified();
        }
    }

    @Override
    public void setSequenceAndAnnotations(CharSequence seq, List<SequenceAnnotation> anns) {

        // Worked out before the superclass call, because afterwards getSequenceAnnotations and
        // getCharSequence return the new values and would always match. Only visible annotation
        // changes, a missing previous sequence or a residue change ignoring case count, and an
        // already-modified document is not checked again.
        boolean shouldMarkAsModified = trackModifications && !hasBeenModified() &&
                (
                    annotationsDiffer(anns, getSequenceAnnotations()) ||
                    getCharSequence() == null ||
                    !CharSequenceUtilities.equalsIgnoreCase(seq, getCharSequence())
                );

        super.setSequenceAndAnnotations(seq, anns);
        if(shouldMarkAsModified) {
            markModified();
        }
    }

    /**
     * Drops annotations and qualifiers the user cannot see, then compares. The size check catches
     * duplicates that the HashSet comparison would merge, e.g. [x, x] against [x].
     */
    private static boolean annotationsDiffer(Collection<SequenceAnnotation> one, Collection<SequenceAnnotation> two) {
        Collection<SequenceAnnotation> a = AnnotationConverter.getWithAnnotationsAndQualifiersInvisibleToTheUserRemoved(one);
        Collection<SequenceAnnotation> b = AnnotationConverter.getWithAnnotationsAndQualifiersInvisibleToTheUserRemoved(two);
        return a.size() != b.size() || !new HashSet<SequenceAnnotation>(a).equals(new HashSet<SequenceAnnotation>(b));
    }

    @Override
    public void setAnnotations(List<SequenceAnnotation> anns) {
        // Evaluated before the replacement for the same reason as in setSequenceAndAnnotations.
        boolean shouldMarkAsModified = trackModifications && !hasBeenModified() && annotationsDiffer(anns, getSequenceAnnotations());
        super.setAnnotations(anns);
        if(shouldMarkAsModified) {
            markModified();
        }
    }

    @Override
    public String toHTML() {
        return buildHeaderHtml() + buildFlatFileHtml();


    }

    private String buildFlatFileHtml() {
        // Sequences over 10000 residues, or with 1000 or more annotations counting track
        // annotations, are rendered without residues and get a note instead.
        boolean includeSequence = getSequenceLength() <= 10000 && countAnnotations() < 1000;
        try {
            ExportDocument exportDocument = ExportDocumentFactory.createExportDocument(null, this, DocumentUtilities.getAnnotatedPluginDocumentThatContains(this), -1, null);
            exportDocument.setIncludeSource(false);
            GenBankFlatWriter writer = new GenBankFlatWriter(exportDocument);
            writer.setTruncateLongValues(true);
            writer.setIncludeSequence(true);
            writer.setAddPubmedLinks(true);
            StringWriter flatFileWriter = new StringWriter();
            GenBankFlatExporter.export(ProgressListener.EMPTY, new SafePrintWriter(flatFileWriter), writer, includeSequence);
            if(!includeSequence) {
                flatFileWriter.write("This sequence is too large to show in the text view.  To see the entire sequence in GenBank flat format, export it.");
            }
            return "<pre>" + flatFileWriter.toString() + "</pre>";
        } catch (IOException e) {
        } catch (GenBankDocumentException e) {
        }
        // If the flat-file export fails with an IO or GenBank error, the superclass HTML is shown
        // instead.
        return super.toHTML();
    }

    /**
     * Counts the document's own annotations plus the annotations in every track, when a track
     * manager is returned.
     */
    private int countAnnotations() {
        int annotations = getSequenceAnnotations().size();
        SequenceTrack.Manager trackManager = getTrackManager(true);
        if(trackManager != null) {
            List<SequenceTrack> list = trackManager.getTracks();
            for (SequenceTrack sequenceTrack : list) {
                annotations += sequenceTrack.getSequenceAnnotationCount();
            }
        }
        return annotations;
    }

    private String buildHeaderHtml() {
        String html = "";
        String accession = getAccessionOrGid();
        // The warning needs an identifier to name the record that was modified.
        if (hasBeenModified() && accession != null) {
            html += "<p>" + IconUtilities.createIconHtmlTag(StandardIcons.warning.getIcons(), 16) + "&nbsp;" +
                    "<i>This is a <b>modified version</b> of " + accession + "</i></p><br>";
        }
        if (accession != null) {
            // Links to the nucleotide or protein database depending on the document type.
            html += "<a href=\"" + NCBIProperties.getNcbiLocation() + "entrez/viewer.fcgi?db=" + (this instanceof NucleotideSequenceDocument ? "nucleotide" : "protein") + "&val=" + accession + "\">View GenBank record on NCBI website</a> (opens browser)<br><br>";
        }

        return html;
    }

    public String getSourceDb() {
        return getSeqValue("source-db");
    }

    /**
     * Builds "dbname: id" lines from each cross-reference child that has both parts, matched by
     * name suffix. Each line is followed by the flat-file separator and twelve spaces of
     * continuation indent; the final trim removes the trailing ones.
     */
    public String getCrossReferences() {
        StringBuilder sb = new StringBuilder();
        Element xrefs = getSeqElement("xrefs");
        if(xrefs != null) {
            List<?> children = xrefs.getChildren();
            for (Object child : children) {
                Element childEl = (Element) child;
                List<?> grandChildren = childEl.getChildren();
                String dbName = null;
                String id = null;
                for (Object grandChild : grandChildren) {
                    Element grandChildEl = (Element) grandChild;
                    if (grandChildEl.getName().endsWith("dbname")) {
                        dbName = grandChildEl.getValue();
                    } else if (grandChildEl.getName().endsWith("id")) {
                        id = grandChildEl.getValue();
                    }
                }
                if (dbName != null && id != null) {
                    sb.append(dbName).append(": ").append(id).append(GenBankFlatWriter.LINE_SEPARATOR).append("            ");
                }
            }
            return sb.toString().trim();
        }
        return "";
    }
}
