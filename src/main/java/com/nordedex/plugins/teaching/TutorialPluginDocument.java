package com.nordedex.plugins.teaching;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.Base64Coder;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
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

/**
 * Represents a Tutorial Document in the Geneious document format.  This class is responsible for reading and writing
 * tutorial documents to and from xml.
 */
public class TutorialPluginDocument implements PluginDocument, XMLSerializable.OldVersionCompatible {

    private TutorialPage[] pages;
    private int currentPage = 0;
    private int indexPage = 0;
    private String name = "";
    private String summary = "Geneious Tutorial"; //text description of the document, returned by getDescription()

    ArrayList<byte[]> images; //image data, in the same order as imageNames
    private String[] imageNames; //names of the images

    Hashtable<String, String> documentUrns; //names (keys) and the string version of their urns (values)

    Date creationDate;
    
    private String pagesHtml;
    private String associatedDocsHtml;
    private String tableOfContentsHtml;    
    
    private static final String MACOSX_PREFIX = "__MACOSX/";
    
    private static final String PAGES_HEADER_HTML = "<p>All pages and Geneious Documents associated with " +
                                                    "this tutorial are listed here.</p><br>" +
                                                    "<h2>Tutorial Pages</h2>";
    
    private static final String ASSOCIATED_HEADER_HTML = "<h2>Associated Documents</h2>\n";

    /**
     * Name of the generated index page.
     */
    private final String INDEX_NAME = "index";

    private File tempDir;    

    public TutorialPluginDocument() {
    }

    public void setPageHtml(int pageIndex, String text){
        pages[pageIndex].setHtml(text);
    }

    public TutorialPage getPage(int pageIndex){
        return pages[pageIndex];
    }

    public int getPageCount(){
        return pages.length;
    }
    
    public int getCurrentPage(){
        return currentPage;
    }
    
    public int getIndexPage(){
        return indexPage;
    }
    
    public void setCurrentPage(int page){
        currentPage = page;
    }

    public boolean hasChanges(){
        for (TutorialPage page : pages){          
            if (page != null && page.isChanged())
                return true;
        }
        return false;
    }

    public void clearChanges(){
        for (TutorialPage page : pages)
            page.setChanged(false);
    }

