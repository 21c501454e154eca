/*
 * Wraps a GenBank-style XML sequence record (a JDOM element) as an editable sequence document. The
 * cloned record is kept in gbseq and read field by field on demand, using element names formed
 * from the xmlType prefix plus the Seq_, Feature_ and Qualifier_ suffix constants. Every user edit
 * (name, sequence, annotations, circularity) goes into the overrideProperties overlay, and readers
 * consult the overlay before the record. Construction and fromXML clone the record, then rebuild
 * annotations from its feature table and contig list. toXML writes the overlay and the extra state
 * back into the record as child elements.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.fileimportexport.GenBankXmlAnnotationElementParser;
import com.nordedex.geneious.common.Maps;
import com.nordedex.geneious.publicapi.documents.AdditionalSearchContent;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequencePropertiesStorage;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.importexport.genbankflatexporter.AbstractFlatRecordWriter;
import com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankDocumentException;
import com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankFlatExporter;
import com.nordedex.utilities.Utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Base for record-backed sequence documents. Subclasses inherit the record, the overlay and the
 * static name setting, and each accessor builds its element name as xmlType + a suffix constant.
 */
@SuppressWarnings({"ConstantConditionalExpression", "unchecked"})
public abstract class AbstractGenbankDocument implements AdditionalSearchContent, Renamable, EditableSequenceDocument, SequenceDocument {
     //gbseq
    public static final String Seq = "Seq";
    // Element-name suffixes. They are always used after the record's prefix, so with prefix "INSD"
    // this suffix becomes the child name "INSDSeq_locus", and with "GB" it becomes "GBSeq_locus".
    public static final String Seq_locus = "Seq_locus";
    public static final String Seq_length = "Seq_length";
    public static final String Seq_strandedness = "Seq_strandedness";
    public static final String Seq_moltype = "Seq_moltype";
    public static final String Seq_topology = "Seq_topology";
    public static final String Seq_division = "Seq_division";
    public static final String Seq_update_date = "Seq_update-date";
    public static final String Seq_create_date = "Seq_create-date";
    public static final String Seq_update_release = "Seq_update-release";
    public static final String Seq_create_release = "Seq_create-release";
    public static final String Seq_definition = "Seq_definition";
    public static final String Seq_primary_accession = "Seq_primary-accession";
    public static final String Seq_entry_version = "Seq_entry-version";
    public static final String Seq_accession_version = "Seq_accession-version";
    public static final String Seq_other_seqids = "Seq_other-seqids";
    public static final String Seq_secondary_accessions = "Seq_secondary-accessions";
    public static final String Seq_project = "Seq_project";
    public static final String Seq_keywords = "Seq_keywords";
    public static final String Seq_segment = "Seq_segment";
    public static final String Seq_source = "Seq_source";
    public static final String Seq_organism = "Seq_organism";
    public static final String Seq_taxonomy = "Seq_taxonomy";
    public static final String Seq_references = "Seq_references";
    public static final String Seq_comment = "Seq_comment";
    public static final String Seq_primary = "Seq_primary";
    public static final String Seq_source_db = "Seq_source-db";
    public static final String Seq_database_reference = "Seq_database-reference";
    public static final String Seq_feature_table = "Seq_feature-table";
    public static final String Seq_sequence = "Seq_sequence";
    public static final String Seq_contig = "Seq_contig";

    //others
    public static final String Seqid = "Seqid";
    public static final String Secondary_accn = "Secondary-accn";
    public static final String Keyword = "Keyword";

    //References

    public static final String Reference = "Reference";
    public static final String Reference_reference = "Reference_reference";
    public static final String Reference_position = "Reference_position";
    @SuppressWarnings({"UnusedDeclaration"})
    public static final String Reference_authors = "Reference_authors";
    @SuppressWarnings({"UnusedDeclaration"})
    public static final String Reference_consortium = "Reference_consortium";
    @SuppressWarnings({"UnusedDeclaration"})
    public static final String Reference_title = "Reference_title";
    public static final String Reference_journal = "Reference_journal";
    public static final String Reference_xref = "Reference_xref";
    public static final String Reference_pubmed = "Reference_pubmed";
    public static final String Reference_remark = "Reference_remark";

    //other Author tag.
    public static final String Author = "Author";

