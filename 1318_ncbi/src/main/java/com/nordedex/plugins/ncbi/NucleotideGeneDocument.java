/*
 * Represents a gene record, read from Entrezgene XML and optionally paired with a GBSeq nucleotide
 * record, as a nucleotide sequence document. fromXML accepts a bare Entrezgene, a bare GBSeq or a
 * geneDocument wrapper holding both. initFromElement copies names, ids, source data, summary,
 * dates, status and located reference sequences from the Entrezgene tree into fields, and toXML
 * writes the same shapes back. Sequence text, annotations, search content and superclass field
 * values are used only when the stored sequence element is a GBSeq. toHTML renders the gene tree
 * as an escaped HTML report, with database links built by buildCommentaryHtml, buildInteractionRow
 * and buildLinkHtml.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.common.b.b;
import com.nordedex.geneious.publicapi.documents.AdditionalSearchContent;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * This document represents a geneious nucleotide sequence, but has a lot of extra info required to display NCBI specific
 * content
 */
public class NucleotideGeneDocument extends AbstractGenbankDocument implements NucleotideSequenceDocument {

    /**
     * Extra fields this document adds to the superclass's displayable list; getFieldValue answers
     * their codes from geneticSource and taxId.
     */
    static final DocumentField geneticSourceField = DocumentField.createStringField("Genetic Source", "The Source of the Genetic material", "GeneticSource");
    static final DocumentField taxIdField = DocumentField.createStringField("Taxa ID", "The Identification number of the Taxa", "TaxID", false, false);
    static final DocumentField otherAliasesField = DocumentField.createStringField("Other Aliases", "Other Names that this gene is known by", "OtherAliases");
    /**
     * locusName is the display locus, filled through several fallbacks in initFromElement.
     * overrideName, set by setName or restored from a saved wrapper, wins over everything in
     * getName. geneId is the Gene-track_geneid text, used as the accession field value and as the
     * URN id.
     */
    private String locusName, overrideName, geneId;
    /**
     * Becomes true only when a Gene-track_status element carries the attribute value
     * "discontinued"; toHTML then marks the heading, and nothing here resets it.
     */
    private boolean discontinued = false;
    /**
     * summary holds ready-to-insert HTML (escaped text or a replacement link), so toHTML appends
     * it without escaping again. geneticSource is the BioSource_genome value attribute, and taxId
     * is the Object-id_id under a Dbtag whose db is "taxon".
     */
    private String summary, geneticSource, taxId;
    /**
     * Gene-ref_locus-tag, or locusName when that tag is absent or empty; getName falls back to it.
     */
    private String locusTag;
    private String description;  //from Gene-ref_desc
    /**
     * creationDate becomes the current time when its date path is missing. updateDate stays null
     * in that case, and getModifiedDate substitutes the current time on each call.
     */
    private Date creationDate;
    private Date updateDate;
    /**
     * One entry per Gene-commentary under Entrezgene_locus that has a complete location, in XML
     * order until toHTML sorts the list in place by heading.
     */
    List<GeneReference> references;
    /**
     * The Entrezgene tree kept by initFromElement; toHTML reads it directly and toXML writes it
     * back, so toHTML needs it set.
     */
    Element entrezgeneElement;    
    /**
     * Text of Gene-track_geneid read through findElement, used for the GeneID heading and the
     * report link in toHTML.
     */
    private String geneIdString;

    /**
     * Read once when the class loads and put in front of every site-relative link in the generated
     * HTML.
     */
    private static String baseUrl = NCBIProperties.getNcbiLocation();

    /**
     * Dispatches on the root name. Entrezgene fills only the gene fields, and GBSeq goes wholly to
     * the superclass. geneDocument, the wrapper toXML writes, may hold both; Entrezgene is applied
     * first and then GBSeq. Any other root name leaves the fields untouched, apart from the
     * additional-field step at the end.
     */
    @Override
    public void fromXML(Element xmlElement) throws XMLSerializationException {
        // Works on a copy, so the removals of fields and additionalFieldValues at the end never
        // alter the caller's tree. For an Entrezgene root the copy is what initFromElement keeps,
        // so those removals also keep the stored gene tree free of them.
        xmlElement = (Element) xmlElement.clone();
        if(xmlElement.getName().equals("Entrezgene")) {
            // elementPrefix is the prefix getTaxonId puts before sequence child names; it is set
            // here because no GBSeq is read on this path.
            elementPrefix = "GB_XMLType";
            initFromElement(xmlElement);
        } else if(xmlElement.getName().equals("GBSeq")) {
            super.fromXML(xmlElement);
        } else if(xmlElement.getName().equals("geneDocument")) {
            // Records whether either child was found; a wrapper with neither is rejected below
            // with its full text in the message.
            boolean initFound = false;
            Element geneEl = xmlElement.getChild("Entrezgene");
            if(geneEl != null) {
                initFromElement(geneEl);
                initFound = true;
            }
            Element nuclEl = xmlElement.getChild("GBSeq");
            if(nuclEl != null) {
                super.fromXML(nuclEl);
                initFound = true;
            } else {
                // Without a GBSeq child the prefix is set the same way as for a bare Entrezgene
                // root.
                elementPrefix = "GB_XMLType";
            }
            if(!initFound) {
                throw new IllegalArgumentException("geneDocument contained neither Entrezgene nor GBSeq child. Full text: "+ StringUtilities.formatElement(xmlElement));
            }
            // Restores the name given through setName and saved by toXML, so getName prefers it
            // over the locus tag.
            String overrideNameVal = xmlElement.getChildText("overrideName");
            if(overrideNameVal != null) {
                this.overrideName = overrideNameVal;
            }
        }
        // Additional fields arrive as two siblings. fields holds values keyed by field code, and
        // additionalFieldValues holds one serialized DocumentField per entry. Each field is
        // rebuilt and paired with the value stored under its code. toXML writes both elements or
        // neither.
        Element fieldsEl = xmlElement.getChild("fields");
        if(fieldsEl != null) {
            Map<String, Object> valuesMap = new HashMap<String, Object>();
            XMLSerializer.fieldsFromElement(fieldsEl, valuesMap);
            for(Element el : (List<Element>)xmlElement.getChild("additionalFieldValues").getChildren()) {
                DocumentField field = (DocumentField) XMLSerializer.classFromXML(el);
                additionalFields.put(field, valuesMap.get(field.getCode()));
            }
            xmlElement.removeChild("fields");
            xmlElement.removeChild("additionalFieldValues");
        }
    }

    /**
     * Returns the accession of the first reference, or null when the list is null or empty. Which
     * reference counts as first depends on whether toHTML has already sorted the list.
     */
    public String resolveName() {
       
        if (references != null && references.size()>0) {
            return references.get(0).getAccession();
        }
        else {
            return null;
        }

    }

    /**
     * Start of the first reference, or -1 when there is none; it follows the same first-reference
     * rule as resolveName.
     */
    public int getLocus() {

        if (references != null && references.size()>0) {
            return references.get(0).getStart();
        }
        else {
            return -1;
        }

    }

    /**
     * End of the first reference, or -1 when there is none; it follows the same first-reference
     * rule as resolveName.
     */
    public int getCommonName() {
        if (references != null && references.size()>0) {
            return references.get(0).getEnd();
        }
        else {
            return -1;
        }

    }
    
    /**
     * Returns the first reference itself, or null when there is none, as the annotation declares.
     */
    @Nullable
    public GeneReference buildAnnotations() {        
        return references != null && references.size() > 0 ? references.get(0) : null;
    }


    /**
     * A document read only from Entrezgene has no sequence element, or one that is not a GBSeq, so
     * it reports an empty sequence instead of delegating.
     */
    @Override
    protected CharSequence getRawSequence() {
        return xmlElement != null && xmlElement.getName().equals("GBSeq") ? super.getRawSequence() : "";
    }

    /**
     * Same GBSeq test as getRawSequence, so the string form is also empty for gene-only documents.
     */
    @Override
    public String getSequenceString() {
        return xmlElement != null && xmlElement.getName().equals("GBSeq") ? super.getSequenceString() : "";
    }

