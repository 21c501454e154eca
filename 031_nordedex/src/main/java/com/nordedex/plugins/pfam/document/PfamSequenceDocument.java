/*
 * Holds one protein sequence with its accession, name, description, sequence annotations and Pfam
 * domain entries, and presents it as a document: summary, HTML, XML round-trip and value equality.
 * The constructor folds each domain entry into a "domain" annotation so every domain range appears
 * as an interval on the sequence. getActions builds two actions that each run on a new thread: one
 * searches for proteins with the same domain architecture, and the other retrieves Pfam-A and
 * Pfam-B domain documents. Both hand their results to DocumentUtilities.addGeneratedDocuments.
 * Domain entries are cast to PfamDomainEntry throughout, so the list must hold only that type. An
 * instance made with the no-argument constructor has null fields until fromXML runs.
 */
package com.nordedex.plugins.pfam.document;

import com.nordedex.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.pfam.PfamDomainEntry;
import com.nordedex.plugins.pfam.domain.DomainEntry;
import com.nordedex.plugins.pfam.domain.DomainSequenceDocument;
import com.nordedex.plugins.pfam.localpfam.PfamFields;
import com.nordedex.plugins.pfam.pfamservices.swisspfam.DomainArchitectureQuery;
import com.nordedex.plugins.pfam.utilities.PfamRetrieval;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import jebl.util.CompositeProgressListener;

import org.jdom.Element;

/**
 * Document representing a Pfam sequence.
 */

public class PfamSequenceDocument implements DomainSequenceDocument{

    /**
     * Raw residue string, returned unchanged by getSequenceString and written to XML as text.
     */
    private String sequence;
    /**
     * The document's own list, but the annotation objects in it are the caller's, and the
     * constructor may add intervals to them in place.
     */
    private List sequenceAnnotations;
    /**
     * Set to the construction time, or restored from epoch milliseconds by fromXML; it takes part
     * in equals and hashCode.
     */
    private Date date;
    private String accession;
    private String name;
    private String description;
    /**
     * The constructor stores the caller's list itself rather than a copy, so later changes to that
     * list show up here. Only fromXML sorts it.
     */
    public List domainEntries;

    /**
     * Used for XML deserialization; the fields are set by fromXML.
     */
    public PfamSequenceDocument() {}

    /**
     * Copies the annotation list, then matches each domain entry to the first annotation of type
     * "domain" whose short description equals the entry's name. For example, an existing "Kinase"
     * annotation over 10-50 and an entry Kinase 60-120 give that annotation a second interval
     * 60-120. An entry "SH2" 5-80 with no match gets a new annotation with that one interval.
     */
    public PfamSequenceDocument(String sequence, String accession, String name, String description, List annotations, List domainEntries){
        this.sequence = sequence;
        this.accession = accession;
        this.name = name;
        this.description = description;
        this.date = new Date();
        this.domainEntries = domainEntries;
        sequenceAnnotations = new ArrayList();
        sequenceAnnotations.addAll(annotations);

        //make sure there is sequence annotations for each domain
        for (Iterator iterator = domainEntries.iterator(); iterator.hasNext();) {
            PfamDomainEntry domainEntry = (PfamDomainEntry) iterator.next();
            SequenceAnnotation annotation = null;
            // The search looks only in the passed-in list, not in annotations created earlier in
            // this loop. Two entries sharing a name that has no annotation there each get a
            // separate new annotation.
            for (Iterator iterator1 = annotations.iterator(); iterator1.hasNext();) {
                SequenceAnnotation sequenceAnnotation = (SequenceAnnotation) iterator1.next();
                if(sequenceAnnotation.getType().equals("domain") &&
                        sequenceAnnotation.getShortDescription().equals(domainEntry.getName())) {
                    annotation = sequenceAnnotation;
                    int start = domainEntry.getStart();
                    int end = domainEntry.getEnd();
                    SequenceAnnotationInterval interval = new SequenceAnnotationInterval(start, end);
                    // An interval already on the annotation, by the list's contains, is not added
                    // a second time.
                    if(!annotation.getIntervals().contains(interval)) {
                        annotation.addInterval(interval);
                    }
                    break;
                }
            }
            if(annotation == null) {
                annotation = new SequenceAnnotation(domainEntry.getName(), "domain");
                annotation.addInterval(domainEntry.getStart(), domainEntry.getEnd());
                sequenceAnnotations.add(annotation);
            }
        }
    }

