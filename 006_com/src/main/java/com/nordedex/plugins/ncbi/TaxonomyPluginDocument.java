/*
 * Wraps an NCBI taxonomy XML element as a Geneious taxonomy document with searchable content. The
 * element is the only document state and is set by the constructor, fromXML or
 * createFromOriginalDocument. The getters read its child elements directly, so they throw
 * NullPointerException on a document built with the no-argument constructor until the element is
 * set. HTML comes from a bundled XSL stylesheet. The lineage methods walk the LineageEx Taxon
 * elements from the top down, comparing ranks by their position in levels.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.documents.AdditionalSearchContent;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.types.TaxonomyDocument;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.DateUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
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

import org.jdom.Element;
import org.jdom.transform.JDOMSource;

public class TaxonomyPluginDocument implements AdditionalSearchContent, TaxonomyDocument {

    private static String htmlHead(boolean html) {
        return html ? "<head>" + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">" + "<title>" + "title" + "</title>" + "<style type=\"text/css\">  em { font-style: italic }</style>" + "</head>" : "";
    }
    
    private static String taxonToHTML(org.jdom.Element taxonElement) {
        URL styleUrl = TaxonomyPluginDocument.class.getResource("/stylesheets/taxonomy.xsl");
        try {
            StreamSource styleSource = new StreamSource(styleUrl.openStream());
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            Transformer transformer = TransformerFactory.newInstance().newTransformer(styleSource);
            transformer.transform(new JDOMSource(taxonElement),result);
            String html = writer.toString();
            // The transformer output begins with an XML declaration. Cutting through the first '>'
            // removes it, and the assert checks this only when assertions are enabled.
            assert(html.substring(0, 5).equals("<?xml"));
            html = html.substring(html.indexOf('>') + 1);

            html = html.replace("<br/>", "<br>");
            return html;
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // Any transform or stream failure is printed, and toHTML then returns null.
        return null;
    }

    private org.jdom.Element NCBItaxon = null;

    public void fromXML(org.jdom.Element element) {
        NCBItaxon = element;
    }
    
    public org.jdom.Element toXML() {
        return NCBItaxon;
    }

    public TaxonomyPluginDocument(org.jdom.Element element) {
        fromXML(element);
    }

    public TaxonomyPluginDocument() {
    }

    private List<DocumentField> fields = null;
    private static final String SCIENTIFIC_NAME_CODE = "ScientificName";

    /**
     * The list is built on the first call and cached. Each last argument matches the child element
     * name that getFieldValue reads.
     */
    public List<DocumentField> getDisplayableFields() {
        if (fields == null) {
            fields = new ArrayList<DocumentField>();
            fields.add(DocumentField.createStringField("Scientific Name", "Scientific Name", SCIENTIFIC_NAME_CODE));
            fields.add(DocumentField.createStringField("Id", "Taxa ID", "TaxId"));
            fields.add(DocumentField.createStringField("Division", "Division", "Division"));
            fields.add(DocumentField.createStringField("Rank", "Rank", "Rank"));
            fields.add(DocumentField.createStringField("Lineage", "Lineage", "Lineage"));
        }
        return fields;
    }

    public void createFromOriginalDocument(org.jdom.Element element) {
        NCBItaxon = element;
    }

    /**
     * Returns the child's text, or null when that child is absent.
     */
    public Object getFieldValue(String code) {
        org.jdom.Element e = NCBItaxon.getChild(code);
        return e == null ? null : e.getText();
    }

    public String getName() {
        org.jdom.Element e = NCBItaxon.getChild(SCIENTIFIC_NAME_CODE);
        return e != null ? e.getText() : null;
    }

    public URN getURN() {
        org.jdom.Element taxid = NCBItaxon.getChild("TaxId");
        // Requires a TaxId child, because getText on a missing child throws NullPointerException.
        return new URN("taxonomy", "ncbi", taxid.getText());
    }

    public Date getCreationDate() {
        return DateUtils.parseDate(NCBItaxon.getChild("CreateDate").getText());
    }

    public List<String> getOtherNames() {
        List<String> result = new ArrayList<String>();
        Element otherNames = NCBItaxon.getChild("OtherNames");
        if(otherNames != null) {
            for(Element s : (List<Element>) otherNames.getChildren()) {
                String name = s.getText();
                // Empty names are skipped. The result is an empty list, not null, when OtherNames
                // is missing.
                if(name.length() > 0) {
                    result.add(name);
                }
            }
        }
        return result;
    }

    public String getDescription() {
        List<String> names = getOtherNames();
        if(names.isEmpty()) return null;
        // Example: names "human" and "man" give "Other names: human; man".
        return "Other names: " + StringUtilities.join("; ",names);
    }

    public String toHTML() {
        return taxonToHTML(NCBItaxon);
    }

    public Result[] getSearchContent() {
        Result r = AdditionalSearchContent.Utilities.textFromElement(NCBItaxon, 
            new AdditionalSearchContent.Utilities.FilterElement() {
                public AdditionalSearchContent.Utilities.Filter exclude(Element e) {
                    // USE_ALL is returned for every element, so all text under the taxon element
                    // becomes a single search result.
                    return AdditionalSearchContent.Utilities.Filter.USE_ALL;
                }
            }
        );
        return new Result[] { r };
    }

    public String getTaxonAtRank(String rank) {
        Element lineage = NCBItaxon.getChild("LineageEx");
        if(lineage == null) return null;
        // Returns the first lineage Taxon whose Rank matches, ignoring case. The document's own
        // rank is not checked here.
        for(Object n : lineage.getChildren("Taxon")) {
            if(n instanceof Element) {
                Element taxon = (Element) n;
                if(rank.equalsIgnoreCase(taxon.getChildText("Rank"))) {
                    return taxon.getChildText("ScientificName");
                }
            }
        }
        return null;
    }

    /**
     * Walks the lineage top-down and keeps the last "name rank" it has seen. Example: with lineage
     * Mammalia class, Primates order, Hominidae family, asking for "suborder" returns "Primates
     * order" when family, which lies below suborder, is reached. If no taxon lies below the
     * requested rank, the result is null.
     */
    public String getNextLowestRankedTaxon(String rank) {
        Element lineage = NCBItaxon.getChild("LineageEx");
        if(lineage == null) return null;
        List taxa = lineage.getChildren("Taxon");
        String lowest = null;
        for(Object n : taxa) {
            if(n instanceof Element) {
                Element taxon = (Element) n;
                String trank = taxon.getChildText("Rank");
                if(rank.equalsIgnoreCase(trank)) return taxon.getChildText("ScientificName") + " " + trank;
                // "no rank" entries never end the walk, but they still become the candidate on the
                // next line.
                if(!"no rank".equals(trank) && levels.indexOf(trank) > levels.indexOf(rank)) return lowest;
                lowest = taxon.getChildText("ScientificName") + " " + trank;
            }
        }
        return null;
    }

    /**
     * Ranks run from highest to lowest. A rank missing from this list has position -1, so it sorts
     * above every listed rank.
     */
    static final List<String> levels = Arrays.asList(
        "superkingdom", "kingdom", "superphylum", "phylum", "subphylum", "superclass", "class",
        "subclass", "infraclass", "superorder", "order", "suborder", "parvorder", "infraorder",
        "superfamily", "family", "subfamily", "tribe", "subtribe", "genus", "subgenus", "species",
        "subspecies", "varietas", "forma"
    );

    private static final String LINEAGE_EX = "LineageEx";

    private String getRank() {
        return (String)getFieldValue("Rank");
    }

    /**
     * Chains lineage taxa top-down, each with the previous one as its parent, and then puts the
     * document's own name, rank and other names on top. "no rank" becomes a null rank, and taxa
     * with no scientific name are skipped.
     */
    public Taxon getTaxon() {
        Element lineage = NCBItaxon.getChild(LINEAGE_EX);
        Taxon parent = null;
        if(lineage != null) {
            for(Object n : lineage.getChildren("Taxon")) {
                if(n instanceof Element) {
                    Element e = (Element) n;
                    String rank = e.getChildText("Rank");
                    if("no rank".equals(rank)) rank = null;
                    String sciname = e.getChildText("ScientificName");
                    if(sciname != null) parent = new Taxon(sciname, TaxonomicLevel.valueOfString(rank), parent, null);
                }
            }
        }
        String sciname = getScientificName();
        String rank = getRank();
        return new Taxon(sciname, TaxonomicLevel.valueOfString(rank), parent, getOtherNames());
    }

    public String getScientificName() {
        return (String)getFieldValue(SCIENTIFIC_NAME_CODE);
    }
    
}
