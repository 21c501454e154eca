/*
 * Represents an Entrez gene record as a Geneious nucleotide sequence document, built from a bare
 * Entrezgene element, a bare GBSeq element, or a geneDocument wrapper holding either or both.
 * fromXML routes each form. Entrezgene content goes through parseEntrezgene, which fills the name,
 * accession, dates, taxonomy, summary and a list of GeneCommentary locations. GBSeq content goes
 * to the superclass, which owns rootElement and the sequence, and most getters return empty or
 * null values when rootElement is not a GBSeq element. toXML writes the same three forms back, and
 * toHTML renders the stored Entrezgene element plus superclass organism data as an HTML report,
 * using buildCommentaryHtml, buildCommentaryRow and buildDatabaseLink for its commentary sections.
 */
package com.nordedex.plugins.ncbi;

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

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import unnamed.DebugLog;

/**
 * NucleotideGeneDocument is used to represent Entrez genes in Geneious.
 */
public class NucleotideGeneDocument extends AbstractGenbankDocument implements NucleotideSequenceDocument {

    /**
     * Field whose value getFieldValue takes from genome, the value attribute of BioSource_genome;
     * getDisplayableFields appends it after the superclass fields.
     */
    static final DocumentField geneticSourceField = DocumentField.createStringField("Genetic Source", "The Source of the Genetic material", "GeneticSource");
    /**
     * Field whose value getFieldValue takes from taxId, which is read from the Org-ref Dbtag whose
     * Dbtag_db is taxon; it is appended to the displayable fields right after geneticSourceField.
     */
    static final DocumentField taxaIdField = DocumentField.createStringField("Taxa ID", "The Identification number of the Taxa", "TaxID", false, false);

    static final DocumentField otherAliasesField = DocumentField.createStringField("Other Aliases", "Other Names that this gene is known by", "OtherAliases");
    /**
     * Display name taken from Gene-ref_locus, else the Gene-track_geneid text, else the first
     * synonym; once parseEntrezgene gets past its four early returns, it either sets this or
     * throws.
     */
    private String geneLocus;
    /**
     * Set through setName or from an overrideName child; getName prefers it over locusTag, and
     * toXML writes it only inside the geneDocument wrapper.
     */
    private String overrideName;
    /**
     * Text of Gene-track_geneid; getAccession substitutes "0" when it is null, and the URN is
     * built from that result.
     */
    private String accession;
    /**
     * Set by parseEntrezgene when Gene-track_status carries value="discontinued"; toHTML then
     * appends a marker to the heading.
     */
    private boolean discontinued = false;
    /**
     * Holds HTML-ready text: either the escaped Entrezgene_summary or, for a superseded record, a
     * prebuilt notice linking to the replacing gene, so toHTML appends it without escaping it
     * again.
     */
    private String summary;
    private String genome;
    private String taxId;
    private String locusTag;
    private String description;
    /**
     * Falls back to the current time when the create date cannot be read; updateDate falls back to
     * null instead, and getModifiedDate then reports the current time.
     */
    private Date creationDate;
    private Date updateDate;
    /**
     * One GeneCommentary per Entrezgene_locus entry that parsed fully, in document order until
     * toHTML sorts the list in place by type.
     */
    List<GeneCommentary> geneReferences;
    /**
     * The Entrezgene element last given to parseEntrezgene, kept so toXML can write it back and
     * toHTML can read sections that are not copied into fields.
     */
    Element entrezgeneElement;

    /**
     * Same Gene-track_geneid text as accession, but left null rather than "0" when absent; toHTML
     * uses it for the GeneID heading and the report link.
     */
    private String entrezGeneId;

    /**
     * Accepts three root names: a bare Entrezgene, a bare GBSeq handed to the superclass, or a
     * geneDocument wrapper, which must hold at least one of the two or IllegalArgumentException is
     * thrown. Any other root name skips straight to the field restore. Additional fields are kept
     * in two parallel children: additionalFieldValues holds each serialized DocumentField, and
     * fields holds the values keyed by field code, so each field finds its value through getCode.
     */
    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        // Works on a copy, so storing its children and removing the fields elements below leave
        // the caller's element untouched.
        element = (Element)element.clone();
        if(element.getName().equals("Entrezgene")) {
                //initialise the AbstractGenbankDocument variables for no GBSeq document
                xmlPrefix = "GB_XMLType";
                parseEntrezgene(element);

        } else if(element.getName().equals("GBSeq")) {
            super.fromXML(element);
        } else if(element.getName().equals("geneDocument")) {
            //check for embedded Entrezgene and/or GBSeq documents.
            boolean containedEntrezgeneOrGbSeq = false;
            if(element.getChild("Entrezgene") != null) {
                parseEntrezgene(element.getChild("Entrezgene"));
                containedEntrezgeneOrGbSeq = true;
            }
            // When the wrapper holds both children, parseEntrezgene runs first and the superclass
            // parse second: superclass state comes from GBSeq, while the gene fields come from
            // Entrezgene.
            if(element.getChild("GBSeq") != null) {
                super.fromXML(element.getChild("GBSeq"));
                containedEntrezgeneOrGbSeq = true;
            } else {
                //initialise the AbstractGenbankDocument variables for no GBSeq document
                xmlPrefix = "GB_XMLType";
            }

            if(!containedEntrezgeneOrGbSeq) {
                throw new IllegalArgumentException("geneDocument contained neither Entrezgene nor GBSeq child. Full text: " + StringUtilities.formatElement(element));
            }
            // An overrideName child replaces the stored name; when it is absent, any name set
            // earlier is kept.
            String newName = element.getChildText("overrideName");
            if(newName != null) {
                overrideName = newName;
            }

        }

