/*
 * Builds a tutorial from a zip archive of HTML pages, images, a summary text file and embedded
 * documents, and turns it into an XML element and back. The file constructor makes one pass over
 * the archive entries and sorts each entry by name: pages become HTMLDocument objects, and image
 * bytes are kept in step with their names. Any other file is extracted to a temp folder and
 * imported, and its URN is stored under its file name. toXML writes pages, images and URNs;
 * fromXML restores them, writes the images back to the temp folder and appends a generated index
 * page. The no-argument constructor leaves htmlDocuments null, so fromXML must run before any page
 * method.
 */
package com.nordedex.plugins.teaching;

import com.nordedex.components.Dialogs;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.utilities.Base64Coder;
import com.nordedex.utilities.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.filter.Filter;

public class TutorialPluginDocument implements PluginDocument {

    /**
     * Holds pages in archive order from the file constructor. After fromXML it holds pages in XML
     * order, followed by one generated index page.
     */
    private HTMLDocument[] htmlDocuments;
    private int currentPageIndex = 0;
    /**
     * Position of the index.html or index.htm page among the pages. It stays 0 when the archive
     * has neither.
     */
    private int indexDocumentIndex = 0;
    private String name = "", summary = "Geneious Tutorial";
    /**
     * Holds one byte array per image, and the same index in imageNames gives that image's name.
     */
    public ArrayList imageBytes;
    private String[] imageNames;
    /**
     * Maps an archive file name to the URN string of the document imported from it.
     */
    public Hashtable urnsByName;
    public Date creationDate;
    /**
     * Intro HTML for the index page; fromXML resets it and then appends the page links and
     * document links.
     */
    private String indexHeader =
            "<p>All pages and Geneious Documents asspciated with this tutorial are shown here.  <br>"
            + "If you are having trouble finding a page or document, click on its link to open it.</p><br>"
            + "<h2>Tutorial Pages</h2>";
    private String associatedDocsHtml = "<h2>Associated Documents</h2>\n";
    private String pagesHtml = "";

    /**
     * Leaves every field at its default with htmlDocuments null; fromXML has to fill it before
     * pages can be read or changed.
     */
    public TutorialPluginDocument()
    {

    }

    public void setPageText(int pageIndex, String pageText){
        htmlDocuments[pageIndex].setContent(pageText);
    }

    public HTMLDocument getPage(int index){
        return htmlDocuments[index];
    }

    public int getPageCount(){
        return htmlDocuments.length;
    }

    public int getCurrentPageIndex(){
        return currentPageIndex;
    }
    public int getIndexDocumentIndex(){
        return indexDocumentIndex;
    }

    public void setCurrentPageIndex(int newCurrentPageIndex){
        currentPageIndex = newCurrentPageIndex;
    }

    /**
     * Checks every page without stopping early, and skips null slots.
     */
    public boolean isChanged(){

        boolean isChanged = false;
        for(HTMLDocument htmlDocument : htmlDocuments) if(htmlDocument != null && htmlDocument.isChanged()) isChanged = true;

        return isChanged;
    }

    public void clearChanges(){
        for(HTMLDocument htmlDocument : htmlDocuments) htmlDocument.setChanged(false);
    }