    //Features
    public static final String Feature = "Feature";
    public static final String Feature_key = "Feature_key";
    public static final String Feature_location = "Feature_location";
    public static final String Feature_intervals = "Feature_intervals";
    public static final String Feature_operator = "Feature_operator";
    public static final String Feature_partial5 = "Feature_partial5";
    public static final String Feature_partial3 = "Feature_partial3";
    public static final String Feature_quals = "Feature_quals";
    @SuppressWarnings({"UnusedDeclaration"})
    public static final String Interval = "Interval";
    @SuppressWarnings({"UnusedDeclaration"})
    public static final String Interval_from = "Interval_from";
    @SuppressWarnings({"UnusedDeclaration"})
    public static final String Interval_to = "Interval_to";
    @SuppressWarnings({"UnusedDeclaration"})
    public static final String Interval_point = "Interval_point";
    @SuppressWarnings({"UnusedDeclaration"})
    public static final String Interval_iscomp = "Interval_iscomp";
    @SuppressWarnings({"UnusedDeclaration"})
    public static final String Interval_interbp = "Interval_interbp";
    @SuppressWarnings({"UnusedDeclaration"})
    public static final String Interval_accession = "Interval_accession";
    @SuppressWarnings({"UnusedDeclaration"})
    public static final String Qualifier = "Qualifier";
    @SuppressWarnings({"UnusedDeclaration"})
    public static final String Qualifier_name = "Qualifier_name";
    @SuppressWarnings({"UnusedDeclaration"})
    public static final String Qualifier_value = "Qualifier_value";
    ///////////////
    //XML types: we may get the GB and INSD types of XML files.
    public static final String GB_XMLType = "GB";
    // The two prefixes elementsPrefix can return. They become xmlType and are put in front of
    // every suffix constant.
    public static final String INSD_XMLType = "INSD";

    // The pattern is day, three-letter month name, four-digit year. parseDate uses it for the
    // create-date and update-date elements.
    public static final String GENBANK_DATE_FORMAT = "dd-MMM-yyyy";
    private static final String KEY_EXTRA_ANNOTATION = "extraAnnotation";
    private static final String KEY_GID = "gid";

    // A single formatter is shared by all instances. SimpleDateFormat is not thread-safe, so
    // parseDate synchronizes on it.
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(GENBANK_DATE_FORMAT);

    // When set, this replaces the name chosen by nameField in getName, but an overlay name still
    // takes precedence over it.
    private String taxonName = null;

    protected String xmlType;

    // An optional annotation placed after the parsed features. The first interval of its interval
    // list also becomes part of the URN, so that different sub-ranges of one record get distinct
    // URNs.
    protected SequenceAnnotation extraAnnotation;
    @SuppressWarnings({"WeakerAccess"})
    public static String contigElementName = Seq_contig;
    private String summaryId;
    private boolean downloaded;
    public static final String MODIFIED_SUFFIX = " (modified)";
    // When the sequence length equals this value, createFromOriginalDocument prefixes the name
    // with "Truncated ". The four-argument constructor passes -1, which no length can equal, so it
    // never adds the prefix.
    private int truncatedLength = 0;

    public AbstractGenbankDocument() {}

    // truncatedLength must be assigned before createFromOriginalDocument compares it. Annotations
    // are parsed only after gbseq exists. A null element leaves gbseq null, so most accessors
    // would then fail.
    public AbstractGenbankDocument(Element original, int truncatedLength, boolean downloaded) {
        this.truncatedLength = truncatedLength;
        if (original != null) {
            createFromOriginalDocument(original);
            parseSequenceAnnotations();
        }
        this.downloaded = downloaded;
    }

    @SuppressWarnings({"SimplifiableIfStatement"})
    public AbstractGenbankDocument(Element elementToCopy, SequenceAnnotation extraAnnotation, boolean linear, boolean downloaded) {
        this(elementToCopy, -1, downloaded);
        if(linear) {
            overrideProperties.setCircular(false);
        }
        if(extraAnnotation != null) {
            overrideProperties.setAnnotations(Maps.list(overrideProperties.getSequenceAnnotations(), Collections.singletonList(extraAnnotation)));
        }
        this.extraAnnotation = extraAnnotation;
    }


