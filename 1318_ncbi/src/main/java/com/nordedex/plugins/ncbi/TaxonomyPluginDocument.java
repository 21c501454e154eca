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

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.jdom.Element;
import org.jdom.transform.JDOMSource;

/**
 * Wraps one taxon element from an NCBI taxonomy result; every accessor reads child elements of it,
 * so all of them need fromXML, setTaxon or the element constructor to have run first.
 */
public class TaxonomyPluginDocument implements AdditionalSearchContent, XMLSerializable.OldVersionCompatible, TaxonomyDocument {

    /**
     * The head block is only added when the HTML is a whole page; for an embedded fragment an
     * empty string is returned.
     */
    private static String getHtmlHeader(boolean wholeDocument) {
        final String rval;
        if(wholeDocument) {
            rval = "<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"><title>title</title><style type=\"text/css\">  em { font-style: italic }</style></head>";
        }else {
            rval = "";
        }
        return rval;
    }

    /**
     * Transforms an XML Element from an NCBI taxonomy result into HTML using a stylesheet
     *
     * @param taxon The Taxon to transform
     * @return The HTML version of the Element
     */
    private static String transformToHtml(Element taxon) {
        URL stylesheetUrl = TaxonomyPluginDocument.class.getResource("/stylesheets/taxonomy.xsl");
        try {
            StreamSource xsl = new StreamSource(new BufferedInputStream(stylesheetUrl.openStream()));
            StringWriter stringWriter = new StringWriter();
            StreamResult stream = new StreamResult(stringWriter);
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer(xsl);
            Source source = new JDOMSource(taxon);
            transformer.transform(source, stream);
            String rval = stringWriter.toString();
            // The transformer output begins with an XML declaration, which is cut off below by
            // dropping everything up to the first '>'.
            assert rval.substring(0, 5).equals("<?xml");
            // Self-closing break tags are rewritten to plain HTML breaks; if the declaration were
            // missing, the first tag would be cut instead.
            rval = rval.substring(rval.indexOf('>')+1).replace("<br/>", "<br>");
            return rval;
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached after any stylesheet, transform or read failure, so callers of toHTML can get
        // null.
        return null;
    }

    // Null to be filled in fromXML()
    private Element taxon = null;

    public TaxonomyPluginDocument() {

    }

    public void fromXML(Element element) {
        taxon = element;
    }

    /**
     * The stored element itself is returned, so changes the caller makes to it also change this
     * document.
     */
    public org.jdom.Element toXML(Geneious.MajorVersion majorVersion,jebl.util.ProgressListener progressListener) {
        return taxon;
    }

    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType versionSupportType) {
        // The same value is returned for every support type.
        return Geneious.MajorVersion.Version6_0;
    }

    public Element toXML() {
        return toXML(Geneious.getMajorVersion(), jebl.util.ProgressListener.EMPTY);
    }

    public TaxonomyPluginDocument(Element element) {
        fromXML(element);
    }

    private List<DocumentField> displayableFields = null;

    private static final String scientificNameKey = "ScientificName";

    /**
     * Returns a list of fields that will be shown in the title of search results. By default if no fields are given in
     * the list an empty table is shown.
     *
     * @return a list of fields to be shown in the title of search results.
     */
    @Override
    public List<DocumentField> getDisplayableFields() {
        // Built once on first call and cached; later calls return the same list instance.
        if(displayableFields == null) {
            displayableFields = new ArrayList<DocumentField>();
            displayableFields.add(DocumentField.createStringField("Scientific Name", "Scientific Name", scientificNameKey));
            // The field code "TaxId" must match the child element name, because getFieldValue
            // looks values up by that code.
            displayableFields.add(DocumentField.createStringField("Id", "Taxa ID", "TaxId"));
            displayableFields.add(DocumentField.createStringField("Division", "Division", "Division"));
            displayableFields.add(DocumentField.createStringField("Rank", "Rank", "Rank"));
            displayableFields.add(DocumentField.createStringField("Lineage", "Lineage", "Lineage"));
        }
        return displayableFields;
    }

    public void setTaxon(Element taxon) {
        this.taxon = taxon;
    }

    /**
     * Given the key get the value of the field on this document, taken from the text of the matching child element.
     *
     * @param key - the name of the field you wish to get the value of as specified by field.getCode() in getDisplayableFields()
     * @return the value of the field called key
     */
    @Override
    public Object getFieldValue(String key) {
        // The key is used directly as a child element name; if the element is missing, null is
        // returned rather than an empty string.
        Element el = taxon.getChild(key);
        return el == null ? null : el.getText();
    }

    /**
     * @return The name of this document e.g. the sequence name
     */
    @Override
    public String getName() {
        Element element = taxon.getChild(scientificNameKey);
        if (element != null) {
            return element.getText();
        }
        return null;
    }

    /**
     * @return The URN of this document
     */
    @Override
    public URN getURN() {
        // Throws NullPointerException if the taxon has no TaxId child.
        Element element = taxon.getChild("TaxId");
        return new URN("taxonomy", "ncbi", element.getText());
    }

