/*
 * Wraps one GenBank or INSD sequence XML record as an editable sequence document. Read-only fields
 * come straight from child elements whose names are built from a prefix ("GB" or "INSD"), "Seq"
 * and a suffix. Edits to name, sequence, annotations and circularity go into a
 * SequencePropertiesStorage overlay, which the getters consult first. Construction clones the
 * record and parses its feature table into overlay annotations. toXML writes the overlay and any
 * extra annotation into a clone of the record under fixed child names, and fromXML reads them
 * back. The setters for sequence, annotations and circularity also mark the document modified by
 * stamping its name.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.fileimportexport.genbank.GenbankFeatureParser;
import com.nordedex.geneious.publicapi.documents.AdditionalSearchContent;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequencePropertiesStorage;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.documents.NameField;
import com.nordedex.utilities.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jebl.evolution.sequences.GeneticCode;

import org.jdom.Element;

public abstract class AbstractGenbankDocument implements AdditionalSearchContent,
        Renamable, EditableSequenceDocument, SequenceDocument {

    public static final String Seq = "Seq";
    public static final String Reference = "Reference";
    public static final String Author = "Author";
    public static final String Feature = "Feature";
    public static final String Interval = "Interval";
    public static final String GB_XMLType = "GB";
    public static final String INSD_XMLType = "INSD";
    public static final String GENBANK_DATE_FORMAT = "dd-MMM-yyyy";
    public static final String KEY_EXTRA_ANNOTATION = "extraAnnotation";
    private static final String KEY_GID = "gid";
    /**
     * SimpleDateFormat is not thread-safe, so parseDate synchronizes on this shared instance; the
     * pattern is day, abbreviated month and four-digit year separated by hyphens.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(GENBANK_DATE_FORMAT);

    /**
     * When non-null, this takes precedence over the configured name field, though an overlay name
     * still wins.
     */
    private String taxonName = null;
    /**
     * Prefix of every child element name, so "GB" + Seq + "_locus" reads the "GBSeq_locus" child.
     */
    protected String xmlType;
    /**
     * Optional annotation appended after the parsed features; its first interval also becomes part
     * of the URN.
     */
    protected SequenceAnnotation extraAnnotation;
    private String summaryId;
    /**
     * A sequence whose length equals this value gets "Truncated " prepended to its name when the
     * record is loaded.
     */
    private int truncatedLength = 0;

    /**
     * The backing record; toXML replaces the reference wholesale, and volatile lets other threads
     * see the new element.
     */
    protected volatile Element gbseq;

    @SuppressWarnings({"UnusedDeclaration"})
    public AbstractGenbankDocument() {
    }

    /**
     * A null element leaves the document empty until fromXML fills it. The record must be loaded
     * before parsing, because the feature parser needs xmlType, the sequence length and the
     * accession.
     */
    public AbstractGenbankDocument(Element original, int truncatedLength) {
        this.truncatedLength = truncatedLength;
        if(original != null) {
            createFromOriginalDocument(original);
            parseSequenceAnnotations();
        }
    }

    public String getXmlType() {
        return xmlType;
    }

    /**
     * For a molecule type containing "RNA" in any case, the converted sequence is cached in the
     * overlay, so later getCharSequence calls return it without reading the element again.
     */
    private String toRnaIfNecessary(String result) {
        if (getMolType().toUpperCase().contains("RNA")) {
            CharSequence r = SequenceUtilities.asRna(result);
            overrideProperties.setSequenceAndAnnotations(r, getSequenceAnnotations());
            return r.toString();
        }
        return result;
    }

    /**
     * Works on a clone and first removes old override and extra-annotation children so repeated
     * saves do not duplicate them. The clone then replaces this.gbseq, so later reads see the
     * saved form. summaryId is written only if the record lacks one.
     */
    public Element toXML() {
        Element gbseq = (Element)this.gbseq.clone();
        gbseq.removeChild(OVERRIDE_KEY);
        gbseq.removeChild(KEY_EXTRA_ANNOTATION);
        if (isGetNameOverridenWithSomethingDifferent()) {
            overrideProperties.setName(getName());
        }
        Element overridesElement = overrideProperties.toXML(OVERRIDE_KEY);
        if (overridesElement != null) {
            gbseq.addContent(overridesElement);
        }
        if (extraAnnotation != null) {
            gbseq.addContent(XMLSerializer.classToXML(KEY_EXTRA_ANNOTATION, extraAnnotation));
        }
        if(summaryId != null && gbseq.getChildText("summaryId") == null) {
          Utils.addTextElement(gbseq, "summaryId", summaryId);
        }

        this.gbseq = gbseq;
        return gbseq;
    }

    /**
     * Feature parsing is skipped when the overlay already holds saved annotations, so saved edits
     * win over the record's feature table. A stored extra annotation that fails to deserialize is
     * printed and dropped, and parsing continues without it. The extra annotation is read before
     * parsing so that parseSequenceAnnotations can append it.
     */
    public void fromXML(Element documentXML) throws XMLSerializationException {
        createFromOriginalDocument(documentXML);
        overrideProperties.fromXML(documentXML.getChild(OVERRIDE_KEY));

        if (overrideProperties.getSequenceAnnotations() == null) {
            Element extra = documentXML.getChild(KEY_EXTRA_ANNOTATION);
            if (extra != null) {
                try {
                    extraAnnotation = (SequenceAnnotation)XMLSerializer.classFromXML(extra, SequenceAnnotation.class);
                } catch (XMLSerializationException e) {
                    e.printStackTrace();
                }
            }
            parseSequenceAnnotations();
        }
        summaryId = documentXML.getChildText("summaryId");
    }

    /**
     * A root named "GBSeq" selects the "GB" prefix; any other root name selects "INSD".
     */
    private static String elementsPrefix(Element original) {
        String name = original.getName();
        return "GBSeq".equals(name) ? GB_XMLType : INSD_XMLType;
    }

    /**
     * The length check can materialize the sequence through getCharSequence, which may store it in
     * the overlay.
     */
    private void createFromOriginalDocument(Element original) {
        this.xmlType = elementsPrefix(original);
        this.gbseq = (Element)original.clone();
        if (getSequenceLength() == truncatedLength) {
            overrideProperties.setName("Truncated " + getName());
        }
    }

    /**
     * Features the parser returns as null are skipped rather than added.
     */
    private void parseFeature(Element feature, GenbankFeatureParser parser, List<SequenceAnnotation> annotations) {
        SequenceAnnotation annotation = parser.parseFeature(feature);
        if(annotation != null) {
          annotations.add(annotation);
        }
    }

    /**
     * With an extra annotation, the first interval's bounds are appended; for example, GID "12345"
     * and interval 10 to 50 give "12345-10-50". The extra annotation must have at least one
     * interval.
     */
    public URN getURN() {
        String gid = getGID();
        if(extraAnnotation != null) {
          SequenceAnnotationInterval interval = extraAnnotation.getIntervals().get(0);
          gid += "-" + interval.getFrom() + "-" + interval.getTo();
        }
        return new URN("sequence", "genbank", gid);
    }

    /**
     * Null when the element is missing or the text does not match the date pattern.
     */
    public Date getCreationDate() {
        return parseDate(gbseq.getChildText(xmlType + Seq + "_create-date"));
    }

    public Date getModifiedDate() {
        return parseDate(gbseq.getChildText(xmlType + Seq + "_update-date"));
    }

    public void setName(String name) {
        overrideProperties.setName(name);
    }

    public boolean isGetNameOverridenWithSomethingDifferent() {
        return !GeneralUtilities.safeEquals(getName(), getNameImplementation());
    }

    public String getName() {
        return getNameImplementation();
    }

    /**
     * Resolution order is overlay name, then taxonName, then the globally configured NameField,
     * with the locus as a fallback for a null or empty result. For ACCESSION_AND_TAXONOMY,
     * organism "X" and accession "Y" give "X - Y", but the locus is used if either is missing. An
     * empty accession falls back to the GID, and an empty GID falls back to the locus.
     */
    private String getNameImplementation() {
        String name = null;
        // first check properties
        name = overrideProperties.getName();
        if (name != null) {
            return name;
        }

        if(this.taxonName != null) {
          return taxonName;
        }

        NameField nameField = NameField.getNameField();

        switch (nameField) {
            case ACCESSION:
                name = getAccession();
                if (name == null || name.equals("")) {
                    name = getGID();
                }
                break;
            case LOCUS_NAME:
                name = getLocus();
                break;
            case GID:
                name = getGID();
                break;
            case TAXONOMY:
                name = getOrganism();
                break;
            case ACCESSION_AND_TAXONOMY:
                if (getOrganism() != null && getAccession() != null) {
                    name = getOrganism() + " - " + getAccession();
                }
                break;
            default:
                break;
        }
        if (name == null || name.equals("")) {
            name = getLocus();
        }
        return name;
    }

    private String getLocus() {
        return gbseq.getChildText(xmlType + Seq + "_locus");
    }

    public String getDescription() {
        return gbseq.getChildText(xmlType + Seq + "_definition");
    }

    /**
     * An overlay sequence wins; otherwise the sequence is rebuilt from the element on each call
     * until _getCharSequence caches one.
     */
    public final SequenceCharSequence getCharSequence() {
        if (overrideProperties.getCharSequence() != null) {
            return overrideProperties.getCharSequence();
        } else {
            return SequenceCharSequence.valueOf(_getCharSequence());
        }
    }

    public int getSequenceLength() {
        return getCharSequence().length();
    }

    /**
     * When the sequence text is absent, only the length is used; for example, a "_length" of "500"
     * yields 500 "?" characters, cached in the overlay. A missing or non-numeric length yields an
     * empty sequence, which is not cached.
     */
    protected CharSequence _getCharSequence() {
        String sequence = gbseq.getChildText(xmlType + Seq + "_sequence");
        if (sequence != null) {
            return toRnaIfNecessary(sequence);
        } else {
            String lengthStr = gbseq.getChildText(xmlType + Seq + "_length");
            if (lengthStr == null) {
                return "";
            }
            int length;
            try {
                length = Integer.parseInt(lengthStr);
            } catch (NumberFormatException ex) {
                return "";
            }
            // only the length is known, so fill the sequence with unknown residues
            CharSequence optimizedSequence = CharSequenceUtilities.repeatedCharSequence("?", length);
            overrideProperties.setSequenceAndAnnotations(optimizedSequence, getSequenceAnnotations());
            return optimizedSequence;
        }
    }

    public String getSequenceString() {
        return getCharSequence().toString();
    }

    /**
     * Returns an empty list when the other-seqids element is absent; each id's whitespace is
     * normalized.
     */
    public List<String> getOtherIds() {
        Element otherIds = gbseq.getChild(xmlType + Seq + "_other-seqids");
        List<String> ids = new ArrayList<String>();

        if (otherIds == null) {
            return ids;
        }
        for (Element element : (List<Element>)otherIds.getChildren(xmlType + "Seqid")) {
            ids.add(element.getTextNormalize());
        }
        return ids;
    }

    /**
     * Takes the first id starting with "gi|" in any case and returns the text after its first bar,
     * so "gi|12345" gives "12345". Returns "" when no such id exists.
     */
    public String getGID() {
        for (String id : getOtherIds()) {
            if (id.toUpperCase().startsWith("GI|")) {
                return id.substring(id.indexOf("|") + 1);
            }
        }
        return "";
    }

    public String getSource() {
        return gbseq.getChildText(xmlType + Seq + "_source");
    }

    /**
     * Returns the text inside the first parentheses of the source, so "Homo sapiens (human)" gives
     * "human". Without a matched pair, the whole source is returned, or null if it equals the
     * organism.
     */
    private String getCommonName() {
        String source = getSource();
        if (source == null) {
            return null;
        }
        int bracketStart = source.indexOf("(") + 1;
        int bracketEnd = source.indexOf(")", bracketStart);
        if (bracketStart == 0 || bracketEnd == -1) {
            if (source.equals(getOrganism())) {
                return null;
            }
            return source;
        }
        return source.substring(bracketStart, bracketEnd);
    }

    public String getOrganism() {
        return gbseq.getChildText(xmlType + Seq + "_organism");
    }

    protected String getTaxonomy() {
        return gbseq.getChildText(xmlType + Seq + "_taxonomy");
    }

    public String getMolType() {
        return GenBankSequenceDocument.getMolTypeFromElement(gbseq.getChild(xmlType + Seq + "_moltype"));
    }

    /**
     * An overlay circularity setting wins. Otherwise the topology element's "value" attribute is
     * used, then its text, and null is returned when the element is absent.
     */
    public String getTopology() {
        if (overrideProperties.hasSetCircular()) {
            return overrideProperties.isCircular() ? "circular" : "linear";
        }
        Element child = gbseq.getChild(xmlType + Seq + "_topology");
        if (child == null) {
            return null;
        }
        String attributeValue = child.getAttributeValue("value");
        if (attributeValue == null) {
            return gbseq.getChildText(xmlType + Seq + "_topology");
        }
        return attributeValue;
    }

    public String getAccession() {
        return getAccession(false);
    }

    /**
     * An overlay accession is returned unchanged, even for display. The " (modified)" suffix is
     * added to the original accession only when forDisplay is true and an overlay name exists.
     */
    public String getAccession(boolean forDisplay) {
        String accession = overrideProperties.getProperty(DocumentField.ACCESSION_FIELD.getCode());
        if (accession != null) {
            return accession;
        }
        accession = getOriginalAccession();
        if(accession == null) return null;
        if(forDisplay && isModified()) {
            accession = accession + " (modified)";
        }
        return accession;
    }

    /**
     * The primary accession is preferred, with the accession-version as a fallback.
     */
    String getOriginalAccession() {
        String accession = gbseq.getChildText(xmlType + Seq + "_primary-accession");
        if (accession == null) {
            accession = gbseq.getChildText(xmlType + Seq + "_accession-version");
        }
        return accession;
    }
  
  /**
   * Any overlay name counts as modified, including a plain rename or the "Truncated " prefix set
   * on load.
   */
  public boolean isModified() {
      return overrideProperties.getName() != null;
  }

    private static Date parseDate(String dateString) {
        if (dateString == null) {
            return null;
        }
        try {
            synchronized (dateFormat) {
                return dateFormat.parse(dateString);
            }
        } catch (ParseException e) {
            return null;
        }
    }

    public List<SequenceAnnotation> getSequenceAnnotations() {
        return (List<SequenceAnnotation>)overrideProperties.getSequenceAnnotations();
    }

    /**
     * Circular sequences pass their length to the parser and linear ones pass -1. The result
     * replaces the overlay's annotations.
     */
    private void parseSequenceAnnotations() {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        parseAnnotations(new GenbankFeatureParser(isCircular() ? getSequenceLength() : -1, xmlType, getAccession()), annotations);
        if (extraAnnotation != null) {
            annotations.add(extraAnnotation);
        }
        overrideProperties.setAnnotations(annotations);
    }

    /**
     * Appends to the caller's list; if the feature table is absent, the list is left unchanged.
     */
    public void parseAnnotations(GenbankFeatureParser parser, List<SequenceAnnotation> annotations) {
        Element features = gbseq.getChild(xmlType + Seq + "_feature-table");
        if (features != null) {
            for (Element feature : (List<Element>)features.getChildren(xmlType + Feature)) {
                parseFeature(feature, parser, annotations);
            }
        }
    }

    /**
     * Unknown field codes give null. For the genetic code, the first CDS with a numeric
     * transl_table that maps to a GeneticCode wins. Non-numeric tables are skipped, and the
     * universal code is the fallback.
     */
    public Object getFieldValue(String fieldCode) {
        if (fieldCode.equals(KEY_GID)) {
            return getGID();
        } else if (fieldCode.equals(DocumentField.ORGANISM_FIELD.getCode())) {
            return getOrganism();
        } else if (fieldCode.equals(DocumentField.MOLECULE_TYPE_FIELD.getCode())) {
            return getMolType();
        } else if (fieldCode.equals(DocumentField.TAXONOMY_FIELD.getCode())) {
            return getTaxonomy();
        } else if (fieldCode.equals(DocumentField.COMMON_NAME_FIELD.getCode())) {
            return getCommonName();
        } else if (fieldCode.equals(DocumentField.ACCESSION_FIELD.getCode())) {
            return getAccession(true);
        } else if(fieldCode.equals(PluginDocument.MODIFIED_DATE_FIELD.getCode())) {
          return getModifiedDate();
        } else if(fieldCode.equals(DocumentField.GENETIC_CODE_FIELD.getCode())) {
          for(SequenceAnnotation anno : getSequenceAnnotations()) {
            if(anno.getType().equals("CDS") ) {
               String table = anno.getQualifierValue("transl_table");
               if(table != null && table.length() > 0) {
                 try {
                   GeneticCode code = GeneticCode.valueOf(Integer.parseInt(table));
                   if(code != null) {
                     return code.getDescription();
                   }
                 }
                 catch(NumberFormatException e) {
                   //ignored
                 }
               }
            }
          }
          return GeneticCode.UNIVERSAL.getDescription();
        }
        return null;
    }

    SequencePropertiesStorage getOverrideProperties() {
        return overrideProperties;
    }

    public boolean isCircular() {
        if (overrideProperties.hasSetCircular()) {
            return overrideProperties.isCircular();
        }
        return "circular".equals(getTopology());
    }

    public List<DocumentField> getDisplayableFields() {
        return GenBankSequenceDocument.getDisplayableFieldList();
    }



    /**
     * The filter keeps only keyword elements, so only keywords become extra search text.
     */
    public AdditionalSearchContent.Result[] getSearchContent() {
        Result searchElement = Utilities.textFromElement(gbseq, new Utilities.FilterElement() {
            public Utilities.Filter exclude(Element element) {
                if (element.getName().equals(xmlType + Seq + "_keyword")) {
                    return Utilities.Filter.USE;
                }
                return Utilities.Filter.EXCLUDE;
            }
        });
        return new Result[]{searchElement}; 
    }


    /**
     * Java runs field initializers before any constructor body, so this overlay exists when the
     * constructor loads the record, even though it is declared down here.
     */
    private SequencePropertiesStorage overrideProperties = new SequencePropertiesStorage();

    /**
     * Child element name under which the overlay is saved by toXML and read back by fromXML.
     */
    public static final String OVERRIDE_KEY = "GeneiousOverrideProperties";

    /**
     * When the sequence is unchanged, only the annotations are replaced, so no second copy of the
     * sequence is stored in the overlay.
     */
    public void setSequenceAndAnnotations(CharSequence newSequence, List<SequenceAnnotation> annotations) {
        if(newSequence.equals(getCharSequence())) {
            overrideProperties.setAnnotations(annotations);
        }
        else {
            overrideProperties.setSequenceAndAnnotations(newSequence, annotations);
        }
        setModified();
    }

    public void setAnnotations(List<SequenceAnnotation> replacement) {
        overrideProperties.setAnnotations(replacement);
        setModified();
    }

    /**
     * Acts only while no overlay name exists, and freezes the current name into the overlay so
     * isModified becomes true. For example, "AB123" becomes "AB123 (modified)". Names that already
     * start with "modified " or end with " (modified)" are kept as they are.
     */
    private void setModified() {
        if(overrideProperties.getName() == null) {
            String name = getName();
            String modifiedPrefix = "modified ";
            String modifiedSuffix = " (modified)";
            if(name.startsWith(modifiedPrefix) || name.endsWith(modifiedSuffix)) {
                overrideProperties.setName(name);
            }
            else {
                overrideProperties.setName(name + modifiedSuffix);
            }
        }
    }

    /**
     * Returns the live backing element, not a copy.
     */
    public Element getGbseq() {
        return gbseq;
    }

    public void setCircular(boolean circular) {
        overrideProperties.setCircular(circular);
        setModified();
    }
}
