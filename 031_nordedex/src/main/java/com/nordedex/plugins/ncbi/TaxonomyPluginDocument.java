/*
 * Wraps a JDOM element holding a taxonomy record and answers document queries by reading its named
 * child elements. The element is supplied through the element constructor, fromElement or
 * createFromOriginalDocument. It must be set before getFieldValue, getURN, getName, getSummary,
 * creationDate, toHTML or getSearchContent is called, since each reads it directly. toHTML runs a
 * classpath XSLT stylesheet over the element and strips the XML declaration from the result.
 * getSearchContent hands the whole element to the search utility with a filter that keeps every
 * element.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.core.URN;
import com.nordedex.geneious.publicapi.documents.AdditionalSearchContent;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.TaxonomyDocument;
import com.nordedex.utilities.DateUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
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

public class TaxonomyPluginDocument implements PluginDocument, TaxonomyDocument, AdditionalSearchContent {

    /**
     * Stays null after the no-argument constructor until fromElement or createFromOriginalDocument
     * sets it, and toElement returns it as stored.
     */
    private Element element = null;

    public TaxonomyPluginDocument() {
    }


    public void fromElement(Element element) {
        this.element = element;
    }

    public Element toElement() {
        return element;
    }

    public TaxonomyPluginDocument(Element element) {
        this.fromElement(element);
    }

    private List displayableFields = null;

    public List getDisplayableFields() {
        if (displayableFields==null) {
            // built lazily on first use
            displayableFields = new ArrayList();
            // The third argument of each field names a child element of the record, the same names
            // getName and getURN read, which getFieldValue looks up directly.
            displayableFields.add(DocumentField.createStringField("Scientific Name","Scientific Name","ScientificName"));
            displayableFields.add(DocumentField.createStringField("Id","Taxa ID","TaxId"));
            displayableFields.add(DocumentField.createStringField("Division","Division","Division"));
            displayableFields.add(DocumentField.createStringField("Rank","Rank","Rank"));
            displayableFields.add(DocumentField.createStringField("Lineage","Lineage","Lineage"));
        }
        return displayableFields;      
    }

    public void createFromOriginalDocument(Element element) {
        this.element = element;
    }

    public Object getFieldValue(String fieldCode) {
        // Unlike getName there is no null check, so a missing child makes getChild return null and
        // getText then throws NullPointerException.
        Element childEl = element.getChild(fieldCode);
        return childEl.getText();
    }

    public String getName() {
        Element scientificNameElement = element.getChild("ScientificName");
        if(scientificNameElement != null) return scientificNameElement.getText();
        else return null;
    }

    public URN getURN() {
        Element idEl = element.getChild("TaxId");
        // The id part is the TaxId child's text, so a record with TaxId 9606 yields a URN from
        // "taxonomy", "ncbi" and "9606".
        return new URN("taxonomy", "ncbi", idEl.getText());
    }

    public Date creationDate() {
        String dateString = element.getChild("CreateDate").getText();
        return DateUtils.a(dateString);
    }

    public String getSummary() {
        String summary = "";
        Element otherNames = element.getChild("OtherNames");
        if(otherNames != null) {
            List names = otherNames.getChildren();
            for (Object name : names) {
                // The separator goes only before the second and later names, so children "human"
                // and "man" give "human; man".
                if(!summary.equals("")) summary += "; ";
                summary += ((Element)name).getText();
            }
        }
        String name = getName();
        if(name == null) name = "no scientific name";
        // A record with ScientificName "Homo sapiens" and no OtherNames yields "<b>Homo
        // sapiens</b><br><i></i>".
        return "<b>"+name+"</b><br>" + "<i>"+summary+"</i>";
    }

    public String toHTML() {
       return transformToHtml(this.element);
    }


    private static String transformToHtml(Element element) {
        // The stylesheet is reopened and a new transformer built on every call, with nothing
        // cached between calls.
        URL xsltUrl = TaxonomyPluginDocument.class.getResource("/stylesheets/taxonomy.xsl");
        try {
            StreamSource xsltSource = new StreamSource(xsltUrl.openStream());

            StringWriter htmlOut = new StringWriter();
            StreamResult output = new StreamResult(htmlOut);

            // Transform the source XML using the specified Stylesheet
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer(xsltSource);

            JDOMSource elementSource = new JDOMSource(element);
            transformer.transform(elementSource, output);


            // strip the leading XML declaration from the output
            String htmlString = htmlOut.toString();
            assert (htmlString.substring(0,5).equals("<?xml"));
            // Cuts everything up to and including the first '>', so output starting "<?xml
            // version="1.0"?><html>" becomes "<html>".
            int index = htmlString.indexOf('>');
            htmlString = htmlString.substring(index+1);
            // use HTML-style line breaks


            htmlString = htmlString.replace("<br/>", "<br>");

            return htmlString;
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        } catch(IOException ex) {
            ex.printStackTrace();
        }
        // Any configuration, transformation or stream failure is printed and reaches this point,
        // so toHTML then returns null.
        return null;
    }

    public AdditionalSearchContent.Result[] getSearchContent() {
        // The filter answers USE_ALL for every element it is given, and the single Result is
        // wrapped in a one-element array.
        AdditionalSearchContent.Result result = AdditionalSearchContent.Utilities.textFromElement(this.element, new AdditionalSearchContent.Utilities.FilterElement() {
            public AdditionalSearchContent.Utilities.Filter exclude(Element el) {
                return AdditionalSearchContent.Utilities.Filter.USE_ALL;
            }
        });
        return new AdditionalSearchContent.Result[] {result};
    }
}
