/*
 * Holds one gene record built from NCBI Entrezgene XML, optionally paired with a GBSeq sequence
 * record, and exposes it as a nucleotide sequence document. fromXML picks a loading path from the
 * root element name. loadEntrezgene copies locus, ids, taxon, summary, dates and sequence
 * locations into fields, while GBSeq content is handled by the superclass through rootElement. The
 * sequence, annotation, search and field accessors use the superclass only when a GBSeq root is
 * loaded. toXML writes both parts back into one geneDocument element. toHTML renders a report page
 * from the stored entrezgene element and the parsed references, using buildCommentSection,
 * interactionCells, makeLink and escapeHtml.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.documents.AdditionalSearchContent;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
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

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import unnamed.AppLog;

/**
 * Document for gene references
 *
 */
public class NucleotideGeneDocument extends AbstractGenbankDocument implements NucleotideSequenceDocument {

    // Gene document
    private String locus;
    /**
     * Set from an overrideName child in fromXML or through setName. getName returns it before
     * anything else. toXML writes it only in the combined geneDocument form.
     */
    private String nameOverride;
    private String geneId;
    /**
     * Set by loadEntrezgene when Gene-track_status carries the value attribute "discontinued".
     * toHTML then renders only a short withdrawn-record page.
     */
    private boolean discontinued = false;
    /**
     * May hold HTML markup: text from Entrezgene_summary is escaped at load time, but the
     * replaced-record notice built in loadEntrezgene contains tags. toHTML therefore appends this
     * value unescaped.
     */
    private String summary;
    /**
     * Taken from the value attribute of BioSource_genome. getFieldValue returns it for the code
     * "GeneticSource".
     */
    private String geneticSource;
    /**
     * Object-id_id under the first Dbtag of Org-ref_db, kept only when that Dbtag's database is
     * "taxon". getFieldValue returns it for the code "TaxID".
     */
    private String taxonId;
    private String locusTag;
    private String description;
    /**
     * Both dates are parsed from the Gene-track create and update dates. They fall back to the
     * time of loading when the element path is missing.
     */
    private Date creationDate;
    private Date updateDate;

    /**
     * Replaced by a new list on every loadEntrezgene call and null until then. toHTML sorts it in
     * place, so the entry that getStart and getEnd read can change after a report is rendered.
     */
    List<SequenceReference> references;
    /**
     * The raw Entrezgene element, kept as loaded. toXML copies it and toHTML reads it directly for
     * every section of the report.
     */
    Element entrezgene;
    /**
     * Text of Entrezgene_track-info/Gene-track/Gene-track_geneid. It is used only for the GeneID
     * heading and the full-report link in toHTML.
     */
    private String trackGeneId;

    @SuppressWarnings({"unchecked"})
    @Override
    public void fromXML(Element e) throws XMLSerializationException {
        // A bare Entrezgene root has no GBSeq, so elementPrefix is set here. Later lookups that
        // prepend it to child names still get a value.
        if(e.getName().equals("Entrezgene")) { // Entrezgene XML without GBseq appended
            elementPrefix = "GB_XMLType";
            loadEntrezgene(e);
        } else if(e.getName().equals("GBSeq")) {
            // A bare GBSeq goes straight to the superclass loader. No Entrezgene is loaded, so
            // references stays null and getStart and getEnd return -1.
            super.fromXML(e);
        } else if(e.getName().equals("geneDocument")) {
            boolean foundElement = false;
            Element entrezgene = e.getChild("Entrezgene");
            if(entrezgene != null) {
                loadEntrezgene(entrezgene);
                foundElement = true;
            }
            Element genbank = e.getChild("GBSeq");
            if(genbank != null) {
                super.fromXML(genbank);
                foundElement = true;
            } else {
                elementPrefix = "GB_XMLType";
            }
            // The unchecked IllegalArgumentException is not caught by the constructor's
            // XMLSerializationException handler, so it reaches the caller unwrapped.
            if(!foundElement) {
                throw new IllegalArgumentException("geneDocument contained neither Entrezgene nor GBSeq child. Full text: " +  StringUtilities.formatElement(e));
            }
            // Only the combined form can carry an override name. An absent child leaves any
            // current override unchanged.
            String nameOverride = e.getChildText("overrideName");
            if(nameOverride != null) {
                this.nameOverride = nameOverride;
            }
        }
        // The extra field values come as two siblings. "fields" maps field codes to values, and
        // "additionalFieldValues" lists the serialized DocumentField objects. Each field is
        // rebuilt and paired with its value by code. Both children are then removed from the
        // passed element, so the caller's tree is changed.
        Element fields = e.getChild("fields");
        if(fields != null) {
            // This local raw map, keyed by code string, shadows the fieldValues member. The member
            // map, keyed by DocumentField, is reached through this.fieldValues below.
            Map fieldValues = new HashMap();
            XMLSerializer.fieldsFromElement(fields, fieldValues);
            Element addititionalFields = e.getChild("additionalFieldValues");
            for(Element field : (List<Element>)addititionalFields.getChildren()) {
                DocumentField docField = (DocumentField) XMLSerializer.classFromXML(field);
                // If the same field code appears twice, the later DocumentField becomes a second
                // key with the same value, because the map is keyed by field object rather than by
                // code.
                this.fieldValues.put(docField, fieldValues.get(docField.getCode()));
            }
            e.removeChild("fields");
            e.removeChild("additionalFieldValues");
        }
    }

    /**
     * Returns the start of the first parsed reference, or -1 when no Entrezgene was loaded or no
     * locus commentary produced a reference.
     */
    public int getStart() {
        if(references != null) {
            if(references.size() > 0) {
                return references.get(0).getStart();
            }
        }
        return -1;
    }

    /**
     * Mirrors getStart: returns the end of the first reference, or -1 with the same conditions.
     */
    public int getEnd() {
        if(references != null) {
            if(references.size() > 0) {
                return references.get(0).getEnd();
            }
        }
        return -1;
    }

    /**
     * Leaves every field unset. fromXML has to run before toHTML or other methods that read
     * entrezgene or rootElement.
     */
    public NucleotideGeneDocument() {}

    /**
     * Passes null and the sequence length to the superclass, then loads the element. A checked
     * XMLSerializationException is rethrown as an unchecked RuntimeException.
     */
    public NucleotideGeneDocument(Element e, int sequenceLength) {
        super(null, sequenceLength);
        try {
            fromXML(e);
        } catch (XMLSerializationException e1) {
            throw new RuntimeException(e1);
        }
    }

    @Override
    protected CharSequence getSequenceCharacters() {
        // Sequence text exists only when the superclass holds a GBSeq root. An Entrezgene-only
        // document reports an empty sequence instead of calling into the superclass.
        if(rootElement == null || !rootElement.getName().equals("GBSeq")) {
            return "";
        }
        return super.getSequenceCharacters();
    }

    @Override
    public String getSequenceString() {
        // Same guard as getSequenceCharacters, so both sequence accessors agree for
        // Entrezgene-only documents.
        if(rootElement == null || !rootElement.getName().equals("GBSeq")) {
            return "";
        }
        return super.getSequenceString();
    }

    @Override
    public List<SequenceAnnotation> getSequenceAnnotations() {
        // This checks only for a null root, unlike the sequence accessors. Any loaded root is
        // passed on to the superclass.
        if(rootElement == null) {
            return new ArrayList<SequenceAnnotation>();
        }
        return super.getSequenceAnnotations();
    }

