/*
 * Presents an NCBI taxonomy record, kept as a single JDOM element, as a taxonomy document. Field
 * lookups read the text of a direct child named by the field code. HTML comes from applying a
 * bundled XSL stylesheet to the element. Lineage queries walk the Taxon children of LineageEx from
 * the highest rank down. fromXML, setElement and the element constructor only store the element,
 * so one must be set before any getter runs, and toXML hands back that same element.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.documents.AdditionalSearchContent;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.types.TaxonomyDocument;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.transform.JDOMSource;

public class TaxonomyPluginDocument implements AdditionalSearchContent, XMLSerializable.OldVersionCompatible, TaxonomyDocument {


    /**
     * Returns a fixed head block declaring UTF-8 and an italic em style, or an empty string when
     * false.
     */
    private static String buildHtmlHead(boolean returnHtmlHead){
        String result = "";
        if (returnHtmlHead){
            result = "<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">" +
                "<title>title</title>" +
                "<style type=\"text/css\">  em { font-style: italic }</style>" +
                "</head>";
        }
        return result;
    }

    /**
     * The stylesheet is loaded from the classpath and compiled again on every call. Configuration,
     * transform and I/O errors are printed and turn into a null result.
     */
    private static String transformToHtml(Element element){
        URL xslurl = TaxonomyPluginDocument.class.getResource("/stylesheets/taxonomy.xsl");

        try {
            StreamSource source = new StreamSource(new BufferedInputStream(xslurl.openStream()));
            StringWriter result = new StringWriter();
            StreamResult res = new StreamResult(result);

            TransformerFactory transFact = TransformerFactory.newInstance();



            Transformer trans = transFact.newTransformer(source);

            trans.transform(new JDOMSource(element), res);
            String s = result.toString();
            // The transformer's output begins with an XML declaration. Cutting at the first '>'
            // drops it, and self-closing br tags are then rewritten in plain HTML form.
            assert (s.substring(0,5).equals("<?xml"));
            s = s.substring(s.indexOf('>')+1);
            s = s.replace("<br/>", "<br>");
            return s;

        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    private Element element = null;

    public TaxonomyPluginDocument() {
    }

    public void fromXML(Element root) {
        this.element = root;
    }

    public Element toXML(Geneious.MajorVersion version, ProgressListener progressListener) {
        return element;
    }

    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType versionSupportType) {
        return Geneious.MajorVersion.Version6_0;
    }

    public Element toXML() {
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    public TaxonomyPluginDocument(Element element) {
        fromXML(element);
    }

    /**
     * Built on the first call and then reused. Each code is the name of a child element that
     * getFieldValue reads.
     */
    private List<DocumentField> displayableFields = null;
    private static final String SCIENTIFIC_NAME_KEY = "ScientificName";

    public List<DocumentField> getDisplayableFields() {
        if (displayableFields == null){
            displayableFields = new ArrayList<DocumentField>();
            displayableFields.add(DocumentField.createStringField("Scientific Name", "Scientific Name", SCIENTIFIC_NAME_KEY));

            displayableFields.add(DocumentField.createStringField("Id", "Taxa ID", "TaxId"));
            displayableFields.add(DocumentField.createStringField("Division", "Division", "Division"));

            displayableFields.add(DocumentField.createStringField("Rank", "Rank", "Rank"));
            displayableFields.add(DocumentField.createStringField("Lineage", "Lineage", "Lineage"));

        }
        return displayableFields;
    }

    public void setElement(Element element) {
        this.element = element;
    }

    public Object getFieldValue(String code) {
        // The code is a child element name, e.g. "Rank" returns the Rank child's text. A missing
        // child gives null.
        Element child = element.getChild(code);
        if (child == null){
            return null;
        }
        return child.getText();
    }

    public String getName() {
        Element scientificName = element.getChild(SCIENTIFIC_NAME_KEY);
        if (scientificName != null){
            return scientificName.getText();
        }
        return null;
    }

    public URN getURN() {
        // Requires a TaxId child; its text becomes the URN id.
        Element idElement = element.getChild("TaxId");
        return new URN("taxonomy", "ncbi", idElement.getText());
    }

    public Date getCreationDate() {
        Element date = element.getChild("CreateDate");

        // Expects dates like "2001/03/15". Text in another form gives null, and a CreateDate child
        // must be present.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        try {
            Date parse = sdf.parse(date.getText());
            return parse;
        } catch (ParseException e) {
            return null;
        }
    }

    public List<String> getOtherNames(){
        List<String> names = new ArrayList<String>();

        Element onElement = element.getChild("OtherNames");
        if (onElement != null){
            // Each OtherNames child contributes its DispName text if that is non-empty, otherwise
            // its own text. A child with neither is skipped.
            for (Element element : (List<Element>)onElement.getChildren()) {
                String dispName = element.getChildText("DispName");
                if (dispName == null || dispName.length() == 0){
                    dispName = element.getText();
                }
                if (dispName.length() > 0){
                    names.add(dispName);
                }
            }
        }
        return names;
    }

    public String getDescription() {
        List<String> otherNames = getOtherNames();
        if (otherNames.isEmpty()){
            return null;
        }
        // Example: names "human" and "man" give "Other names: human; man".
        return "Other names: " + StringUtilities.join("; ", otherNames);
    }

    public String toHTML() {
        return transformToHtml(element);
    }

    public Result[] getSearchContent() {

        // A single result built from the whole element; the filter answers USE_ALL for every
        // element, so nothing is excluded.
        Result result = Utilities.textFromElement(element, new Utilities.FilterElement() {
            public Utilities.Filter exclude(Element element) {
                return Utilities.Filter.USE_ALL;
            }
        });

        return new Result[]{result};
    }

    /**
     * Returns the name of the first Taxon whose Rank matches ignoring case. Returns null if there
     * is no LineageEx or no match.
     */
    public String getTaxonNameAtRank(String rank) {
        Element lineageElement = element.getChild("LineageEx");
        if (lineageElement == null) {
            return null;
        }
        List taxa = lineageElement.getChildren("Taxon");
        for (Object o : taxa) {
            if (o instanceof Element) {
                Element taxonElement = (Element) o;
                if (rank.equalsIgnoreCase(taxonElement.getChildText("Rank"))) {
                    return taxonElement.getChildText(SCIENTIFIC_NAME_KEY);
                }
            }
        }
        return null;
    }

    /**
     * Walks the lineage from the top. An exact rank match returns "name rank". Otherwise it
     * returns the last taxon seen before the first listed rank that sits below the requested one.
     */
    public String getClosestTaxonAtRank(String rank) {
        Element lineageElement = element.getChild("LineageEx");
        if (lineageElement == null) {
            return null;
        }
        List taxa = lineageElement.getChildren("Taxon");
        String lastTaxon = null;
        for (Object o : taxa) {
            if (o instanceof Element) {
                Element taxonElement = (Element) o;
                String taxaName = taxonElement.getChildText(SCIENTIFIC_NAME_KEY);
                String taxaRank = taxonElement.getChildText("Rank");
                if (rank.equalsIgnoreCase(taxaRank)) {
                    return taxaName + " " + taxaRank;
                }

                // Example: for rank "order" with lineage Metazoa kingdom, Chordata phylum,
                // Mammalia class, Hominidae family, the family's index 15 exceeds order's 10, so
                // "Mammalia class" is returned. A rank missing from the list has index -1. A
                // requested rank that is missing therefore stops at the first listed rank found,
                // while a taxon rank that is missing never stops the walk. "no rank" taxa still
                // become lastTaxon.
                if (!"no rank".equals(taxaRank) && taxonomicRanks.indexOf(taxaRank) > taxonomicRanks.indexOf(rank)) {
                    return lastTaxon;
                }
                lastTaxon = taxaName + " " + taxaRank;
            }
        }
        return null;
    }

    // Ranks ordered from highest to lowest.
    final static List<String> taxonomicRanks = Arrays.asList("superkingdom",
            "kingdom",
            "superphylum",
            "phylum",
            "subphylum",
            "superclass",
            "class",
            "subclass",
            "infraclass",
            "superorder",
            "order",
            "suborder",
            "parvorder",
            "infraorder",
            "superfamily",
            "family",
            "subfamily",
            "tribe",
            "subtribe",
            "genus",
            "subgenus",
            "species",
            "subspecies",
            "varietas",
            "forma");

    private String getRankValue(){
        return (String)getFieldValue("Rank");
    }

    /**
     * Chains the lineage top-down: each named Taxon becomes the parent of the next, and Taxon
     * entries without a name are skipped. The last one becomes the parent of the record's own
     * taxon.
     */
    public Taxon getTaxon() {
        Element lineageElement = element.getChild("LineageEx");
        Taxon currentLineage = null;
        if(lineageElement != null) {
            List taxa = lineageElement.getChildren("Taxon");
            Taxon parent = null;
            for (Object o : taxa) {
                if (o instanceof Element) {
                    Element taxonElement = (Element) o;
                    String taxaRank = taxonElement.getChildText("Rank");
                    // "no rank" is mapped to null before the level lookup.
                    if ("no rank".equals(taxaRank)) taxaRank = null;
                    String taxonName = taxonElement.getChildText(SCIENTIFIC_NAME_KEY);
                    if(taxonName != null) {
                        currentLineage = new Taxon(taxonName, TaxonomicLevel.valueOfString(taxaRank), parent, null);
                        parent = currentLineage;
                    }
                }
            }
        }
        // The record itself is added as the leaf, using its ScientificName, its Rank and the names
        // from getOtherNames.
        return new Taxon(getScientificName(), TaxonomicLevel.valueOfString(getRankValue()), currentLineage, getOtherNames());
    }

    public String getScientificName() {
        return (String)this.getFieldValue(SCIENTIFIC_NAME_KEY);
    }

}
