package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.implementations.EValue;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.plugins.ncbi.Interval2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * A summary document for a BLAST result set.
 */
public class BlastResultSetSummaryDocument implements PluginDocument, XMLSerializable.OldVersionCompatible {
    private String queryName;
    /**
     * Null until fromXML runs; the two-argument constructor never sets it, so getHitCount and
     * getHit throw on a freshly built summary, while toXML skips the hit loop.
     */
    private List<BlastHit> hits;
    private int queryLength;

    public BlastResultSetSummaryDocument(String queryName, int queryLength) {
        this.queryName = queryName;
        this.queryLength = queryLength;
    }

    /**
     * A constructor for xml deserialising.
     */
    public BlastResultSetSummaryDocument() {}

    public List<DocumentField> getDisplayableFields() {
        List<DocumentField> fields = new ArrayList<DocumentField>();
        fields.add(DocumentField.createCustomField("E Value", "E Value", "evalue", EValue.class));
        return fields;
    }

    public Object getFieldValue(String code) {
      if("evalue".equals(code)) {
          // Always a fixed E value of 0.0, whatever the hits are.
          return new EValue(0.0, 2);
      }

        return null;
    }

    public String getName() {
        return "Blast Summary of " + queryName;
    }

    public URN getURN() {
        return null;
    }

    public Date getCreationDate() {
        return new Date();
    }

    public String getDescription() {
        return null;
    }

    public String toHTML() {
        return null;
    }

    /**
     * @return the number of hits in this result set
     */
    public int getHitCount() {
        return hits.size();
    }

    /**
     * @param i the index of the hit, from 0 to getHitCount()
     * @return the hit at index i
     */
    public BlastHit getHit(int i) {
        return hits.get(i);
    }

    /**
     * @return the length of the query sequence for which this result was created
     */
    public int getQueryLength() {
        return queryLength;
    }

    public Element toXML() {
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    @Override
    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType versionSupportType) {
        return Geneious.MajorVersion.Version6_0;
    }

    public Element toXML(Geneious.MajorVersion version, ProgressListener progressListener) {
        Element element = new Element("BlastResultSet");
        element.addContent(new Element("name").setText(queryName));
        // Written as decimal text so fromXML can read it back with Integer.parseInt.
        element.addContent(new Element("queryLength").setText("" + queryLength));
        if(hits != null) {
            for(BlastHit hit : hits) {
                Element hitElement = new Element("BlastHit");
                // A hit without a URN is written with no URN child; fromXML then sees getChildText
                // return null and leaves the hit's URN unset.
                if(hit.getUrn() != null) {
                    hitElement.addContent(new Element("URN").setText(hit.getUrn().toString()));
                }
                hitElement.addContent(new Element("start").setText("" + hit.getRange().getStart()));
                hitElement.addContent(new Element("stop").setText("" + hit.getRange().getStop()));
                element.addContent(hitElement);
            }
        }
        return element;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        // Throws NullPointerException if the name element is absent; a missing queryLength makes
        // parseInt throw NumberFormatException.
        queryName = element.getChild("name").getText();
        queryLength = Integer.parseInt(element.getChildText("queryLength"));
        List hitElements = element.getChildren("BlastHit");
        // Replaced on every call, so hits from an earlier load never carry over.
        hits = new ArrayList<BlastHit>();
        for(Object o : hitElements) {
            Element hitElement = (Element)o;

            try {
                BlastHit hit = new BlastHit();
                String urn = hitElement.getChildText("URN");
                if(urn != null) {
                    hit.urn = new URN(urn);
                }

                // A missing or non-numeric start or stop is not caught here and ends the whole
                // load, unlike a bad URN, which only drops that one hit.
                hit.range = new Interval2(Integer.parseInt(hitElement.getChildText("start")), Integer.parseInt(hitElement.getChildText("stop")));

                hits.add(hit);
            } catch(MalformedURNException e) {
                com.nordedex.geneious.common.b.b.e("Malformed URN: " + hitElement.getChildText("URN") + ", skipping document");
            }
        }
        // Logs the hits actually kept, so skipped entries make this lower than the number of
        // BlastHit elements.
        com.nordedex.geneious.common.b.b.b(hits.size() + " referenced documents");
    }

    /**
     * Represents a single portion of a BLAST search result
     */
    static class BlastHit {
        /**
         * Create a new hit with no URN or interval
         */
        public BlastHit() {}

        /**
         * Create a new hit with the given interval and URN
         * @param interval the interval in the query sequence
         * @param urn the URN of the hit document to which this interval corresponds
         */
        public BlastHit(Interval2 interval, URN urn) {
            this.urn = urn;
            this.range = interval;
        }

        private URN urn;
        private Interval2 range;

        URN getUrn() {
            return urn;
        }

        Interval2 getRange() {
            return range;
        }
    }
}