    /**
     * Constructs a new document from the given file.
     * @param f - the file being imported
     * @param pl - the progress listener.
     * @param callback - this object is responsible for adding this new object to the geneious document database.
     * @throws IOException
     * @throws DocumentImportException
     */
    public TutorialPluginDocument(File f, ProgressListener pl, DocumentFileImporter.ImportCallback callback) throws DocumentImportException, IOException {
        pagesHtml = PAGES_HEADER_HTML;
        associatedDocsHtml = ASSOCIATED_HEADER_HTML;
        tableOfContentsHtml = "";    	
        
        creationDate = new Date(f.lastModified());
        name = f.getName();
        if (name.toLowerCase().endsWith("tutorial.zip")) {
            // Strips the 13 characters of ".tutorial.zip", so "Cells.tutorial.zip" becomes
            // "Cells"; the dot before "tutorial" is assumed to be present.
            name = name.substring(0, name.length() - 13);
        } else if (name.indexOf(".") > 0)
            name = name.substring(0, name.lastIndexOf("."));

        images = new ArrayList<byte[]>();
        documentUrns = new Hashtable<String, String>();

        ArrayList<TutorialPage> pageList = new ArrayList<TutorialPage>();
        ArrayList<String> imageNameList = new ArrayList<String>();

        int pageCount  = 0;
        ZipFile z = null; //grab a count of the zip file
        ZipInputStream zis = null; //iterate over zip file
        // Starts at Integer.MAX_VALUE so progress stays near zero if ZipFile cannot count the
        // entries before the loop begins.
        int zipCount = Integer.MAX_VALUE;
        try {

            //Construct the zip file
            zis = new ZipInputStream(new FileInputStream(f));

            // Get an estimate of the number of steps we may need
            z = new ZipFile(f);
            zipCount = z.size();
            z.close();

            int mainCt = 0;
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) { //loop over every file in the zip
                // Progress counts every entry, skipped ones included, against the total from
                // ZipFile; a true return means the user cancelled.
                if (pl.setProgress(mainCt++, zipCount))
                    throw new DocumentImportException.Canceled();
                if (entry.isDirectory() || entry.getName().startsWith(MACOSX_PREFIX) || entry.getName().endsWith(".DS_Store")) //ignore directories and .DS_store extensions
                    continue;

                String name = entry.getName();
                String nameLC = name.toLowerCase();

                // A bare entry named "index" is read as a page even without an .html or .htm
                // extension.
                if (nameLC.endsWith(".html") || nameLC.endsWith(".htm") || name.equals(INDEX_NAME)) {
                    //HTML document
                    String pageString = StringUtilities.getTextFromInputStream(zis, false);

                    pageList.add(new TutorialPage(flattenNewlines(pageString), name));

                    // Only index.html or index.htm becomes the main page: its link is put first in
                    // the contents and its position in pageList is recorded as indexPage.
                    if (name.equalsIgnoreCase("index.html") || name.equalsIgnoreCase("index.htm")) {
                        tableOfContentsHtml  = "<p><b><a href=\"" + name + "\">Main Page</a></b></p>\n" + tableOfContentsHtml;
                        indexPage = pageCount;    					
                    }
                    else{
                        tableOfContentsHtml  += "<p><a href=\"" + name + "\">" + name + "</a></p>\n";
                    }


                    pageCount++;
                } else if (name.equalsIgnoreCase("summary.txt")) {
                    // Only the first line is read; a blank or missing first line keeps the default
                    // summary.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(zis));
                    String firstLine = reader.readLine();
                    if (firstLine != null && !firstLine.trim().equals("")) {
                        summary = firstLine;
                    }
                } else if (nameLC.endsWith(".jpg") || nameLC.endsWith(".gif") || nameLC.endsWith(".png") || nameLC.endsWith(".jpeg")) {
                    //get the image
                    byte[] currentImage = zis.readAllBytes();

                    images.add(currentImage);
                    imageNameList.add(name);

                } else { //doc file

                    //grab the document type and make a tempfile
                    String fileName = name;
                    // Associated documents go into a folder named after the tutorial, plus the
                    // entry's own sub-path if it has one.
                    String folderName = this.name;
                    if (name.contains("/")) {
                        folderName += "/" + name.substring(0, name.lastIndexOf("/"));
                        fileName = name.substring(name.lastIndexOf("/") + 1);
                    }
                    File tempfile = FileUtilities.createTempFile(fileName, true);
                    BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(tempfile)); //make a temp file to store the data
                    BufferedInputStream in = new BufferedInputStream(zis);
                    int i = 0;
                    // Copies one byte at a time from the current zip entry; read returns -1 at the
                    // end of that entry, not the end of the archive.
                    while ((i = in.read()) != -1) { //iteratively transfer the data
                        out.write(i);
                    }
                    out.close();
                    List<AnnotatedPluginDocument> docs = PluginUtilities.importDocuments(tempfile, ProgressListener.EMPTY);

                    for (int i1 = 0; i1 < docs.size(); i1++) {
                        AnnotatedPluginDocument addedDocument = callback.addDocument(docs.get(i1), ProgressListener.EMPTY, folderName);

                        // Only the first imported document's URN is stored under the entry name,
                        // so a link to a file holding several documents selects just the first.
                        if (i1 == 0) //register the first associated document with the tutorial, so the link can find this document.
                                documentUrns.put(name, addedDocument.getURN().toString());
                    }
                    associatedDocsHtml += "<p><a href=\"" + name + "\">" + name + "</a></p>\n";
                }

                // Rebuilt on every entry, so imageNames stays matched to images even if the loop
                // ends early.
                imageNames = imageNameList.toArray(new String[]{});            	
            }