    /**
     * Returns the field holding the UniProt accession for this entry.
     */
    public List getDisplayableFields() {
        List list = new ArrayList();
        // The key "acc" must match getFieldValue, and the Find Similar action uses it to spot this
        // sequence among its results.
        list.add(DocumentField.createStringField("Uniprot Accession", "Accession in the UniProt database", "acc"));
        return list;
    }

    /**
     * Returns the UniProt accession for this entry.
     */
    public Object getFieldValue(String key) {
        // Any key other than "acc" yields null.
        if(key.equals("acc")) {
            return accession;
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public URN getURN() {
        // The URN depends only on the accession, so documents for the same accession share a URN
        // even if their other fields differ.
        return new URN("pfam", "swisspfam", accession);
    }

    public Date creationDate() {
        return date;
    }

    public String getSummary() {
        // With accession "A1", name "N" and two entries this gives "A1: N (2 domains)".
        return accession + ": " + name + " (" + domainEntries.size() + " domains)";
    }

    /**
     * Builds a paragraph with accession and name, one with the description, then a list with one
     * item per domain entry showing its accession and start-end range.
     */
    public String toHTML() {
        StringBuilder result = new StringBuilder();
        result.append("<P>").append(accession).append(": ");
        result.append(name).append("</P>");
        result.append("<P>").append(description).append("</P>");
        result.append("<P>Domains:<UL>");
        for(PfamDomainEntry domain : (List<PfamDomainEntry>)domainEntries) {
            result.append("<LI>").append(domain.getAccession()).append(" ");
            result.append(domain.getStart()).append(" - ");
            result.append(domain.getEnd()).append("</LI>");
        }
        result.append("</UL></P>");
        return result.toString();
    }

    public String getDescription() {
        return description;
    }

    public String getSequenceString() {
        return sequence;
    }

    public List getSequenceAnnotations() {
        return sequenceAnnotations;
    }

    /**
     * Writes the child elements that fromXML reads back by name, so their names must stay in step
     * with fromXML.
     */
    public Element toXML() {
        Element element = new Element("PfamSequenceDocument");
        Utils.addTextElement(element, "sequence", sequence);
        Utils.addTextElement(element, "description", description);
        Utils.addTextElement(element, "name", name);
        Utils.addTextElement(element, "accession", accession);
        Element annot = new Element("annotations");
        for (Iterator it = sequenceAnnotations.iterator(); it.hasNext();) {
            SequenceAnnotation sequenceAnnotation = (SequenceAnnotation) it.next();
            annot.addContent(sequenceAnnotation.toXML());
        }
        element.addContent(annot);
        Element domains = new Element("PfamDomainEntries");
        for (Iterator it = domainEntries.iterator(); it.hasNext();) {
            PfamDomainEntry domainEntry = (PfamDomainEntry) it.next();
            domains.addContent(domainEntry.toXML());
        }
        element.addContent(domains);

        //date
        Utils.addTextElement(element, "date", Long.toString(date.getTime()));
        return element;
    }

    /**
     * Expects the structure written by toXML. The annotations, PfamDomainEntries and date children
     * must be present, because their contents are read without null checks.
     */
    public void fromXML(Element element) throws XMLSerializationException {

        sequence = element.getChildText("sequence");
        name = element.getChildText("name");
        accession = element.getChildText("accession");
        description = element.getChildText("description");

        Element annot = element.getChild("annotations");
        sequenceAnnotations = new ArrayList();
        for (Iterator it = annot.getChildren().iterator(); it.hasNext();) {
            SequenceAnnotation sequenceAnnotation = new SequenceAnnotation();
            sequenceAnnotation.fromXML((Element)it.next());
            sequenceAnnotations.add(sequenceAnnotation);
        }


        Element domains = element.getChild("PfamDomainEntries");
        domainEntries = new ArrayList();
        for (Iterator it = domains.getChildren().iterator(); it.hasNext();) {
            PfamDomainEntry domainEntry = new PfamDomainEntry();
            domainEntry.fromXML((Element) it.next());
            domainEntries.add(domainEntry);
        }

        // Sorts by PfamDomainEntry's natural ordering. Because equals compares lists in order, a
        // document rebuilt here can differ from the one built by the constructor if the original
        // entries were unsorted.
        Collections.sort(domainEntries);
        // A date text that is not a whole number throws NumberFormatException from Long.valueOf.
        date = new Date(Long.valueOf(element.getChild("date").getText()).longValue());
    }

    /**
     * Returns a fresh list, so callers can reorder or trim it without touching domainEntries. The
     * entry objects themselves are shared.
     */
    public List getDomainEntries() {
        List list = new ArrayList();
        list.addAll(domainEntries);
        return list;
    }

    /**
     * selectedEntries is read later on the worker threads. An empty selection means every domain
     * entry of this document is used.
     */
    public List getActions(final List selectedEntries) {
        List actions = new ArrayList();

        GeneiousAction findSimilarAction = new GeneiousAction("Find Similar",
                "Find proteins with the same architecture",
                GuiUtils.getIcons("twoProteins16.png"),
                null,
                GeneiousActionOptions.MenuLocation.NotPresent,
                true, true,
                null) {
            public void actionPerformed(ActionEvent e) {
                // The search and retrieval run on a new thread, off the thread that delivered the
                // action event.
                new Thread() {
                    public void run() {
                        List accessions = new ArrayList();
                        List entries = selectedEntries;
                        if(entries.size() == 0) {
                            entries = getDomainEntries();
                        }
                        for (Iterator it = entries.iterator(); it.hasNext();) {
                            DomainEntry domainEntry = (DomainEntry)it.next();
                            // Versions are dropped before querying, so an accession like PF00001.5
                            // is queried as PF00001.
                            accessions.add(stripVersion(((PfamDomainEntry)domainEntry).getAccession()));
                        }

                        ProgressFrame progressFrame = new ProgressFrame("Searching",
                                "Searching Pfam database", 0L, true, null);

                        DomainArchitectureQuery pfamQuery = new DomainArchitectureQuery(accessions, false);
                        PfamRetrieval retrieval = new PfamRetrieval(pfamQuery, "swisspfam.gz", progressFrame);
                        // Blocks this worker thread until the retrieval finishes. The progress
                        // frame is closed on this path whatever the outcome.
                        retrieval.run();
                        progressFrame.close();
                        List references = retrieval.getReferences();
                        //remove the sequence we started with from the list
                        AnnotatedPluginDocument toBeRemoved = null;
                        for (Iterator it = references.iterator(); it.hasNext();) {
                            AnnotatedPluginDocument doc = (AnnotatedPluginDocument)it.next();
                            if(doc.getFieldValue("acc").equals(accession)) {
                                toBeRemoved = doc;
                            }
                        }
                        if(toBeRemoved != null) {
                            references.remove(toBeRemoved);
                        }
                        DocumentUtilities.addGeneratedDocuments(references, true);
                    }
                }.start();
            }
        };


        GeneiousAction extractDomainsAction = new GeneiousAction("Extract Domains",
                "Create a domain document for each domain",
                GuiUtils.getIcons("domain16.png"),
                null,
                GeneiousActionOptions.MenuLocation.NotPresent,
                true, true,
                null) {
            public void actionPerformed(ActionEvent e) {
                new Thread() {
                    public void run() {
                        List pfamAccessions = new ArrayList();
                        List pfamBAccessions = new ArrayList();
                        List entries = selectedEntries;
                        if(entries.size() == 0) {
                            entries = getDomainEntries();
                        }
                        for (Iterator it = entries.iterator(); it.hasNext();) {
                            DomainEntry domainEntry = (DomainEntry)it.next();
                            String accession = stripVersion(((PfamDomainEntry)domainEntry).getAccession());
                            // Only accessions beginning with "PF" go to the Pfam-A search. Every
                            // other accession is treated as Pfam-B.
                            if(accession.startsWith("PF")) {
                                pfamAccessions.add(accession);
                            } else {
                                pfamBAccessions.add(accession);
                            }
                        }

                        ProgressFrame progressFrame = new ProgressFrame("Searching",
                                "Searching Pfam database", 0L, true, null);

                        // Each Pfam-B accession is weighted five times a Pfam-A one. With 2 PF and
                        // 3 other accessions the estimates are {2, 15}, so the Pfam-A subtask
                        // fills 2/17 of the progress.
                        double[] workEstimates = new double[] {pfamAccessions.size(), pfamBAccessions.size() * 5};
                        CompositeProgressListener listener = new CompositeProgressListener(progressFrame, workEstimates);
                        listener.beginSubtask("Searching for Pfam-A domains");
                        List references = new ArrayList();
                        // BEGINS_WITH on the accession field lets a stripped accession such as
                        // PF00001 match a stored versioned one such as PF00001.5.
                        PfamRetrieval retrieval = new PfamRetrieval(pfamAccessions.toArray(), PfamFields.accession, Condition.BEGINS_WITH, "Pfam-A.seed.gz", listener);
                        boolean success = retrieval.run();
                        // When either search fails the worker returns without adding anything, so
                        // Pfam-A results already collected are dropped if the Pfam-B search fails.
                        if(!success) {
                            progressFrame.close();
                            return;
                        }
                        references.addAll(retrieval.getReferences());
                        listener.beginSubtask("Searching for Pfam-B domains");
                        retrieval = new PfamRetrieval(pfamBAccessions.toArray(), PfamFields.accession, Condition.BEGINS_WITH, "Pfam-B.gz", listener);
                        success = retrieval.run();
                        if(!success) {
                            progressFrame.close();
                            return;
                        }
                        references.addAll(retrieval.getReferences());
                        listener.setComplete();
                        // Pfam-A results come first in the added list, followed by Pfam-B results.
                        DocumentUtilities.addGeneratedDocuments(references, true);
                    }
                }.start();
            }
        };
        


        actions.add(findSimilarAction);
        actions.add(extractDomainsAction);
        return actions;
    }

    //strips the version from an accession, if it has one. does nothing otherwise.
    private String stripVersion(String accession) {
        // Cuts at the first dot, so "A.1.2" becomes "A". A string with no dot is returned
        // unchanged.
        int index = accession.indexOf(".");
        if(index != -1) {
            return accession.substring(0, index);
        }
        return accession;
    }

    @Override
    public int hashCode() {
        // Combines the same seven fields that equals compares, keeping hashCode consistent with
        // equals. Every field must be non-null.
        int result = date.hashCode();
        result = 31 * result + sequence.hashCode();
        result = 31 * result + sequenceAnnotations.hashCode();
        result = 31 * result + accession.hashCode();
        result = 31 * result + name.hashCode();
        result = 31 * result + description.hashCode();
        result = 31 * result + domainEntries.hashCode();
        return result;
    }
    @Override
    public boolean equals(Object o) {
        if(o == null) return false;
        // Comparing exact classes means an instance of a subclass is never equal to an instance of
        // this class.
        if(!getClass().equals(o.getClass())) return false;
        PfamSequenceDocument doc = (PfamSequenceDocument)o;
        // Because the date is compared, two documents built from identical data at different
        // moments are not equal.
        if(!date.equals(doc.date)) return false;
        if(!sequence.equals(doc.sequence)) return false;
        if(!sequenceAnnotations.equals(doc.sequenceAnnotations)) return false;
        if(!accession.equals(doc.accession)) return false;
        if(!name.equals(doc.name)) return false;
        if(!description.equals(doc.description)) return false;
        if(!domainEntries.equals(doc.domainEntries)) return false;
        return true;
    }
}