    /**
     * Returns a fresh empty list when no sequence element was read, so callers can still iterate
     * over the result.
     */
    @Override
    public List<SequenceAnnotation> getSequenceAnnotations() {
        return xmlElement == null ? new ArrayList<SequenceAnnotation>() : super.getSequenceAnnotations();
    }

    /**
     * The result is at least Version6_0, raised to the superclass's requirement and to whatever
     * any additional field's key or value needs. With no additional fields, only the first two
     * count.
     */
    @Override
    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType supportType) {
        Geneious.MajorVersion major = Geneious.MajorVersion.Version6_0;
        major = Geneious.MajorVersion.max(major, super.getVersionSupport(supportType));
        if(!additionalFields.isEmpty()) {
            for(Map.Entry<DocumentField, Object> entry : additionalFields.entrySet()) {
                major = Geneious.MajorVersion.max(major, XMLSerializer.getVersionSupport(supportType, entry.getKey()));
                major = Geneious.MajorVersion.max(major, XMLSerializer.getVersionSupport(supportType, entry.getValue()));
            }
        }
        return major;
    }

    /**
     * Writes the wrapper only when both trees exist, so that fromXML can restore both. Otherwise
     * it returns the superclass's sequence XML, then the stored gene tree itself rather than a
     * copy, or null. Inside the wrapper the order is overrideName, the two additional-field
     * elements, Entrezgene, then GBSeq.
     */
    @Override
    public Element toXML(Geneious.MajorVersion version, ProgressListener progressListener) {
        if(xmlElement != null && xmlElement.getName().equals("GBSeq") && entrezgeneElement != null) {
            Document doc = new Document();
            Element root = new Element("geneDocument");
            doc.setRootElement(root);

            ArrayList<Element> topLevelElements = new ArrayList<Element>();
            // Both children are fresh elements filled with cloned content, so the wrapper never
            // moves nodes out of the superclass output or the stored gene tree.
            Element gbseq = new Element("GBSeq").addContent(super.toXML(version, progressListener).cloneContent());
            Element entrezGene = new Element("Entrezgene").addContent(entrezgeneElement.cloneContent());
                                      
            if(overrideName != null) {
                topLevelElements.add(new Element("overrideName").setText(overrideName));
            }
            // Field identifiers and values are added together, and only when fieldValuesToElement
            // returns an element, which keeps the pair that fromXML expects.
            if (!additionalFields.isEmpty()) {
                Map<String, Object> overridenValuesMap = new HashMap<String, Object>();
                Element fieldIdentifiers = new Element("additionalFieldValues");
                for (DocumentField field : additionalFields.keySet()) {
                    fieldIdentifiers.addContent(XMLSerializer.classToXML(version, "field", field, ProgressListener.EMPTY));
                    overridenValuesMap.put(field.getCode(), additionalFields.get(field));
                }
                Element fieldValues = XMLSerializer.fieldValuesToElement(version, "fields", overridenValuesMap, false);
                if (fieldValues != null) {
                    topLevelElements.add(fieldIdentifiers);
                    topLevelElements.add(fieldValues);
                }
            }
            topLevelElements.add(entrezGene);
            topLevelElements.add(gbseq);
            root.addContent(topLevelElements);
            return root;
        } else if(xmlElement != null) {
            return super.toXML(version, progressListener);
        } else if(entrezgeneElement != null) {
            return entrezgeneElement;
        } else {
            return null;
        }
    }

    /**
     * Keeps the element as the gene tree and resets references before any check. An element
     * lacking Entrezgene_gene/Gene-ref or Entrezgene_track-info/Gene-track therefore leaves every
     * other gene field at its earlier value and has no references. Past those checks it fills
     * names, ids, source, summary, dates and status, and then reads the located references.
     */
    public void initFromElement(Element xmlElement) {
        entrezgeneElement = xmlElement;

        references = new ArrayList<GeneReference>();

        Element geneEl = xmlElement.getChild("Entrezgene_gene");
        if(geneEl == null) {
            return;
        }
        Element geneRefEl = geneEl.getChild("Gene-ref");
        if(geneRefEl == null) {
            return;
        }
        Element trackInfo = xmlElement.getChild("Entrezgene_track-info");
        if(trackInfo == null) {
            return;
        }
        Element geneTrackEl = trackInfo.getChild("Gene-track");
        if(geneTrackEl == null) {
            return;
        }


        // Name fallbacks run in order: Gene-ref_locus, then the track gene id, then the first
        // synonym. For example, an element with no locus but gene id 42 gets locusName "42", and
        // getDescription then leaves out its name prefix.
        locusName = geneRefEl.getChildText("Gene-ref_locus");
        locusTag = geneRefEl.getChildText("Gene-ref_locus-tag");
        if(locusTag == null || locusTag.isEmpty()) {
            locusTag = locusName;
        }
        //todo: under what circumstances would Geneid appear in gene-ref_locus-tag?
        geneId = (geneTrackEl != null) ? geneTrackEl.getChildText("Gene-track_geneid") : geneRefEl.getChildText("Gene-ref_locus-tag");
        if(locusName == null && geneId != null) {
            locusName = geneId;
        }

        description = geneRefEl.getChildText("Gene-ref_desc");
        if(locusName == null) {
            // fall back to the first synonym
            Element geneRefSynEl = geneRefEl.getChild("Gene-ref_syn") ;
            if(geneRefSynEl != null) {
                locusName = geneRefSynEl.getChildText("Gene-ref_syn_E");
            }
        }
        // All fallbacks failed, so the compact XML of the element goes into the exception message
        // to show which record lacked a name. The IOException branch only covers the checked
        // exception of XMLOutputter.output.
        if(locusName == null) {
            StringWriter sw;
            try {
                XMLOutputter outputter = new XMLOutputter(Format.getCompactFormat());
                outputter.output(xmlElement, sw = new StringWriter());
            }
            catch (IOException ex) {
                throw new IllegalStateException("Can't happen");
            }
            throw new IllegalStateException("Couldn't get name from Xml despite trying very hard to get one. " +
                    "Element was as follows:\n" + sw.toString());
        }

        Element geneId = findElement(xmlElement, "Entrezgene_track-info/Gene-track/Gene-track_geneid");
        if(geneId != null) {
            this.geneIdString = geneId.getText();
        }
        
        // Source data sits in nested optional elements, and each missing level simply leaves
        // geneticSource or taxId unset.
        Element entrezgeneSourceEl = xmlElement.getChild("Entrezgene_source");
        if(entrezgeneSourceEl != null) {
            Element bioSourceEl = entrezgeneSourceEl.getChild("BioSource");
            if(bioSourceEl != null) {
                //Genetic Source
                Element biogenomeEl = bioSourceEl.getChild("BioSource_genome");
                if(biogenomeEl != null) {
                    geneticSource = biogenomeEl.getAttributeValue("value");
                }
                //Taxa ID is buried
                Element bioOrgEl = bioSourceEl.getChild("BioSource_org");
                if(bioOrgEl != null) {
                    Element orgRefEl = bioOrgEl.getChild("Org-ref");
                    if(orgRefEl != null) {
                        Element org_refdbEl = orgRefEl.getChild("Org-ref_db");
                        if(org_refdbEl != null) {
                            Element dbTagEl = org_refdbEl.getChild("Dbtag");
                            if(dbTagEl != null) {
                                String taxaId = dbTagEl.getChildText("Dbtag_db");
                                // Only the first Dbtag under Org-ref_db is examined, and its id is
                                // taken only when its db text is "taxon".
                                if(taxaId.equals("taxon")) {
                                    Element taxaTagEl = dbTagEl.getChild("Dbtag_tag");
                                    if(taxaTagEl != null) {
                                        Element objIdEl = taxaTagEl.getChild("Object-id");
                                        if(objIdEl != null) {
                                            this.taxId = objIdEl.getChildText("Object-id_id");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        //summary (inside entrezgene-element)
        Element summaryEl = xmlElement.getChild("Entrezgene_summary");
        if(summaryEl != null) {
            // Escaped here so that toHTML can append summary unchanged, just like the replacement
            // link built below.
            summary = (summaryEl.getText() == null) ? null : escapeHtml(summaryEl.getText());
        } else {
            summary = null;
        }

        //if this record has been replaced the Gene-track_current-id
        //will contain the GeneId of the new record
        Element geneTrackCurrentIdStatusEl = findElement(xmlElement, "Entrezgene_track-info/Gene-track/Gene-track_status");
        // A status text of "1" together with a current id replaces the summary entirely with a red
        // notice that links to the newer GeneID.
        if(geneTrackCurrentIdStatusEl != null && "1".equals(geneTrackCurrentIdStatusEl.getText())) {
            Element currentId = findElement(xmlElement, "Entrezgene_track-info/Gene-track/Gene-track_current-id/Dbtag/Dbtag_tag/Object-id/Object-id_id");
            if(currentId != null) {
                summary = "<font color=\"red\">This record was replaced with</font> <a href=\"" + baseUrl +"sites/entrez?db=gene&cmd=Retrieve&dopt=full_report&list_uids=" + escapeHtml(currentId.getText()) + "\">GeneID: " + escapeHtml(currentId.getText()) + "</a>";               
            }
        }

        // parseDate signals a missing date path with a NullPointerException. Creation then falls
        // back to now, while the update date is left null.
        try {
            creationDate = parseDate(xmlElement, "Gene-track_create-date");
        } catch(NullPointerException e) {
            b.e("date not found!");
            creationDate = new Date();
        }

        try {
            updateDate = parseDate(xmlElement, "Gene-track_update-date");
        } catch(NullPointerException e) {
            b.e("date not found!");
            updateDate = null;
        }

        // This reads the status element's value attribute, unlike the text check above; only the
        // value "discontinued" sets the flag.
        Element trackEl = xmlElement.getChild("Entrezgene_track-info").getChild("Gene-track");
        if (trackEl != null){
            Element status = trackEl.getChild("Gene-track_status");
            if (status != null) {
                Attribute statVal = status.getAttribute("value");
                if (statVal.getValue().equals("discontinued")){
                    discontinued = true;
                }
            }
        }

        // Without Entrezgene_locus the document keeps the empty references list created at the
        // start.
        if(xmlElement.getChild("Entrezgene_locus") == null) {
            return;
        }
        List<Element> geneCommentaryEl = xmlElement.getChild("Entrezgene_locus").getChildren("Gene-commentary");
        for(Element extra : geneCommentaryEl) {
            // A missing type leaves the reference type unset, and a missing version is stored as
            // -1, which toHTML leaves out of the accession label.
            GeneReference geneReference = new GeneReference();
            Element typeEl = extra.getChild("Gene-commentary_type");
            if(typeEl != null) {
                geneReference.setType(typeEl.getAttributeValue("value"));
            }
            geneReference.setAccession(extra.getChildText("Gene-commentary_accession"));
            String version = extra.getChildText("Gene-commentary_version");
            geneReference.setVersion(version != null ? Integer.parseInt(version) : -1);
            geneReference.setHeading(extra.getChildText("Gene-commentary_heading"));
            geneReference.setTypeName(extra.getChild("Gene-commentary_type").getAttribute("value").getValue());

            try {
                StringWriter sw = new StringWriter();
                XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
                try {
                    outputter.output(extra, sw);
                } catch (IOException e) {
                    // Can't happen when writing to a StringWriter
                }
                // The location below needs every element present. A missing step throws a
                // NullPointerException that is caught below, so the reference is dropped rather
                // than added half built.
                Element locus = extra.getChild("Gene-commentary_seqs").getChild("Seq-loc");
                Element locusMix = locus.getChild("Seq-loc_mix");
                if(locusMix != null) {
                    Element locusMixList = locusMix.getChild("Seq-loc-mix");

                    // A Seq-loc_mix yields one interval per Seq-loc, and each bound is raised by
                    // one, so from 0 and to 99 become the interval 1..100.
                    for(Element locusEl : (List<Element>)locusMixList.getChildren("Seq-loc")) {
                        Element locusInt = locusEl.getChild("Seq-loc_int").getChild("Seq-interval");
                        int from = Integer.parseInt(locusInt.getChildText("Seq-interval_from")) + 1;
                        int to = Integer.parseInt(locusInt.getChildText("Seq-interval_to")) + 1;
                        geneReference.addInterval(from, to);
                    }
                } else {
                    // Single-interval location, with the same plus-one shift on both bounds.
                    Element locusInt = locus.getChild("Seq-loc_int").getChild("Seq-interval");
                    int from = Integer.parseInt(locusInt.getChildText("Seq-interval_from")) + 1;
                    int to = Integer.parseInt(locusInt.getChildText("Seq-interval_to")) + 1;
                    geneReference.addInterval(from, to);
                }
                references.add(geneReference);
            }
            catch (NullPointerException e) {
                // commentaries without a complete sequence location are skipped
            }
        }
    }

    /**
     * Follows a fixed path under Entrezgene_track-info/Gene-track to the Date-std element named by
     * tagName, and any missing step throws a NullPointerException to the caller. Hour and minute
     * default to 0. Seconds and milliseconds keep the current clock values, because the calendar
     * starts at the current time and set does not touch them.
     */
    private Date parseDate(Element xmlElement, String tagName) {
        Element geneCreateDateChild = xmlElement.getChild("Entrezgene_track-info").getChild("Gene-track")
                .getChild(tagName).getChild("Date").getChild("Date_std")
                .getChild("Date-std");
        // For example, Date-std_month 3 is passed as calendar month 2, and hour and minute become
        // 0 when their elements are absent.
        Calendar c = new GregorianCalendar();
        try {
            //Calendar month is zero-based, needs adjusting
            c.set(Integer.parseInt(geneCreateDateChild.getChildText("Date-std_year"))
                    , Integer.parseInt(geneCreateDateChild.getChildText("Date-std_month")) - 1
                    , Integer.parseInt(geneCreateDateChild.getChildText("Date-std_day"))
                    , (geneCreateDateChild.getChildText("Date-std_hour") != null) ? Integer.parseInt(geneCreateDateChild.getChildText("Date-std_hour"))
                            : 0
                    , (geneCreateDateChild.getChildText("Date-std_minute") != null) ? Integer.parseInt(geneCreateDateChild.getChildText("Date-std_minute"))
                            : 0
            );
        } catch(NumberFormatException e) {
            // The failure is only logged. Because set was never reached, the date returned is the
            // time the calendar was created.
            b.e("problem parsing date: " + e.getMessage());
        }
        return c.getTime();
    }

    /**
     * Creates an empty document whose fields stay null until fromXML runs.
     */
    public NucleotideGeneDocument() {

    }

    /**
     * Accepts any root that fromXML handles. The superclass receives null and truncatedLength
     * before parsing, and the checked serialization exception is rethrown unchecked.
     */
    public NucleotideGeneDocument(Element entrezgene, int truncatedLength) {
        super(null, truncatedLength);
        try {
            fromXML(entrezgene);
        } catch (XMLSerializationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The id part comes from markModified, so every document without a gene id shares the id "0".
     */
    @Override
    public URN getURN() {
        return new URN("sequence", "gene", markModified());
    }

    /**
     * Returns a new current time on each call when no creation date is set.
     */
    @Override
    public Date getCreationDate() {
        return creationDate == null ? new Date() : creationDate;
    }

    /**
     * With no update date, each call returns a new current time, so the value changes between
     * calls.
     */
    @Override
    public Date getModifiedDate() {
        return (updateDate == null ? new Date() : updateDate);
    }


    /**
     * Returns geneId, or "0" when no gene id was read.
     */
    public String markModified() {
        return geneId != null ? geneId : "0";
    }

    /**
     * Precedence is overrideName, then locusTag, then "Untitled".
     */
    @Override
    public String getName() {
        return overrideName != null ? overrideName : (locusTag == null ? "Untitled" : locusTag);
    }

    /**
     * Circular only when the properties explicitly record a circular setting that is true; in
     * every other case the sequence is treated as linear.
     */
    @Override
    public boolean isCircular() {
        if (getProperties().hasSetCircular()){
            return getProperties().isCircular();
        } else {
            return false;
        }
    }

    /**
     * Checked in order: the accession code returns geneId, then genetic source, then tax id, then
     * any additional field with that code, taking the first match in insertion order. Last comes
     * the superclass, which is asked only when the sequence element is a GBSeq; every other code
     * gives null.
     */
    @Override
    public Object getFieldValue(String fieldCodeName) {
        if(fieldCodeName.equals(DocumentField.ACCESSION_FIELD.getCode())) {
            return geneId;
        }
        if(fieldCodeName.equals(geneticSourceField.getCode())) {
            return geneticSource;
        }
        if(fieldCodeName.equals(taxIdField.getCode())) {
            return taxId;
        }
        for (DocumentField field : additionalFields.keySet()) {
            if (field.getCode().equals(fieldCodeName)) {
                return additionalFields.get(field);
            }
        }
        if(xmlElement != null && xmlElement.getName().equals("GBSeq")) {
            return super.getFieldValue(fieldCodeName);
        }
        return null;
    }

    /**
     * Adds or replaces the value for field. The map keeps first-insertion order, which sets the
     * order of the extra displayable fields and of their serialized form.
     */
    void putAdditionalField(DocumentField field, Object value) {
        additionalFields.put(field, value);
    }
    private Map<DocumentField, Object> additionalFields = new LinkedHashMap<DocumentField, Object>();

    /**
     * Copies the superclass list, drops entries named GID_FIELD or Topology, and then appends the
     * two source fields and every additional field key.
     */
    @Override
    public List<DocumentField> getDisplayableFields() {
        List<DocumentField> superFields = new ArrayList<DocumentField>(super.getDisplayableFields());
        for(int i = 0; i < superFields.size(); i++) {
            if(superFields.get(i).getName().equals("GID_FIELD") || superFields.get(i).getName().equals("Topology")) {
                // Stepping i back after a removal re-examines the element that moved into slot i.
                // With [A, Topology, GID_FIELD, B], both middle entries are removed, leaving [A,
                // B].
                superFields.remove(i);
                i--;
            }
        }
        superFields.add(geneticSourceField);
        superFields.add(taxIdField);
        superFields.addAll(additionalFields.keySet());
        return superFields;
    }

    /**
     * With no sequence element there is no search content, returned as an empty array.
     */
    @Override
    public AdditionalSearchContent.Result[] getSearchContent() {
        return xmlElement == null ? new AdditionalSearchContent.Result[0] : super.getSearchContent();
    }

    /**
     * Only replaces the description text used by getDescription and the toHTML heading; nothing
     * else changes.
     */
    void toRnaSequence(String newDescription) {
        description = newDescription;
    }

    /**
     * Prefixes "locusName: " unless the locus name is the gene id itself, which happens when
     * initFromElement had to fall back to it. The rest is the description, or the organism field
     * value when there is none.
     */
    @Override
    public String getDescription(){
        String nameString = locusName.equals(geneId) ? "" : locusName + ": ";
        return nameString + (description == null ? getFieldValue(DocumentField.ORGANISM_FIELD.getCode()) : description);
    }

    public boolean isDiscontinued() {
        return discontinued;
    }

    /**
     * Builds the report from top to bottom: modified-copy warning, title, GeneID link, a
     * two-column info table, reference sequences, commentary sections, GeneRIFs and protein names.
     * It needs the entrezgeneElement and references set by initFromElement. It sorts references in
     * place, which changes which entry resolveName, getLocus, getCommonName and buildAnnotations
     * treat as first.
     */
    public String toHTML() {
        Element geneCommentsParent = entrezgeneElement.getChild("Entrezgene_comments");
        List<Element> geneCommentsEl = null;
        if (geneCommentsParent != null) {
            geneCommentsEl = geneCommentsParent.getChildren("Gene-commentary");
        }

        StringBuilder sb = new StringBuilder();

        //warn that this document is a modified copy of the original record
        if (isModified() && getFieldValue(DocumentField.ACCESSION_FIELD.getCode()) != null) {
            sb.append("<p><img src='" + IconUtilities.createIconUrl(StandardIcons.warning.getIcons().getIcon16()) + "'/>&nbsp;");
            sb.append("<i>This is a <b>modified version</b> of " + escapeHtml(getFieldValue(DocumentField.ACCESSION_FIELD.getCode())) + "</i></p>");
        }
        sb.append("<h1>").append(escapeHtml(locusName));
        // The title suffix is the description, else the organism value, else nothing.
        sb.append((description != null) ? " - " + escapeHtml(description) : ((getFieldValue(DocumentField.ORGANISM_FIELD.getCode()) != null) ? " - " + escapeHtml(getFieldValue(DocumentField.ORGANISM_FIELD.getCode())) : ""));
        if(discontinued) {
            sb.append(" <i>(discontinued)</i>");
        }
        sb.append("</h1>");
        //put in a geneInfo type table
        sb.append("<h2>GeneID: " + escapeHtml(geneIdString) +"</h2>");
        sb.append("<h3><a href=\"" + baseUrl + "sites/entrez?db=gene&cmd=Retrieve&dopt=full_report&list_uids=" + escapeHtml(geneIdString) + "\">View full report on NCBI website (opens browser)</a></h3>");
        // Each row below opens a tr and appends two cells, and every value taken from the XML
        // passes through escapeHtml first.
        sb.append("<br><table style=\"width: 100%; text-align: left;\" border=\"0\" cellpadding=\"1\" cellspacing=\"1\">" +
                  "<tbody>");

        // These rows read Gene-ref afresh, so they show the raw locus and locus tag even when the
        // fields fell back to other values.
        Element geneRefEl = findElement(entrezgeneElement, "Entrezgene_gene/Gene-ref");
        String locusStr = null, descStr = null;
        Object geneLocus = null, desc = null;
        if(geneRefEl != null) {
            locusStr = geneRefEl.getChildText("Gene-ref_locus");
            descStr = geneRefEl.getChildText("Gene-ref_desc");
            String locusTag = geneRefEl.getChildText("Gene-ref_locus-tag");
            if(locusStr != null) {
                sb.append("<tr valign=top>" +
                          "<td " + "style=\"vertical-align: top; width: 120px;\" align=\"right\"" + "><b>Gene name</b>&nbsp;&nbsp;</td>");
                sb.append("<td>").append(escapeHtml(locusStr)).append("</td>");

            }
            if(descStr != null) {
                sb.append("<tr valign=top>" +
                          "<td " + "style=\"vertical-align: top; width: 120px;\" align=\"right\"" + "><b>Gene description</b>&nbsp;&nbsp;</td>");
                sb.append("<td>").append(escapeHtml(descStr)).append("</td>");
            }
            if(locusTag != null) {
                sb.append("<tr valign=top>" +
                          "<td " + "style=\"vertical-align: top; width: 120px;\" align=\"right\"" + "><b>Locus Tag</b>&nbsp;&nbsp;</td>");
                sb.append("<td>").append(escapeHtml(locusTag)).append("</td>");
            }
        }

        Element geneType = findElement(entrezgeneElement, "Entrezgene_type");
        if(geneType != null) {
            sb.append("<tr valign=top>" +
                      "<td " + "style=\"vertical-align: top; width: 120px;\" align=\"right\"" + "><b>Gene type</b>&nbsp;&nbsp;</td>");
            sb.append("<td>").append(escapeHtml(geneType.getAttributeValue("value"))).append("</td>");
        }

        if(geneCommentsEl != null) {
            //RefSeq status
            for(Element extra : geneCommentsEl) {
                String extraHeading = extra.getChildText("Gene-commentary_heading");
                if("RefSeq Status".equals(extraHeading)) {
                    sb.append("<tr valign=top>" +
                              "<td " + "style=\"vertical-align: top; width: 120px;\" align=\"right\"" + "><b>RefSeq Status</b>&nbsp;&nbsp;</td>");
                    sb.append("<td>").append(escapeHtml(extra.getChildText("Gene-commentary_label"))).append("</td>");
                }
            }
        }
        
        // Organism and lineage rows need the sequence XML, because getOrganismHtml reads it
        // through getTaxonId.
        if(xmlElement != null) {
            sb.append("<tr valign=top>" +
                      "<td " + "style=\"vertical-align: top; width: 120px;\" align=\"right\"" + "><b>Organism</b>&nbsp;&nbsp;</td>");                      
            sb.append("<td>").append(getOrganismHtml()).append("</td>");
            sb.append("<tr valign=top>" +
                      "<td " + "style=\"vertical-align: top; width: 120px;\" align=\"right\"" + "><b>Lineage</b>&nbsp;&nbsp;</td>");
            sb.append("<td>").append("<i>" + escapeHtml(getTaxonomy()) + "</i>").append("</td></tr>");
        }
        // Synonyms are escaped and joined with "; ", and the locus name is appended last, so
        // synonyms A and B with locus C give "A; B; C".
        Element geneSynEl = findElement(entrezgeneElement, "Entrezgene_gene/Gene-ref/Gene-ref_syn");
        if(geneSynEl != null) {
            List<Element> synonyms = geneSynEl.getChildren("Gene-ref_syn_E");
            String alsoKnownAs = "";
            for(Element syn : synonyms) {
                alsoKnownAs += escapeHtml(syn.getText()) + "; ";
            }

            if(locusStr != null) {
                alsoKnownAs += escapeHtml(locusStr);
            }            
            sb.append("<tr valign=top>" +
                      "<td " + "style=\"vertical-align: top; width: 120px;\" align=\"right\"" + "><b>Also&nbsp;known&nbsp;as</b>&nbsp;&nbsp;</td>");
            sb.append("<td>").append(alsoKnownAs).append("</td>");
        }
        // summary is appended unescaped, because initFromElement either escaped it already or
        // built it as HTML.
        if(summary != null) {
            sb.append("<tr valign=top>" +
                      "<td " + "style=\"vertical-align: top; width: 120px;\" align=\"right\"" + "><b>Document&nbsp;Summary</b>&nbsp;&nbsp;</td>");
            sb.append("<td>").append(summary).append("</td>");           
        }
        sb.append("</table>");
        sb.append("<br>");                
        // numRefs counts only references that have an accession; if none qualify, a placeholder
        // line is written.
        int numRefs = 0;
        sb.append("<h2>Reference Sequences</h2>");
        String lastHeading = null;
        //sort the references by heading
        Collections.sort(references, new ReferenceComparator());
        for(GeneReference reference : references) {
            if(reference.getAccession() != null) {
                String ref_heading = reference.getHeading();
                // Because the list is sorted by heading, equal headings are adjacent, so each
                // heading is printed once above its group; a null heading prints nothing.
                if(ref_heading != null && !ref_heading.equals(lastHeading)) {
                    sb.append("<br><b>" +  escapeHtml(ref_heading)  + "</b><br>");
                }
                lastHeading = ref_heading;
                sb.append("<a href=\"" + baseUrl + "entrez/viewer.fcgi?db=nucleotide&val=");
                sb.append(escapeHtml(reference.getAccession())).append("\">").append(escapeHtml(reference.getAccession()));
                // Version -1 means none was given and is left off, so accession ABC with version 2
                // shows ABC.2, and without a version it shows just ABC.
                sb.append(reference.getVersion() >= 0 ? "." + reference.getVersion() : "").append("</a>");
                // Residue ranges are listed only when both start and end are known; -1 marks an
                // unknown bound.
                if(reference.getStart() != -1 && reference.getEnd() != -1) {
                    sb.append(", residues ");                    
                    sb.append(StringUtilities.humanJoin(reference.getIntervalDescriptions()));                    
                    sb.append(".<br>");
                }
                numRefs++;
            }
        }
        if(numRefs == 0) {
            sb.append("<i>No referenced Sequences.</i>");
        }

        // Commentaries with a heading become their own section when buildCommentaryHtml returns
        // HTML. Headless ones of type generif are collected and listed together afterwards.
        if(entrezgeneElement != null && geneCommentsParent != null) {
            List<Element> geneRifList =  null;

            for(Element extra : geneCommentsEl) {
                Element type = extra.getChild("Gene-commentary_type");
                String heading = extra.getChildText("Gene-commentary_heading");
                if(heading != null) {
                        String extraHtml = buildCommentaryHtml(heading, extra);
                        if(extraHtml != null) {
                            sb.append("<h2>" +  escapeHtml(heading)  + "</h2>");
                            sb.append(extraHtml + "<br><br>");
                        }
                } else if(type != null && "generif".equals(type.getAttributeValue("value"))) {
                    if (geneRifList == null) {
                        geneRifList = new ArrayList<Element>();
                    }
                    geneRifList.add(extra);
                }
            }
            if (geneRifList !=null && geneRifList.size() > 0) {
                sb.append("<h2>GeneRIFs: Gene References Into Function" + "</h2><ol>");
                for(Element item : geneRifList) {
                    sb.append("<li>");
                    // A GeneRIF links to PubMed only when a PubMed id is present; otherwise its
                    // text stands alone in the list item.
                    Element pmid = findElement(item, "Gene-commentary_refs/Pub/Pub_pmid/PubMedId");
                    if (pmid != null) {
                        sb.append("<a href=\"" + baseUrl + "portal/query.fcgi?p$site=entrez&db=PubMed&cmd=Retrieve&list_uids=" + escapeHtml(pmid.getText()) + "\">");
                    }
                    sb.append(escapeHtml(item.getChildText("Gene-commentary_text")));
                    if (pmid != null) {
                        sb.append("</a>");
                    }
                    sb.append("</li>");
                }
            }            
        }
        // Protein names come from Entrezgene_prot/Prot-ref: the description is shown as the
        // preferred name, and every Prot-ref_name_E becomes a list item.
        Element proteinSection = findElement(entrezgeneElement, "Entrezgene_prot/Prot-ref");
        if(proteinSection != null) {
            sb.append("<h2>General protein information</h2>");
            String description = proteinSection.getChildText("Prot-ref_desc");
            if(description != null) {
                sb.append("<b>Preferred Names</b>")
                        .append("<ul>")
                        .append("<li>").append(escapeHtml(description)).append("</li>")
                        .append("</ul>");
            }
            Element nameList = proteinSection.getChild("Prot-ref_name");
            if(nameList != null) {
                List<Element> names = nameList.getChildren("Prot-ref_name_E");
                sb.append("<b>Names</b><ul>");
                for(Element name : names) {
                    sb.append("<li>").append(escapeHtml(name.getText())).append("</li>");
                }
                sb.append("</ul>");
            }
        }
        return sb.toString();
    }

    /**
     * Scans the sequence XML feature table for a source feature, using elementPrefix before each
     * child name. It returns the value of the first db_xref qualifier with a value, minus that
     * value's first six characters. Features without qualifiers are skipped, and no table or no
     * match gives null. It needs a non-null sequence element.
     */
    public String getTaxonId() {

        Element seqFeatures = xmlElement.getChild(elementPrefix + "Seq_feature-table");
        if (seqFeatures == null) {
            return null; // we have no annotations
        }
        List<Element> features = seqFeatures.getChildren(elementPrefix + "Feature");
        for (Element feature : features) {
            String featurekey = feature.getChildText(elementPrefix + "Feature_key");
            if (featurekey != null && featurekey.equals("source")) {

                Element featureQuals = feature.getChild(elementPrefix + "Feature_quals");
                if (featureQuals == null) {
                    continue;
                }
                List<Element> qualifiers = featureQuals.getChildren(elementPrefix + "Qualifier");
                for (Element qual : qualifiers) {
                    if (qual.getChildText(elementPrefix + "Qualifier_name").equals("db_xref")){
                        String taxonString = qual.getChildText(elementPrefix + "Qualifier_value");
                        if (taxonString!=null)
                            return taxonString.substring(6);
                    }
                }

            }
        }
        return null;
    }

    /**
     * Null without a taxon id; getTaxonId runs twice, once for the check and once to build the
     * link.
     */
    String getTaxonomyUrl() {
        if (getTaxonId()==null) {
            return null;
        }
        return baseUrl + "Taxonomy/Browser/wwwtax.cgi?id=" + getTaxonId();
    }

    protected String getOrganismHtml() {
        return "<a href=\"" + escapeHtml(getTaxonomyUrl()) + "\">" + escapeHtml(getOrganism()) + "</a>";
    }

    /**
     * Escapes the five characters that matter in HTML text and attribute values and passes all
     * others through. Null gives null, and any other object is escaped through its toString. For
     * example, a<b & c becomes a&lt;b &amp; c.
     */
    private static String escapeHtml(Object value) {
        if (value == null) {
            return null;
        }
        String text = value.toString();
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Follows a path of child tag names down an element hierarchy
     * @param element The root element to search from
     * @param tagName The slash delimited list of tagNames to follow
     * @return The found element or null if not found
     */
    public static Element findElement(Element element, String tagName) {
        // split drops trailing empty strings, so a path ending in a slash follows the same tags as
        // without it. Each step takes the first child with that name.
        String[] tags = tagName.split("/");

        Element elementChild = element;
        for(String tag : tags) {
            elementChild = elementChild.getChild(tag);
            if(elementChild == null) {
                return null;
            }
        }
        return elementChild;
    }

    /**
     * Builds HTML for four known headings. Any other heading, or a known one whose content adds
     * nothing, yields null because the builder stays empty, and toHTML then omits the whole
     * section including its heading.
     */
    private String buildCommentaryHtml(String heading, Element extra) {
        StringBuilder sb = new StringBuilder();
        // Additional Links gives one link per child commentary. A child without Other-source drops
        // the whole section by returning null.
        if("Additional Links".equals(heading)) {
            Element comment = extra.getChild("Gene-commentary_comment");
            if(comment == null) {
                return null;
            }
            List<Element> sources = comment.getChildren("Gene-commentary");

            for(Element tagSource : sources) {
                Element otherSource = findElement(tagSource, "Gene-commentary_source/Other-source");
                if(otherSource != null) {
                    String anchor = otherSource.getChildText("Other-source_anchor");
                    // The link text falls back from the anchor to the source database name, and
                    // then to the URL itself.
                    if(anchor == null) {
                        Element src = findElement(otherSource, "Other-source_src/Dbtag/Dbtag_db");
                        if(src != null) {
                            anchor = src.getText();
                        } else {
                            anchor = otherSource.getChildText("Other-source_url");
                        }
                    }

                    sb.append("<a href=\"" + escapeHtml(otherSource.getChildText("Other-source_url")) + "\">" + escapeHtml(anchor) + "</a><br>");
                } else {
                    return null;
                }
            }
        } else
        if("Related Sequences".equals(heading)) {
            Element commentary = extra.getChild("Gene-commentary_products");
            if(commentary == null) {
                return null;
            }
            List<Element> eachCommentary = commentary.getChildren("Gene-commentary");
            sb.append("<table border=\"0\"><tr><th align=\"left\" colspan=\"2\">Nucleotide</th><th align=\"left\">Protein</th></tr>");
            List<Element> commentaryWithoutProduct = new ArrayList<Element>();
            for(Element eachComment : eachCommentary) {
                String product_heading = eachComment.getChildText("Gene-commentary_heading");
                if(product_heading == null) {
                    commentaryWithoutProduct.add(eachComment);
                    continue;
                }
                sb.append("<tr>");
                sb.append("<td>" + escapeHtml(product_heading) + "</td>");
                String accessionVersion = eachComment.getChildText("Gene-commentary_accession") + "." + eachComment.getChildText("Gene-commentary_version");
                Element sourceDb = findElement(eachComment, "Gene-commentary_source/Other-source/Other-source_src/Dbtag/Dbtag_db");
                // The link database defaults to Nucleotide when no source Dbtag is given, and is
                // lowercased in the URL.
                String db = "Nucleotide";
                if(sourceDb != null) {
                    db = sourceDb.getText();
                }
                Element genbankGid = findElement(eachComment, "Gene-commentary_source/Other-source/Other-source_src/Dbtag/Dbtag_tag/Object-id/Object-id_id");
                String gid = null;
                if(genbankGid != null) {
                    gid = genbankGid.getText();
                }
                // A single interval gives a one-based range, so from 9 and to 20 become 10..20,
                // and a minus strand adds complement. The gid falls back to the interval's
                // Seq-id_gi when the source has none.
                Element descList = findElement(eachComment, "Gene-commentary_seqs/Seq-loc/Seq-loc_int/Seq-interval");
                int from = -1;
                int to = -1;
                boolean complement = false;
                if(descList != null) {
                    from = Integer.parseInt(descList.getChildText("Seq-interval_from")) + 1;
                    to = Integer.parseInt(descList.getChildText("Seq-interval_to")) + 1;
                    if(gid == null) {
                        Element altGid = findElement(descList, "Seq-interval_id/Seq-id/Seq-id_gi");
                        if(altGid != null) {
                            gid = altGid.getText();
                        }
                    }
                    Element complementGuffer = findElement(descList, "Seq-interval_strand/Na-strand");
                    if(complementGuffer != null) {
                        if("minus".equals(complementGuffer.getAttributeValue("value"))) {
                            complement = true;
                        }
                    }
                }

                sb.append("<td><a href=\"" + baseUrl + "entrez/viewer.fcgi?db=" + escapeHtml(db.toLowerCase()) + "&dopt=GenBank&val=" + escapeHtml(gid) + (descList != null ? "&from=" + from + "&to=" + to : "") + "\">");
                sb.append(escapeHtml(accessionVersion));
                sb.append("</a>");
                if(descList != null) {                    
                    sb.append(" (" + from + ".." + to + (complement ? ", complement" : "") + ")    ");
                }
                sb.append("</td>");

                // The protein cell uses the commentary text when present, else a link built from
                // the product's source, else N/A.
                String proteinAccessHtml = "N/A";
                Element proteinText = findElement(eachComment, "Gene-commentary_products/Gene-commentary/Gene-commentary_text");
                Element proteinDescription = findElement(eachComment, "Gene-commentary_products/Gene-commentary/Gene-commentary_source");
                if(proteinText != null) {
                    proteinAccessHtml = escapeHtml(proteinText.getText());
                } else if (proteinDescription != null) {
                    // The trailing slash is dropped by split, so this finds the first
                    // Gene-commentary under the products.
                    Element proteinEcoCycCommentary = findElement(eachComment, "Gene-commentary_products/Gene-commentary/");
                    String proteinAccessionVersion = proteinEcoCycCommentary.getChildText("Gene-commentary_accession") + "." + proteinEcoCycCommentary.getChildText("Gene-commentary_version");
                    Element proteinSourceDb = findElement(proteinDescription, "Other-source/Other-source_src/Dbtag/Dbtag_db");
                    String proteinDb = "Protein";
                    if(proteinSourceDb != null) {
                        proteinDb = proteinSourceDb.getText();
                    }
                    Element proteinGenbankGid = findElement(proteinDescription, "Other-source/Other-source_src/Dbtag/Dbtag_tag/Object-id/Object-id_id");
                    String proteinGid = null;
                    if(proteinGenbankGid != null) {
                        proteinGid = proteinGenbankGid.getText();
                    }

                    proteinAccessHtml = "<a href=\"" + baseUrl + "portal/query.fcgi?p$site=entrez&dopt=GenPept&cmd=Retrieve&db=" + escapeHtml(proteinDb) + "&list_uids=" + escapeHtml(proteinGid) + "\">" + escapeHtml(proteinAccessionVersion) + "</a>";                                        
                }
                sb.append("<td>" + proteinAccessHtml + "</td>");
                sb.append("</tr>");
            }
            sb.append("</table>");
            // Second table, for products without a heading. Each needs its own product commentary
            // or it is skipped, and the GenPept link appears only when a numeric id is found.
            if(commentaryWithoutProduct.size() > 0) {
                sb.append("<table border=\"0\"><tr><th align=\"left\">Protein Accession&nbsp;&nbsp;&nbsp;&nbsp;</th><th align=\"left\">Links</th></tr>");
                for(Element eachCommentaryWithoutProduct : commentaryWithoutProduct) {
                    Element extraXml = findElement(eachCommentaryWithoutProduct, "Gene-commentary_products/Gene-commentary");
                    if(extraXml == null) {
                        continue;
                    }
                    String accession = extraXml.getChildText("Gene-commentary_accession");
                    String version = extraXml.getChildText("Gene-commentary_version");
                    // The version is appended only when present, so accession X with no version
                    // shows as X.
                    String accessionVersion = accession + (version != null ? "." + version : "");
                    sb.append("<tr>");
                    sb.append("<td>" + escapeHtml(accessionVersion) + "</td>");
                    Element proteinGid = findElement(extraXml, "Gene-commentary_source/Other-source/Other-source_src/Dbtag/Dbtag_tag/Object-id/Object-id_id");
                    String proteinLinkHtml = (proteinGid != null) ? "<a href=\"" + baseUrl + "portal/query.fcgi?p$site=entrez&dopt=GenPept&cmd=Retrieve&db=protein&list_uids=" + escapeHtml(proteinGid.getText()) + "\">GenPept</a>" : "&nbsp;";
                    sb.append("<td>" + proteinLinkHtml + "</td>");
                    sb.append("</tr>");
                }
                sb.append("</table>");
            }
        } else
            if("Interactions".equals(heading)) {
                Element comment = extra.getChild("Gene-commentary_comment");
                if(comment != null) {
                    sb.append("<table border=\"0\"\"><tr><th align=\"left\">Product&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</th><th align=\"left\">Interactant&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</th><th align=\"left\">Other Gene&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</th><th align=\"left\">Complex&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</th><th align=\"left\">Source&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</th><th align=\"left\">Pubs&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</th></tr>");

                    List<Element> interactions = comment.getChildren("Gene-commentary");
                    for(int i = 0; i < interactions.size(); i++) {
                        Element interaction = interactions.get(i);
                        String[] splitrow = buildInteractionRow(interaction);
                        String bgcolor = (i%2 == 0) ? "bgcolor=\"f8f8f8\"" : "";
                        sb.append("<tr><td colspan=\"6\" " + bgcolor + ">" + splitrow[0] + "</td></tr>");
                        //handles the table row
                        sb.append("<tr><td " + bgcolor + ">" + splitrow[1] + "</td><td " + bgcolor + ">" + splitrow[2] + "</td><td " + bgcolor + ">" + splitrow[3] + "</td><td " + bgcolor + ">" + splitrow[4] + "</td><td " + bgcolor + ">"
                                +  splitrow[5] + "</td><td " + bgcolor + ">" + splitrow[6] + "</td></tr>");
                    }
                    sb.append("</table>");
                }
            } else
                    if("HIV-1 protein interactions".equals(heading)) {
                        Element comment = extra.getChild("Gene-commentary_comment");
                        if(comment != null) {
                            sb.append("<table border=\"0\"\"><tr><th align=\"left\">Protein&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</th><th align=\"left\">Interaction&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</th><th align=\"left\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</th></tr>");

                            List<Element> interactions = comment.getChildren("Gene-commentary");
                            for(int i = 0; i < interactions.size(); i++) {
                                String bgcolor = (i%2 == 0) ? " bgcolor=\"f8f8f8\"" : "";
                                Element interaction = interactions.get(i);
                                String comment_text = interaction.getChildText("Gene-commentary_text");

                                Element pubs = interaction.getChild("Gene-commentary_refs");
                                List<String> gids = new ArrayList<String>();
                                if(pubs != null) {
                                    List<Element> pids = pubs.getChildren("Pub");
                                    for(Element pid : pids) {
                                        Element pmid = findElement(pid, "Pub_pmid/PubMedId");
                                        if(pmid != null) {
                                            gids.add(pmid.getText());
                                        }
                                    }
                                }
                                String linkOutId = "";
                                // With PubMed ids 1 and 2, the list_uids value becomes 1,2; with
                                // no ids the cell stays empty.
                                if(gids.size() > 0) {
                                    StringBuilder linkOut = new StringBuilder(baseUrl + "portal/query.fcgi?p$site=entrez&db=PubMed&cmd=Retrieve&list_uids=");
                                    for(int j = 0; j < gids.size(); j++) {
                                        linkOut.append((j != 0 ? "," : "") + escapeHtml(gids.get(j)));
                                    }
                                    linkOutId = "<a href=\"" + linkOut.toString() + "\">PubMed</a>";
                                }


                                // The interactant link needs both a GeneID id and a Protein anchor
                                // among the sources; if either is missing, the cell is left blank.
                                Element interactantEl = findElement(interaction, "Gene-commentary_comment/Gene-commentary/Gene-commentary_source");
                                String interactantHtml = null;
                                if(interactantEl != null) {
                                    String locusName = null;
                                    String gidString = null;
                                    List<Element> interactants = interactantEl.getChildren("Other-source");
                                    for(Element other : interactants) {
                                        Element sourceDb = findElement(other, "Other-source_src/Dbtag/Dbtag_db");

                                        if(sourceDb != null && "GeneID".equals(sourceDb.getText())) {
                                            Element gid = findElement(other, "Other-source_src/Dbtag/Dbtag_tag/Object-id/Object-id_id");

                                            if(gid != null) {
                                                gidString = gid.getText();
                                            }
                                        } else if(sourceDb != null && "Protein".equals(sourceDb.getText())) {
                                            locusName = other.getChildText("Other-source_anchor");
                                        }
                                    }

                                    if(locusName != null && gidString != null) {
                                        interactantHtml = "<a href=\"" + baseUrl + "sites/entrez?db=gene&cmd=Retrieve&dopt=full_report&list_uids=" + escapeHtml(gidString) + "\">" + escapeHtml(locusName) + "</a>";
                                    }

                                }

                                sb.append("<tr><td" + bgcolor + ">" + (i+1) + ".&nbsp;" + (interactantHtml != null ? interactantHtml : "") + "</td><td" + bgcolor + ">"
                                        + (comment_text != null ? escapeHtml(comment_text) : "") + "</td><td" + bgcolor + ">" + linkOutId + "</td></tr>");
                            }
                            sb.append("</table>");
                        }
                    }

        // An empty builder means nothing was produced, reported as null so that the caller skips
        // the heading too.
        if(sb.length() > 0) {
            return sb.toString();
        }
        return null;
    }

    /**
     * Returns seven cells for one interaction commentary, each defaulting to &nbsp;. The source
     * cell comes from the first rule that applies: a string object id on the interaction's own
     * Dbtag, then its numeric id with the db name, then a numeric id on a later child commentary.
     * Product, interactant and other gene come from the child commentaries under
     * Gene-commentary_comment.
     */
    public static String[] buildInteractionRow(Element interaction) {
        String comment_text = interaction.getChildText("Gene-commentary_text");
        // The text cell is escaped, with a blank placeholder when there is no text.
        comment_text = (comment_text == null) ? "&nbsp;" : escapeHtml(comment_text);

        Element pubmedId = findElement(interaction, "Gene-commentary_refs/Pub/Pub_pmid/PubMedId");
        
        String product = "&nbsp;";
        String interactant = "&nbsp;";
        String otherGene = "&nbsp;";
        String complex = "&nbsp;";
        String source = "&nbsp;";
        String pubmed = "&nbsp;";
        if(pubmedId != null) {
            pubmed = "<a href=\"" + baseUrl + "portal/query.fcgi?p$site=entrez&db=PubMed&cmd=Retrieve&list_uids=" + escapeHtml(pubmedId.getText()) + "\">PubMed</a>";
        }

        Element sourceEl = findElement(interaction, "Gene-commentary_source/Other-source");
        Element gid = findElement(sourceEl, "Other-source_src/Dbtag/Dbtag_tag/Object-id/Object-id_id");
        Element dbTag = findElement(sourceEl, "Other-source_src/Dbtag/Dbtag_db");
        boolean sourceHandled = false;

        if(sourceEl != null && !sourceHandled) {
            Element tempDbTag = findElement(sourceEl, "Other-source_src/Dbtag");
            String tempDb = tempDbTag.getChildText("Dbtag_db");
            Element objectIdEl = findElement(tempDbTag, "Dbtag_tag/Object-id/Object-id_str");

            String sourceId = null;
            if(objectIdEl != null) {
                sourceId = objectIdEl.getText();
            }
            
            String query = sourceEl.getChildText("Other-source_anchor");
            // Without an anchor, the link text is the db name and the string id joined by a colon.
            query = query == null ? tempDb + ":" + sourceId : query;
            if(tempDb != null && sourceId != null) {
                sourceHandled = true;
                source = buildLinkHtml(tempDb, sourceId, query);
            }
        }


        if(gid != null) {
            String query = sourceEl.getChildText("Other-source_anchor");

            if (!sourceHandled) {
               sourceHandled = true;
                if(dbTag != null && gid != null) {
                    String dbText = dbTag.getText();
                    String gidText = gid.getText();
                    query = (query != null) ? query : dbText + ":" + gidText;
                    source = buildLinkHtml(dbText, gidText, query);
                }
            }
        }

        Element commentaryEl = interaction.getChild("Gene-commentary_comment");
        List<Element> interactionComment = Collections.emptyList();
        if (commentaryEl != null) {
            interactionComment = commentaryEl.getChildren("Gene-commentary");
        }

        for(int i = 0; i < interactionComment.size(); i++) {
            Element comment = interactionComment.get(i);

            // With two or more child commentaries, the first supplies the product label from its
            // anchor. With only one child, that child is read as a source of interactant data
            // instead.
            if(i == 0 && interactionComment.size() > 1 && product.equals("&nbsp;")) {
                Element locusGroup = findElement(comment, "Gene-commentary_source/Other-source/Other-source_anchor");

                if(locusGroup != null) {
                    product = escapeHtml(locusGroup.getText());
                }
            } else {
                Element comment_source = findElement(comment, "Gene-commentary_source/Other-source/Other-source_src/Dbtag");
                if(!sourceHandled && comment_source != null) {
                    String dbName = comment_source.getChildText("Dbtag_db");
                    Element commGid = findElement(comment_source, "Dbtag_tag/Object-id/Object-id_id");
                    if(commGid != null) {
                        sourceHandled = true;
                        source = buildLinkHtml(dbName, commGid.getText(), dbName);
                    }
                }
                Element otherElement = findElement(comment, "Gene-commentary_source");
                if(otherElement != null) {
                    List<Element> otherElementList = otherElement.getChildren("Other-source");
                    for(int j = 0; j < otherElementList.size(); j++) {
                        Element otherEl = otherElementList.get(j);
                        // Within one child, when there are several sources, the first becomes the
                        // other-gene link and the second the interactant. A single source becomes
                        // the interactant. Sources after the second are ignored, and a later child
                        // overwrites values set by an earlier one.
                        if(j == 0 && otherElementList.size() > 1) {
                            Element dbSrc = findElement(otherEl, "Other-source_src/Dbtag/Dbtag_db");
                            Element gidSrc = findElement(otherEl, "Other-source_src/Dbtag/Dbtag_tag/Object-id/Object-id_id");
                            if(gidSrc != null && dbSrc != null) {
                                otherGene = buildLinkHtml(dbSrc.getText(), gidSrc.getText(), otherEl.getChildText("Other-source_anchor"));
                            }
                        } else
                        if(j == 0 || j == 1){
                            Element gidSrc = findElement(otherEl, "Other-source_src/Dbtag/Dbtag_tag/Object-id/Object-id_id");
                            Element dbSrc = findElement(otherEl, "Other-source_src/Dbtag/Dbtag_db");
                            String query = otherEl.getChildText("Other-source_anchor");
                            if(dbSrc != null && gidSrc != null) {
                            	if (query==null)
                            		query = dbSrc.getText() + ":" + gidSrc.getText();
                                interactant = buildLinkHtml(dbSrc.getText(), gidSrc.getText(), query);
                            } else {
                                interactant = (query != null) ? escapeHtml(query) : "";
                            }
                        }
                    }
                }
            }
        }

        //fall back to db:id as the product label
        if(gid != null && sourceHandled && product.equals("&nbsp;")) {
            product = escapeHtml(dbTag.getText() + ":" + gid.getText()) ;
        }

        // The order is fixed, and the Interactions table relies on it: text, product, interactant,
        // other gene, complex, source, pubmed. Complex is always "&nbsp;".
        return new String[] {comment_text, product, interactant, otherGene, complex, source, pubmed};
    }


    /**
     * Maps a database name to a link pattern, putting the escaped id in the URL and the escaped
     * query as the link text; the name match is case sensitive. An unknown name fails the assert
     * when assertions are enabled, and otherwise returns the plain escaped db:id text.
     */
    public static String buildLinkHtml(String dbName, String gid, String query) {
        gid = escapeHtml(gid);
        query = escapeHtml(query);
        if("Protein".equals(dbName)) {
            return "<a href=\"" + baseUrl + "portal/query.fcgi?p$site=entrez&dopt=GenPept&cmd=Retrieve&db=protein&list_uids=" + gid+ "\">" + query + "</a>";
        } else
        if("GeneID".equals(dbName)) {
            return "<a href=\"" + baseUrl + "sites/entrez?db=gene&cmd=Retrieve&dopt=full_report&list_uids=" + gid + "\">" + query + "</a>";
        } else
        if("BioGRID".equals(dbName)) {
            return "<a href=\"http://www.thebiogrid.org/SearchResults/summary/" + gid + "\">" + query + "</a>";
        } else
        if("HPRD".equals(dbName)) {
            return "<a href=\"" + baseUrl + "entrez/utils/fref.fcgi?http://www.hprd.org/protein/" +gid + "\">" + query + "</a>";
        } else
        if("Nucleotide".equals(dbName)) {
            return "<a href=\"" + baseUrl + "entrez/viewer.fcgi?db=Nucleotide&dopt=GenBank&val=" + gid + "\">" + query + "</a>";
        } else
        if("BIND".equals(dbName)) {
            return "<a href=\"" + baseUrl + "entrez/utils/fref.fcgi?http://bind.ca/Action?idsearch=" + gid + "\">" + query + "</a>";
        }
        else if("EcoCyc".equals(dbName))  {
            return "<a href=\"http://ecocyc.org/ECOLI/NEW-IMAGE?type=GENE&object=" + gid + "\">" + query + "</a>";
        }
        
        else {

            assert false:"Unknown database type: " + dbName;
            return escapeHtml(dbName) + ":" + gid;
        }
    }

    /**
     * Stored as overrideName, which getName returns first. toXML saves it only in the wrapper
     * form, written when both trees exist.
     */
    @Override
    public void setName(String name) {
        this.overrideName = name;
    }

    /**
     * A raw Comparator, so compare casts both arguments; every element of the sorted list must be
     * a GeneReference.
     */
    static class ReferenceComparator implements Comparator {
            //sorts the references by heading, descending, with missing headings first
            public int compareDescriptions(GeneReference o, GeneReference o1) {
                String heading = o.getHeading();
                String heading1 = o1.getHeading();
                if (heading != null && heading1 != null){
                  // Arguments are swapped to get descending order: for headings A and B, comparing
                  // A with B returns "B".compareTo("A"), which is positive, so B sorts first.
                  return heading1.compareTo(heading);
                } else if (heading == null && heading1 == null){
                    return 0;
                } else {
                  return (heading == null) ? -1 : 1;
                }
            }

        @Override
        public int compare(Object o, Object o1) {
            return compareDescriptions((GeneReference)o, (GeneReference)o1);
        }

    }
}
