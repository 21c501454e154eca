/*
 * Turns a stored FastQC HTML report into a page ready for display. createReportElement packs the
 * report text, the tool version and a trim flag into an XML element. buildStandaloneHtml later
 * reads that element and streams the HTML through a StAX reader and writer, which swap each
 * embedded img for a PNG file in a temporary directory linked by file URI. It then removes the
 * .fastq suffix, adding a note when the trim flag is set, and applies fixed text replacements.
 * writeReportFile saves the same text with only the trim edit, and the two theme methods recolour
 * finished HTML by plain string replacement.
 */
package com.nordedex.plugins.fastqc;

import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Base64Coder;
import com.nordedex.geneious.publicapi.utilities.ColorUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.Utils;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.jdom.Element;
import org.jdom.JDOMException;

class FastQcReportHtml {
    public static final String reportElementName = "fastQC";
    private static final String htmlElementName = "HTML";
    public static final String versionElementName = "VERSION";
    /**
     * The child text is "true" or "false" and is read back with Boolean.parseBoolean in
     * applyTrimmedNote.
     */
    private static final String trimmedElementName = "isTrimmed";

    /**
     * Expects reportElement to have an HTML child, since a missing one makes getText throw
     * NullPointerException. The result links its images to files under a new temporary directory.
     */
    public String buildStandaloneHtml(Element reportElement) throws IOException, XMLStreamException {

        String html = reportElement.getChild(htmlElementName).getText();

        final File tempDir = FileUtilities.createTempDir(false);
        File tempFile = writeHtmlWithLinkedImages(html, File.createTempFile("fastQCHtmlWithoutEmbeddedImages", ".html", tempDir));
        String standaloneHtml = FileUtilities.getTextFromFile(tempFile);

        // The directory is deleted only under tests; otherwise it is kept, so the image files that
        // the src URIs point to stay on disk.
        if (TestGeneious.isRunningTest()) {
            deleteTempDir(tempDir);
        }

        // The trim edit runs on the rewritten text, and the fixes come last so they act on
        // whatever the StAX writer produced.
        standaloneHtml = applyTrimmedNote(reportElement.getChild(trimmedElementName), standaloneHtml);
        standaloneHtml = applyReplacements(standaloneHtml, getHtmlFixes());

        return standaloneHtml;
    }

    private static void deleteTempDir(File tempDir) {
        assert tempDir != null;
        // listFiles returns null if the directory cannot be listed, which requireNonNull turns
        // into a NullPointerException. Only files directly inside the directory are deleted before
        // the directory itself.
        for (File file : Objects.requireNonNull(tempDir.listFiles())) {
            file.delete();
        }
        tempDir.delete();
    }

    /*
     * Replaces images embedded as binary in the fastqc html report, with images saved to file and linked to by path.
     */
    private File writeHtmlWithLinkedImages(String html, File file) throws IOException, XMLStreamException {
        // The input must parse as well-formed XML, or an XMLStreamException is thrown. External
        // entities are switched off so the parser does not load outside content.
        XMLInputFactory inFactory = XMLInputFactory.newInstance();
        inFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLOutputFactory outFactory = XMLOutputFactory.newInstance();

        XMLEventFactory factory = XMLEventFactory.newInstance();

        XMLEventReader reader = null;
        XMLEventWriter writer = null;

        try (OutputStream os = new FileOutputStream(file)) {

            reader = inFactory.createXMLEventReader(new StringReader(html));

            writer = outFactory.createXMLEventWriter(os);

            while (reader.hasNext()) {
                XMLEvent event = (XMLEvent) reader.next();
                if (event.isStartElement()) {
                    // The new img carries only src and alt, so any other attribute of the original
                    // img is dropped. Both attributes must be present, since getAttributeByName
                    // returns null for a missing one and getValue then throws.
                    if (event.asStartElement().getName().getLocalPart().equals("img")) {
                        writer.add(factory.createStartElement(new QName("img"), null, null));

                        String binarySrc = event.asStartElement().getAttributeByName(new QName("src")).getValue();
                        String alt = event.asStartElement().getAttributeByName(new QName("alt")).getValue();

                        // The src text after its first 22 characters is Base64-decoded into a PNG
                        // beside the html file. The attribute becomes that file's URI: for example
                        // alt "Quality" gives something like file:/tmp/x/Quality.png.
                        writer.add(factory.createAttribute("src", writeImageFile(file.getParent(), binarySrc.substring(22), alt).toURI().toString()));
                        writer.add(factory.createAttribute("alt", alt));
                    } else {
                        writer.add(event);
                    }
                } else {
                    writer.add(event);
                }
            }

            // try-with-resources closes the output stream before the finally block closes the
            // writer, so buffered events must be flushed here.
            writer.flush();
        } finally {
            assert (reader != null);
            if (reader != null) {
                reader.close();
            }
            assert (writer != null);
            if (writer != null) {
                writer.close();
            }

        }
        return file;
    }

    /**
     * The whole HTML file is read as UTF-8 into the HTML child. fastQCVersion goes through
     * String.valueOf, so null is stored as the text "null".
     */
    public static Element createReportElement(File htmlFile, Integer fastQCVersion, boolean shouldTrim) throws IOException, XMLStreamException, JDOMException {

        Element ele = new Element(reportElementName);

        Utils.addTextElement(ele, htmlElementName, Files.readString(htmlFile.toPath(), StandardCharsets.UTF_8));
        ele.addContent(new Element(versionElementName).setText(String.valueOf(fastQCVersion)));
        ele.addContent(new Element(trimmedElementName).setText(String.valueOf(shouldTrim)));

        return ele;
    }