    @Override
    public Element toXML() {

        // There are four possible outputs: a geneDocument wrapper when both parts are present, the
        // superclass XML when only GBSeq is loaded, the stored Entrezgene element alone, or null
        // when nothing is loaded.
        if(rootElement != null && rootElement.getName().equals("GBSeq") && entrezgene != null) {
            Document doc = new Document();
            Element root = new Element("geneDocument");
            doc.setRootElement(root);
            List<Element> children = new ArrayList<Element>();
            // cloneContent gives detached copies, so the returned tree shares no nodes with the
            // superclass XML or the stored entrezgene element. A JDOM node can have only one
            // parent.
            Element genbankElement = new Element("GBSeq").addContent(super.toXML().cloneContent());
            Element entrezGeneElement = new Element("Entrezgene").addContent(entrezgene.cloneContent());

            if(nameOverride != null) {
                children.add(new Element("overrideName").setText(nameOverride));
            }

            // The field values are written as two siblings, so fromXML can rebuild each
            // DocumentField and look up its value by code.
            if(!fieldValues.isEmpty()) {
                Map fields = new HashMap();
                Element compound = new Element("additionalFieldValues");
                for(DocumentField field : fieldValues.keySet()) {
                    compound.addContent(XMLSerializer.classToXML("field", field));
                    fields.put(field.getCode(), fieldValues.get(field));
                }
                Element fieldsElement = XMLSerializer.fieldValuesToElement("fields", fields);
                // Both siblings are added only when fieldValuesToElement produced an element.
                // fromXML then never sees one without the other.
                if(fieldsElement != null) {
                    children.add(compound);
                    children.add(fieldsElement);
                }
            }

            // Children are written in this order: optional overrideName, the field pair,
            // Entrezgene, then GBSeq. fromXML reads them by name, so the order is not significant
            // on reload.
            children.add(entrezGeneElement);
            children.add(genbankElement);
            root.addContent(children);
            return root;
        } else if(rootElement != null) {
            return super.toXML();
        } else if(entrezgene != null) {
            // The stored element itself is returned, not a copy, so changes to the result affect
            // this document.
            return entrezgene;
        }
        // Reached only when neither a GBSeq root nor an Entrezgene element has been loaded.
        return null;
    }