    // Restores state from a summary document's XML, then installs the given sequence with the
    // summary's annotations plus annotationList. The summary's downloaded flag is replaced by the
    // given one.
    public AbstractGenbankDocument(NucleotideSummaryGenbankDocument summary, String sequenceString, List<SequenceAnnotation> annotationList, boolean downloaded) {
        // bit of a dodgy way to create an object after construction has finished
        Element copy = summary.toXML();
        try {
            fromXML(copy);
        } catch (XMLSerializationException e) {
            throw new RuntimeException(e);
        }

        /* The length in a Genbank summary file is the full length of the Genbank record it represents,
        * whereas the length in a full document will just be the length of the sequence attached to the document */
        copy.removeChild(elementsPrefix(copy)+Seq_length);

        List<SequenceAnnotation> list = Maps.list(getSequenceAnnotations(), annotationList);
        // toRnaIfNecessary may itself write an RNA sequence into the overlay. The next line then
        // overwrites that with the merged annotation list.
        SequenceCharSequence charSequence = SequenceCharSequence.valueOf(toRnaIfNecessary(sequenceString));
        overrideProperties.setSequenceAndAnnotations(charSequence, list);
        this.downloaded = downloaded;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    /** True for a contig record whose sequence has not been filled in yet. */
    public boolean isContigSummary() {
        return sequenceIsContig(gbseq) && overrideProperties.getCharSequence() == null;
    }

    // True for a contig record whose sequence has been placed in the overlay. isModified counts
    // this as a modification.
    public boolean isContigFull() {
        return sequenceIsContig(gbseq) && overrideProperties.getCharSequence() != null;
    }

    public String getXmlType() {
        return xmlType;
    }

    // The check is a case-insensitive substring test, so "mRNA" upper-cases to "MRNA" and
    // converts. When it converts, the RNA sequence is also stored in the overlay with the current
    // annotations, so later getCharSequence calls return it directly.
    private String toRnaIfNecessary(String sequence) {
        if(getMolType().toUpperCase().contains("RNA")) {  //todo What about these molecule types?: cRNA, transcribed RNA, ds-RNA, ss-RNA, mRNA
            CharSequence rnaSequence = SequenceUtilities.asRna(sequence);
            overrideProperties.setSequenceAndAnnotations(rnaSequence, getSequenceAnnotations());
            return rnaSequence.toString();
        }
        return sequence;
    }

    // Replaced wholesale by createFromOriginalDocument and by toXML. It is volatile, so a reader
    // on another thread sees the new element reference.
    protected volatile Element gbseq; 

    // The old override and extra-annotation children are removed before fresh ones are added, so
    // repeated calls do not stack duplicates. summaryId is added only when the record lacks one,
    // and downloaded is stored as an empty marker element. The copy becomes the new gbseq, so
    // gbseq afterwards carries the serialized overlay.
    public Element toXML() {
        // the copy here is a bit redundant and may mean the overrideProperties code is not required.
        Element copy = (Element)gbseq.clone();
        copy.removeChild(OVERRIDE_KEY);
        copy.removeChild(KEY_EXTRA_ANNOTATION);
        Element overrideElement = overrideProperties.toXML(OVERRIDE_KEY);
        if (overrideElement != null) {
            copy.addContent(overrideElement);
        }
        if (extraAnnotation != null) {
            copy.addContent(XMLSerializer.classToXML(KEY_EXTRA_ANNOTATION, extraAnnotation));
        }
        if(summaryId != null && copy.getChildText("summaryId") == null) {
            Utils.addTextElement(copy, "summaryId", summaryId);
        }
        copy.removeChild("downloaded");
        if(downloaded) {
            copy.addContent(new Element("downloaded"));
        }
        this.gbseq = copy;
        return copy;
    }

    // The overlay comes from the OVERRIDE_KEY child. If that child held annotations, they already
    // include the extra annotation and are used unchanged. Otherwise the extra annotation is
    // restored and annotations are re-parsed from the feature table.
    public void fromXML(Element element) throws XMLSerializationException {
        createFromOriginalDocument(element);

        overrideProperties.fromXML(element.getChild(OVERRIDE_KEY));
        if (overrideProperties.getSequenceAnnotations() != null) {
            //do nothing
        } else {
            Element elementGBSeqExtraAnnotation = element.getChild(KEY_EXTRA_ANNOTATION);
            if (elementGBSeqExtraAnnotation != null) {
                try {
                    extraAnnotation = XMLSerializer.classFromXML(elementGBSeqExtraAnnotation, SequenceAnnotation.class);
                } catch (XMLSerializationException e) {
                    e.printStackTrace();
                }
            }
            // This can also fill the overlay with a placeholder sequence, because parsing first
            // asks for the sequence length.
            parseSequenceAnnotations();
        }
        summaryId = element.getChildText("summaryId");
        downloaded = element.getChild("downloaded") != null;
    }

    // A root named "GBSeq" gives "GB". Any other root name, for example "INSDSeq", gives "INSD".
    private static String elementsPrefix(Element xml) {  //prefix for GenBank XML elements
        return "GBSeq".equals(xml.getName()) ? "GB" : "INSD";
    }

    // Static, so it works on a raw element. It derives the prefix from that element's own name and
    // uses the shared contigElementName.
    public static boolean sequenceIsContig(Element gbSeqElement) {
        return gbSeqElement.getChild(elementsPrefix(gbSeqElement)+contigElementName) != null;
    }

    // The clone keeps later changes to gbseq away from the caller's element. On a truncation
    // match, getName's current result is stored as an overlay name with the prefix added. From
    // then on isModified returns true.
    private void createFromOriginalDocument(Element originalDocument) {        
        xmlType = elementsPrefix(originalDocument);
        gbseq = (Element)originalDocument.clone();
        if(getSequenceLength() == truncatedLength) {
            overrideProperties.setName("Truncated "+getName());
        }
    }

    // Always looks up the Seq_contig suffix, not contigElementName. It returns the trimmed contig
    // text, or null when the record has none.
    public String getContigString() {
        Element contig = gbseq.getChild(xmlType+Seq_contig);
        if(contig == null) {
            return null;
        }
        return contig.getTextTrim();
    }

    // A feature the parser rejects, either by returning null or by throwing
    // DocumentImportException, is skipped. Remaining features are still parsed.
    private void parseFeature(Element feature, GenBankXmlAnnotationElementParser parser, List<SequenceAnnotation> annotations) {
        try {
            SequenceAnnotation sequenceAnnotation = parser.parseFeature(feature);
            if(sequenceAnnotation != null) {
                annotations.add(sequenceAnnotation);
            }
        } catch (DocumentImportException e) {
            // Carry On
        }
    }

    // Example: with GI "12345" and an extra annotation whose first interval runs 10 to 200, the id
    // is "12345-10-200". Without a GI, getGID gives "", so the id would start with "-".
    public URN getURN() {
        String gid = getGID();
        if(extraAnnotation != null) {
            SequenceAnnotationInterval interval = extraAnnotation.getIntervals().get(0);
            gid += "-"+interval.getFrom()+"-"+interval.getTo();
        }
        return new URN("sequence", "genbank", gid);
    }

    // If the create date is missing or unparseable, the update date is used. The result is null
    // when both are unusable.
    public Date getCreationDate() {
        Date created = parseDate(gbseq.getChildText(xmlType + Seq_create_date));
        if (created != null) {
            return created;
        } else {
            return getModifiedDate();
        }
    }

    public Date getModifiedDate() {
        return parseDate(gbseq.getChildText(xmlType+Seq_update_date));
    }

    public void setName(String name) {
        this.overrideProperties.setName(name);
    }

    // Precedence order: overlay name, then taxonName, then the static nameField choice, then the
    // locus as a last resort. For example, with nameField accession and neither an accession nor a
    // GI, both lookups give null or "", so the locus is returned.
    public String getName() {
        String displayName = overrideProperties.getName();
        if (displayName != null) {
            return displayName;
        } else {
            if (taxonName != null) {
                return taxonName;
            }
            switch (nameField) {
                case accession:
                    displayName = getAccession();
                    if (displayName == null || displayName.equals("")) {
                        displayName = getGID();
                    }
                    break;
                case locus:
                    displayName = getLocus();
                    break;
                case organism:
                    displayName = getOrganism();
                    break;
                case organismAccession:
                   // Both parts must be present. Otherwise displayName stays null and the locus
                   // fallback below applies.
                   if(getOrganism() != null && getAccession() != null) {
                       displayName = getOrganism()+" - "+getAccession();
                   }
                    break;
                case genbankID:
                    displayName = getGID();
                    break;
            }
            if (displayName == null || displayName.equals("")) {
                displayName = getLocus();
            }
        }
        return displayName;
    }

    private String getLocus() {
        return gbseq.getChildText(xmlType+Seq_locus);
    }

    public void setTaxonName(String taxonName) {
        this.taxonName = taxonName;
    }

    public String getTaxonName() {
        return taxonName;
    }

    public String getDescription() {
        return gbseq.getChildText(xmlType+Seq_definition);
    }

    // The overlay sequence wins. Otherwise the sequence is derived from the record, and that
    // derivation may store its result in the overlay, so the next call takes the first branch.
    public final SequenceCharSequence getCharSequence() {
        if (overrideProperties.getCharSequence() != null) {
            return overrideProperties.getCharSequence();
        }
        return SequenceCharSequence.valueOf(_getCharSequence());
    }

    // Asking for the length builds the whole char sequence, which may store a placeholder sequence
    // in the overlay.
    public int getSequenceLength() {
        return getCharSequence().length();
    }

    // Sources are tried in order: the record's sequence text (RNA-converted when needed), then a
    // run of '?' as long as Seq_length, then a run of '?' as long as the summed contig lengths.
    // For example, Seq_length "500" with no contig gives 500 '?' characters, which are stored in
    // the overlay. The "" results are not stored, so they are recomputed on each call.
    protected CharSequence _getCharSequence() {
        String ret = gbseq.getChildText(xmlType+Seq_sequence);
        if (ret != null) {
            return toRnaIfNecessary(ret);
        }

        List<ContigLengthParser> contigs = getContigs();
        if (contigs == null) {
            String lengthStr = gbseq.getChildText(xmlType+Seq_length);
            if (lengthStr == null) {
                return ""; //no sequence
            }
            int length;
            try {
                length = Integer.parseInt(lengthStr);
            } catch (NumberFormatException e) {
                return "";
            }
            CharSequence sequence = CharSequenceUtilities.repeatedCharSequence("?", length);
            this.overrideProperties.setSequenceAndAnnotations(sequence, getSequenceAnnotations());
            return sequence;
        }

        CharSequence value = CharSequenceUtilities.repeatedCharSequence("?", ContigLengthParser.totalLength(contigs));
        this.overrideProperties.setSequenceAndAnnotations(value, getSequenceAnnotations());
        return value;
    }

    public String getSequenceString() {
        return getCharSequence().toString();
    }

    // Scans features whose key is "source" and returns the value of the first db_xref qualifier
    // found, with its first six characters removed. It returns null when there is no feature table
    // or no such qualifier.
    public String getTaxaId() {
      Element featureTable = gbseq.getChild(xmlType+Seq_feature_table);
      if(featureTable == null) {
        return null;
      } else {
        for(Element feature: (List<Element>) featureTable.getChildren(xmlType+Feature)) {
          String key = feature.getChildText(xmlType+Feature_key);
          if(key != null && key.equals("source")) {
            Element quals = feature.getChild(xmlType+Feature_quals);
            if(quals == null) {
              continue;
            }
            for(Element qualifier : (List<Element>) quals.getChildren(xmlType+Qualifier)) {
              String qualType = qualifier.getChildText(xmlType+Qualifier_name);
              if(qualType.equals("db_xref")) {
                String value = qualifier.getChildText(xmlType+Qualifier_value);
                if(value != null) {
                  return value.substring(6);
                }
              }
            }
          }
        }
      }
      return null;
    }

    // Null without a taxon id. Otherwise it returns the taxonomy browser address with the id
    // appended.
    String getTaxonomyURL() {
        String taxId = getTaxaId();
        if(taxId == null) {
            return null;
        } else {
            return "http://www.ncbi.nlm.nih.gov/Taxonomy/Browser/wwwtax.cgi?id="+ getTaxaId();
        }
    }

    protected String getOrganismLink() {
      return "<a href=\""+getTaxonomyURL()+"\">"+getOrganism()+"</a>";
    }

    String getComment() {
      return gbseq.getChildText(xmlType+Seq_comment);
    }

    // Always returns a new list, which is empty when the record has no other-seqids element. Each
    // id has its whitespace normalized.
    public List<String> getOtherIds() {
        Element other_seqids = gbseq.getChild(xmlType+Seq_other_seqids);
        List<String> others = new ArrayList<String>();
        if(other_seqids == null) {
            return others;
        }
        for(Element  e : (List<Element>) other_seqids.getChildren(xmlType+Seqid)) {
            others.add(e.getTextNormalize());
        }
        return others;
    }

    // Takes the first other id starting with "gi|" in any case and returns the text after the
    // first "|". For example, "gi|12345" gives "12345". It returns "" rather than null when no
    // such id exists, which getName treats as absent.
    public String getGID() {
        for(String id : getOtherIds()) {
            if(id.toUpperCase().startsWith("GI|")) {
                return id.substring(id.indexOf("|")+1);
            }
        }
        return "";
    }

    public String getSource() {
      return gbseq.getChildText(xmlType+Seq_source);
    }

    // Returns the text inside the first parentheses of the source, so "Homo sapiens (human)" gives
    // "human". With no "(", indexOf returns -1 and adding the tag length gives 0, which marks
    // absence. In that case the whole source is returned, unless it just repeats the organism,
    // when the result is null.
    private String getCommonName() {
        String source = getSource();
        if(source == null) {
            return null;
        }
        String tag = "(";
        int openingParenthesis = source.indexOf(tag)+tag.length();
        int closingParenthesis = source.indexOf(")", openingParenthesis);
        if (openingParenthesis == 0 || closingParenthesis == -1) {
            if (source.equals(getOrganism())) {
                return null;
            }
            return source;
        }
        return source.substring(openingParenthesis, closingParenthesis);
    }

    public String getOrganism() {
      return gbseq.getChildText(xmlType+Seq_organism);
    }

    protected String getTaxonomy() {
      return gbseq.getChildText(xmlType+Seq_taxonomy);
    }

    // The "value" attribute is preferred. The trimmed element text is used only when the attribute
    // is missing. A null element gives null.
    public static String getMolTypeFromElement(Element molTypeElement) {
        if(molTypeElement == null) {
            return null;
        }
        String moltypeString = molTypeElement.getAttributeValue("value");
        if(moltypeString == null) {
            moltypeString = molTypeElement.getTextTrim();
        }
        return moltypeString;
    }

    public String getMolType() {
      return getMolTypeFromElement(gbseq.getChild(xmlType+Seq_moltype));
    }

    // A circular flag set in the overlay wins. Otherwise the record's value attribute is used,
    // falling back to the element text.
    public String getTopology() {
        if(overrideProperties.hasSetCircular()) {
            return overrideProperties.isCircular() ? "circular" : "linear";
        }
      Element topologyElement = gbseq.getChild(xmlType+Seq_topology);
      if(topologyElement == null) {
        return null;
      }
      String topology = topologyElement.getAttributeValue("value");
      if(topology == null) {
        return gbseq.getChildText(xmlType+Seq_topology);
      }
      return topology;
    }

    /** Returns the strandedness for the sequence associated with this document if it is stored in the record,
     * otherwise returns null.
     *
     * @return The strandedness, or null if none is stored
     */
    @SuppressWarnings({"ConstantConditions"})
    public String getStrandedness() {
        Element strandednessElement = gbseq.getChild(xmlType+Seq_strandedness);
        if(strandednessElement == null) {
            return null;
        }
        String strandedness = strandednessElement.getAttributeValue("value");
        if(strandedness == null) {
            strandedness = gbseq.getChildText(xmlType+Seq_strandedness);
        }
        // The stored value "not-set" is reported as null, the same as a missing element.
        return "not-set".equals(strandedness) ? null : strandedness;
    }

    public String getDivision() {
      return gbseq.getChildText(xmlType+Seq_division);
    }

    public String getAccession() {
        return getAccession(false);
    }

    // An accession overridden in the overlay is returned as-is and never gets the suffix.
    // Otherwise accession-version is preferred over primary accession. A modified document asking
    // for the indicator gets, for example, "AB000001.1 (modified)".
    public String getAccession(boolean includeModifiedIndicator) {
        String overriddenAccession = overrideProperties.getProperty(DocumentField.ACCESSION_FIELD.getCode());
        if(overriddenAccession != null) {
            return overriddenAccession;
        }

        String accession = getOriginalAccession();
        if(accession == null) {
            return null;
        }
        if(includeModifiedIndicator && isModified()) {
            accession = accession + MODIFIED_SUFFIX;
        }
        return accession;
    }

    String getOriginalAccession() {
        String accession = gbseq.getChildText(xmlType+Seq_accession_version);
        if(accession == null) {
            accession = gbseq.getChildText(xmlType+Seq_primary_accession);
        }
        return accession;
    }

    @SuppressWarnings({"ConstantConditions"})
    String getProject() {
        String project = gbseq.getChildText(xmlType+Seq_project);
        if(project == null) {
           return null;
        } else {
           return "GenomeProject:"+project;
        }
    }

    // The record must have an other-seqids element, because it is dereferenced without a check.
    // For the first id whose first "|"-separated part is "gb", two parts give null. Otherwise the
    // third part is returned with its first four characters removed.
    String getSegmentedRecordName() {
        Element otherSeqIDsElement = gbseq.getChild(xmlType+Seq_other_seqids);
        for(Element seqId : (List<Element>) otherSeqIDsElement.getChildren(xmlType+Seqid)) {
           String id = seqId.getTextNormalize();
           String[] split = id.split("\\|");
           if(split[0].equals("gb")) {
              //todo: refactor out this test to test all fields appropriately
               if(split.length == 2) {
                   return null;
               } else {
                 return split[2].substring(4);
               }
           }
        }
        return null;
    }

    // Adds a notice when the document is modified. For downloaded records it also adds a link to
    // the record on the NCBI site, choosing the nucleotide or protein database by whether this is
    // a NucleotideSequenceDocument.
    protected String getHTMLHeader() {
        StringBuilder builder = new StringBuilder();
        if(isModified()) {
            builder.append("<p><b>This is a modified version of ").append(getOriginalAccession()).append("</b></p>");
        }
        if(isDownloaded()) {
            builder.append("<a href=\"http://www.ncbi.nlm.nih.gov/entrez/viewer.fcgi?db=")
                    .append((this instanceof NucleotideSequenceDocument) ? "nucleotide" : "protein")
                    .append("&val=")
                    .append(getGID())
                    .append("\">View GenBank record on NCBI website</a> (opens browser)<br><br>");
        }
        return builder.toString();
    }
    
    // A flat GenBank record is rendered only for a pro license and a sequence of at most 10000
    // residues. Longer sequences, other licenses, or records that fail export with
    // GenBankDocumentException fall back to the table view. The header is always put in front.
    public String toHTML() {
        String documentString;

        // If we can create a valid GenBank record, show it
        int maxLength = 10000;
        if ( License.isProVersion() && getSequenceLength() <= maxLength ) {
            try {
                AbstractFlatRecordWriter record = GenBankFlatExporter.createGenbankRecord(this, getAccession(), false);
                StringWriter writer = new StringWriter();
                GenBankFlatExporter.writeRecord(ProgressListener.EMPTY, new PrintWriter(writer), record, false, false);
                documentString = "<pre>" + writer.toString() + "</pre>";
            }
            // GenBank records require fields that sometimes aren't set, so just show a table if we can't create a GenBank record
            catch (GenBankDocumentException ex) {
                documentString = getHtmlForLongDocument();
            }
        }
        else {
            documentString = getHtmlForLongDocument();
        }

        return getHTMLHeader() + documentString;
    }

    // The warning is added whenever a pro license is active. The table is built by GenbankHtml
    // from the record prefix and this document.
    private String getHtmlForLongDocument() {
        String warning = "";

        if ( License.isProVersion() ) {
            warning += "<b>The full GenBank record for this sequence is too large to display.<b><br>";
        }

        return warning + GenbankHtml.buildDocumentHtml(xmlType, this);
    }
    
    // Any overlay name counts as a modification. That includes names from setName, setModified and
    // the truncation prefix, as well as a filled-in contig sequence.
    public boolean isModified() {
        return overrideProperties.getName() != null || isContigFull();
    }

	// Null input and unparseable text both give null. The shared formatter is used only inside the
	// lock.
	private static Date parseDate(String dateString) {
		if (dateString == null)
			return null;
		try {
			synchronized (dateFormat) {
				return dateFormat.parse(dateString);
			}
		} catch (ParseException e) {
			return null;
		}
	}

    // Null when the record has no contig element named by contigElementName. A parse failure is
    // rethrown with the document's name added to the message.
    protected List<ContigLengthParser> getContigs() {
        String contigs = gbseq.getChildText(xmlType+contigElementName);
        if(contigs != null) {
            try {
                return ContigLengthParser.parseContigs(contigs);
            }
            catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Error getting contigs for " +getName() + ": " + e.getMessage(), e);
            }
        }
        return null;
    }

