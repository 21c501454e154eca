/*
 * Holds a tutorial made of HTML pages, images and links to separately imported documents, and
 * moves it between a zip file, an XML element and in-memory arrays. The importing constructor
 * reads the zip entry by entry and sorts each one into pages, summary text, images or documents
 * imported through the callback, while it builds link HTML for an index. toXML writes pages,
 * Base64 images and filename-to-URN pairs. fromXML reads them back, copies the images out to temp
 * files and rebuilds the generated index page. Callers then walk pages by index, track changes per
 * page and resolve document links through getUrn.
 */
package com.nordedex.plugins.teaching;

import com.nordedex.geneious.common.f;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.Base64Coder;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.ae;
import com.nordedex.utilities.x;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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

import unnamed.bO;

/**
 * Document type that holds all the information in a tutorial
 */
public class TutorialPluginDocument implements PluginDocument {
    /**
     * Set only by the importing constructor or by fromXML; the no-arg constructor leaves it null,
     * so the page accessors need one of those to run first.
     */
    private c[] pages;

    /**
     * Page shown now; fromXML resets it to the stored index page.
     */
    private int currentIndex = 0;
    /**
     * Position of the main index page within pages, saved as indexDocument in XML.
     */
    private int indexPage = 0;

    private String name = "";
    private String summary = "Geneious Tutorial";
    /**
     * Kept parallel to imageNames: entry i of each describes the same image, and toXML reads
     * images by the positions of imageNames.
     */
    ArrayList<byte[]> images;
    private String[] imageNames;

    /**
     * Keys are zip entry names, or element names when read from XML; getUrn also tries the key
     * with .geneious appended.
     */
    Hashtable<String, String> documentUrns;  //map from filename to urn

    Date creationDate;

    /**
     * Generated index markup, assembled in fromXML from INTRO_HTML plus the two fragments below.
     */
    private String  indexContent;
    private String associatedDocsHtml;
    /**
     * An index.html or index.htm page is put first as Main Page; every other page link is appended
     * in the order it was read.
     */
    private String pageLinksHtml;

    /**
     * Files under this folder are skipped during import, and this exact directory entry is the
     * only directory allowed.
     */
    private static final String MACOSX_PREFIX = "__MACOSX/";
    private static final String INTRO_HTML = "<p>All pages and "+ f.c() +" Documents associated with this tutorial are listed here.</p><br><h2>Tutorial Pages</h2>";
    private static final String ASSOCIATED_HEADER = "<h2>Associated Documents</h2>\n";
    /**
     * Name given to the generated index page; a zip entry with exactly this name, without an
     * extension, is also read as a page.
     */
    private final String indexName = "index";

    public TutorialPluginDocument() {

    }

    public void setPageContent(int index, String textContent) {
       pages[index].a(textContent);
    }

    public c getPage(int index) {
        return pages[index];
    }