    /**
     * Reads each entry's data from the same ZipInputStream, so each branch must consume the
     * current entry before getNextEntry moves on. It throws DocumentImportException for a
     * subfolder, an archive with no pages, or any I/O error.
     */
    public TutorialPluginDocument(File tutorialZipFile, ProgressListener progress) throws DocumentImportException {
        creationDate = new Date(tutorialZipFile.lastModified());
        name = tutorialZipFile.getName();
        // Cuts the last 13 characters, which removes one character more than "tutorial.zip"
        // itself: "Cloning-tutorial.zip" (20 chars) becomes substring(0, 7), "Cloning". Other
        // names lose only their last extension.
        if(name.toLowerCase().endsWith("tutorial.zip")) name = name.substring(0, name.length() - 13);
        else if(name.indexOf(".") > 0) name = name.substring(0, name.lastIndexOf("."));
        imageBytes = new ArrayList();
        urnsByName = new Hashtable();

        ArrayList pages = new ArrayList();

        try {
            ArrayList names = new ArrayList();
            ZipInputStream zis = new ZipInputStream(new FileInputStream(tutorialZipFile));
            // Counts every entry, including directories and __MACOSX ones, and this total is the
            // denominator for progress.
            int count = new ZipFile(tutorialZipFile).size();
            double half = 0;
            int i = 0;
            for (ZipEntry zipEntry; (zipEntry = zis.getNextEntry()) != null;) {
                // Skips the __MACOSX/ folder of macOS archive metadata and its contents; any other
                // directory stops the import.
                if (zipEntry.isDirectory() && !zipEntry.getName().equals("__MACOSX/")) {
                    throw new DocumentImportException(
                            "tutorial documents are not permitted to contain subfolders.");
                }
                else if (zipEntry.isDirectory()); // ignore
                else if (!zipEntry.getName().startsWith("__MACOSX/"))
                {
                    String fileName = zipEntry.getName();
                    // A file named exactly "index", with no extension, also counts as a page.
                    if (!zipEntry.isDirectory() && (fileName.endsWith(".html") || fileName.endsWith(".htm") || fileName
                            .equals("index"))) // Page
                    {
                        // Joins the lines with no separator between them, so the page text loses
                        // its line breaks.
                        BufferedReader br = new BufferedReader(new InputStreamReader(zis));
                        String line, all = "";
                        while ((line = br.readLine()) != null) all += line;
                        pages.add(new HTMLDocument("" + all, fileName));
                        if (fileName.equalsIgnoreCase("index.html") || fileName.equalsIgnoreCase("index.htm")) {
                            // Puts the Main Page link at the front of the list; every other page
                            // link is appended in archive order.
                            pagesHtml = "<p><b><a href=\"" + fileName + "\">Main Page</a></b></p>\n" + pagesHtml;
                            // Starts progress from the index page's position, and each embedded
                            // document then adds one. With the index at position 2 and count 10,
                            // the first document reports 3/10.
                            half = i;
                            indexDocumentIndex = i;
                        }
                        else pagesHtml += "<p><a href=\"" + fileName + "\">" + fileName + "</a></p>\n";
                        i++;
                    }
                    else if (fileName.equalsIgnoreCase("summary.txt")) //Summary
                    {
                        BufferedReader br = new BufferedReader(new InputStreamReader(zis));
                        // Reads only the first line, and a blank or missing first line keeps the
                        // default summary.
                        String line = br.readLine();
                        if (line != null && !line.trim().equals("")) {
                            summary = line;
                        }
                    }
                    else if (
                            fileName.substring(fileName.length() - 4, fileName.length()).equalsIgnoreCase(".jpg") ||
                                    fileName.substring(fileName.length() - 4, fileName.length()).equalsIgnoreCase(".gif") ||
                                    fileName.substring(fileName.length() - 4, fileName.length()).equalsIgnoreCase(".png") ||
                                    fileName.toLowerCase().endsWith(".jpeg"))  //Image
                    {
                        BufferedInputStream in = new BufferedInputStream(zis);
                        int b;
                        ArrayList imgBytes = new ArrayList();
                        // Reads until read returns -1 at the end of the entry, boxes each byte
                        // into a list, then copies them into an array.
                        while ((b = in.read()) != -1) {
                            imgBytes.add((byte) b);
                        }
                        byte[] data = new byte[imgBytes.size()];
                        for (int j = 0; j < data.length; j++) data[j] = (Byte) imgBytes.get(j);
                        imageBytes.add(data);
                        names.add(fileName);

                    }
                    else  //Geneious document
                    {
                        String path = Utils.getUserDataDirectory().getAbsolutePath();
                        File tempFolder = new File(path + "/temp/");
                        tempFolder.mkdirs();
                        File tutorialFile = new File(path + "/temp/" + fileName);
                        // Compares canonical paths, so an entry name that resolves outside the
                        // temp folder, such as "../x.geneious", is rejected.
                        if (!isInsideFolder(tempFolder, tutorialFile)) {
                            throw new DocumentImportException(
                                    "tutorial documents are not permitted to contain subfolders.");
                        }
                        BufferedOutputStream bo = new BufferedOutputStream(new FileOutputStream(tutorialFile));
                        BufferedInputStream in = new BufferedInputStream(zis);
                        int b;
                        while ((b = in.read()) != -1) bo.write(b);
                        bo.close();
                        try {
                            // Imports the extracted copy without reporting progress.
                            List<AnnotatedPluginDocument> geneiousDoc = PluginUtilities.importDocuments(tutorialFile, ProgressListener.EMPTY);
                            // When a file holds more than one document, a message is shown and no
                            // URN is stored. A file with no documents stores nothing either. Both
                            // still get a link below.
                            if (geneiousDoc.size() > 1) {
                                Dialogs.a(null,
                                        new DocumentImportException(
                                                "<b>Error opening " + tutorialFile.getName() + "</b>\n" +
                                                        "Geneious Tutorial only supports document files that contain a single document.\n\nExport your files from Geneious as single documents before including in the tutorial zip file.").getMessage(),
                                        "Invalid Tutorial File",
                                        0
                                );
                            }
                            else if (geneiousDoc.size() > 0) {
                                AnnotatedPluginDocument doc;
                                doc = geneiousDoc.get(0);
                                // Keeps the URN of a document that is already known and does not
                                // add the new copy, so importing again does not duplicate it.
                                AnnotatedPluginDocument existing = DocumentUtilities.getDocumentByURN(doc.getURN());
                                if (existing == null) {
                                    DocumentUtilities.addGeneratedDocument(doc, false);
                                    urnsByName.put(fileName, doc.getURN().toString());
                                }
                                else urnsByName.put(fileName, existing.getURN().toString());
                            }
                        } catch (DocumentImportException e) {
                            Logs.d("Could not import " + fileName);
                        }
                        // Removes the extracted copy only when the JVM exits.
                        tutorialFile.deleteOnExit();
                        half++;
                        progress.setProgress(half / count);
                        associatedDocsHtml += "<p><a href=\"" + fileName + "\">" + fileName + "</a></p>\n";
                    }
                    // Reassigned after every handled entry, so when the loop ends it lines up
                    // index by index with imageBytes.
                    imageNames = (String[]) names.toArray(new String[0]);
                }
            }
            zis.close();

            // Checked only after the whole stream has been read, so an archive of only images or
            // documents fails here.
            if(pages.size() == 0) throw new DocumentImportException("Geneious Tutorial file does not contain any HTML documents.");
            htmlDocuments = (HTMLDocument[]) pages.toArray(new HTMLDocument[0]);
        }
        catch (IOException e) {
            Logs.e(e.toString() + " " + tutorialZipFile.getName());
            throw new DocumentImportException("Could not import the document.");
        }
    }