    public List<SequenceAnnotation> getSequenceAnnotations() {
        return overrideProperties.getSequenceAnnotations();
    }

    // Annotations are assembled in order: feature-table annotations, then the extra annotation,
    // then one annotation per contig. The result replaces the overlay's list. getSequenceLength
    // runs first to size the parser and may already have stored a placeholder sequence, with older
    // annotations that this call then overwrites.
    private void parseSequenceAnnotations() {
        List<SequenceAnnotation> oldAnnotations = new ArrayList<SequenceAnnotation>();
        parseAnnotations(new GenBankXmlAnnotationElementParser(getSequenceLength(), xmlType, getAccession()), oldAnnotations);
        if(extraAnnotation != null) {
            oldAnnotations.add(extraAnnotation);
        }

        oldAnnotations.addAll(getContigAnnotations());

        overrideProperties.setAnnotations(oldAnnotations);
    }


    // Each contig that carries an accession becomes an annotation of type "accession" over its
    // range. It reads right to left when the contig is reversed. Contigs without an accession are
    // skipped.
    public List<SequenceAnnotation> getContigAnnotations() {
        List<SequenceAnnotation> contigAnnotations = new ArrayList<SequenceAnnotation>();
        List<ContigLengthParser> contigs = getContigs();
        if(contigs == null) {
            return contigAnnotations;
        }
        for(ContigLengthParser contig : contigs) {
            String accession = contig.getAccession();
            if(accession == null) {
                continue;
            }
            SequenceAnnotation contigAnnotation = new SequenceAnnotation(accession, "accession");
            contigAnnotation.addInterval(contig.getFrom(), contig.getTo(), contig.isReverse() ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight);
            contigAnnotations.add(contigAnnotation);
        }
        return contigAnnotations;
    }
    