    public int getPageCount() {
        return pages.length;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public int getIndexPage(){
        return indexPage;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    /**
     * Null slots are skipped; the result is true as soon as any page reports e().
     */
    public boolean hasChanges() {
        for(c page: pages) {
            if(page != null && page.e()) {
                return true;
            }
        }

        return false;
    }

    public void clearChanges() {
        for(c page : pages) {
            page.a(false);
        }
    }

    /**
     * Throws DocumentImportException for a subfolder, for a zip with no HTML pages, and, wrapping
     * it, for any IOException, including an unsafe entry name rejected by tempFileFor.
     */
    public TutorialPluginDocument(File textFile, ProgressListener progressListener,  DocumentFileImporter.ImportCallback importCallback) throws DocumentImportException {
        indexContent = INTRO_HTML;
        associatedDocsHtml = ASSOCIATED_HEADER;
        pageLinksHtml = "";
        this.creationDate = new Date(textFile.lastModified());
        name = textFile.getName();
        // Example: Cloning_tutorial.zip has 20 characters, and subtracting 13 leaves Cloning,
        // dropping the suffix and the character before it. Other names lose only their last
        // extension, and a name whose single dot is at position 0 keeps it.
        if (name.toLowerCase().endsWith("tutorial.zip")){
            name = name.substring(0,name.length()-13);
        }
        else if (name.indexOf(".") > 0) {
            name = name.substring(0, name.lastIndexOf("."));
        }      

        images = new ArrayList<byte[]>();
        documentUrns = new Hashtable<String, String>();

        ZipFile zipFile;
        @SuppressWarnings({"unchecked"})
        ArrayList<c> pages = new ArrayList<c>();
        try {
            ArrayList<String> imageNamesList = new ArrayList<String>();
            InputStream inputStream = new FileInputStream(textFile);
            ZipInputStream zipIS = new ZipInputStream(inputStream);
            try {
                ZipEntry entry = null;
                //determine the max number of entries so we can track progress
                zipFile = new ZipFile(textFile);
                int maxZipfileSize = zipFile.size();
                zipFile.close();

                double progressCounter = 0.0;
                int documentIndex = 0;
                while((entry = zipIS.getNextEntry()) != null)
                {
                    if(entry.isDirectory() && !entry.getName().equals(MACOSX_PREFIX)) {
                        throw new DocumentImportException("tutorial documents are not permitted to contain subfolders.");
                    }
                    else if(!entry.isDirectory() &&  !entry.getName().startsWith(MACOSX_PREFIX)) {
                        String entryName = entry.getName();
                        // Besides .html and .htm files, an entry named exactly index is kept as a
                        // page.
                        if (!entry.isDirectory() && (entryName.endsWith(".html") || entryName.endsWith(".htm") || entryName.equals(indexName))) {

                            //add the html file to the page list
                            String markup = StringUtilities.getTextFromInputStream(zipIS, false);
                            pages.add(new c(markup, entryName));

                            
                            //and update the tutorial index.
                            if(entryName.equalsIgnoreCase("index.html") || entryName.equalsIgnoreCase("index.htm")){
                                pageLinksHtml = "<p><b><a href=\"" + entryName + "\">Main Page</a></b></p>\n" + pageLinksHtml;

                                // The index page's position becomes indexPage, and the progress
                                // counter is also moved to that position.
                                progressCounter = documentIndex;
                                indexPage = documentIndex;
                            }
                            else {
                                pageLinksHtml +=  "<p><a href=\"" + entryName + "\">" + entryName + "</a></p>\n";
                            }
                            documentIndex++;
                            
                           

                        }
                        else if(entryName.equalsIgnoreCase("summary.txt")) {
                            // Only the first line is used, and only if it is not blank; otherwise
                            // the default summary stays.
                            BufferedReader br = new BufferedReader(new InputStreamReader(zipIS));
                            String summaryLine = br.readLine();
                            if(summaryLine != null && !summaryLine.trim().equals("")) {
                                summary = summaryLine;
                            }

                        }
                        else if(entryName.substring(entryName.length()-4, entryName.length()).equalsIgnoreCase(".jpg") ||
                                entryName.substring(entryName.length()-4, entryName.length()).equalsIgnoreCase(".gif") ||
                                entryName.substring(entryName.length()-4, entryName.length()).equalsIgnoreCase(".png") ||
                                entryName.toLowerCase().endsWith(".jpeg")) {

                            // The result of ae.a is kept as this image's bytes, at the same
                            // position as its name.
                            byte[] imageBytes = ae.a(zipIS);
                            images.add(imageBytes);
                            imageNamesList.add(entryName);
                        }
                        else {
                            //Otherwise, this is a geneious document.
                            //Write it to a temp file, import it:
                            String absolutePath = x.a().getAbsolutePath();
                            new File(absolutePath+"/temp/").mkdirs();

                            // tempFileFor rejects names that resolve outside the temp folder, and
                            // that IOException ends the whole import.
                            File tempFile = tempFileFor(absolutePath + "/temp/", entryName);
                            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tempFile));
                            BufferedInputStream bis = new BufferedInputStream(zipIS);
                            int intByte = 0;

                            while ((intByte = bis.read()) != -1) {
                                bos.write(intByte);

                            }
                            // Closing before the import makes sure all buffered bytes have reached
                            // the file.
                            bos.close();

                            try {
                                List<AnnotatedPluginDocument> documents = PluginUtilities.importDocuments(tempFile, ProgressListener.EMPTY);

                                // A file holding several documents is reported in an error dialog
                                // and not linked; an empty result is ignored without notice.
                                if(documents.size() > 1) {
                                    DocumentImportException ex = new DocumentImportException("<b>Error opening "+tempFile.getName()+"</b>\n"+
                                            "Geneious Tutorial only supports document files that contain a single document.\n\n"+
                                            "Export your files from Geneious as single documents before including in the tutorial zip file.");

                                    Dialogs.showMessageDialog(ex.getMessage(), "Invalid Tutorial File", null, Dialogs.DialogIcon.ERROR);
                                }else if(documents.size() > 0) {
                                    // The URN of the document the callback returns is stored under
                                    // the entry name, which is the key getUrn looks up later.
                                    AnnotatedPluginDocument apd = importCallback.addDocument(documents.get(0));
                                    documentUrns.put(entryName, apd.getURN().toString());
                                }
                            }
                            catch (DocumentImportException ex ){
                                // A failed import is only passed to bO.d; the loop goes on, and
                                // the entry is still listed below.
                                bO.d("Could not import "+entryName);
                            }

                            //Delete the temp file on exit
                            tempFile.deleteOnExit();

                            // Progress advances only on imported-document entries, as a fraction
                            // of the total entry count.
                            progressCounter++;
                            progressListener.setProgress(progressCounter/(double)maxZipfileSize);

                            // The link is added whether or not the import succeeded.
                            associatedDocsHtml +=  "<p><a href=\"" + entryName + "\">" + entryName + "</a></p>\n";

                        }

                        // Rebuilt after every file entry, so it is set whenever at least one page
                        // was found.
                        imageNames = (String[])imageNamesList.toArray(new String[0]);
                    }

                }

                inputStream.close();

            }
            finally {
                inputStream.close();
            }

            // Checked after the loop, so a zip holding only images, summary or documents fails
            // here.
            if(pages.size() == 0) {
                throw new DocumentImportException("Geneious Tutorial file does not contain any HTML documents.");
            }
            this.pages = pages.toArray(new c[0]);
            
            // The tutorial goes to the callback only once its pages are in place.
            importCallback.addDocument(this);
            
        }
        catch(IOException e) {
           bO.e(e.toString()+" "+textFile.getName());
            throw new DocumentImportException("Could not import the document.", e);

        }

    }