    public String getName() {
        // Shows "Tutorial Document" in place of an empty name.
        return name.equals("") ? "Tutorial Document" : name;
    }

    public void setPageChanged(int i, boolean hasChanges)
    {
        Logs.b("hasChanges " + hasChanges + " called on document " + i);
        htmlDocuments[i].setChanged(hasChanges);
    }

    public Date creationDate() {
        return creationDate;
    }

    public String toHTML() {
        return null;
    }

    public URN getURN() {
        return null;
    }

    /**
     * Writes the index position, summary, date text, pages, images and URN entries. It also clears
     * each page's changed flag, so isChanged returns false after a save.
     */
    public Element toXML() {
        Element element = new Element("TutorialDocument");
        Utils.addTextElement(element, "indexDocument", "" + indexDocumentIndex);
        Utils.addTextElement(element, "summary", summary);
        Utils.addTextElement(element, "creationDate", creationDate.toString());
        for (HTMLDocument htmlDocument : htmlDocuments) {
            htmlDocument.setChanged(false);
            Element html = new Element("HTMLdocument");
            // Strips newlines from the page text before storing it.
            html.setText(htmlDocument.getContent().replace("\n", ""));
            html.setAttribute("name", htmlDocument.getName());
            element.addContent(html);
        }

        // Depends on imageNames and imageBytes having the same length and order.
        for (int i = 0; i < imageNames.length; i++) {
            Element image = new Element("image");
            image.setAttribute("name", imageNames[i]);
            image.setText(new String(Base64Coder.a((byte[]) imageBytes.get(i))));
            element.addContent(image);
        }

        // Walks the keys and values of the table step by step together to pair each file name with
        // its URN string.
        Enumeration kEnum = urnsByName.keys();
        Enumeration eEnum = urnsByName.elements();

        while (kEnum.hasMoreElements() && eEnum.hasMoreElements()) {
            String urnString = (String) eEnum.nextElement();
            String name = (String) kEnum.nextElement();
            try {
                URN newUrn = new URN(urnString);
                element.addContent(newUrn.toXML(name));
            }
            catch (MalformedURNException e) {

                Dialogs.a(name + " has a bad URN. (" + urnString + ")");
            }
        }
        return element;
    }