    // Appends to the caller's list rather than replacing it. Nothing is added when the record has
    // no feature table.
    public void parseAnnotations(GenBankXmlAnnotationElementParser parser, List<SequenceAnnotation> annotations) {
        Element featureTable = gbseq.getChild(xmlType+Seq_feature_table);
        if(featureTable != null) {
            for(Element feature : (List<Element>) featureTable.getChildren(xmlType+Feature)) {
                parseFeature(feature, parser, annotations);
            }
        }
    }

    // The accession is reported with the modified indicator. Unrecognized codes give null.
    public Object getFieldValue(String code) {
        if(code.equals(KEY_GID)) {
            return getGID();            
        }
        if(code.equals(DocumentField.ORGANISM_FIELD.getCode())) {
            return getOrganism();
        }
        if(code.equals(DocumentField.MOLECULE_TYPE_FIELD.getCode())) {
            return getMolType();
        }
        if(code.equals(DocumentField.TAXONOMY_FIELD.getCode())) {
            return getTaxonomy();
        }
        if(code.equals(DocumentField.COMMON_NAME_FIELD.getCode())) {
            return getCommonName();
        }
        if(code.equals(DocumentField.ACCESSION_FIELD.getCode())) {
            return getAccession(true);
        }
        if(code.equals(PluginDocument.MODIFIED_DATE_FIELD.getCode())) {
            return getModifiedDate();
        }
        return null;
    }