    /**
     * Stores the element and starts a new reference list before any checks. Each early return
     * therefore leaves an empty list, and fields not yet assigned keep their earlier values. Full
     * parsing requires both Entrezgene_gene/Gene-ref and Entrezgene_track-info/Gene-track.
     */
    public void loadEntrezgene(Element entrezgene) {
        this.entrezgene = entrezgene;
        references = new ArrayList<SequenceReference>();
        Element entreGene = entrezgene.getChild("Entrezgene_gene");
        if(entreGene == null) {
            return;
        }

        Element ref = entreGene.getChild("Gene-ref");
        if(ref == null) {
            return;
        }

        Element trackInfo = entrezgene.getChild("Entrezgene_track-info");
        if(trackInfo == null) {
            return;
        }

        Element geneTrack = trackInfo.getChild("Gene-track");
        if(geneTrack == null) {
            return;
        }

        locus = ref.getChildText("Gene-ref_locus");
        locusTag = ref.getChildText("Gene-ref_locus-tag");
        // geneTrack was checked for null just above, so geneId here always comes from
        // Gene-track_geneid.
        geneId = geneTrack != null ? geneTrack.getChildText("Gene-track_geneid") : ref.getChildText("Gene-ref_locus-tag");
        // If locus is null, fall back to the gene id
        if(locus == null && geneId != null) {
            // Because of this substitution, getDescription drops its "locus: " prefix when locus
            // and geneId are equal.
            locus = geneId;
        }

        description = ref.getChildText("Gene-ref_desc");

        // This synonym fallback is reached only when locus and geneId were both null, since the
        // geneId substitution ran first. It takes the first Gene-ref_syn_E.
        if(locus == null) {
            Element syn = ref.getChild("Gene-ref_syn");
            if(syn != null) {
                locus = syn.getChildText("Gene-ref_syn_E");
            }
        }

        // findElement follows the first child with each name, so this reads the same
        // Gene-track_geneid path as geneId. It stays null if any step is missing.
        Element trackGeneId = findElement(entrezgene, "Entrezgene_track-info/Gene-track/Gene-track_geneid");
        if(trackGeneId != null) {
            this.trackGeneId = trackGeneId.getText();
        }

        Element src = entrezgene.getChild("Entrezgene_source");
        if(src != null) {
            Element biosource = src.getChild("BioSource");
            if(biosource != null) {
                Element genome = biosource.getChild("BioSource_genome");
                if(genome != null) {
                    // Left unchanged when BioSource_genome has no value attribute, because
                    // getAttributeValue returns null.
                    geneticSource = genome.getAttributeValue("value");
                }
                Element org = biosource.getChild("BioSource_org");
                if(org != null) {
                    Element orgRef = org.getChild("Org-ref");
                    if(orgRef != null) {
                        Element db = orgRef.getChild("Org-ref_db");
                        if(db != null) {
                            Element dbTag = db.getChild("Dbtag");
                            if(dbTag != null) {
                                // Only the first Dbtag under Org-ref_db is checked. A taxon tag
                                // listed after another database is not found.
                                if(dbTag.getChildText("Dbtag_db").equals("taxon")) {
                                    Element tag = dbTag.getChild("Dbtag_tag");
                                    if(tag != null) {
                                        Element objectId = tag.getChild("Object-id");
                                        if(objectId != null) {
                                            taxonId = objectId.getChildText("Object-id_id");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        Element summary = entrezgene.getChild("Entrezgene_summary");
        if(summary != null) {
            // The summary is escaped here because toHTML inserts it unescaped. A missing
            // Entrezgene_summary clears any earlier summary.
            this.summary = summary.getText() == null ? null : escapeHtml(summary.getText());
        } else {
            this.summary = null;
        }

        Element statusElm = findElement(entrezgene, "Entrezgene_track-info/Gene-track/Gene-track_status");
        if(statusElm != null) {
            String statusMsg = statusElm.getText();
            // Status text "1" together with a Gene-track_current-id replaces the summary with an
            // HTML notice linking to the replacement GeneID. The id is escaped in both places it
            // appears.
            if("1".equals(statusMsg)) {
                Element idElm = findElement(entrezgene,
                        "Entrezgene_track-info/Gene-track/Gene-track_current-id/Dbtag/Dbtag_tag/Object-id/Object-id_id");
                if(idElm != null) {
                    this.summary = "<font color=\"red\">This record was replaced with</font> " +
                            "<a href=\"http://www.ncbi.nlm.nih.gov/sites/entrez?db=gene&cmd=Retrieve&dopt=full_report&list_uids=" +
                                escapeHtml(idElm.getText()) + "\">GeneID: " + escapeHtml(idElm.getText()) + "</a>";
                }
            }
        }

        try {
            // Any missing step in this chain throws NullPointerException. The outer catch turns
            // that into a warning and sets the creation date to now.
            Element ds = entrezgene.getChild("Entrezgene_track-info").getChild("Gene-track").getChild("Gene-track_create-date").getChild("Date").getChild("Date_std").getChild("Date-std");
            Calendar cal = new GregorianCalendar();
            try {
                // Missing hour or minute count as 0. For example, year "2005", month "3", day "14"
                // with no hour calls set(2005, 3, 14, 0, 0). Seconds and milliseconds keep the
                // values from when the calendar was created.
                cal.set(
                        Integer.parseInt(ds.getChildText("Date-std_year")),
                        Integer.parseInt(ds.getChildText("Date-std_month")),
                        Integer.parseInt(ds.getChildText("Date-std_day")),
                        ds.getChildText("Date-std_hour") != null ? Integer.parseInt(ds.getChildText("Date-std_hour")) : 0,
                        ds.getChildText("Date-std_minute") != null ? Integer.parseInt(ds.getChildText("Date-std_minute")) : 0);
            } catch(NumberFormatException e) {
                // All arguments are parsed before set runs. A bad number therefore leaves the
                // calendar at the current time, and that time becomes the date.
                AppLog.warn("problem parsing date: " + e.getMessage());
            }
            // Runs after a parse failure as well, so creationDate is always assigned on this path.
            creationDate = cal.getTime();
        } catch(NullPointerException e) {
            AppLog.warn("date not found!");
            creationDate = new Date();
        }

        // Same parsing as the creation date, applied to Gene-track_update-date. The same fallbacks
        // apply.
        try {
            Element ds = entrezgene.getChild("Entrezgene_track-info").getChild("Gene-track").getChild("Gene-track_update-date").getChild("Date").getChild("Date_std").getChild("Date-std");
            Calendar cal = new GregorianCalendar();
            try {
                cal.set(
                        Integer.parseInt(ds.getChildText("Date-std_year")),
                        Integer.parseInt(ds.getChildText("Date-std_month")),
                        Integer.parseInt(ds.getChildText("Date-std_day")),
                        ds.getChildText("Date-std_hour") != null ? Integer.parseInt(ds.getChildText("Date-std_hour")) : 0,
                        ds.getChildText("Date-std_minute") != null ? Integer.parseInt(ds.getChildText("Date-std_minute")) : 0);
            } catch(NumberFormatException e) {
                AppLog.warn("problem parsing date: " + e.getMessage());
            }
            updateDate = cal.getTime();
        } catch(NullPointerException e) {
            AppLog.warn("date not found!");
            updateDate = new Date();
        }

        // Entrezgene_track-info and Gene-track were confirmed present at the top of the method, so
        // this chain resolves.
        Element track = entrezgene.getChild("Entrezgene_track-info").getChild("Gene-track");
        if(track != null) {
            Element status = track.getChild("Gene-track_status");
            if(status != null && status.getAttribute("value").getValue().equals("discontinued")) {
                // A discontinued gene returns before the locus commentaries are read, so its
                // reference list stays empty.
                discontinued = true;
                return;
            }
        }

        if(entrezgene.getChild("Entrezgene_locus") == null) {
            return;
        }

        // Each Gene-commentary under Entrezgene_locus becomes at most one SequenceReference, in
        // document order.
        for (Element element : (List<Element>)entrezgene.getChild("Entrezgene_locus").getChildren("Gene-commentary")) {
            SequenceReference ref_ = new SequenceReference();

            Element type = ((Element) element).getChild("Gene-commentary_type");
            if(type != null) {
                ref_.setKind(type.getAttributeValue("value"));
            }

            ref_.setAccession(element.getChildText("Gene-commentary_accession"));
            String version = element.getChildText("Gene-commentary_version");
            // A version of -1 marks "absent". toHTML appends ".version" only when the version is
            // zero or more.
            ref_.setVersion(version != null ? Integer.parseInt(version) : -1);
            ref_.setHeading(element.getChildText("Gene-commentary_heading"));
            ref_.setType(element.getChild("Gene-commentary_type").getAttribute("value").getValue());
            try {
                StringWriter sw = new StringWriter();
                XMLOutputter out = new XMLOutputter(Format.getPrettyFormat());
                try {
                    out.output(element, sw);
                } catch(IOException e) {
                    // Fine
                }

                // A Seq-loc_mix gives one range per Seq-interval; otherwise a single Seq-loc_int
                // interval is used. Each bound is raised by one, so from 0 and to 99 are stored as
                // the range 1..100.
                Element seqElm = element.getChild("Gene-commentary_seqs").getChild("Seq-loc");
                Element mix = seqElm.getChild("Seq-loc_mix");
                if(mix != null) {
                    for(Element seqLoc : (List<Element>)mix.getChild("Seq-loc-mix").getChildren("Seq-loc")) {
                        Element interval = seqLoc.getChild("Seq-loc_int").getChild("Seq-interval");
                        int start = Integer.parseInt(interval.getChildText("Seq-interval_from")) + 1;
                        int end = Integer.parseInt(interval.getChildText("Seq-interval_to")) + 1;
                        ref_.addRange(start, end);
                    }
                } else {
                    Element interval = seqElm.getChild("Seq-loc_int").getChild("Seq-interval");
                    int start = Integer.parseInt(interval.getChildText("Seq-interval_from")) + 1;
                    int end = Integer.parseInt(interval.getChildText("Seq-interval_to")) + 1;
                    ref_.addRange(start, end);
                }
                // A reference is added only when its whole location path exists. A missing element
                // raises NullPointerException, and the catch below skips just this commentary.
                references.add(ref_);
            } catch (NullPointerException npe) {
                // fine
            }

        }
    }

    @Override
    public URN getURN() {
        // Built from getGeneId, so a document without a gene id gets the URN id "0".
        return new URN("sequence", "gene", getGeneId());
    }

    @Override
    public Date getCreationDate() {
        // The fallback is a new Date on each call, so repeated calls without a stored date return
        // different times.
        return creationDate == null ? new Date() : creationDate;
    }

    @Override
    public Date getModificationDate() {
        return updateDate == null ? new Date() : updateDate;
    }

    public String getGeneId() {
        // "0" replaces a missing id. getFieldValue still returns the raw, possibly null, geneId
        // for the accession code.
        return geneId != null ? geneId : "0";
    }

    @Override
    public String getName() {
        // Priority is the override name, then the locus tag, then "Untitled". The locus itself is
        // not used for the name.
        return nameOverride != null ? nameOverride : (locusTag == null ? "Untitled" : locusTag);
    }

    @Override
    public boolean isCircular() {
        // Reports circular only when the topology info has had circularity set explicitly;
        // otherwise false.
        if(getTopologyInfo().hasSetCircular()) {
            return getTopologyInfo().isCircular();
        }
        return false;
    }

    @Override
    public Object getFieldValue(String tag) {
        // Lookup order: accession code to geneId, then the two fixed codes, then added fields by
        // code in insertion order, and finally the superclass only when a GBSeq root is loaded. An
        // unknown tag on an Entrezgene-only document gives null.
        if(tag.equals(DocumentField.ACCESSION_FIELD.getCode())) {
            return geneId;
        }
        if(tag.equals("GeneticSource")) {
            return geneticSource;
        }
        if(tag.equals("TaxID")) {
            return taxonId;
        }
        for(DocumentField field : fieldValues.keySet()) {
            if(field.getCode().equals(tag)) {
                return fieldValues.get(field);
            }
        }

        if(rootElement != null && rootElement.getName().equals("GBSeq")) {
            return super.getFieldValue(tag);
        }
        return null;
    }

    /**
     * Fields put here appear in getDisplayableFields and are saved by toXML. Putting an existing
     * field again replaces its value and keeps its position.
     */
    void putFieldValue(DocumentField field, Object value) {
        fieldValues.put(field, value);
    }

    /**
     * Insertion-ordered, so added fields are displayed, looked up and serialized in the order they
     * were put.
     */
    private Map<DocumentField, Object> fieldValues = new LinkedHashMap<DocumentField, Object>();

    @Override
    public List<DocumentField> getDisplayableFields() {
        // The superclass list is copied before removal, so the superclass's own list is not
        // changed.
        List<DocumentField> fields = new ArrayList<DocumentField>(super.getDisplayableFields());
        for(int i=0; i<fields.size(); i++) {
            if(fields.get(i).getName().equals("GID_FIELD") || fields.get(i).getName().equals("Topology")) {
                // Stepping i back after a removal checks the element that shifted into slot i.
                // With [A, GID_FIELD, Topology], removing at 1 and retrying 1 also removes
                // Topology.
                fields.remove(i);
                i--;
            }
        }
        // These codes match the strings getFieldValue tests, which is how the two fixed columns
        // get their values.
        fields.add(DocumentField.createStringField("Genetic Source", "Genetic Source", "GeneticSource"));
        fields.add(DocumentField.createStringField("Taxa ID", "Taxa ID", "TaxID"));
        fields.addAll(fieldValues.keySet());
        return fields;
    }

    @Override
    public AdditionalSearchContent.Result[] getSearchContent() {
        // No search content without a loaded root. This avoids calling the superclass with nothing
        // to read.
        if(rootElement == null) {
            return new AdditionalSearchContent.Result[0];
        }
        return super.getSearchContent();
    }

    void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getDescription() {
        // For example, locus "ABC1", geneId "123" and description "kinase" give "ABC1: kinase".
        // When locus fell back to the gene id, the prefix is empty. Without a description, the
        // organism field value is used.
        String name = locus.equals(geneId) ? "" : locus + ": ";
        return name + (description != null ? description : getFieldValue(DocumentField.ORGANISM_FIELD.getCode()));
    }

    public String toHTML() {
        if(discontinued) {
            // The withdrawn page shows the summary unless it is absent or exactly "No summary.",
            // in which case a fixed withdrawn message is shown.
            return "<h1>" + escapeHtml(locus) + (description != null ? (" - " + escapeHtml(this.description)) : "") + " <i>(discontinued)</i></h1>" + (summary != null && !summary.equals("No summary.") ? summary : "This sequence has been withdrawn by NCBI.");
        }
        // commentaryElms stays null when there is no Entrezgene_comments. The RefSeq loop and the
        // comment sections below are both guarded by that.
        Element comments = entrezgene.getChild("Entrezgene_comments");
        List<Element> commentaryElms = null;
        if(comments != null) {
            commentaryElms = comments.getChildren("Gene-commentary");
        }
        StringBuilder builder = new StringBuilder();
        builder.append("<h1>").append(escapeHtml(locus));
        // The heading suffix is the description, else the organism field value. The suffix is
        // omitted when both are null.
        builder.append(description != null ? (" - " + escapeHtml(description)) : (getFieldValue(DocumentField.ORGANISM_FIELD.getCode()) != null ? (" - " + escapeHtml(getFieldValue(DocumentField.ORGANISM_FIELD.getCode()))) : "" ));
        builder.append("</h1>");
        builder.append("<h2>GeneID: " + escapeHtml(trackGeneId) + "</h2>");
        builder.append("<h3><a href=\"http://www.ncbi.nlm.nih.gov/sites/entrez?db=gene&cmd=Retrieve&dopt=full_report&list_uids=" + escapeHtml(trackGeneId) + "\">View full report on NCBI website (opens browser)</a></h3>");
        builder.append("<br><table style=\"width: 100%; text-align: left;\" border=\"0\" cellpadding=\"1\" cellspacing=\"1\"><tbody>");
        Element reference = findElement(entrezgene, "Entrezgene_gene/Gene-ref");
        String geneName = null;
        String geneDescription = null;
        String geneTag = null;
        if(reference != null) {
            // These three values are read again from the element rather than from the fields.
            // geneName is also reused below for the "Also known as" row.
            geneName = reference.getChildText("Gene-ref_locus");
            geneDescription = reference.getChildText("Gene-ref_desc");
            geneTag = reference.getChildText("Gene-ref_locus-tag");
            String leftCellColumn = "style=\"vertical-align: top; width: 120px;\" align=\"right\"";
            if(geneName != null) {
                builder.append("<tr valign=top><td ").append(leftCellColumn).append("><b>Gene name</b>&nbsp;&nbsp;</td>");
                builder.append("<td>").append(escapeHtml(geneName)).append("</td>");
            }
            if(geneDescription != null) {
                builder.append("<tr valign=top><td ").append(leftCellColumn).append("><b>Gene description</b>&nbsp;&nbsp;</td>");
                builder.append("<td>").append(escapeHtml(geneDescription)).append("</td>");
            }
            if(geneTag != null) {
                builder.append("<tr valign=top><td ").append(leftCellColumn).append("><b>Locus Tag</b>&nbsp;&nbsp;</td>");
                builder.append("<td>").append(escapeHtml(geneTag)).append("</td>");
            }
        }

        // A single-step path makes findElement the same as getChild.
        Element geneType = findElement(entrezgene, "Entrezgene_type");
        String leftCellColumn = "style=\"vertical-align: top; width: 120px;\" align=\"right\"";
        if(geneType != null) {
            builder.append("<tr valign=top><td ").append(leftCellColumn).append("><b>Gene type</b>&nbsp;&nbsp;</td>");
            builder.append("<td>").append(escapeHtml(geneType.getAttributeValue("value"))).append("</td>");
        }
        if(commentaryElms != null) {
            for (Element commentary : commentaryElms) {
                String heading = commentary.getChildText("Gene-commentary_heading");
                // Only commentaries headed exactly "RefSeq Status" produce a row, using their
                // Gene-commentary_label.
                if("RefSeq Status".equals(heading)) {
                    builder.append("<tr valign=top><td ").append(leftCellColumn).append("><b>RefSeq Status</b>&nbsp;&nbsp;</td>");
                    String refseqStatus = commentary.getChildText("Gene-commentary_label");
                    builder.append("<td>").append(escapeHtml(refseqStatus)).append("</td>");
                }
            }
        }

        // Organism and lineage come from the GBSeq part through getOrganismLink and getTaxonomyId,
        // which read rootElement. The rows are skipped when rootElement is null.
        if(rootElement != null) {
            builder.append("<tr valign=top><td ").append(leftCellColumn).append("><b>Organism</b>&nbsp;&nbsp;</td>");
            builder.append("<td>").append(getOrganismLink()).append("</td>");
            builder.append("<tr valign=top><td ").append(leftCellColumn).append("><b>Lineage</b>&nbsp;&nbsp;</td>");
            builder.append("<td>").append("<i>" + escapeHtml(getLineage()) + "</i>").append("</td></tr>");
        }

        Element other = findElement(entrezgene, "Entrezgene_gene/Gene-ref/Gene-ref_syn");
        if(other != null) {
            String alsoKnownAs = "";
            List<Element> names = other.getChildren("Gene-ref_syn_E");
            for (Element name : names) {
                // Every synonym is followed by "; ", then the gene name is appended. Synonyms A
                // and B with name C give "A; B; C"; without a name the text ends in "; ".
                alsoKnownAs = alsoKnownAs + (name.getText() + "; ");
            }
            if(geneName != null) {
                alsoKnownAs = alsoKnownAs + geneName;
            }
            builder.append("<tr valign=top><td ").append(leftCellColumn).append(">").append("<b>Also&nbsp;known&nbsp;as</b>&nbsp;&nbsp;").append("</td>");
            builder.append("<td>").append(escapeHtml(alsoKnownAs)).append("</td>");
        }

        if(summary != null) {
            builder.append("<tr valign=top><td ").append(leftCellColumn).append(">").append("<b>Document&nbsp;Summary</b>&nbsp;&nbsp;").append("</td>");
            // The summary is not escaped here, because loadEntrezgene already escaped the text and
            // may have added markup on purpose.
            builder.append("<td>").append(summary).append("</td>");
        }

        builder.append("</table>");
        builder.append("<br>");

        /*==================================================*
         * Reference Sequences                              *
         *==================================================*/
        int counter = 0;
        builder.append("<h2>Reference Sequences</h2>");
        String lastHeading = null;
        // Non-null types are sorted in reverse natural String order, so equal types end up
        // adjacent. This lets the loop below print each type heading once. The sort changes the
        // references list itself.
        Collections.sort(references, new Comparator<SequenceReference>() {
            public int compare(SequenceReference o1, SequenceReference o2) {
                if(o2.getType() == null) {
                    return o1.getType() == null ? 0 : 1;
                } else {
                    return o2.getType().compareTo(o1.getType());
                }
            }
        });
        for (SequenceReference ref : references) {
            if(ref.getAccession() != null) {
                // A heading is printed only when the type differs from the previous reference,
                // which depends on the sort above.
                if(ref.getType() != null && !ref.getType().equals(lastHeading)) {
                    builder.append("<br><b>" + escapeHtml(ref.getType()) + "</b><br>");
                }
                lastHeading = ref.getType();
                builder.append("<a href=\"http://www.ncbi.nlm.nih.gov/entrez/viewer.fcgi?db=nucleotide&val=");
                builder.append(escapeHtml(ref.getAccession())).append("\">").append(escapeHtml(ref.getAccession()));
                // A version of 3 for accession X renders as "X.3". The -1 marker renders the bare
                // accession.
                builder.append(ref.getVersion() >= 0 ? "." + ref.getVersion() : "").append("</a>");

                // Residue ranges are listed only when the reference has both a start and an end
                // other than -1.
                if(ref.getStart() != -1 && ref.getEnd() != -1) {
                    builder.append(", residues ");
                    builder.append(StringUtilities.humanJoin(ref.getRanges()));
                    builder.append(".<br>");
                }
                counter++;
            }
        }
        // counter counts only references with an accession, so a list of accession-less references
        // still shows the empty message.
        if(counter == 0) {
            builder.append("<i>No referenced Sequences.</i>");
        }

        /*==================================================*
         * Comments and Additional Links                    *
         *==================================================*/
        if(this.entrezgene != null) {
            if(comments != null) {
                List<Element> savedForLater = new ArrayList<Element>();
                // Headed commentaries are rendered in document order through buildCommentSection,
                // and a null result drops the whole section including its heading. Heading-less
                // generif commentaries are collected and listed afterwards, so GeneRIFs always
                // come after the headed sections.
                for (Element component : commentaryElms) {
                    Element type = ((Element) component).getChild("Gene-commentary_type");
                    String heading = ((Element) component).getChildText("Gene-commentary_heading");
                    if(heading != null) {
                        String commentSection = buildCommentSection(heading, (Element) component);
                        if(commentSection != null) {
                            builder.append("<h2>" + escapeHtml(heading) + "</h2>");
                            builder.append(commentSection + "<br><br>");
                        }
                    } else if(type != null && "generif".equals(type.getAttributeValue("value"))) {
                        savedForLater.add((Element) component);
                    }
                }
                if(savedForLater.size() > 0) {
                    builder.append("<h2>GeneRIFs: Gene References Into Function</h2><ol>");
                    for (Element element : savedForLater) {
                        builder.append("<li>");
                        // Only the first Pub of each GeneRIF is checked for a PubMed id. Without
                        // one, the text is shown unlinked.
                        Element pubMedId = findElement(element, "Gene-commentary_refs/Pub/Pub_pmid/PubMedId");
                        if(pubMedId != null) {
                            builder.append("<a href=\"http://www.ncbi.nlm.nih.gov/portal/query.fcgi?p$site=entrez&db=PubMed&cmd=Retrieve&list_uids=" + escapeHtml(pubMedId.getText()) + "\">");
                        }
                        builder.append(escapeHtml(element.getChildText("Gene-commentary_text")));
                        if(pubMedId != null) {
                            builder.append("</a>");
                        }
                        builder.append("</li>");
                    }
                }
            }

            // The protein section lists Prot-ref_desc under Preferred Names and every
            // Prot-ref_name_E under Names. Each list appears only if its element exists.
            Element prot = findElement(entrezgene, "Entrezgene_prot/Prot-ref");
            if(prot != null) {
                builder.append("<h2>General protein information</h2>");
                String desc = prot.getChildText("Prot-ref_desc");
                if(desc != null) {
                    builder.append("<b>Preferred Names</b><ul>");
                    builder.append("<li>" + escapeHtml(desc) + "</li>");
                    builder.append("</ul>");
                }
                Element name = prot.getChild("Prot-ref_name");
                if(name != null) {
                    List<Element> names = name.getChildren("Prot-ref_name_E");
                    builder.append("<b>Names</b><ul>");
                    for(Element element : names) {
                        builder.append("<li>" + escapeHtml(element.getText()) + "</li>");
                    }
                    builder.append("</ul>");
                }
            }
        }

        return builder.toString();
    }

    /**
     * Scans the GBSeq feature table for features keyed "source". In each, it returns the value of
     * the first db_xref qualifier with the first six characters removed. It returns null when
     * there is no table, no such qualifier, or the qualifier has no value.
     */
    public String getTaxonomyId() {
        Element table = rootElement.getChild(elementPrefix + "Seq_feature-table");
        if(table == null) {
            return null;
        }
        final String xref = "db_xref";
        // Child names are built with elementPrefix, which fromXML or the superclass sets for the
        // loaded form.
        for (Element element : (List<Element>)table.getChildren(elementPrefix + "Feature")) {
            String key = element.getChildText(elementPrefix + "Feature_key");
            if(key != null && key.equals("source")) {
                Element quals = ((Element) element).getChild(elementPrefix + "Feature_quals");
                if(quals == null) {
                    continue;
                }
                for(Element qual : (List<Element>) quals.getChildren(elementPrefix + "Qualifier")) {
                    if(qual.getChildText(elementPrefix + "Qualifier_name").equals(xref)) {
                        String taxa_id = qual.getChildText(elementPrefix + "Qualifier_value");
                        if(taxa_id != null) {
                            return taxa_id.substring(6);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * getTaxonomyId is evaluated twice, once for the null check and once for the URL, so the
     * feature table is scanned twice.
     */
    String getTaxonomyUrl() {
        if(getTaxonomyId() == null) {
            return null;
        }
        return "http://www.ncbi.nlm.nih.gov/Taxonomy/Browser/wwwtax.cgi?id=" + getTaxonomyId();
    }

    /**
     * Both the URL and the organism name are HTML-escaped because they are placed inside an
     * attribute and element text.
     */
    protected String getOrganismLink() {
        return "<a href=\"" + escapeHtml(getTaxonomyUrl()) + "\">" + escapeHtml(getOrganism()) + "</a>";
    }

    /**
     * Splits the path on "/" and follows the first child with each name, returning null at the
     * first missing step. String.split drops trailing empty strings, so "a/b/" behaves like "a/b".
     */
    public static Element findElement(Element root, String path) {
        String[] pathArray = path.split("/");
        Element current = root;
        for(String next : pathArray) {
            current = current.getChild(next);
            if(current == null) {
                return null;
            }
        }
        return current;
    }

    /**
     * Builds HTML for four known headings and returns null for any other heading or when a
     * required child is missing. toHTML then omits that section. A known section that produced no
     * text also returns null, through the length check at the end.
     */
    private String buildCommentSection(String heading, Element section) {
        StringBuilder builder = new StringBuilder();
        // Label priority for each link is the anchor text, then the Dbtag database name, then the
        // URL itself. An entry without Other-source discards the whole section, even if links were
        // already built.
        if("Additional Links".equals(heading)) {
            Element commentary = section.getChild("Gene-commentary_comment");
            if(commentary == null) {
                return null;
            }
            for(Element element : (List<Element>)commentary.getChildren("Gene-commentary")) {
                Element otherSource = findElement(element, "Gene-commentary_source/Other-source");
                if(otherSource != null) {
                    String link = otherSource.getChildText("Other-source_anchor");
                    if(link == null) {
                        Element db = findElement(otherSource, "Other-source_src/Dbtag/Dbtag_db");
                        if(db != null) {
                            link = db.getText();
                        } else {
                            link = otherSource.getChildText("Other-source_url");
                        }
                    }
                    // The href goes through escapeUrl, so a non-web scheme gives an empty href
                    // while the label still shows.
                    builder.append("<a href=\"" + escapeUrl(otherSource.getChildText("Other-source_url")) + "\">" + escapeHtml(link) + "</a><br>");
                } else {
                    return null;
                }
            }
        } else if("Related Sequences".equals(heading)) {
            // Headed products get a row in the nucleotide table. Heading-less products are
            // deferred to a second protein table after it.
            Element commentary = section.getChild("Gene-commentary_products"); // Note, this is products
            if(commentary == null) {
                return null;
            }
            List<Element> children = commentary.getChildren("Gene-commentary");
            builder.append("<table border=\"0\"><tr><th align=\"left\" colspan=\"2\">Nucleotide</th><th align=\"left\">Protein</th></tr>");
            List<Element> delayedProcessingProts = new ArrayList<Element>();
            for (Element element : children) {
                String description = element.getChildText("Gene-commentary_heading");
                if(description == null) {
                    delayedProcessingProts.add(element);
                    continue;
                }
                builder.append("<tr>");
                builder.append("<td>" + escapeHtml(description) + "</td>");
                // Accession "X" with version "2" gives "X.2". The version is always appended here,
                // unlike in the deferred protein table.
                String accession = element.getChildText("Gene-commentary_accession") + "." + element.getChildText("Gene-commentary_version");
                Element database = findElement(element, "Gene-commentary_source/Other-source/Other-source_src/Dbtag/Dbtag_db");
                // The database name from the source Dbtag becomes the db parameter of the link;
                // "Nucleotide" is the default.
                String type = "Nucleotide";
                if(database != null) {
                    type = database.getText();
                }
                Element idElm = findElement(element, "Gene-commentary_source/Other-source/Other-source_src/Dbtag/Dbtag_tag/Object-id/Object-id_id");
                String id = null;
                if(idElm != null) {
                    id = idElm.getText();
                }
                Element location = findElement(element, "Gene-commentary_seqs/Seq-loc/Seq-loc_int/Seq-interval");
                int start = -1, end = -1;
                boolean complementStrand = false;
                if(location != null) {
                    // Bounds are raised by one as in loadEntrezgene: from 0 and to 99 are shown as
                    // 1..100 and passed as from=1 and to=100.
                    start = Integer.parseInt(location.getChildText("Seq-interval_from")) + 1;
                    end = Integer.parseInt(location.getChildText("Seq-interval_to")) + 1;

                    if(id == null) {
                        // The Seq-id_gi inside the interval supplies the link id when the source
                        // Dbtag had none.
                        Element stupidElm = findElement(location, "Seq-interval_id/Seq-id/Seq-id_gi");
                        if(stupidElm != null) {
                            id = stupidElm.getText();
                        }
                    }

                    Element strandElm = findElement(location, "Seq-interval_strand/Na-strand");
                    if(strandElm != null) {
                        String strand = strandElm.getAttributeValue("value");
                        // Only the value "minus" marks the complement strand. Any other strand
                        // value, or none, leaves it false.
                        if("minus".equals(strand)) {
                            complementStrand = true;
                        }
                    }
                }
                // from and to parameters are added only when an interval was found. Otherwise the
                // link names the record alone.
                builder.append("<td><a href=\"http://www.ncbi.nlm.nih.gov/entrez/viewer.fcgi?db=" + escapeHtml(type) + "&dopt=GenBank&val=" + escapeHtml(id) + (location != null ? "&from=" + start + "&to=" + end : "") + "\">");
                builder.append(escapeHtml(accession));
                builder.append("</a>");
                if(location != null) {
                    builder.append(" (" + start + ".." + end + (complementStrand ? ", complement" : "") + ")    ");
                }
                builder.append("</td>");
                String linkValue = "N/A";
                Element text = findElement(element, "Gene-commentary_products/Gene-commentary/Gene-commentary_text");
                Element links = findElement(element, "Gene-commentary_products/Gene-commentary/Gene-commentary_source");
                // The protein cell prefers the product's text, then a link built from the
                // product's source, and shows "N/A" when neither exists.
                if(text != null) {
                    linkValue = escapeHtml(text.getText());
                } else if(links != null) {
                    // The trailing slash is dropped by split, so this finds the same product
                    // Gene-commentary as the two lookups above.
                    Element gc = findElement(element, "Gene-commentary_products/Gene-commentary/");
                    String acc = gc.getChildText("Gene-commentary_accession") + "." + gc.getChildText("Gene-commentary_version");
                    Element linkType = findElement(links, "Other-source/Other-source_src/Dbtag/Dbtag_db");
                    String linkTypeValue = "Protein";
                    if(linkType != null) {
                        linkTypeValue = linkType.getText();
                    }
                    Element linkIdElm = findElement(links, "Other-source/Other-source_src/Dbtag/Dbtag_tag/Object-id/Object-id_id");
                    String linkIdElmValue = null;
                    if(linkIdElm != null) {
                        linkIdElmValue = linkIdElm.getText();
                    }
                    linkValue = "<a href=\"http://www.ncbi.nlm.nih.gov/portal/query.fcgi?p$site=entrez&dopt=GenPept&cmd=Retrieve&db=" + escapeHtml(linkTypeValue) + "&list_uids=" + escapeHtml(linkIdElmValue) + "\">" + escapeHtml(acc) + "</a>";
                }
                builder.append("<td>" + linkValue + "</td></tr>");
            }
            builder.append("</table>");
            // The deferred table lists each heading-less product's first nested Gene-commentary.
            // The version is appended only when present, and the GenPept link only when an
            // Object-id_id exists.
            if(delayedProcessingProts.size() > 0) {
                builder.append("<table border=\"0\"><tr><th align=\"left\">Protein Accession&nbsp;&nbsp;&nbsp;&nbsp;</th><th align=\"left\">Links</th></tr>");
                for (Element element : delayedProcessingProts) {
                    Element protein = findElement(element, "Gene-commentary_products/Gene-commentary");
                    if(protein == null) {
                        continue;
                    }
                    String accession = protein.getChildText("Gene-commentary_accession");
                    String version = protein.getChildText("Gene-commentary_version");
                    accession = accession + (version != null ? "." + version : "");
                    builder.append("<tr>");
                    builder.append("<td>" + escapeHtml(accession) + "</td>");

                    Element geneIdElm = findElement(protein, "Gene-commentary_source/Other-source/Other-source_src/Dbtag/Dbtag_tag/Object-id/Object-id_id");
                    String link = geneIdElm != null ? "<a href=\"http://www.ncbi.nlm.nih.gov/portal/query.fcgi?p$site=entrez&dopt=GenPept&cmd=Retrieve&db=protein&list_uids=" + escapeHtml(geneIdElm.getText()) + "\">GenPept</a>" : "&nbsp;";
                    builder.append("<td>" + link + "</td></tr>");
                }
                builder.append("</table>");
            }
        } else if("Interactions".equals(heading)) {
            Element commentary = section.getChild("Gene-commentary_comment");
            if(commentary == null) {
                return null;
            }
            builder.append("<table border=\"0\"" + "\"><tr><th align=\"left\">Product&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</th><th align=\"left\">Interactant&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</th><th align=\"left\">Other Gene&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</th><th align=\"left\">Complex&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</th><th align=\"left\">Source&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</th><th align=\"left\">Pubs&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</th></tr>");
            List<Element> interactionCommentary = commentary.getChildren("Gene-commentary");
            for (int i = 0; i < interactionCommentary.size(); i++) {
                String[] cellValues = interactionCells(interactionCommentary.get(i));
                String colour = i % 2 == 0 ? "bgcolor=\"f8f8f8\"" : "";
                builder.append("<tr><td colspan=\"6\" " + colour + ">" + cellValues[0] + "</td></tr>");
                builder.append("<tr><td " + colour + ">" + cellValues[1] + "</td><td " + colour + ">" + cellValues[2] + "</td><td " + colour + ">" + cellValues[3] + "</td><td " + colour + ">" + cellValues[4] + "</td><td " + colour + ">" + cellValues[5] + "</td><td " + colour + ">" + cellValues[6] + "</td></tr>");
            }
            builder.append("</table>");
        } else if("HIV-1 protein interactions".equals(heading)) {
            Element commentary = section.getChild("Gene-commentary_comment");
            if(commentary == null) {
                return null;
            }
            builder.append("<table border=\"0\"" + "\"><tr><th align=\"left\">Protein&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</th><th align=\"left\">Interaction&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</th><th align=\"left\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</th></tr>");
            List<Element> interactionCommentary = commentary.getChildren("Gene-commentary");
            for (int i = 0; i < interactionCommentary.size(); i++) {
                String colour = i % 2 == 0 ? " bgcolor=\"f8f8f8\"" : "";
                Element component = interactionCommentary.get(i);
                String type = component.getChildText("Gene-commentary_text");
                Element refs = component.getChild("Gene-commentary_refs");
                List<String> pubMedIds = new ArrayList<String>();
                if(refs != null) {
                    List<Element> children = refs.getChildren("Pub");
                    for (Element pub : children) {
                        Element id = findElement(pub, "Pub_pmid/PubMedId");
                        if(id != null) {
                            String idValue = escapeHtml(id.getText());
                            pubMedIds.add(idValue);
                        }
                    }
                }

                String pubMedLink = "";
                if(pubMedIds.size() > 0) {
                    StringBuilder pubMedContent = new StringBuilder("http://www.ncbi.nlm.nih.gov/portal/query.fcgi?p$site=entrez&db=PubMed&cmd=Retrieve&list_uids=");
                    for(int j=0; j < pubMedIds.size(); j++) {
                        pubMedContent.append(((j != 0 ? "," : "") + pubMedIds.get(j)));
                    }
                    pubMedLink = "<a href=\"" + pubMedContent.toString() + "\">PubMed</a>";
                }
                Element source = findElement(component, "Gene-commentary_comment/Gene-commentary/Gene-commentary_source");
                String link = null;
                if(source != null) {
                    String geneName = null;
                    String geneId = null;
                    List<Element> elements = source.getChildren("Other-source");
                    for (Element element : elements) {
                        Element databaseElm = findElement(element, "Other-source_src/Dbtag/Dbtag_db");
                        // A GeneID source supplies the gene id and a Protein source supplies the
                        // display name. A later source of the same kind overwrites an earlier one.
                        // The gene link is built only when both were found.
                        if(databaseElm != null && "GeneID".equals(databaseElm.getText())) {
                            Element idStrElm = findElement(element, "Other-source_src/Dbtag/Dbtag_tag/Object-id/Object-id_id");
                            if(idStrElm != null) {
                                geneId = idStrElm.getText();
                            }
                        } else if(databaseElm != null && "Protein".equals(databaseElm.getText())) {
                            geneName = element.getChildText("Other-source_anchor");
                        }
                    }
                    if(geneName != null && geneId != null) {
                        link = "<a href=\"http://www.ncbi.nlm.nih.gov/sites//entrez?db=gene&cmd=Retrieve&dopt=full_report&list_uids=" + escapeHtml(geneId) + "\">" + escapeHtml(geneName) + "</a>";
                    }
                }
                builder.append("<tr><td" + colour + ">" + (i + 1) + ".&nbsp;" + (link != null ? link : "") + "</td><td" + colour + ">" + (type != null ? escapeHtml(type) : "") + "</td><td" + colour + ">" + pubMedLink + "</td></tr>");
            }
            builder.append("</table>");
        }
        // Sections that always emit a table header, such as Related Sequences, are never empty
        // here once their required child exists.
        if(builder.length() > 0) {
            return builder.toString();
        }
        return null;
    }

    @SuppressWarnings({"unchecked"})
    public static String[] interactionCells(Element element) {
        String geneName = escapeHtml(element.getChildText("Gene-commentary_text"));
        if(geneName == null) {
            geneName = "&nbsp;";
        }

        Element pmid = findElement(element, "Gene-commentary_refs/Pub/Pub_pmid/PubMedId");
        String pubmedLink = "&nbsp;";
        String relatedLink = "&nbsp;";
        String relatedLinkSub = "&nbsp;";
        String links = "&nbsp;";
        String otherGeneLink = "&nbsp;";

        if(pmid != null) {
            pubmedLink = "<a href=\"http://www.ncbi.nlm.nih.gov/portal/query.fcgi?p$site=entrez&db=PubMed&cmd=Retrieve&list_uids=" + escapeHtml(pmid.getText()) + "\">PubMed</a>";
        }

        Element gi = findElement(element, "Gene-commentary_source/Other-source");
        Element linkValue = findElement(gi, "Other-source_src/Dbtag/Dbtag_tag/Object-id/Object-id_id");
        Element linkType = findElement(gi, "Other-source_src/Dbtag/Dbtag_db");

        // isOneRowTable works as a "links already set" flag. The first source that fills links
        // wins: a direct Dbtag with an Object-id_str, then a direct Object-id_id, then a Dbtag in
        // a nested commentary.
        boolean isOneRowTable = false;
        if(gi != null && !isOneRowTable) {
            Element tag = findElement(gi, "Other-source_src/Dbtag");
            String db = tag.getChildText("Dbtag_db");
            Element id_up = findElement(tag, "Dbtag_tag/Object-id/Object-id_str");
            String id = null;
            if(id_up != null) {
                id = id_up.getText();
            }
            String from = gi.getChildText("Other-source_anchor");
            if(from == null) {
                // Without an anchor, the label becomes "db:id", for example "BioGRID:42".
                from = db + ":" + id;
            }
            if(db != null && id != null) {
                isOneRowTable = true;
                links = makeLink(db, id, from);
            }
        }

        if(linkValue != null) {
            String from = gi.getChildText("Other-source_anchor");
            if(!isOneRowTable) {
                isOneRowTable = true;
                if(linkType != null && linkValue != null) {
                    String type = linkType.getText();
                    String value = linkValue.getText();
                    if(from == null) {
                        from = type + ":" + value;
                    }
                    links = makeLink(type, value, from);
                }
            }
        }

        // When there are several nested commentaries, the first supplies only the product anchor.
        // The rest supply links, the other gene and the related link, and later ones overwrite
        // earlier values.
        Element component = element.getChild("Gene-commentary_comment");
        List<Element> commentaries = component.getChildren("Gene-commentary");
        for(int i=0; i<commentaries.size(); i++) {
            Element commentary = commentaries.get(i);
            if(i == 0 && commentaries.size() > 1 && relatedLinkSub.equals("&nbsp;")) {  // Product
                Element from = findElement(commentary, "Gene-commentary_source/Other-source/Other-source_anchor");
                if(from != null) {
                    relatedLinkSub = escapeHtml(from.getText());
                }
            } else {
                Element tag = findElement(commentary, "Gene-commentary_source/Other-source/Other-source_src/Dbtag");
                if(tag != null && !isOneRowTable) {
                    String databaseName = tag.getChildText("Dbtag_db");
                    Element databaseIdElm = findElement(tag, "Dbtag_tag/Object-id/Object-id_id");
                    if(databaseIdElm != null) {
                        String databaseId = databaseIdElm.getText();
                        isOneRowTable = true;
                        links = makeLink(databaseName, databaseId, databaseName);
                    }
                }

                Element source = findElement(commentary, "Gene-commentary_source");
                if(source != null) {
                    List<Element> children = source.getChildren("Other-source");
                    for(int j=0; j<children.size(); j++) {
                        Element tert = children.get(j);
                        // Within one nested commentary, if there are several sources the first is
                        // the other gene and the second is the related link; a single source is
                        // treated as the related link.
                        if(j == 0 && children.size() > 1) { // Original Source
                            Element wtf = findElement(tert, "Other-source_src/Dbtag/Dbtag_db");
                            Element wtf2 = findElement(tert, "Other-source_src/Dbtag/Dbtag_tag/Object-id/Object-id_id");
                            if(wtf2 != null && wtf != null) {
                                otherGeneLink = makeLink(wtf.getText(), wtf2.getText(), tert.getChildText("Other-source_anchor"));
                            }
                        } else if(j == 0 || j == 1) { // Related
                            Element stupid = findElement(tert, "Other-source_src/Dbtag/Dbtag_tag/Object-id/Object-id_id");
                            Element stupid2 = findElement(tert, "Other-source_src/Dbtag/Dbtag_db");
                            String anchor = tert.getChildText("Other-source_anchor");
                            if(stupid2 != null && stupid != null) {
                                if(anchor == null) {
                                    anchor = stupid2.getText() + ":" + stupid.getText();
                                }
                                relatedLink = makeLink(stupid2.getText(), stupid.getText(), anchor);
                            } else {
                                if(anchor == null) {
                                    // With neither a database id nor an anchor, the related cell
                                    // becomes empty text rather than "&nbsp;".
                                    relatedLink = "";
                                } else {
                                    relatedLink = escapeHtml(anchor);
                                }
                            }
                        }
                    }
                }
            }

        }
        // When the product cell is still blank and a direct Object-id_id was found, it falls back
        // to "type:value", escaped.
        if(linkValue != null && isOneRowTable) {
            if("&nbsp;".equals(relatedLinkSub)) {
                relatedLinkSub = escapeHtml(linkType.getText() + ":" + linkValue.getText());
            }
        }
        return new String[] {
            geneName,
            relatedLinkSub,
            relatedLink,
            otherGeneLink,
            "&nbsp;",
            links,
            pubmedLink
        };
    }

    /**
     * Maps a database name to a link template with id and label escaped. An unknown name trips the
     * assertion only when assertions are enabled; otherwise it returns plain "db:id" text without
     * a link.
     */
    public static String makeLink(String db, String id, String from) {
        id = escapeHtml(id);
        from = escapeHtml(from);
        if("Protein".equals(db)) {
            return "<a href=\"http://www.ncbi.nlm.nih.gov/portal/query.fcgi?p$site=entrez&dopt=GenPept&cmd=Retrieve&db=protein&list_uids="  + id + "\">" + from + "</a>";
        } else if("GeneID".equals(db)) {
            return "<a href=\"http://www.ncbi.nlm.nih.gov/sites/entrez?db=gene&cmd=Retrieve&dopt=full_report&list_uids=" + id + "\">" + from + "</a>";
        } else if("BioGRID".equals(db)) {
            return "<a href=\"http://www.thebiogrid.org/SearchResults/summary/" + id + "\">" + from + "</a>";
        } else if("HPRD".equals(db)) {
            return "<a href=\"http://www.ncbi.nlm.nih.gov/entrez/utils/fref.fcgi?http://www.hprd.org/protein/" + id + "\">" + from + "</a>";
        } else if("Nucleotide".equals(db)) {
            return "<a href=\"http://www.ncbi.nlm.nih.gov/entrez/viewer.fcgi?db=Nucleotide&dopt=GenBank&val=" + id + "\">" + from + "</a>";
        } else if("BIND".equals(db)) {
            return "<a href=\"http://www.ncbi.nlm.nih.gov/entrez/utils/fref.fcgi?http://bind.ca/Action?idsearch=" + id + "\">" + from + "</a>";
        } else {
            assert false : "Unknown database type: " + db;
            return escapeHtml(db) + ":" + id;
        }
    }

    /**
     * A null input returns null, which callers such as interactionCells rely on. Five characters
     * are replaced: `a<b & "c"` becomes `a&lt;b &amp; &quot;c&quot;`.
     */
    private static String escapeHtml(Object value) {
        if(value == null) {
            return null;
        }
        // toString lets callers pass any object, such as the Object returned by getFieldValue in
        // toHTML.
        String text = value.toString();
        // The initial capacity is the input length. The builder grows as needed when entities make
        // the output longer.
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
     * Trims the text and looks at what comes before the first colon. If that looks like a URL
     * scheme other than http, https or ftp in any case, it returns an empty string; otherwise it
     * returns the HTML-escaped text.
     */
    private static String escapeUrl(String url) {
        if(url == null) {
            return null;
        }
        String trimmed = url.trim();
        int colon = trimmed.indexOf(':');
        if(colon >= 0) {
            String scheme = trimmed.substring(0, colon);
            if(scheme.matches("[A-Za-z][A-Za-z0-9+.-]*") && !scheme.matches("(?i)https?|ftp")) {
                return "";
            }
        }
        return escapeHtml(trimmed);
    }

    @Override
    public void setName(String name) {
        // Passing null clears the override, so getName falls back to the locus tag or "Untitled".
        nameOverride = name;
    }
}