    public String getName() {
        // An empty name, the value fromXML uses when none is stored, shows as Tutorial Document.
        return name.equals("") ? "Tutorial Document" : name;
    }

    

    /**
     * Passes the flag to a(hasChanges) on one page; the index must lie within pages.
     */
    public void setHasChanges(int index, boolean hasChanges) {
        bO.b("hasChanges " + hasChanges + " called on document " + index);
        pages[index].a(hasChanges);
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public String toHTML() {
        return null;
    }

    public URN getURN() {
        return null;
    }

    /**
     * Calls a(false) on each page, as clearChanges does, so writing XML also resets each page's
     * change state; newlines are removed from the page markup.
     */
    public Element toXML() {
        Element element = new Element("TutorialDocument");

        ae.a(element, "name", name);
        ae.a(element, "indexDocument", indexPage + "");
        ae.a(element, "summary", summary);
        ae.a(element, "creationDate", creationDate.toString());

        for(c page : pages) {
            page.a(false);

            Element pageElement = new Element("HTMLdocument");
            pageElement.setText(page.a().replace("\n", ""));
            pageElement.setAttribute("name", page.b_2());
            element.addContent(pageElement);
        }
        // Images are matched with their names by position and stored as Base64 text.
        for (int i = 0; i < imageNames.length; i++) {
            Element imageElement = new Element("image");
            imageElement.setAttribute("name", imageNames[i]);
            char[] data = Base64Coder.encode(images.get(i));
            imageElement.setText(new String(data));
            element.addContent(imageElement);
        }

        // Matching keys with values depends on keys() and elements() visiting the table in the
        // same order. A URN that fails to parse is reported in a dialog and left out of the
        // element.
        Enumeration<String> fileNames = documentUrns.keys();
        Enumeration<String> urnStrings = documentUrns.elements();
        while (fileNames.hasMoreElements() && urnStrings.hasMoreElements()) {
            String urnString =  urnStrings.nextElement();
            String fileName = fileNames.nextElement();
            try {
                Element urnElement = new URN(urnString).toXML("URN");
                urnElement.setAttribute("documentName",fileName);
                element.addContent(urnElement);
            } catch (MalformedURNException e) {
                Dialogs.showMessageDialog(fileName + " has a bad URN. (" +urnString+")");
            }
        }

        return element;
    }

    /**
     * Needs an indexDocument child holding an integer. A missing name becomes empty, and the index
     * fragments start again from their headers.
     */
    public void fromXML(Element xmlElement) throws XMLSerializationException {
        indexPage = Integer.parseInt(xmlElement.getChildText("indexDocument"));
        summary = xmlElement.getChildText("summary");
        name = xmlElement.getChildText("name");
        if(name == null) {
            name = "";
        }
        indexContent = INTRO_HTML;
        associatedDocsHtml = ASSOCIATED_HEADER;
        pageLinksHtml = "";

        String date = xmlElement.getChildText("creationDate");

        // Only dates in dd-MMM-yyyy form parse; any other text sets the creation date to the
        // current time.
        DateFormat dateFormat =
               new SimpleDateFormat("dd-MMM-yyyy");

        try {
             this.creationDate = dateFormat.parse(date);
        } catch (ParseException e) {
            this.creationDate = new Date();   
        }

        currentIndex = indexPage;

        List imageElements = xmlElement.getChildren("image");
        images = new ArrayList<byte[]>();
        imageNames = new String[imageElements.size()];

        for (int i = 0; i < imageElements.size(); i++) {
            Element imageElement = (Element)imageElements.get(i);
            String imageName = imageElement.getAttribute("name").getValue();
            byte[] data = Base64Coder.decode(imageElement.getText().toCharArray());
            images.add(data);
            imageNames[i] = imageName;

            // Each image is also written to the temp folder under its stored name, checked by
            // tempFileFor, and any failure to place or write it becomes an
            // XMLSerializationException.
            String absolutePath = x.a().getAbsolutePath();
            new File(absolutePath+"/temp/").mkdirs();

            //create a temporary file to write to.
            File tempFile;
            try {
                tempFile = tempFileFor(absolutePath + "/temp/", imageName);
            }
            catch (IOException e) {
                throw new XMLSerializationException("could not write the tutorial image "+imageName+" to file.");
            }
            try {
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tempFile));
                bos.write(data);
                bos.close();
            }
            catch (FileNotFoundException e) {
                throw new XMLSerializationException("could not write the tutorial image "+imageName+" to file.");
            }
            catch (IOException e) {
                bO.d("Error writing the tutorial image: "+imageName);
                throw new XMLSerializationException("could not write the tutorial image "+imageName+" to file.");
            }

            //make sure to delete the temp file on exit.
            tempFile.deleteOnExit();
        }