    // A circular flag set in the overlay wins. Otherwise only a topology exactly equal to
    // "circular" in lower case counts as circular.
    @Override
    public boolean isCircular() {
        if(overrideProperties.hasSetCircular()) {
            return overrideProperties.isCircular();
        }
        String topology = getTopology();
        return "circular".equals(topology);
    }

    public List<DocumentField> getDisplayableFields() {
        return getDisplayableFieldList();
    }

    // The GID field's code is KEY_GID, which is the code getFieldValue matches to return getGID.
    // The other fields use the standard codes that getFieldValue also handles.
    public static List<DocumentField> getDisplayableFieldList() {
        return Arrays.asList(
                DocumentField.createStringField("GID", "The genbank ID of the sequence", KEY_GID),
                DocumentField.ACCESSION_FIELD,
                DocumentField.MOLECULE_TYPE_FIELD,
                DocumentField.COMMON_NAME_FIELD,
                DocumentField.TAXONOMY_FIELD,
                DocumentField.ORGANISM_FIELD);
    }

    // The filter marks elements named with the prefix plus "Seq_keyword" as USE and all other
    // elements as EXCLUDE. The single result is built from the text of the keyword elements.
    public AdditionalSearchContent.Result[] getSearchContent() {
        Result keywords = Utilities.textFromElement(gbseq, new Utilities.FilterElement() {
            public Utilities.Filter exclude(Element e) {
                return e.getName().equals(xmlType+"Seq_keyword") ? Utilities.Filter.USE : Utilities.Filter.EXCLUDE;
            }
        });
        return new Result[] {keywords};
    }