            zis.close();            
            zis = null;                
        }
        finally {
            // zis is set to null after a normal close, so this only closes the stream when an
            // exception left the loop early.
            GeneralUtilities.attemptClose(zis);
        }

        // A tutorial needs at least one page; this check runs before the tutorial adds itself as a
        // document.
        if (pageList.size() == 0)
            throw new DocumentImportException("Geneious Tutorial file does not contain any HTML documents.");
               
        pages = pageList.toArray(new TutorialPage[]{});
        //add this tutorial itself as a document
        callback.addDocument(DocumentUtilities.createAnnotatedPluginDocument(this), ProgressListener.EMPTY, name);    
    }

    private static String flattenNewlines(String pageString) {
        // Line breaks become spaces so pages read the same once toXML removes any remaining
        // newlines.
        return pageString.replace("\r\n", "\n").replace("\n", " ");
    }

    public String getName() {
        return name.equals("") ? "Tutorial Document" : name;
    }


    /**
     * Should be called whenever a page changes.
     * @param page - the page to have the 'does need save' bit set or cleared.
     * @param changed - true if the page 'does need save' bit needs to be set, false if it needs to be cleared.
     */
    public void setPageChanged(int page, boolean changed){
        Logs.fine("hasChanges " + changed + " called on document " + page);
        pages[page].setChanged(changed);
    }

    public java.util.Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date date){
        this.creationDate = date;
    }
   
    public String toHTML(){
        return null;
    }

    public URN getURN(){
        return null;
    }

    public Element toXML() {
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }
    
    @Override
	public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType type) {
		return Geneious.MajorVersion.Version6_0;
	}

    public Element toXML(Geneious.MajorVersion version, ProgressListener pl) {

        Element root = new Element("TutorialDocument");

        root.addContent(new Element("name").setText(name));

        root.addContent(new Element("indexDocument").setText("" + indexPage));

        root.addContent(new Element("summary").setText(this.summary));
        root.addContent(new Element("creationDate").setText(getDateFormat().format(creationDate)));

        for (TutorialPage aPage : pages){

            // Writing out counts as saving, so each page's change flag is cleared here.
            aPage.setChanged(false);

            Element element = new Element("HTMLdocument");
            element.setText( aPage.getHtml().replace("\n",""));
            element.setAttribute("name", aPage.getName());
            root.addContent(element);
        }

        // Relies on images and imageNames being in the same order with the same length.
        for (int i = 0; i < imageNames.length; i++) {
            Element element = new Element("image");
            element.setAttribute("name", imageNames[i]);
            element.setText(new String(Base64Coder.encode(images.get(i))));
            root.addContent(element);
        }

        Enumeration<String> names = documentUrns.keys();
        Enumeration<String> urns = documentUrns.elements();

        // keys() and elements() walk the same Hashtable in the same order, so each name pairs with
        // its URN.
        while(names.hasMoreElements() && urns.hasMoreElements()){
            String urnString = urns.nextElement();
            String docName = names.nextElement();

            try {
				URN urn = new URN(urnString);
				Element element = urn.toXML("URN");
				element.setAttribute("documentName", docName);
				root.addContent(element);
			} catch (MalformedURNException e) {
				Dialogs.showMessageDialog(docName + " has a bad URN. ("+urnString+")");
			}
        }
        return root;
    }


    public void fromXML(Element e) throws XMLSerializationException {
        // indexPage is read first and is also where viewing starts, through currentPage below.
        indexPage = Integer.parseInt(e.getChildText("indexDocument"));
        summary = e.getChildText("summary");
        name = e.getChildText("name");
        if(name == null) {
        	name = "";
        }
        
        pagesHtml = PAGES_HEADER_HTML;
        associatedDocsHtml = ASSOCIATED_HEADER_HTML;
        tableOfContentsHtml = "";        
        
        String creationDateString = e.getChildText("creationDate");

        try {
        	// A missing or unreadable date falls back to the current time instead of failing the
        	// load.
        	creationDate = getDateFormat().parse(creationDateString);
        } catch (ParseException ex) {
        	creationDate = new Date();
        }
                
        currentPage = indexPage;        

        List<Element> imageElements = e.getChildren("image");
        images = new ArrayList<byte[]>();
        imageNames = new String[imageElements.size()];

        //make temp dir for image files
        try {
			// Images are written to a fresh temp folder so pages can refer to them by file name.
			tempDir = FileUtilities.createTempDir(false);
		} catch (IOException e2) {
			throw new XMLSerializationException("Failed to create temp folder",e2);
		}

        for (int i = 0; i < imageElements.size(); i++){
            Element el = imageElements.get(i);
            String name = el.getAttribute("name").getValue();
            String imageData = el.getText();

            byte[] data = Base64Coder.decode(imageData.toCharArray());

            images.add(data);
            imageNames[i] = name;

            //create temp file containing image data
            File tempFile = new File(tempDir, name);
            // A name with ".." or a path prefix could resolve outside tempDir; such an image stops
            // the load.
            if (!isInsideFolder(tempDir, tempFile)) {
                throw new XMLSerializationException("could not write the tutorial image " + name + " to file.");
            }

           	try {
                //write image out to the file
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tempFile));
                bos.write(data);
                bos.close();
            }
            catch (FileNotFoundException fnf) {
                throw new XMLSerializationException("could not write the tutorial image " + name + " to file.");
            }
            catch (IOException ioe){
            	Logs.warning("Error writing the tutorial image: "+name);
                throw new XMLSerializationException("could not write the tutorial image " + name + " to file.");
            }
            tempFile.deleteOnExit();


        }
                
        // collect the URN elements of the associated documents
        List<Element> urnElements = e.getContent(new Filter() {
        	@Override
        	public boolean matches(Object obj) {
        		if (!(obj instanceof Element))
        			return false;

        		Element element = (Element)obj;
        		
        		// Matches either a URN element with a documentName attribute or any element whose
        		// class attribute is "urn".
        		if(element.getAttributeValue("class") != null || (element.getAttributeValue("documentName") != null && element.getName().equals("URN")))
        		return (element.getAttributeValue("documentName") != null && element.getName().equals("URN")) || element.getAttributeValue("class").equals("urn");
        		
        		return false;
        	}
        });
        
        documentUrns = new Hashtable<String, String>();
        for (Element el : urnElements) {
        	String docName = getDocumentName(el);
            documentUrns.put(docName, el.getText());
            associatedDocsHtml += "<p><a href=\"" + docName + "\">" + docName + "</a></p>\n";
        }
        
        List<Element> htmlElements = e.getChildren("HTMLdocument");
        List<TutorialPage> htmlList = new ArrayList<TutorialPage>();
        int foundIndexDoc = -1;
        //populate the pages array from the htmlList
        for (int i = 0; i < htmlElements.size(); i++) {
            Element el = htmlElements.get(i);
            String nm = el.getAttribute("name").getValue();
            // Stored index.html or index.htm pages stay as ordinary pages and are linked first as
            // the main page.
            if (nm.equalsIgnoreCase("index.html") || nm.equalsIgnoreCase("index.htm")){            	
            	tableOfContentsHtml  = "<p><b><a href=\"" + nm + "\">Main Page</a></b></p>\n" + tableOfContentsHtml;
            } else if(nm.equals(INDEX_NAME)) {
            	// Only the first stored page named "index" is kept; later ones are skipped and
            	// replaced by the generated listing below.
            	if(foundIndexDoc!=-1) {
            		continue;
            	}
            	
            	foundIndexDoc = i;
            }else{
            	tableOfContentsHtml  += "<p><a href=\"" + nm + "\">" + nm + "</a></p>\n";
            }

            htmlList.add(new TutorialPage(el.getText(), el.getAttribute("name").getValue()));
        }
        
        //append bottom table of contents
        pagesHtml =  pagesHtml + tableOfContentsHtml +"<br><br>\n" + associatedDocsHtml;                
        
        // The generated index lists every page and associated document; it takes the place of the
        // stored "index" page, or is appended as the last page when there is none.
        TutorialPage indexPage = new TutorialPage(pagesHtml, "index");
        
        if(foundIndexDoc>=0) {
        	htmlList.set(foundIndexDoc,indexPage);
        }else {
        	htmlList.add(indexPage);
        }

        pages = htmlList.toArray(new TutorialPage[]{});               

    }

    private SimpleDateFormat getDateFormat() {
        // A new format each time, since SimpleDateFormat is not thread-safe; the parse and format
        // patterns must stay the same.
        return new SimpleDateFormat("dd-MMM-yyyy");
    }

    private static boolean isInsideFolder(File folder, File file) {
        try {
            // The trailing separator stops a sibling such as "/tmp/abc2" from matching the base
            // "/tmp/abc".
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * @return the "documentName" attribute of the element, or the element's own name if it has none.
     * @param urnElement a URN element
     */
    private String getDocumentName(Element urnElement) {
    	String attribute  = urnElement.getAttributeValue("documentName");
    	// Elements stored without a documentName fall back to their tag name as the key.
    	return (attribute == null) ? urnElement.getName() : attribute;
    }
    
    public List<DocumentField> getDisplayableFields() {
        return null;
    }

    public Object getFieldValue(String fieldName) {
        return null;
    }
    
    public String getDescription(){
        return summary;
    }

    public URN getDocumentUrn(String name){
        try {
			String urn = documentUrns.get(name);
			// Lets a link leave out the ".geneious" extension that the stored entry name has.
			if(urn == null && !name.toLowerCase().endsWith(".geneious")) {
				urn = documentUrns.get(name+".geneious");
			}
			if(urn == null) {
				return null;
			}
			return new URN(urn);
		} catch (MalformedURNException e) {
			return null;
		}
    }

    public void setDocumentUrn(String name, URN urn){
        // Only existing names are updated; unknown names are ignored so no new links appear.
        if (documentUrns.get(name) != null){ //only replace names that are already in the hashtable
            documentUrns.remove(name);
            documentUrns.put(name, urn.toString());
        }
    }

    protected final TutorialPage[] getPages() {
        return pages;
    }

    protected final ArrayList<byte[]> getImages() {
        return images;
    }

    protected final String[] getImageNames() {
        return imageNames;
    }

    protected final Hashtable<String, String> getDocumentUrns() {
        return documentUrns;
    }
   
    public String getPagesHtml() {
		return pagesHtml;
	}
   
    public File getTempDir(){
        return tempDir;
    }      

}