        //restore the additional field values
        final Element fieldsElement = element.getChild("fields");
        // Example: a field with code "x" serialized under additionalFieldValues, together with a
        // fields map {x=5}, gives the entry field→5; a field whose code has no entry in the map is
        // stored with null.
        if (fieldsElement != null) {
            Map<String, Object> map = new HashMap<String, Object>();
            XMLSerializer.fieldsFromElement(fieldsElement, map);
            for (Object o : element.getChild("additionalFieldValues").getChildren()) {
                Element e = (Element)o;
                DocumentField field = (DocumentField)XMLSerializer.classFromXML(e);
                additionalFields.put(field, map.get(field.getCode()));
            }
            // Removed after reading, so in the bare Entrezgene case the copy kept as
            // entrezgeneElement no longer contains them.
            element.removeChild("fields");
            element.removeChild("additionalFieldValues");
        }        
    }

    /**
     * Accession of the first parsed locus commentary, or null when there is none; which one is
     * first depends on whether toHTML has already sorted the list.
     */
    public String getFirstAccession() {
        if(geneReferences != null && geneReferences.size() > 0) {
            return geneReferences.get(0).getAccession();
        }

        return null;
    }


    /**
     * Start of the first commentary's location as GeneCommentary reports it (the bounds were
     * shifted up by one when parsed), or -1 when no commentary was parsed; getFirstIntervalEnd
     * mirrors this for the end.
     */
    public int getFirstIntervalStart() {
        if(geneReferences != null && geneReferences.size() > 0) {
            return geneReferences.get(0).getStart();
        }

        return -1;
    }

    public int getFirstIntervalEnd() {
        if(geneReferences != null && geneReferences.size() > 0) {
            return geneReferences.get(0).getEnd();
        }

        return -1;
    }

    /**
     * @return the first referenced entry; may be null
     */
    @Nullable public GeneCommentary getFirstReference() {
        return geneReferences != null && geneReferences.size() > 0 ? geneReferences.get(0) : null;
    }

    /**
     * Residues come only from a GBSeq root, so a document built from Entrezgene alone has an empty
     * sequence; getSequenceString applies the same check.
     */
    @Override
    protected CharSequence getSequenceCharacters() {
        return rootElement != null && rootElement.getName().equals("GBSeq") ? super.getSequenceCharacters() : "";
    }

    @Override
    public String getSequenceString() {
        return rootElement != null && rootElement.getName().equals("GBSeq") ? super.getSequenceString() : "";
    }

    /**
     * Returns an empty list when no root element was parsed, instead of asking the superclass.
     */
    @Override
    public List<SequenceAnnotation> getSequenceAnnotations() {
        return rootElement == null ? new ArrayList<SequenceAnnotation>() : super.getSequenceAnnotations();
    }

    /**
     * Starts at Version6_0 and raises the result to the highest version required by the superclass
     * and by each additional field and each of its values.
     */
    @Override
    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType usage) {
        Geneious.MajorVersion result = Geneious.MajorVersion.Version6_0;
        result = Geneious.MajorVersion.max(result, super.getVersionSupport(usage));

        if(!additionalFields.isEmpty()) {
            for(Map.Entry<DocumentField, Object> entry : additionalFields.entrySet()) {
                result = Geneious.MajorVersion.max(result, XMLSerializer.getVersionSupport(usage, entry.getKey()));
                result = Geneious.MajorVersion.max(result, XMLSerializer.getVersionSupport(usage, entry.getValue()));
            }
        }

        return result;
    }

    /**
     * Produces one of three outputs: a geneDocument wrapper when both GBSeq and Entrezgene are
     * held, the superclass GBSeq element when only a root element exists, or the stored Entrezgene
     * element when only that exists; null when neither exists. overrideName and additional fields
     * are written only in the wrapper form.
     */
    @Override
    public Element toXML(Geneious.MajorVersion userMajorVersion, ProgressListener progressListener) {

        //When both GBSeq and Entrezgene data are present, wrap them in a "geneDocument" element
        if(rootElement != null && rootElement.getName().equals("GBSeq") && entrezgeneElement != null) {
            Document document = new Document();
            final Element element = new Element("geneDocument");
            document.setRootElement(element);
            List<Element> elementsToAdd = new ArrayList<Element>();
            // Content is copied with cloneContent into fresh elements because JDOM refuses to add
            // an element that already has a parent; this also leaves the superclass output and
            // entrezgeneElement where they are.
            Element gbseq = new Element("GBSeq").addContent(super.toXML(userMajorVersion, progressListener).cloneContent());
            Element entrezgene = new Element("Entrezgene").addContent(entrezgeneElement.cloneContent());
            if(overrideName != null) {
                elementsToAdd.add(new Element("overrideName").setText(overrideName));
            }
            if(!additionalFields.isEmpty()) {
                // the fields are serialized separately and their values are stored keyed by field code
                Map<String, Object> intermediateFieldValuesMap = new HashMap<String, Object>();
                Element fieldValuesElement = new Element("additionalFieldValues");
                for(DocumentField field : additionalFields.keySet()) {
                    fieldValuesElement.addContent(XMLSerializer.classToXML(userMajorVersion, "field", field, ProgressListener.EMPTY));
                    intermediateFieldValuesMap.put(field.getCode(), additionalFields.get(field));
                }
                // additionalFieldValues and fields are added only as a pair, and only when a
                // fields element was produced, matching fromXML, which reads both whenever fields
                // exists.
                Element field = XMLSerializer.fieldValuesToElement(userMajorVersion, "fields", intermediateFieldValuesMap, false);
                if(field != null) {
                    elementsToAdd.add(fieldValuesElement);
                    elementsToAdd.add(field);
                }
            }
            // Wrapper children come in this order: overrideName, the additional field pair,
            // Entrezgene, then GBSeq. fromXML looks each child up by name, so reading back does
            // not rely on this order.
            elementsToAdd.add(entrezgene);            
            elementsToAdd.add(gbseq);
            element.addContent(elementsToAdd);
            return element;
        } else if(rootElement != null) {
            return super.toXML(userMajorVersion, progressListener);

        } else if(entrezgeneElement != null) {
            // Returns the stored element itself, not a copy.
            return entrezgeneElement;
        }
        return null;
    }

    /**
     * Fills the gene fields from one Entrezgene element. The element is stored and geneReferences
     * is reset before any check, so a record lacking Entrezgene_gene/Gene-ref or
     * Entrezgene_track-info/Gene-track ends with an empty reference list and leaves the other
     * fields as they were. Past those checks it reads names, ids, source, summary, status and
     * dates, then turns each Entrezgene_locus Gene-commentary into a GeneCommentary.
     */
    public void parseEntrezgene(Element release) {
        entrezgeneElement = release;
        geneReferences = new ArrayList<GeneCommentary>();

        Element gene = release.getChild("Entrezgene_gene");
        if(gene == null) {
            return;
        }
        Element geneRef = gene.getChild("Gene-ref");
        if(geneRef == null) {
            return;
        }
        Element trackInfo = release.getChild("Entrezgene_track-info");
        if(trackInfo == null) {
            return;
        }
        Element trackRef = trackInfo.getChild("Gene-track");
        if(trackRef == null) {
            return;
        }
        // Name fallback order is Gene-ref_locus, then the gene id, then the first Gene-ref_syn_E
        // synonym. Example: with no locus and a geneid of 42, geneLocus becomes "42"; with
        // neither, the synonym is used.
        geneLocus = geneRef.getChildText("Gene-ref_locus");
        locusTag = geneRef.getChildText("Gene-ref_locus-tag");
        // Copied before the accession and synonym fallbacks run, so a record without a locus keeps
        // a null locusTag, and getName then shows "Untitled" unless a name is overridden.
        if(locusTag == null || locusTag.isEmpty()) {
            locusTag = geneLocus;
        }

        accession = trackRef != null ? trackRef.getChildText("Gene-track_geneid") : geneRef.getChildText("Gene-ref_locus-tag");
        if(geneLocus == null && accession != null) {
            geneLocus = accession;
        }
        description =  geneRef.getChildText("Gene-ref_desc");

        if(geneLocus == null) {
            Element geneRefSyn = geneRef.getChild("Gene-ref_syn");
            if(geneRefSyn != null) {
                geneLocus = geneRefSyn.getChildText("Gene-ref_syn_E");
            }
        }
        // With no name from any source the record is rejected, and the compact XML of the element
        // is included in the message; the IOException branch only covers writing into the
        // StringWriter.
        if(geneLocus == null) {
            try {
                StringWriter stringWriter = new StringWriter();
                XMLOutputter outputter = new XMLOutputter(Format.getCompactFormat());
                outputter.output(release, stringWriter);
                throw new IllegalStateException("Couldn't get name from Xml despite trying very hard to get one. Element was as follows:\n" + stringWriter.toString());
            } catch (IOException e) {
                throw new IllegalStateException("Can't happen");
            }
        }

        // Read by path, so a missing level yields null and entrezGeneId keeps its previous value.
        Element geneId = findElement(release, "Entrezgene_track-info/Gene-track/Gene-track_geneid");
        if(geneId != null) {
            entrezGeneId = geneId.getText();
        }

        // Genome and taxon id are read only when each element on the BioSource/Org-ref/Dbtag chain
        // exists; a Dbtag whose Dbtag_db is not taxon leaves taxId unchanged.
        Element bioSourceElement = release.getChild("Entrezgene_source");
        if(bioSourceElement != null) {
            bioSourceElement = bioSourceElement.getChild("BioSource");
            if(bioSourceElement != null) {
                Element genomeElement = bioSourceElement.getChild("BioSource_genome");
                if(genomeElement != null) {
                    genome = genomeElement.getAttributeValue("value");
                }

                Element bioSourceRef = bioSourceElement.getChild("BioSource_org");
                if(bioSourceRef != null) {
                    Element orgRef = bioSourceRef.getChild("Org-ref");
                    if(orgRef != null) {
                        Element orgRefDb = orgRef.getChild("Org-ref_db");
                        if(orgRefDb != null) {
                            Element dbTag = orgRefDb.getChild("Dbtag");
                            if(dbTag != null) {
                                String db = dbTag.getChildText("Dbtag_db");
                                if(db.equals("taxon")) {
                                    Element taxIdTag = dbTag.getChild("Dbtag_tag");
                                    if(taxIdTag != null) {
                                        Element objectId = taxIdTag.getChild("Object-id");
                                        if(objectId != null) {
                                            taxId  = objectId.getChildText("Object-id_id");
                                        }
                                    }

                                }

                            }
                        }

                    }

                }

            }
        }


        // The summary is escaped here so that toHTML can append it as markup; a missing
        // Entrezgene_summary clears any earlier summary.
        Element summaryElement = release.getChild("Entrezgene_summary");
        if(summaryElement != null) {
            this.summary = summaryElement.getText() == null ? null : escapeHtml(summaryElement.getText());
        } else {
            summary = null;
        }
        // A Gene-track_status text of "1" together with a current-id replaces the summary with a
        // red notice linking to the replacing GeneID, so the notice is shown where the summary
        // would be.
        Element status = findElement(release, "Entrezgene_track-info/Gene-track/Gene-track_status");
        if(status != null && "1".equals(status.getText())) {
            Element supersedingIdElement = findElement(release, "Entrezgene_track-info/Gene-track/Gene-track_current-id/Dbtag/Dbtag_tag/Object-id/Object-id_id");
            if(supersedingIdElement != null) {
                summary = "<font color=\"red\">This record was replaced with</font> " +
                        "<a href=\"http://www.ncbi.nlm.nih.gov/sites/entrez?db=gene&cmd=Retrieve&dopt=full_report&list_uids=" + escapeHtml(supersedingIdElement.getText()) + "\">GeneID: " + escapeHtml(supersedingIdElement.getText()) + "</a>";
            }
        }

        // parseDate throws NullPointerException when any element on its path is missing; a missing
        // create date then becomes the current time, while a missing update date stays null.
        try {
            creationDate = parseDate(release, "Gene-track_create-date");
        } catch (NullPointerException e) {
            DebugLog.d("date not found!");
            creationDate = new Date();
        }
        try {
            updateDate = parseDate(release, "Gene-track_update-date");
        } catch (NullPointerException e) {
            DebugLog.d("date not found!");
            updateDate = null;
        }
        // discontinued is driven by the value attribute of Gene-track_status, which is separate
        // from the status text tested above.
        Element track = release.getChild("Entrezgene_track-info").getChild("Gene-track");
        if(track != null) {
            Element status2 = track.getChild("Gene-track_status");
            if(status2 != null && status2.getAttribute("value").getValue().equals("discontinued")) {
                discontinued = true;
            }
        }



        // Without Entrezgene_locus no locations are read, and geneReferences stays empty.
        Element locus = release.getChild("Entrezgene_locus");
        if(locus == null) {
            return;
        }

        List<Element> geneCommentaries = locus.getChildren("Gene-commentary");
        for(Element ref : geneCommentaries) {
            GeneCommentary geneCommentary = new GeneCommentary();

            // The type attribute is read twice: setTypeValue only when the type element exists,
            // and setType unconditionally. When the element is missing, the second read throws,
            // and the catch below drops the entry.
            Element type = ref.getChild("Gene-commentary_type");
            if(type != null) {
                geneCommentary.setTypeValue(type.getAttributeValue("value"));
            }

            geneCommentary.setAccession(ref.getChildText("Gene-commentary_accession"));
            String version = ref.getChildText("Gene-commentary_version");
            // A missing version is stored as -1; toHTML prints the .version suffix only for
            // versions of 0 or more.
            geneCommentary.setVersion(version != null ? Integer.parseInt(version) : -1);
            geneCommentary.setHeading(ref.getChildText("Gene-commentary_heading"));
            geneCommentary.setType(ref.getChild("Gene-commentary_type").getAttribute("value").getValue());
            try {
            StringWriter stringWriter = new StringWriter();
            XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
            try {
                outputter.output(ref, stringWriter);
            } catch (IOException e1) {
            }
            // A Seq-loc_mix holds several Seq-loc intervals, each added in order; otherwise the
            // single Seq-loc_int interval is used. Both bounds are shifted up by one, so from 0
            // and to 99 become 1 and 100.
            Element loc = ref.getChild("Gene-commentary_seqs").getChild("Seq-loc");
            Element mix = loc.getChild("Seq-loc_mix");
            if(mix != null) {
                mix = mix.getChild("Seq-loc-mix");
                List<Element> intervals = mix.getChildren("Seq-loc");
                for (Element interval1 : intervals) {
                    Element interval = interval1.getChild("Seq-loc_int").getChild("Seq-interval");
                    geneCommentary.addInterval(Integer.parseInt(interval.getChildText("Seq-interval_from")) + 1, Integer.parseInt(interval.getChildText("Seq-interval_to")) + 1);
                }
            } else {
                Element interval = loc.getChild("Seq-loc_int").getChild("Seq-interval");
                    geneCommentary.addInterval(Integer.parseInt(interval.getChildText("Seq-interval_from"))+1, Integer.parseInt(interval.getChildText("Seq-interval_to"))+1);
            }
            geneReferences.add(geneCommentary);
            } catch(NullPointerException npe) {
                //entries missing any of the expected elements are skipped
            }
        }

    }

    /**
     * Builds a Date from the Date-std under Entrezgene_track-info/Gene-track/<dateType>. Calendar
     * months are zero-based, hence the -1: year 2005, month 3, day 14 becomes Calendar month 2,
     * that is March 14. Hour and minute default to 0 when absent, while seconds and milliseconds
     * keep the values from the moment the calendar was created. If any number fails to parse, set
     * is never called and the current time is returned.
     */
    private Date parseDate(Element release, String dateType) {
        Element createDateElement = release.getChild("Entrezgene_track-info").
                getChild("Gene-track").getChild(dateType).getChild("Date").
                getChild("Date_std").getChild("Date-std");
        Calendar createDateCal = new GregorianCalendar();
        try {
            createDateCal.set(Integer.parseInt(createDateElement.getChildText("Date-std_year")),
                    Integer.parseInt(createDateElement.getChildText("Date-std_month"))-1,
                    Integer.parseInt(createDateElement.getChildText("Date-std_day")),
                    createDateElement.getChildText("Date-std_hour") != null ? Integer.parseInt(createDateElement.getChildText("Date-std_hour")) : 0,
                    createDateElement.getChildText("Date-std_minute") != null ? Integer.parseInt(createDateElement.getChildText("Date-std_minute")) : 0);

        } catch (NumberFormatException e) {
            DebugLog.d("problem parsing date: " + e.getMessage());
        }
        return createDateCal.getTime();
    }

    /**
     * Leaves the document unpopulated until fromXML is called.
     */
    public NucleotideGeneDocument() {
    }


    /**
     * Passes null and index to the superclass, then parses geneElement in any of the three forms
     * fromXML accepts; an XMLSerializationException is rethrown unchecked.
     */
    public NucleotideGeneDocument(Element geneElement, int index) {
        super(null, index);
        try {
            fromXML(geneElement);
        } catch (XMLSerializationException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public URN getURN() {
        // Uses getAccession, so every document without a parsed gene id gets the id "0" in its
        // URN.
        return new URN("sequence", "gene", getAccession());
    }

    @Override
    public Date getCreationDate() {
        // Null here only when no Entrezgene parse reached the date step, since parseEntrezgene
        // substitutes the current time itself.
        return creationDate == null ? new Date() : creationDate;
    }

    @Override
    public Date getModifiedDate() {
        return updateDate == null ? new Date() : updateDate;
    }


    public String getAccession() {
        return accession != null ? accession : "0";
    }

    @Override
    public String getName() {
        // Precedence is overrideName, then locusTag, then the literal "Untitled".
        return overrideName != null ? overrideName : locusTag == null ? "Untitled" : locusTag;
    }

    @Override
    public boolean isCircular() {
        // Reports false unless the sequence data has an explicit circular flag set.
        return getSequenceData().hasSetCircular() ? getSequenceData().isCircular() : false;
    }

    /**
     * Lookup order is accession, genetic source and taxon id from the gene data, then additional
     * fields matched by code, then the superclass, which is asked only when a GBSeq root exists.
     * Unlike getAccession, the accession field here can return null.
     */
    @Override
    public Object getFieldValue(String code) {
        if(code.equals(DocumentField.ACCESSION_FIELD.getCode())) {
            return accession;
        } else if(code.equals(geneticSourceField.getCode())) return genome;
        else if(code.equals(taxaIdField.getCode())) return taxId;
        else for(DocumentField field : additionalFields.keySet()){
            if(field.getCode().equals(code)) return additionalFields.get(field);
        }

        return rootElement != null && rootElement.getName().equals("GBSeq") ? super.getFieldValue(code) : null;
    }

    /**
     * A field that is already present keeps its position in the LinkedHashMap; only its value is
     * replaced.
     */
    void putAdditionalField(DocumentField field, Object value) {
        additionalFields.put(field, value);
    }

    /**
     * Insertion order is kept, so displayable fields and serialized entries follow the order in
     * which fields were added.
     */
    private Map<DocumentField, Object> additionalFields = new LinkedHashMap<DocumentField, Object>();

    /**
     * Copies the superclass list, drops entries named GID_FIELD or Topology, then appends the two
     * gene fields and the additional fields in insertion order.
     */
    @Override
    public List<DocumentField> getDisplayableFields() {
        final List<DocumentField> displayableFields = new ArrayList<DocumentField>(super.getDisplayableFields());
        for(int i = 0; i < displayableFields.size(); i++) {
            if(displayableFields.get(i).getName().equals("GID_FIELD") || displayableFields.get(i).getName().equals("Topology")) {
                // Stepping i back after a removal re-examines the element that shifted into slot
                // i; without it, the second of two adjacent matches would be skipped.
                displayableFields.remove(i);
                i--;
            }
        }

        displayableFields.add(geneticSourceField);
        displayableFields.add(taxaIdField);

        displayableFields.addAll(additionalFields.keySet());


        return displayableFields;
    }


    @Override
    public AdditionalSearchContent.Result[] getSearchContent() {
        // No search content is offered without a root element.
        return rootElement == null ? new AdditionalSearchContent.Result[0] : super.getSearchContent();
    }

    void setDescription(String desc) {
        this.description = desc;
    }

    /**
     * Prefixes the locus unless it equals the accession, which is the case when the name fell back
     * to the gene id. Example: locus "abcA", accession "42" and description "kinase" give "abcA:
     * kinase"; with no description, the organism field value is used instead.
     */
    @Override
    public String getDescription() {
        String prefix = geneLocus.equals(accession) ? "" : geneLocus + ": ";

        return prefix + (description == null ? getFieldValue(DocumentField.ORGANISM_FIELD.getCode()) : description);
    }

    public boolean isDiscontinued() {
        return discontinued;
    }

    /**
     * Builds the HTML report from entrezgeneElement and the parsed fields: a heading and GeneID
     * link, a label/value table, the sorted reference sequences, one section per rendered
     * commentary heading, GeneRIFs, and protein names. Calling it sorts geneReferences in place,
     * which changes what the getFirst methods return afterwards.
     */
    public String toHTML() {

        Element commentsElement = entrezgeneElement.getChild("Entrezgene_comments");


        List commentElements = null;
        if(commentsElement != null) {
            commentElements = commentsElement.getChildren( "Gene-commentary" );
        }

        StringBuilder htmlBuilder = new StringBuilder();
        // The warning is shown only when the sequence was edited and an accession value exists.
        if(getSequenceDataModified() && getFieldValue(DocumentField.ACCESSION_FIELD.getCode()) != null){
            htmlBuilder.append("<p><img src='" + IconUtilities.createIconUrl(StandardIcons.warning.getIcons().getIcon16()) +"'/>&nbsp;");
            htmlBuilder.append("<i>This is a <b>modified version</b> of " + escapeHtml(String.valueOf(getFieldValue(DocumentField.ACCESSION_FIELD.getCode()))) + "</i></p>");
        }
        htmlBuilder.append("<h1>").append(escapeHtml(geneLocus));
        // The heading suffix is the description if present, else the organism field value, else
        // nothing.
        htmlBuilder.append(description != null ? " - " + escapeHtml(description) : getFieldValue(DocumentField.ORGANISM_FIELD.getCode()) != null ? " - " + escapeHtml(String.valueOf(getFieldValue(DocumentField.ORGANISM_FIELD.getCode()))) : "");
        if(discontinued) {
            htmlBuilder.append(" <i>(discontinued)</i>");
        }
        htmlBuilder.append("</h1>");

        htmlBuilder.append("<h2>GeneID: " + escapeHtml(entrezGeneId) + "</h2>");
        htmlBuilder.append("<h3>" +
                "<a href=\"http://www.ncbi.nlm.nih.gov/sites/entrez?db=gene&cmd=Retrieve&dopt=full_report&list_uids=" + escapeHtml(entrezGeneId) + "\">View full report on NCBI website (opens browser)</a></h3>");



        htmlBuilder.append("<br>" +
                "<table style=\"width: 100%; text-align: left;\" border=\"0\" cellpadding=\"1\"" +
                " cellspacing=\"1\"><tbody>");
        final Element geneRefElement = findElement(entrezgeneElement, "Entrezgene_gene/Gene-ref");
        String gene_ref_locus = null;
        String gene_desc = null;
        String gene_locus_tag = null;
        if(geneRefElement != null) {
            gene_ref_locus = geneRefElement.getChildText("Gene-ref_locus");
            gene_desc = geneRefElement.getChildText("Gene-ref_desc");
            gene_locus_tag = geneRefElement.getChildText("Gene-ref_locus-tag");
            if(gene_ref_locus != null) {
                // Each row pairs a right-aligned bold label cell, styled by table_display_style,
                // with a value cell.
                htmlBuilder.append("<tr valign=top><td ").append(table_display_style).append("><b>Gene name</b>&nbsp;&nbsp;</td>");
                htmlBuilder.append("<td>").append(escapeHtml(gene_ref_locus)).append("</td>");
            }

            if(gene_desc != null) {
                htmlBuilder.append("<tr valign=top><td ").append(table_display_style).append("><b>Gene description</b>&nbsp;&nbsp;</td>");
                htmlBuilder.append("<td>").append(escapeHtml(gene_desc)).append("</td>");
            }

            if(gene_locus_tag != null) {
                htmlBuilder.append("<tr valign=top><td ").append(table_display_style).append("><b>Locus Tag</b>&nbsp;&nbsp;</td>");
                htmlBuilder.append("<td>").append(escapeHtml(gene_locus_tag)).append("</td>");
            }

        }
        final Element geneTypeElement = findElement(entrezgeneElement, "Entrezgene_type");
        if(geneTypeElement != null) {
            htmlBuilder.append("<tr valign=top><td ").append(table_display_style).append("><b>Gene type</b>&nbsp;&nbsp;</td>");
            htmlBuilder.append("<td>").append(escapeHtml(geneTypeElement.getAttributeValue("value"))).append("</td>");
        }
        // Only comments headed RefSeq Status add a row here; the same comments are passed to
        // buildCommentaryHtml later, which renders nothing for that heading.
        if(commentElements != null) {
            for(Object commentElement : commentElements) {
                Element commentElementCast = (Element)commentElement;

                if("RefSeq Status".equals(commentElementCast.getChildText("Gene-commentary_heading"))) {
                    htmlBuilder.append("<tr valign=top><td ").append(table_display_style).append("><b>RefSeq Status</b>&nbsp;&nbsp;</td>");
                    htmlBuilder.append("<td>").append(escapeHtml(commentElementCast.getChildText("Gene-commentary_label"))).append("</td>");
                }
            }
        }
        // Organism and lineage come from superclass GBSeq data, so these rows are skipped for
        // documents with no root element.
        if(rootElement != null) {
            htmlBuilder.append("<tr valign=top><td ").append(table_display_style).append("><b>Organism</b>&nbsp;&nbsp;</td>");
            htmlBuilder.append("<td>").append(getOrganismLink()).append("</td>");

            htmlBuilder.append("<tr valign=top><td ").append(table_display_style).append("><b>Lineage</b>&nbsp;&nbsp;</td>");
            htmlBuilder.append("<td>").append("<i>" + escapeHtml(String.valueOf(getLineage())) + "</i>").append("</td></tr>");
        }


        final Element geneSynonymsElement = findElement(entrezgeneElement, "Entrezgene_gene/Gene-ref/Gene-ref_syn");

        // Synonyms are joined with "; ", and the locus name is appended last. Example: synonyms A
        // and B with locus C give "A; B; C".
        if(geneSynonymsElement != null) {
            String synStr = "";
            for(Object synNameObj : geneSynonymsElement.getChildren("Gene-ref_syn_E")) {
                synStr += escapeHtml(((Element)synNameObj).getText()) + "; ";
            }
            if(gene_ref_locus != null) {
                synStr += escapeHtml(gene_ref_locus);
            }

            htmlBuilder.append("<tr valign=top><td ").append(table_display_style).append("><b>Also&nbsp;known&nbsp;as</b>&nbsp;&nbsp;</td>");
            htmlBuilder.append("<td>").append(synStr).append("</td>");
        }

        if(summary != null) {
            htmlBuilder.append("<tr valign=top><td ").append(table_display_style).append("><b>Document&nbsp;Summary</b>&nbsp;&nbsp;</td>");
            htmlBuilder.append("<td>").append(summary).append("</td>");

        }


        htmlBuilder.append("</table>");

        htmlBuilder.append("<br>");

        int count = 0;

        htmlBuilder.append("<h2>Reference Sequences</h2>");

        String currentSection = null;

        // Sorting puts null types first and the rest in descending order, so references of one
        // type sit together and each type heading is printed once per run.
        Collections.sort(geneReferences, new CommentaryTypeComparator());
        for (GeneCommentary reference : geneReferences) {

            // References without an accession are skipped and not counted.
            if (reference.getAccession() == null) {
                continue;
            }

            if (reference.getType() != null && !reference.getType().equals(currentSection)) {

                htmlBuilder.append("<br><b>" + escapeHtml(reference.getType()) + "</b><br>");

            }
            currentSection = reference.getType();

            htmlBuilder.append("<a href=\"http://www.ncbi.nlm.nih.gov/entrez/viewer.fcgi?db=nucleotide&val=");
            htmlBuilder.append(escapeHtml(reference.getAccession())).append("\">").append(escapeHtml(reference.getAccession()));
            htmlBuilder.append(reference.getVersion() >= 0 ? "." + reference.getVersion() : "").append("</a>");
            // Residue ranges are printed only when neither getStart nor getEnd returns -1.
            if (reference.getStart() != -1 && reference.getEnd() != -1) {
                htmlBuilder.append(", residues ");
                htmlBuilder.append(StringUtilities.humanJoin(reference.getIntervals()));
                htmlBuilder.append(".<br>");
            }

            count++;
        }
        
        // count tallies printed references only, so a list holding nothing but accession-less
        // entries still gets the empty notice.
        if(count == 0) {
            htmlBuilder.append("<i>No referenced Sequences.</i>");
        }
        
        // Commentaries with a heading become sections only when buildCommentaryHtml returns
        // markup. Those without a heading but typed generif are collected into one numbered list,
        // with each item linked to its PubMed id when present.
        if(entrezgeneElement != null && commentsElement != null) {
            List<Element> generifElements = new ArrayList<Element>();
            for(Object element : commentElements) {                
                Element elementCast = (Element)element;
                Element commentType = elementCast.getChild("Gene-commentary_type");
                String heading = elementCast.getChildText("Gene-commentary_heading");
                if(heading != null) {
                    String htmlGroup = buildCommentaryHtml(heading, elementCast);
                    if(htmlGroup != null) {
                        htmlBuilder.append("<h2>" + escapeHtml(heading) + "</h2>");
                        htmlBuilder.append(htmlGroup + "<br><br>");
                    }
                } else if(commentType != null && "generif".equals(commentType.getAttributeValue("value"))) {
                    generifElements.add(elementCast);
                }
            }
            if(generifElements.size() > 0) {
                htmlBuilder.append("<h2>GeneRIFs: Gene References Into Function</h2>");
                htmlBuilder.append("<ol>");
                for(Element generifElement : generifElements) {
                    htmlBuilder.append("<li>");
                    Element pmidElement = findElement(generifElement, "Gene-commentary_refs/Pub/Pub_pmid/PubMedId");
                    if(pmidElement != null) {
                        htmlBuilder.append("<a href=\"" + "http://www.ncbi.nlm.nih.gov/portal/query.fcgi?p$site=entrez&db=PubMed&cmd=Retrieve&list_uids=" + escapeHtml(pmidElement.getText()) + "\">");
                    }
                    htmlBuilder.append(escapeHtml(generifElement.getChildText("Gene-commentary_text")));
                    if(pmidElement != null) {
                        htmlBuilder.append("</a>");
                    }
                    htmlBuilder.append("</li>");
                }

            }
        }

        // The protein section shows Prot-ref_desc as the preferred name and each Prot-ref_name_E
        // as a further name.
        final Element proteinRef = findElement(entrezgeneElement, "Entrezgene_prot/Prot-ref");

        if(proteinRef != null) {
            htmlBuilder.append("<h2>General protein information</h2>");
            String preferredNames = proteinRef.getChildText("Prot-ref_desc");
            if(preferredNames != null) {
                htmlBuilder.append("<b>Preferred Names</b>");
                htmlBuilder.append("<ul>");
                htmlBuilder.append("<li>" + escapeHtml(preferredNames) + "</li>");
                htmlBuilder.append("</ul>");

            }
            final Element namesElement = proteinRef.getChild("Prot-ref_name");
            if(namesElement != null) {
                List nameElements = namesElement.getChildren("Prot-ref_name_E");
                htmlBuilder.append("<b>Names</b>");
                htmlBuilder.append("<ul>");
                for(Object nameElement : nameElements) {
                    htmlBuilder.append("<li>" + escapeHtml(((Element)nameElement).getText()) + "</li>");
                }
                htmlBuilder.append("</ul>");

            }
            
        }


        return htmlBuilder.toString();
    }

    /**
     * Scans the GBSeq feature table for features keyed source and returns the first db_xref
     * qualifier value with its first six characters removed; returns null when the table or such a
     * qualifier is absent. It reads rootElement directly, and toHTML reaches it through
     * getOrganismLink only when rootElement is set.
     */
    public String getTaxonId() {

        Element seqFeatureTable = rootElement.getChild(xmlPrefix +"Seq_feature-table");
        if (seqFeatureTable == null) return null;

        List seqFeatures = seqFeatureTable.getChildren(xmlPrefix + "Feature");

        for (Object seqFeature : seqFeatures) {
            Element seqFeatureElement = (Element) seqFeature;

            String featureKey = seqFeatureElement.getChildText(xmlPrefix + "Feature_key");
            if (featureKey != null && featureKey.equals("source")) {
                Element seqQuals = seqFeatureElement.getChild(xmlPrefix + "Feature_quals");
                if (seqQuals == null) {
                    continue;
                }

                List quals = seqQuals.getChildren(xmlPrefix + "Qualifier");
                for (Object qualifier1 : quals) {
                    Element qualifier = (Element) qualifier1;
                    String qualifierName = qualifier.getChildText(xmlPrefix + "Qualifier_name");


                    if (qualifierName.equals("db_xref")) {
                        final String dbxref = qualifier.getChildText(xmlPrefix + "Qualifier_value");
                        if (dbxref != null) {
                            // Example: a ten-character value returns its last four characters.
                            return dbxref.substring(6);
                        }
                    }
                }

            }

        }
        return null;
    }

    String getTaxonomyUrl() {
        // Calls getTaxonId twice, so the features are scanned a second time; returns null when no
        // taxon id is found.
        return getTaxonId() == null ? null : "http://www.ncbi.nlm.nih.gov/Taxonomy/Browser/wwwtax.cgi?id=" + getTaxonId();
    }


    protected String getOrganismLink() {
        // The link text is the superclass organism name, and the href comes from getTaxonomyUrl.
        return "<a href=\"" + escapeHtml(getTaxonomyUrl()) + "\">" + escapeHtml(String.valueOf(getOrganismName())) + "</a>";
    }

    /**
     * Given a Element and a path, split the path into fragments divided by forward slashes.
     *
     * For example
     * findElement(releaseElement "Entrezgene_gene/Gene-ref/Gene-ref_syn") will return
     * release.getChild("Entrezgene_gene").getChild("Gene-ref").getChild("Gene-ref_syn")
     *
     * returns null if any part in the chain is not found - it is up to the client to deal with null results
     * @param releaseElement the Element to search
     * @param path the slash-separated child names
     * @return the element at the end of the path, or null
     */
    public static Element findElement(Element releaseElement, String path) {
        // String.split drops trailing empty pieces, so a path ending in "/" resolves to the same
        // element as the path without it, which buildCommentaryHtml relies on.
        String[] chunks = path.split("/");
        Element currentElement = releaseElement;
        for(String chunk : chunks) {
            currentElement = currentElement.getChild(chunk);
            if(currentElement == null) {
                return null;
            }
        }
        return currentElement;
    }

    //Renders the known commentary headings as HTML; returns null when nothing was rendered.
    private String buildCommentaryHtml(String heading, Element commentary) {
        StringBuilder htmlBuilder = new StringBuilder();
        // Only four headings are rendered. For any other heading the builder stays empty and null
        // is returned, so toHTML adds no section.
        if("Additional Links".equals(heading)) {

            Element comment = commentary.getChild("Gene-commentary_comment");
            if(comment == null) {
                return null;
            }
            List comments = comment.getChildren("Gene-commentary");

            // Adds one link per nested commentary, but a single entry without Other-source
            // discards the whole section by returning null. The anchor text falls back from
            // Other-source_anchor to Dbtag_db to the URL itself.
            for(Object o : comments) {
                Element commentElement = (Element)o;
                Element otherSource = findElement(commentElement, "Gene-commentary_source/Other-source");
                if(otherSource != null) {

                    String anchorName = otherSource.getChildText("Other-source_anchor");
                    if(anchorName == null) {
                        Element db = findElement(otherSource, "Other-source_src/Dbtag/Dbtag_db");
                        if(db != null) {
                            anchorName = db.getText();
                        } else {
                            anchorName = otherSource.getChildText("Other-source_url");
                        }
                    }
                    htmlBuilder.append("<a href=\"" + escapeHtml(otherSource.getChildText("Other-source_url")) + "\">" + escapeHtml(anchorName) + "</a><br>");
                } else {
                    return null;
                }
            }

        } else if("Related Sequences".equals(heading)) {
            Element comment = commentary.getChild("Gene-commentary_products");
            if(comment == null) {
                return null;
            }
            List relatedSequences = comment.getChildren("Gene-commentary");

            htmlBuilder.append("<table border=\"0\">" +
                    "<tr>" +
                        "<th align=\"left\" colspan=\"2\">Nucleotide</th>" +
                        "<th align=\"left\">Protein</th>" +
                    "</tr>");

            // Related sequences without a heading are treated as protein-only entries and listed
            // in a second table after the nucleotide table.
            List<Element> proteinElements = new ArrayList<Element>();
            for(Object relatedSequence : relatedSequences) {
                Element relatedSequenceCast = (Element)relatedSequence;
                String desc = relatedSequenceCast.getChildText("Gene-commentary_heading");
                if(desc == null) {
                    proteinElements.add(relatedSequenceCast);
                    continue;
                }
                htmlBuilder.append("<tr>");
                htmlBuilder.append("<td>" + escapeHtml(desc) + "</td>");

                // The label is accession.version. The link database defaults to Nucleotide, and
                // its id comes from Object-id_id, else from the interval's Seq-id_gi.
                String accessionLabel = relatedSequenceCast.getChildText("Gene-commentary_accession") + "." + relatedSequenceCast.getChildText("Gene-commentary_version");
                Element database = findElement(relatedSequenceCast, "Gene-commentary_source/Other-source/Other-source_src/Dbtag/Dbtag_db");
                String db = "Nucleotide";
                if(database != null) {
                    db = database.getText();
                }
                Element dbId = findElement(relatedSequenceCast, "Gene-commentary_source/Other-source/Other-source_src/Dbtag/Dbtag_tag/Object-id/Object-id_id");

                String dbIdStr = null;
                if(dbId != null ){
                    dbIdStr = dbId.getText();
                }
                Element locElement = findElement(relatedSequenceCast, "Gene-commentary_seqs/Seq-loc/Seq-loc_int/Seq-interval");
                int from = -1;
                int to = -1;
                boolean complement = false;
                // Interval bounds are shifted up by one as in parseEntrezgene and added to the
                // link; a minus Na-strand marks the range as complement, so from 9 to 19 shows
                // "(10..20, complement)".
                if(locElement != null) {
                    from = Integer.parseInt(locElement.getChildText("Seq-interval_from")) + 1;
                    to = Integer.parseInt(locElement.getChildText("Seq-interval_to")) + 1;

                    if(dbIdStr == null) {
                        Element gi = findElement(locElement, "Seq-interval_id/Seq-id/Seq-id_gi");
                        if(gi != null) {
                            dbIdStr = gi.getText();
                        }                       
                    }

                    Element strand = findElement(locElement, "Seq-interval_strand/Na-strand");
                    complement = strand != null && "minus".equals(strand.getAttributeValue("value"));
                }
                htmlBuilder.append("<td>" +
                        "<a href=\"http://www.ncbi.nlm.nih.gov/entrez/viewer.fcgi?db=" + escapeHtml(db) + "&dopt=GenBank&val=" + escapeHtml(dbIdStr) +
                            (locElement != null ? "&from=" + from + "&to=" + to : "") + "\">");

                htmlBuilder.append(escapeHtml(accessionLabel));
                htmlBuilder.append("</a>");
                if(locElement != null) {
                    htmlBuilder.append(" (" + from + ".." + to + (complement ? ", complement" : "") + ")" + "    ");
                }
                htmlBuilder.append("</td>");

                // The protein column uses the product's text if present, else a link built from
                // the product's source, else "N/A".
                String desc1 = "N/A";
                Element text = findElement(relatedSequenceCast, "Gene-commentary_products/Gene-commentary/Gene-commentary_text");
                Element source = findElement(relatedSequenceCast, "Gene-commentary_products/Gene-commentary/Gene-commentary_source");

                if(text != null) {
                    desc1 = escapeHtml(text.getText());
                } else if(source != null) {
                    // The trailing slash adds no step, because split drops the empty last piece,
                    // so this resolves to the product Gene-commentary itself.
                    Element accession1 = findElement(relatedSequenceCast, "Gene-commentary_products/Gene-commentary/");
                    String accessionLabel2 = accession1.getChildText("Gene-commentary_accession") + "." + accession1.getChildText("Gene-commentary_version");
                    Element dbElement = findElement(source, "Other-source/Other-source_src/Dbtag/Dbtag_db");
                    String dbStr = "Protein";
                    if(dbElement != null) {
                        dbStr = dbElement.getText();
                    }
                    Element dbIdElement = findElement(source, "Other-source/Other-source_src/Dbtag/Dbtag_tag/Object-id/Object-id_id");
                    String idStr = null;
                    if(dbIdElement != null) {
                        idStr = dbIdElement.getText();
                    }
                    desc1 = "<a href=\"http://www.ncbi.nlm.nih.gov/portal/query.fcgi?p$site=entrez&dopt=GenPept&cmd=Retrieve&db=" + escapeHtml(dbStr) + "&list_uids=" + escapeHtml(idStr) +"\">"
                                + escapeHtml(accessionLabel2) + "</a>";
                }

                htmlBuilder.append("<td>" + desc1 + "</td>");
                htmlBuilder.append("</tr>");
            }

            htmlBuilder.append("</table>");

            if(proteinElements.size() > 0) {
                htmlBuilder.append("<table border=\"0\">" +
                        "<tr>" +
                            "<th align=\"left\">Protein Accession&nbsp;&nbsp;&nbsp;&nbsp;</th>" +
                            "<th align=\"left\">Links</th>" +
                        "</tr>");

                // Products without a nested Gene-commentary are skipped; the GenPept cell holds a
                // link only when an Object-id_id exists, and a non-breaking space otherwise.
                for(Element proteinElement : proteinElements) {
                    Element protein = findElement(proteinElement, "Gene-commentary_products/Gene-commentary");
                    if(protein == null) {
                        continue;
                    }
                    String accession = protein.getChildText("Gene-commentary_accession");
                    String version = protein.getChildText("Gene-commentary_version");
                    String accessionString = accession + (version != null ? "." + version : "");
                    htmlBuilder.append("<tr>");
                    htmlBuilder.append("<td>" + escapeHtml(accessionString) + "</td>");
                    Element gbProteinIdElement = findElement(protein, "Gene-commentary_source/Other-source/Other-source_src/Dbtag/Dbtag_tag/Object-id/Object-id_id");

                    String genPeptLink = "&nbsp;";
                    if(gbProteinIdElement != null) {
                        genPeptLink = "<a href=\"http://www.ncbi.nlm.nih.gov/portal/query.fcgi?p$site=entrez&dopt=GenPept&cmd=Retrieve&db=protein&list_uids=" + escapeHtml(gbProteinIdElement.getText()) + "\">GenPept</a>";
                    }

                    htmlBuilder.append("<td>" + genPeptLink + "</td>");
                    htmlBuilder.append("</tr>");
                }

                htmlBuilder.append("</table>");
            }

        } else if("Interactions".equals(heading)) {

            Element comment = commentary.getChild("Gene-commentary_comment");
            if(comment == null) {
                return null;
            }
            htmlBuilder.append("<table border=\"0\"\">" +
                    "<tr>" +
                    "<th align=\"left\">Product&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</th>" +
                    "<th align=\"left\">Interactant&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</th>" +
                    "<th align=\"left\">Other Gene&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</th>" +
                    "<th align=\"left\">Complex&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</th>" +
                    "<th align=\"left\">Source&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</th>" +
                    "<th align=\"left\">Pubs&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</th>" +
                    "</tr>");
            // Each interaction takes two rows: its text spans all six columns, then the cells come
            // from buildCommentaryRow indexes 1 to 6. Even-index interactions get a light
            // background, so 0, 2 and 4 are shaded.
            List interactions = comment.getChildren("Gene-commentary");

            for(int i = 0; i < interactions.size(); i++) {
                String[] interactionRows = buildCommentaryRow((Element)interactions.get(i));
                String previewFormatString = i % 2 == 0 ? "bgcolor=\"f8f8f8\"" : "";
                htmlBuilder.append("<tr><td colspan=\"6\" " + previewFormatString  + ">" + interactionRows[0] + "</td></tr>");
                htmlBuilder.append("<tr><td " + previewFormatString + ">" + interactionRows[1] +
                                   "</td><td " + previewFormatString + ">" + interactionRows[2] +
                                   "</td><td " + previewFormatString + ">" + interactionRows[3] +
                                   "</td><td " + previewFormatString + ">" + interactionRows[4] +
                                   "</td><td " + previewFormatString + ">" + interactionRows[5] +
                                   "</td><td " + previewFormatString + ">" + interactionRows[6] +
                                   "</td></tr>");
            }
            htmlBuilder.append("</table>");
        } else if("HIV-1 protein interactions".equals(heading)) {
            Element comment = commentary.getChild("Gene-commentary_comment");
            if(comment == null) {
                return null;
            }
            htmlBuilder.append("<table border=\"0\"\">" +
                    "<tr>" +
                    "<th align=\"left\">Protein&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</th>" +
                    "<th align=\"left\">Interaction&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</th>" +
                    "<th align=\"left\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</th>" +
                    "</tr>");
            List interactions = comment.getChildren("Gene-commentary");

            for(int i = 0; i < interactions.size(); i++) {
                String previewFormatString = i % 2 == 0 ? " bgcolor=\"f8f8f8\"" : "";
                Element comment1 = (Element)interactions.get(i);
                String interactionText = comment1.getChildText("Gene-commentary_text");
                Element cites = comment1.getChild("Gene-commentary_refs");
                // The PubMed ids of all cited Pub elements are comma-joined into one link; ids 11
                // and 22 end the query as "11,22".
                List<String> citedPubmedIds = new ArrayList<String>();
                if(cites != null) {
                    List citeElements = cites.getChildren("Pub");
                    for(Object citeElementObj : citeElements) {                        
                        Element citeElement = (Element)citeElementObj;
                        Element pmidElement = findElement(citeElement, "Pub_pmid/PubMedId");
                        if(pmidElement != null) {
                            citedPubmedIds.add(escapeHtml(pmidElement.getText()));
                        }
                    }
                }
                String pubLink = "";
                if(citedPubmedIds.size() > 0) {
                    StringBuilder buf = new StringBuilder("http://www.ncbi.nlm.nih.gov/portal/query.fcgi?p$site=entrez&db=PubMed&cmd=Retrieve&list_uids=");
                    for(int j = 0; j < citedPubmedIds.size(); j++) {
                        final String separator = j != 0 ? "," : "";
                        buf.append( (separator + citedPubmedIds.get(j))  );
                    }
                    pubLink = "<a href=\"" + buf.toString() + "\">" + "PubMed" + "</a>";
                }
                // The partner cell links the Protein anchor text to the GeneID entry and is filled
                // only when both are found among the Other-source elements; when a kind repeats,
                // the last one wins.
                Element other = findElement(comment1, "Gene-commentary_comment/Gene-commentary/Gene-commentary_source");

                String geneProteinLink = null;
                if(other != null) {
                    String protPref = null;
                    String geneID = null;
                    List otherSrcList = other.getChildren("Other-source");

                    for(Object otherSrcObj : otherSrcList) {
                        Element otherSrcElement = (Element)otherSrcObj;
                        Element db = findElement(otherSrcElement, "Other-source_src/Dbtag/Dbtag_db");
                        if(db != null && "GeneID".equals(db.getText())) {
                            Element id = findElement(otherSrcElement, "Other-source_src/Dbtag/Dbtag_tag/Object-id/Object-id_id");
                            if(id != null) {
                                geneID = id.getText();
                            }
                        } else if(db != null && "Protein".equals(db.getText())) {
                            protPref = otherSrcElement.getChildText("Other-source_anchor");
                        }
                    }
                    if(protPref != null && geneID != null) {
                        geneProteinLink = "<a href=\"http://www.ncbi.nlm.nih.gov/sites//entrez?db=gene&cmd=Retrieve&dopt=full_report&list_uids=" + escapeHtml(geneID) + "\">" + escapeHtml(protPref) + "</a>";
                    }
                }

                // Rows are numbered from 1.
                htmlBuilder.append("<tr><td"   + previewFormatString + ">" + (i+1) + ".&nbsp;" + (geneProteinLink != null ? geneProteinLink : "") +
                                   "</td><td"  + previewFormatString + ">" + (interactionText != null ? escapeHtml(interactionText) : "") +
                                   "</td><td"  + previewFormatString + ">" + pubLink +
                                   "</td></tr>");

            }
            htmlBuilder.append("</table>");
        }
        // An empty builder becomes null, which toHTML takes as the signal to skip the heading.
        return htmlBuilder.length() > 0 ? htmlBuilder.toString() : null;
    }

    /**
     * Returns seven cells in this order: text, first-column label, interactant, other gene, an
     * unused placeholder, complex/protein link, and PubMed link. Unset cells hold "&nbsp;".
     * Requires a Gene-commentary_comment child.
     */
    public static String[] buildCommentaryRow(Element commentary) {
        // escapeHtml passes null through, so a missing text becomes a non-breaking space.
        String text = escapeHtml(commentary.getChildText("Gene-commentary_text"));
        if(text == null) {
            text = "&nbsp;";
        }
        Element pmidElement = findElement(commentary, "Gene-commentary_refs/Pub/Pub_pmid/PubMedId");

        String reference = "&nbsp;";
        String interactant = "&nbsp;";
        String datebase2 = "&nbsp;";
        String datebase3 = "&nbsp;";
        String datebase1 = "&nbsp;";
        String datebase0 = "&nbsp;";
        if(pmidElement != null) {
            reference = "<a href=\"" + "http://www.ncbi.nlm.nih.gov/portal/query.fcgi?p$site=entrez&db=PubMed&cmd=Retrieve&list_uids=" + escapeHtml(pmidElement.getText()) + "\">PubMed</a>";
        }
        // protFound makes the complex/protein cell, datebase3, first-come. The commentary's own
        // Dbtag with Object-id_str is tried first, then the Object-id_id under the same source,
        // then a Dbtag with Object-id_id in a sub-commentary.
        boolean protFound = false;

        Element srcElement = findElement(commentary, "Gene-commentary_source/Other-source");
        Element dbId = findElement(srcElement, "Other-source_src/Dbtag/Dbtag_tag/Object-id/Object-id_id");
        Element db = findElement(srcElement, "Other-source_src/Dbtag/Dbtag_db");
        if(srcElement != null && !protFound) {
            final Element dbcrossRef = findElement(srcElement, "Other-source_src/Dbtag");
            String dbLabel = dbcrossRef.getChildText("Dbtag_db");
            Element dbId1 = findElement(dbcrossRef, "Dbtag_tag/Object-id/Object-id_str");
            String dbIdStr = null;
            if(dbId1 != null) {
                dbIdStr = dbId1.getText();
            }

            String label = srcElement.getChildText("Other-source_anchor");
            if(label == null) {
                // Without an anchor the label is db:id, so Dbtag_db X with id 7 gives "X:7".
                label = dbLabel + ":" + dbIdStr;
            }
            if(dbLabel != null && dbIdStr!= null) {
                protFound = true;
                datebase3 = buildDatabaseLink(dbLabel, dbIdStr, label);
            }
        }
        if(dbId != null) {
            String label = srcElement.getChildText("Other-source_anchor");
            if(!protFound) {
                protFound = true;
                if(db != null && dbId != null) {
                    String dbStr = db.getText();
                    String dbIdStr = dbId.getText();
                    if(label == null) {
                        label = dbStr + ":" + dbIdStr;
                    }
                    datebase3 = buildDatabaseLink(dbStr, dbIdStr, label);
                }
            }
        }
        // When there are several sub-commentaries, the first one supplies only the datebase1
        // anchor, and every later one may set datebase3, datebase2 and interactant, with later
        // ones overwriting earlier values. A single sub-commentary goes through the else branch.
        List subElements = commentary.getChild("Gene-commentary_comment").getChildren("Gene-commentary");
        for(int i = 0; i < subElements.size(); i++) {
            Element subElement = (Element)subElements.get(i);
            if(i == 0 && subElements.size() > 1 && datebase1.equals("&nbsp;")) {
                Element geneElement = findElement(subElement, "Gene-commentary_source/Other-source/Other-source_anchor");
                if(geneElement != null) {
                    datebase1 = escapeHtml(geneElement.getText());
                }
            } else {
                final Element dbcrossRef = findElement(subElement, "Gene-commentary_source/Other-source/Other-source_src/Dbtag");
                if(dbcrossRef != null) {
                    if(!protFound) {
                        String dbLabel = dbcrossRef.getChildText("Dbtag_db");
                        Element dbIdElement = findElement(dbcrossRef, "Dbtag_tag/Object-id/Object-id_id");
                        if(dbIdElement != null) {
                            protFound = true;
                            datebase3 = buildDatabaseLink(dbLabel, dbIdElement.getText(), dbLabel);
                        }
                    }
                }
                final Element sourceElement = findElement(subElement, "Gene-commentary_source");
                if(sourceElement != null) {
                    // Within one sub-commentary, two or more sources put the first into datebase2
                    // and the second into interactant, while a lone source fills interactant.
                    // Sources after the second are ignored.
                    final List sources = sourceElement.getChildren("Other-source");
                    for(int j = 0; j < sources.size(); j++) {
                        Element source = (Element)sources.get(j);
                        if(j == 0 && sources.size() > 1) {
                            Element dbIdElement = findElement(source, "Other-source_src/Dbtag/Dbtag_db");
                            final Element objectIdElement = findElement(source, "Other-source_src/Dbtag/Dbtag_tag/Object-id/Object-id_id");
                            if(objectIdElement != null && dbIdElement != null) {
                                datebase2 = buildDatabaseLink(dbIdElement.getText(), objectIdElement.getText(), source.getChildText("Other-source_anchor"));
                            }
                        } else if(j == 0 | j == 1) {
                            final Element dbIdElement = findElement(source, "Other-source_src/Dbtag/Dbtag_tag/Object-id/Object-id_id");
                            final Element databaseNameElement = findElement(source, "Other-source_src/Dbtag/Dbtag_db");
                            final String anchorStr = source.getChildText("Other-source_anchor");

                            // Without both a database name and an id, the interactant is the
                            // escaped anchor text, or empty when there is no anchor.
                            if(databaseNameElement == null || dbIdElement == null) {
                                interactant = anchorStr != null ? escapeHtml(anchorStr) : "";
                            } else {
                                final String aName = anchorStr == null ? databaseNameElement.getText() + ":" + dbIdElement.getText() : anchorStr;
                                interactant = buildDatabaseLink(databaseNameElement.getText(), dbIdElement.getText(), aName);
                            }

                        }
                    }

                } 



            }
        }
        // When datebase1 is still unset, it falls back to db:id from the commentary's own source.
        if(dbId != null && protFound) {
            if(datebase1.equals("&nbsp;")) {
                datebase1 = escapeHtml(db.getText() + ":" + dbId.getText());                
            }
        }

        return new String[] {text, datebase1, interactant, datebase2, datebase0, datebase3, reference};
    }

    /**
     * Maps a known database name, matched exactly and case-sensitively, to a link around the
     * escaped label. For an unknown name the assert fails when assertions are enabled; otherwise
     * the escaped name and id are returned as plain text joined by a colon.
     */
    public static String buildDatabaseLink(String dbName, String id, String labelIn) {
        id = escapeHtml(id);
        labelIn = escapeHtml(labelIn);
        if("Protein".equals(dbName)) {
            return "<a href=\"" + "http://www.ncbi.nlm.nih.gov/portal/query.fcgi?p$site=entrez&dopt=GenPept&cmd=Retrieve&db=protein&list_uids=" + id
                    + "\">" + labelIn + "</a>";
        } else if("GeneID".equals(dbName)) {
            return "<a href=\"" + "http://www.ncbi.nlm.nih.gov/sites/entrez?db=gene&cmd=Retrieve&dopt=full_report&list_uids=" + id
                    + "\">" + labelIn + "</a>";
        } else if("BioGRID".equals(dbName)) {
            return "<a href=\"" + "http://www.thebiogrid.org/SearchResults/summary/" + id
                    + "\">" + labelIn + "</a>";
        } else if("HPRD".equals(dbName)) {
            return "<a href=\"" + "http://www.ncbi.nlm.nih.gov/entrez/utils/fref.fcgi?http://www.hprd.org/protein/" + id
                    + "\">" + labelIn + "</a>";
        } else if("Nucleotide".equals(dbName)) {
            return "<a href=\"" + "http://www.ncbi.nlm.nih.gov/entrez/viewer.fcgi?db=Nucleotide&dopt=GenBank&val=" + id
                    + "\">" + labelIn + "</a>";
        } else if("BIND".equals(dbName)) {
            return "<a href=\"" + "http://www.ncbi.nlm.nih.gov/entrez/utils/fref.fcgi?http://bind.ca/Action?idsearch=" + id
                    + "\">" + labelIn + "</a>";
        } else if("EcoCyc".equals(dbName)) {
            return "<a href=\"" + "http://ecocyc.org/ECOLI/NEW-IMAGE?type=GENE&object=" + id
                    + "\">" + labelIn + "</a>";
        } else {
            assert false : "Unknown database type: " + dbName;
            return escapeHtml(dbName) + ":" + id;
        }
    }

    /**
     * Replaces &, <, >, and double and single quotes with entities, so the text cannot end element
     * content or a quoted attribute value; null returns null. Example: a<b & "c" becomes a&lt;b
     * &amp; &quot;c&quot;.
     */
    private static String escapeHtml(String text) {
        if(text == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(text.length());
        for(int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch(c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Shared attributes for the right-aligned label column of the summary table.
     */
    private final static String table_display_style = "style=\"vertical-align: top; width: 120px;\" align=\"right\"";

    @Override
    public void setName(String name) {
        // The override takes precedence in getName and is saved as overrideName by the wrapper
        // form of toXML.
        this.overrideName = name;
    }


    /**
     * Raw Comparator used by toHTML to group references by type; it casts both arguments to
     * GeneCommentary, so any other type throws ClassCastException.
     */
    static class CommentaryTypeComparator implements Comparator {

        /**
         * Handles nulls by sorting them before any other String
         * @param o1 the first one
         * @param o2 the second one
         * @return a negative number if o1 should display before o2, 0 if they're equivalent and a positive number if o2 should be before o1
         */
        public int compareTypes(GeneCommentary o1, GeneCommentary o2) {
            String l1 = o1.getType();
            String l2 = o2.getType();

            if(l1 == null || l2 == null) {
                // Example: types "A" and "B" sort as B then A, and a null type comes before both.
                return l1 == null && l2 == null ? 0 : l1 == null ? -1 : 1;
            }

            //reversed to sort the types in descending order
            return l2.compareTo(l1);
        }

        @Override
        public int compare(Object o, Object o1) {
            return compareTypes((GeneCommentary)o, (GeneCommentary)o1);
        }
    }



}