    // Initialized as a field, so it already exists when any constructor body runs, even though it
    // is declared near the end of the class.
    private SequencePropertiesStorage overrideProperties = new SequencePropertiesStorage();

    // Name of the child element that holds the serialized overlay in toXML and fromXML.
    private static final String OVERRIDE_KEY = "GeneiousOverrideProperties";

    // When the new sequence equals the current one, only the annotations are replaced and the
    // sequence source is left unchanged. Both paths mark the document modified.
    public void setSequenceAndAnnotations(CharSequence newSequence, List<SequenceAnnotation> annotations) {
        if(newSequence.equals(getCharSequence())) {
            overrideProperties.setAnnotations(annotations);
        } else {
            overrideProperties.setSequenceAndAnnotations(newSequence, annotations);
        }
        setModified();
    }

    public void setAnnotations(List<SequenceAnnotation> annotations) {
        overrideProperties.setAnnotations(annotations);
        setModified();
    }

    // Acts only while the overlay has no name. It freezes the currently displayed name and adds "
    // (modified)" unless the name already starts with "modified " or ends with the suffix, so
    // "ABC123" becomes "ABC123 (modified)". After that, later changes to nameField or taxonName no
    // longer change this document's name.
    private void setModified() {
        String MODIFIED_PREFIX = "modified ";
        String MODIFIED_SUFFIX = " (modified)";
        //setName might be a bit redundant but this produces more consistent results.
        if(overrideProperties.getName() == null) {
            String name = getName();
            if(!name.startsWith(MODIFIED_PREFIX) && !name.endsWith(MODIFIED_SUFFIX)) {
                name += MODIFIED_SUFFIX;
            }
            overrideProperties.setName(name);
        }
    }