    /**
     * Writes the stored HTML with only the trim edit: images stay embedded and getHtmlFixes is not
     * applied. FileWriter encodes with the platform default charset.
     */
    public static void writeReportFile(Element reportElement, File file) throws IOException {
        String html = reportElement.getChild(htmlElementName).getText();
        html = applyTrimmedNote(reportElement.getChild(trimmedElementName), html);

        try (FileWriter writer = new FileWriter(file)) {
            writer.write(html);
            writer.flush();
        }
    }

    /**
     * The file is named alt plus .png in parent, so two images with the same alt write to the same
     * path and the later one overwrites the earlier.
     */
    private File writeImageFile(String parent, String binaryImage, String alt) throws IOException {
        File imageFile = new File(parent, alt + ".png");

        byte[] imageBytes = Base64Coder.decode(binaryImage.toCharArray());
        java.nio.file.Files.write(imageFile.toPath(), imageBytes);
        return imageFile;
    }

    /**
     * Only the first match of each pattern is replaced, and text with no match is returned
     * unchanged. With the flag true, "reads.fastq</div></div><div class="summary">" becomes
     * "reads<br/>Trimmed ends excluded from analysis</div></div><div class="summary">"; with false
     * or no element it becomes "reads</div></div>...".
     */
    private static String applyTrimmedNote(Element isTrimmedElement, String html) {
        final String regex = "\\.fastq</div></div><div class=\"summary\">";
        String updatedHtml;
        if (isTrimmedElement != null && Boolean.parseBoolean(isTrimmedElement.getText())) {
            updatedHtml = html.replaceFirst(regex, "<br/>Trimmed ends excluded from analysis</div></div><div class=\"summary\">");
        } else {
            updatedHtml = html.replaceFirst(regex, "</div></div><div class=\"summary\">");
        }
        // Whatever the flag, this also strips .fastq from the first table cell that ends with it,
        // so <td>reads.fastq</td> becomes <td>reads</td>.
        return updatedHtml.replaceFirst("\\.fastq</td>", "</td>");
    }

    @Nonnull
    private static String applyReplacements(String standaloneHtml, Map<String, String> htmlFixes) {
        return htmlFixes.entrySet().stream()
                .map((Map.Entry<String, String> fixN) ->
                        (Function<String, String>) fix -> fix.replace(fixN.getKey(), fixN.getValue()))
                .reduce(Function.identity(), Function::andThen).apply(standaloneHtml);
    }

    @Nonnull
    private static Map<String, String> getHtmlFixes() {
        // Short hex colours are widened to six digits, for example #EEE; becomes #EEEEEE;, which
        // is the form the keys in applyDarkTheme and applyBlackTextTheme use. The first entry
        // removes that exact declaration text.
        Map<String, String> htmlFixes = new HashMap<>();
        htmlFixes.put("<?xml version='1.0' encoding='UTF-8'?>", "");
        htmlFixes.put("#EEE;", "#EEEEEE;");
        htmlFixes.put("#CCC;", "#CCCCCC;");
        htmlFixes.put("#FFF;", "#FFFFFF;");
        htmlFixes.put("#000;", "#000000;");

        // Header font sizes are adjusted on Java versions before 21
        if (!SystemUtilities.isJava21OrLater()) {
            htmlFixes.put("#header_title {", "#header_title { font-size: 100%; ");
            // The key must match the stylesheet text exactly, including the two-space indents and
            // newlines; only the font-size changes, from 50% to 80%.
            htmlFixes.put("#header_filename {\n" +
                    "  display:inline-block;\n" +
                    "  float:right;\n" +
                    "  clear:right;\n" +
                    "  font-size: 50%;\n" +
                    "  margin-right:2em;\n" +
                    "  text-align: right;\n" +
                    "  }", "#header_filename {\n" +
                    "  display:inline-block;\n" +
                    "  float:right;\n" +
                    "  clear:right;\n" +
                    "  font-size: 80%;\n" +
                    "  margin-right:2em;\n" +
                    "  text-align: right;\n" +
                    "  }");
        }
        return htmlFixes;
    }

    /**
     * The first pass replaces background colours written as white; or #FFFFFF; with the hex string
     * of 0x21252b.
     */
    public static String applyDarkTheme(String html) {
        Map<String, String> replacements = new HashMap<>();
        replacements.put("white;", ColorUtilities.getColorHexString(new Color(0x21252b)) + ";");
        replacements.put("#FFFFFF;", ColorUtilities.getColorHexString(new Color(0x21252b)) + ";");
        html = applyReplacements(html, replacements);

        // Recolour text and link colours for the dark background
        replacements.put("#000000;", "#FFFFFF;");
        replacements.put("#EEEEEE;", "black;");
        // The #000080; colour is replaced with the current UI hyperlink colour as a hex string.
        replacements.put("#000080;", ColorUtilities.getColorHexString(UI.General.getTextHyperlinkColor()) + ";");
        replacements.put("#800000;", "#FFFFFF;");
        html = applyReplacements(html, replacements);

        return html;
    }

    /**
     * Replaces each #FFFFFF; with black;. A short #FFF; that has not been widened by getHtmlFixes
     * is left alone.
     */
    public static String applyBlackTextTheme(String html) {
        Map<String, String> replacements = new HashMap<>();
        replacements.put("#FFFFFF;", "black;");
        html = applyReplacements(html, replacements);

        return html;
    }
}