        //load associated document urns from whatever children the tutorial element has...
        List<Element> list = xmlElement.getContent(new Filter() {
            // Accepts child elements named URN that carry a documentName attribute, or any element
            // whose class attribute is urn.
            public boolean matches(Object element) {
                if(element instanceof Element) {
                    Element xmlElement = (Element)element;
                    if( (xmlElement.getAttributeValue("class") != null) || (xmlElement.getAttributeValue("documentName") != null && xmlElement.getName().equals("URN"))) {
                        // When the first test fails here, the outer test guarantees a non-null
                        // class attribute, so the equals call never meets null.
                        if( (xmlElement.getAttributeValue("documentName") != null && xmlElement.getName().equals("URN")) || xmlElement.getAttributeValue("class").equals("urn")) {
                            return true;
                        }
                    }
                    return false;
                }

                return false;
            }
        });

        documentUrns = new Hashtable<String, String>();
        // The name comes from documentName or, failing that, the element name. A repeated name
        // replaces the earlier URN but still adds a second link.
        for(Element e : list) {
            String name = getDocumentName(e);
            documentUrns.put(name, e.getText());
            associatedDocsHtml +=  "<p><a href=\"" + name + "\">" + name + "</a></p>\n";
        }


        //add additional html pages to page array
        List htmlElements = xmlElement.getChildren("HTMLdocument");
        List<c> loadedPages = new ArrayList<c>();
        int htmlIndexPage = -1;
        for (int i = 0; i < htmlElements.size(); i++) {
            Element htmlElement = (Element)htmlElements.get(i);
            String pageName =  htmlElement.getAttribute("name").getValue();

            //add all pages except the index page, so that we can append a list of available pages
            if(!pageName.equalsIgnoreCase("index.html") && !pageName.equalsIgnoreCase("index.htm")) {
                // Only the first page named exactly index is kept, and it marks the slot for the
                // generated index; later ones are skipped. Skipping begins only after the slot is
                // set, so i still equals that page's position in loadedPages.
                if(pageName.equals(indexName)) {            // Do not increment the index if there even more than one
                                                            // page with the index name (which is unlikely).
                    if(htmlIndexPage != -1){
                        continue;       
                    }
                    else{
                        htmlIndexPage=i;
                    }
                }
                else{
                    pageLinksHtml +=  "<p><a href=\"" + pageName + "\">" + pageName + "</a></p>\n";                   
                }
            }
            else{
                // index.html or index.htm is linked first as Main Page but keeps its own position
                // among the pages.
                pageLinksHtml = "<p><b><a href=\"" + pageName + "\">Main Page</a></b></p>\n" + pageLinksHtml;                
            }

            loadedPages.add(new c(htmlElement.getText(), htmlElement.getAttribute("name").getValue()));
        }

