package com.nordedex.geneious.privateApi;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Content;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Helpers for passing operation options between this program and a server or the command line as
 * XML files, including rewriting the document URNs the options refer to.
 */
public class GeneiousServerOperationUtilities {

    private GeneiousServerOperationUtilities() {
    }

    /**
     * Writes an element to a new temporary XML file.
     *
     * @param element the element to write
     * @return the file, deleted when the program exits
     */
    public static File writeFileForElement(Element element) throws IOException {
        File file = File.createTempFile("options", ".xml");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            new XMLOutputter(Format.getPrettyFormat()).output(element, out);
        }
        return file;
    }

    /**
     * Finds every URN in the text of an options element. Document selections store their documents as
     * URNs joined by "|", so each text is split on "|" first.
     *
     * @param optionsElement options values as XML
     * @return the URNs, in the order found
     */
    public static Set<URN> getUrnsReferencedByOptions(Element optionsElement) {
        Set<URN> urns = new LinkedHashSet<URN>();
        addUrns(optionsElement, urns);
        return urns;
    }

    private static void addUrns(Element element, Set<URN> urns) {
        for (Object child : element.getContent()) {
            if (child instanceof Element) {
                addUrns((Element) child, urns);
            } else if (child instanceof Text) {
                for (String part : ((Content) child).getValue().split("\\|")) {
                    String candidate = part.trim();
                    if (candidate.regionMatches(true, 0, "urn:", 0, 4)) {
                        try {
                            urns.add(new URN(candidate));
                        } catch (MalformedURNException e) {
                            // not a URN after all
                        }
                    }
                }
            }
        }
    }

    /**
     * @param documents the input documents
     * @param urnsInOptions URNs referenced by the options
     * @return the documents referenced by the options that are not among the inputs, skipping URNs
     * that don't resolve to a document
     */
    public static List<AnnotatedPluginDocument> getDocumentsWithUrnOnlyInOptions(List<AnnotatedPluginDocument> documents, Set<URN> urnsInOptions) {
        Set<URN> inputUrns = new HashSet<URN>();
        for (AnnotatedPluginDocument document : documents) {
            inputUrns.add(document.getURN());
        }
        List<AnnotatedPluginDocument> result = new ArrayList<AnnotatedPluginDocument>();
        for (URN urn : urnsInOptions) {
            if (!inputUrns.contains(urn)) {
                AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(urn);
                if (document != null) {
                    result.add(document);
                }
            }
        }
        return result;
    }

    /**
     * Replaces text in a UTF-8 text file, each key of the map by its value.
     */
    public static void replaceStringsInTextFile(File file, Map<String, String> replacements) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            text = text.replace(entry.getKey(), entry.getValue());
        }
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sets the values of options from an XML file of option values.
     *
     * @param file the file, whose root element holds the values
     * @param options the options to set
     * @param optionsName describes the options in error messages, or null
     * @param version the version of the plugin or program the options belong to, for error messages, or null
     * @throws DocumentOperationException if the values read are not valid for the options
     */
    public static void restoreOptionsValuesFromFile(File file, Options options, String optionsName, String version) throws JDOMException, IOException, DocumentOperationException {
        Element root = new SAXBuilder().build(file).getRootElement();
        options.valuesFromXML(root);
        String invalidMessage = options.verifyOptionsAreValid();
        if (invalidMessage != null) {
            String description = optionsName != null ? optionsName : "options";
            if (version != null) {
                description += " (version " + version + ")";
            }
            throw new DocumentOperationException("Invalid values in " + file.getName() + " for " + description + ": " + invalidMessage);
        }
    }
}