    // Choices for the automatic document name, each with a display label. fromName matches the
    // label, not the constant, so "Genbank ID" gives genbankID, while "genbankID" gives null.
    public enum NameField {
        accession("Accession"), locus("Locus"), organism("Organism"), organismAccession("Organism - Accession"), genbankID("Genbank ID");

        private final String name;

        NameField(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

        public static String[] toStrings() {
            NameField[] all = values();
            String[] strings = new String[all.length];
            for (int i = 0; i < all.length; i++) {
                strings[i] = all[i].toString();
            }
            return strings;
        }

        public static NameField fromName(String name) {
            for (NameField nameField : values()) {
                if(nameField.name.equals(name)) {
                    return nameField;
                }
            }
            return null;
        }
    }

    // One setting shared by all documents, with locus as the default. getName reads it on each
    // call for documents without an overlay name.
    private static NameField nameField = NameField.locus;
    public static NameField getNameField(){
        return nameField;
    }
    public static void setNameField(NameField nameField){
        AbstractGenbankDocument.nameField = nameField;
    }

    public void setSummaryId(String summaryId) {
        this.summaryId = summaryId;
    }

    public String getSummaryId() {
        return summaryId;
    }

    // Stored only in the overlay, which getTopology and isCircular then prefer over the record.
    // The document is also marked modified.
    public void setCircular(boolean circular) {
        overrideProperties.setCircular(circular);
        setModified();
    }

    // Returns the live element, not a copy. toXML replaces it, so a reference kept from an earlier
    // call may become stale.
    public Element getGbseq() {
        return gbseq;
    }
}