    /**
     * @return The creation date time of this document
     */
    @Override
    public Date getCreationDate() {
        // Expects dates like 2004/05/17. A missing CreateDate child throws NullPointerException
        // rather than returning null.
        Element element = taxon.getChild("CreateDate");
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
            return sdf.parse(element.getText());
        } catch (ParseException e) {
            return null;
        }

    }

    public List<String> getOtherNames() {

        List<String> otherNames = new ArrayList<String>();
        Element otherNamesElement = taxon.getChild("OtherNames");
        if (otherNamesElement != null) {
            for (final Object o : otherNamesElement.getChildren()) {
                Element otherName = (Element)o;
                // The DispName child is preferred; if it is missing or empty, the element's own
                // text is used, and names that are still empty are skipped.
                String dispName = otherName.getChildText("DispName");
                if (dispName == null || dispName.length() == 0) {
                    dispName = otherName.getText();
                }
                if (dispName.length() > 0) {
                    otherNames.add(dispName);
                }
            }
        }
        return otherNames;
    }

    /**
     * @return A description of this document
     */
    @Override
    public String getDescription() {
        List<String> otherNames = getOtherNames();
        // With no other names the description is null, not an empty string.
        if(otherNames.isEmpty()) {
            return null;
        }
        return "Other names: " + StringUtilities.join("; ", otherNames);
    }

    /**
     * @return An HTML rendering of this taxon
     */
    public String toHTML() {
        return transformToHtml(taxon);
    }

    /**
     * Specifies some content that will be searchable for this document. Implement this method if you want your document
     * type to be more easily found using queries in the 'Simple Search' feature.
     * If you are unable to add more search content please return an empty result.
     *
     * @return A result containing a number of content strings that should be added to the search database.
     *         Return an empty result if you have nothing you want to add for search.
     */
    @Override
    public Result[] getSearchContent() {
        Result results = Utilities.textFromElement(taxon, new Utilities.FilterElement() {
            @Override
            public Utilities.Filter exclude(Element element) {
                // No element is filtered out, so the text of the whole taxon tree becomes
                // searchable content.
                return Utilities.Filter.USE_ALL;
            }
        });
        return new Result[]{results};
    }

    public String getLineageName(String key) {
        Element element1 = taxon.getChild("LineageEx");
        if(element1 == null) {
            return null;
        }
        for (final Object o : element1.getChildren("Taxon")) {
            if (o instanceof Element) {
                Element element = (Element) o;
                // The comparison ignores case, and a Taxon with no Rank child never matches.
                if (key.equalsIgnoreCase(element.getChildText("Rank"))) {
                    return element.getChildText("ScientificName");
                }
            }
        }
        return null;
    }

    /**
     * Returns the lineage entry at the given rank, or the last entry before a more specific rank is reached.
     */
    public String getLineageNameUpTo(String rank) {
        // Walks the lineage from the most general to the most specific entry, keeping the last
        // ranked name seen so it can return it once it passes the requested rank.
        Element element1 = taxon.getChild("LineageEx");
        if(element1 == null) {
            return null;
        }
        String lineageString = null;
        for(Object o : element1.getChildren("Taxon")) {
            if(o instanceof Element) {
                Element element = (Element)o;
                String currentRank = element.getChildText("Rank");
                // An exact match returns the name joined to the rank, for example "Mammalia
                // class".
                if(rank.equalsIgnoreCase(currentRank)) {
                    return element.getChildText("ScientificName") + " " + currentRank;
                }
                // Entries with "no rank" are never compared by position, but they still replace
                // lineageString below.
                if(!"no rank".equals(currentRank)) {
                    // A rank not in taxonomicRanks gives -1. When the requested rank is unknown,
                    // any known current rank counts as more specific, so the previous entry is
                    // returned.
                    int currentRankPosition = taxonomicRanks.indexOf(currentRank);
                    int askedRankPosition = taxonomicRanks.indexOf(rank);
                    if(currentRankPosition > askedRankPosition) {
                        return lineageString;
                    }
                }
                lineageString = element.getChildText("ScientificName") + " " + currentRank;
            }
        }
        // Null is returned when the lineage ends before reaching or passing the requested rank,
        // even if some names were collected.
        return null;

    }

    /**
     * Ordered from most general to most specific; getLineageNameUpTo depends on this order through
     * indexOf.
     */
    static final List<String> taxonomicRanks = Arrays.asList("superkingdom", "kingdom", "superphylum", "phylum", "subphylum", "superclass",
            "class", "subclass", "infraclass", "superorder", "order", "suborder", "parvorder", "infraorder", "superfamily", "family", "subfamily",
            "tribe", "subtribe", "genus", "subgenus", "species", "subspecies", "varietas", "forma");

    private String getRank() {        
        return (String)getFieldValue("Rank");
    }

    public Taxon getTaxon() {
        Element lineageEx = taxon.getChild("LineageEx");
        Taxon parent = null;
        if(lineageEx != null) {
            // Each lineage entry becomes the parent of the next one, so the chain ends at the most
            // specific ancestor, and that ancestor becomes this taxon's parent.
            for (final Object o : lineageEx.getChildren("Taxon")) {
                if (o instanceof Element) {
                    Element element = (Element) o;
                    String rank = element.getChildText("Rank");
                    // "no rank" is passed on as a null level.
                    if ("no rank".equals(rank)) {
                        rank = null;
                    }
                    String scientificName = element.getChildText("ScientificName");
                    // Entries with no ScientificName are skipped and do not break the parent
                    // chain.
                    if (scientificName != null) {
                        parent = new Taxon(scientificName, TaxonomicLevel.valueOfString(rank), parent,(List<String>)null);
                    }
                }
            }
        }
        return new Taxon(getScientificName(), TaxonomicLevel.valueOfString(getRank()), parent, getOtherNames());
    }

    public String getScientificName() {
        return (String)getFieldValue("ScientificName");
    }
}