    /**
     * Resets the generated HTML first, so calling this again does not pile up duplicate links.
     */
    public void fromXML(Element element) throws XMLSerializationException {
        indexDocumentIndex = Integer.parseInt(element.getChildText("indexDocument"));
        summary = element.getChildText("summary");
        indexHeader =
                "<p>All pages and Geneious Documents asspciated with this tutorial are shown here.  <br>"
                + "If you are having trouble finding a page or document, click on its link to open it.</p><br>"
                + "<h2>Tutorial Pages</h2>";
        associatedDocsHtml = "<h2>Associated Documents</h2>\n";
        pagesHtml="";
        String dateString = element.getChildText("creationDate");
        // Parses the date as dd-MMM-yyyy; any text that does not match falls back to the current
        // time.
        DateFormat dateFormatter = new SimpleDateFormat("dd-MMM-yyyy");
        try{
            creationDate = dateFormatter.parse(dateString);
        }  catch (ParseException e){
            creationDate = new Date();
        }
        // Opens the restored tutorial on the stored index page.
        currentPageIndex = indexDocumentIndex;
        List imageList = element.getChildren("image");
        imageBytes = new ArrayList();
        imageNames = new String[imageList.size()];
        for (int i = 0; i < imageList.size(); i++) {
            Element imageElement = (Element) imageList.get(i);
            String imageName = imageElement.getAttribute("name").getValue();
            byte[] bytes = Base64Coder.a(imageElement.getText().toCharArray());
            imageBytes.add(bytes);
            imageNames[i] = imageName;
            String path = Utils.getUserDataDirectory().getAbsolutePath();
            File tempFolder = new File(path + "/temp/");
            tempFolder.mkdirs();
            // Also writes each image to the temp folder under its own name, and deletes it at JVM
            // exit. A name that resolves outside the folder, or any write failure, raises
            // XMLSerializationException.
            File imageFile = new File(path + "/temp/" + imageName);
            if (!isInsideFolder(tempFolder, imageFile)) {
                throw new XMLSerializationException("could not write the tutorial image " + imageName + " to file.");
            }
            try {
                BufferedOutputStream bo = new BufferedOutputStream(new FileOutputStream(imageFile));
                bo.write(bytes);
                bo.close();
            }
            catch (FileNotFoundException e) {
                throw new XMLSerializationException("could not write the tutorial image " + imageName + " to file.");
            }
            catch (IOException e) {
                Logs.d("Error writing the tutorial image: " + imageName);
                throw new XMLSerializationException("could not write the tutorial image " + imageName + " to file.");
            }
            imageFile.deleteOnExit();
        }
        // Keeps only child elements whose class attribute equals "urn". Each one's element name is
        // used as the file name and its text as the URN string.
        List urnList = element.getContent(new Filter() {
            public boolean matches(Object obj) {
                if (obj instanceof Element) {
                    Element element = (Element) obj;
                    if (element.getAttributeValue("class") == null) return false;
                    return element.getAttributeValue("class").equals("urn");
                }
                return false;
            }
        });
        urnsByName = new Hashtable();
        for (Object urn : urnList) {
            Element element1 = (Element) urn;
            urnsByName.put(element1.getName(), element1.getText());
            associatedDocsHtml += "<p><a href=\"" + element1.getName() + "\">" + element1.getName() + "</a></p>\n";
        }

        List htmlList = element.getChildren("HTMLdocument");
        // Keeps one extra slot at the end for the generated index page.
        htmlDocuments = new HTMLDocument[htmlList.size() + 1];
        for (int i = 0; i < htmlList.size(); i++) {
            Element htmlElement = (Element) htmlList.get(i);
            int j = i;

            // Puts the Main Page link for index.html or index.htm at the front, as the constructor
            // does.
            if (htmlElement.getAttribute("name").getValue().equalsIgnoreCase("index.html") ||
                    htmlElement.getAttribute("name").getValue().equalsIgnoreCase("index.htm")) {
                pagesHtml = "<p><b><a href=\"" + htmlElement.getAttribute("name").getValue() + "\">Main Page</a></b></p>\n" + pagesHtml;
            }
            else
                pagesHtml += "<p><a href=\"" + htmlElement.getAttribute("name").getValue() + "\">" + htmlElement.getAttribute("name").getValue() + "</a></p>\n";

            htmlDocuments[j] = new HTMLDocument(htmlElement.getText(), htmlElement.getAttribute("name").getValue());
        }
        indexHeader += pagesHtml + "<br><br>\n" + associatedDocsHtml;
        // Adds the generated page last, under the name "index". With three HTMLdocument children
        // the array has length 4 and this page sits at position 3.
        htmlDocuments[htmlList.size()] = new HTMLDocument(indexHeader, "index");
    }

    public List getDisplayableFields() {
        return null;
    }

    public Object getFieldValue(String fieldName) {
        return null;
    }

    public String getSummary() {
        return summary;
    }

    /**
     * Looks the name up as given, then retries with ".geneious" appended, so "plasmid" finds
     * "plasmid.geneious". It returns null when nothing matches or the stored string is not a valid
     * URN.
     */
    public URN getUrn(String name)
    {
        try{
            String s = (String) urnsByName.get(name);
            if(s == null && !name.toLowerCase().endsWith(".geneious")) s = (String) urnsByName.get(name + ".geneious");
            if(s == null) return null;
            return new URN(s);
        }
        catch(MalformedURNException e){}
        return null;
    }

    /**
     * These getters return the internal array, list and table themselves, so a change made by a
     * caller changes this document.
     */
    public final HTMLDocument[] getHtmlDocuments() {
        return htmlDocuments;
    }

    public final ArrayList getImageBytes() {
        return imageBytes;
    }

    public final String[] getImageNames() {
        return imageNames;
    }

    public final Hashtable getUrns() {
        return urnsByName;
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The added separator stops a sibling such as
     * "temp2" from passing as inside "temp". An IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        }
        catch (IOException e) {
            return false;
        }
    }


}