        // Example: with index.html, a.html and one document, this gives the intro, the Main Page
        // link, the a.html link, a break, the Associated Documents header and the document link.
        indexContent += pageLinksHtml+"<br><br>\n" + associatedDocsHtml;

        // This local hides the int field indexPage, which keeps the value parsed above.
        c indexPage = new c(indexContent, indexName);
        if(htmlIndexPage >= 0)
        {
            // The generated index takes the place of the stored index page; without one, it is
            // added as the last page.
            loadedPages.set(htmlIndexPage,indexPage);
        }
        else{
            loadedPages.add(indexPage);
        }
       pages = loadedPages.toArray(new c[loadedPages.size()]);
    }

    /**
     * Resolves fileName inside tempDirPath, which must end with a separator, and rejects any name
     * whose canonical path leaves that folder. Example: /base/temp/ with ../x resolves to /base/x,
     * which lacks the /base/temp/ prefix, so IOException is thrown.
     */
    private static File tempFileFor(String tempDirPath, String fileName) throws IOException {
        File tempDir = new File(tempDirPath);
        File file = new File(tempDirPath + fileName);
        if (!file.getCanonicalPath().startsWith(tempDir.getCanonicalPath() + File.separator)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        return file;
    }

    private String getDocumentName(Element e) {
        String documentName = e.getAttributeValue("documentName");
        if(documentName == null) {
            // Falls back to the element name when there is no documentName attribute.
            return e.getName();
        }
        return documentName;
    }

    public List<DocumentField> getDisplayableFields() {
        return null;
    }

    public Object getFieldValue(String fieldCode) {
        return null;
    }

    public String getDescription() {
        return summary;
    }

    /**
     * Example: for plasmid, the lookup tries plasmid and then plasmid.geneious. The result is null
     * when neither key exists or when the stored text is not a valid URN.
     */
    public URN getUrn(String fileName) {
        try {
            String urnString = documentUrns.get(fileName);
            //we try both the supplied file name and the file name with .geneious
            //appended.
            if(urnString == null && !fileName.toLowerCase().endsWith(".geneious")) {
                urnString = documentUrns.get(fileName+".geneious");
            }
            if (urnString == null) {
                return null;
            }
            return new URN(urnString);
        }
        catch (MalformedURNException e) {
            return null;
        }
    }


    /**
     * Only replaces a URN already stored under documentName; an unknown name is ignored and
     * nothing is added.
     */
    public void setUrn(String documentName, URN newURN){

        if(documentUrns.get(documentName) != null){
            documentUrns.remove(documentName);
            documentUrns.put(documentName, newURN.toString());
        }

    }

    /**
     * These return the fields themselves, not copies, so changes made by callers alter this
     * document.
     */
    protected final c[] getPages() {
        return this.pages;
    }

    protected final ArrayList<byte[]> getImages() {
        return this.images;
    }

    protected final String[] getImageNames() {
        return this.imageNames;
    }

    protected final Hashtable<String, String> getDocumentUrns() {
        return this.documentUrns;
    }
  
    /**
     * Null until fromXML runs, because the importing constructor only seeds the fragments.
     */
    public String getIndexContent(){
        return this.indexContent;
    }
}
