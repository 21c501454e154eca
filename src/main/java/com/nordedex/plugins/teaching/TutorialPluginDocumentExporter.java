package com.nordedex.plugins.teaching;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jebl.util.ProgressListener;

/**
 * Writes a tutorial back to the zip layout its importer reads: pages, images, ".geneious"
 * documents and summary.txt.
 */
public class TutorialPluginDocumentExporter extends DocumentFileExporter {
    @Override
    public String getFileTypeDescription() {
        return "Geneious Tutorial Files";
    }

    @Override
    public String getDefaultExtension() {
        return ".tutorial.zip";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(TutorialPluginDocument.class, 1, 1)};
    }

    public void export(File saveLocation, AnnotatedPluginDocument[] annotatedPluginDocuments, ProgressListener progress, Options options) throws IOException {
        // The array is indexed before its length is checked, so an empty array throws
        // ArrayIndexOutOfBoundsException rather than this message.
        if(!(annotatedPluginDocuments[0].getDocumentOrNull() instanceof TutorialPluginDocument) || annotatedPluginDocuments.length != 1) throw new UnsupportedOperationException("Export PluginDocuments supports only a single TutorialPluginDocument object");
        TutorialPluginDocument tutsPlugDoc = (TutorialPluginDocument) annotatedPluginDocuments[0].getDocumentOrNull();
        ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(saveLocation));
        TutorialPage[] htmlDocs = tutsPlugDoc.getPages();
        ZipEntry zipEntry;
        for(TutorialPage htmlDoc : htmlDocs){
            // The generated index page is rebuilt on load, so it is not exported.
            if(!htmlDoc.getName().equals("index")){
                zipEntry = new ZipEntry(htmlDoc.getName());
                zipOut.putNextEntry(zipEntry);
                char[] chars = htmlDoc.getHtml().toCharArray();
                // write(int) keeps only the low byte of each char, so characters above 255 are
                // truncated.
                for(char c : chars) zipOut.write(c);
                zipOut.closeEntry();
            }
        }
        ArrayList images = tutsPlugDoc.getImages();
        String[] imageNames = tutsPlugDoc.getImageNames();
        for(int i = 0; i < images.size(); i++){
            // Images pair with names by index, relying on both lists having equal length.
            zipEntry = new ZipEntry(imageNames[i]);
            zipOut.putNextEntry(zipEntry);
            byte[] bytes = (byte[]) images.get(i);
            for(byte b : bytes) zipOut.write(b);
            zipOut.closeEntry();
        }
        Hashtable urnHash = tutsPlugDoc.getDocumentUrns();
        Enumeration kEnum = urnHash.keys();
        Enumeration eEnum = urnHash.elements();
        String fileName, urnString;
        while(kEnum.hasMoreElements() && eEnum.hasMoreElements()){
            fileName = (String) kEnum.nextElement();
            urnString = (String) eEnum.nextElement();
            try{
                URN newUrn = new URN(urnString);
                AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(newUrn);
                // Adds ".geneious" even when the name already has it; only the zip entry name
                // below avoids a doubled extension.
                File tmpFile = FileUtilities.createTempFile(fileName + ".geneious", false);
                // A URN with no matching document in the database passes null here.
                PluginUtilities.exportDocumentsInGeneiousFormat(tmpFile, false, document);

                BufferedInputStream in = new BufferedInputStream(new FileInputStream(tmpFile));
                String entryName = fileName;
                // Entries end in ".geneious" so import treats them as Geneious documents and
                // getUrn finds them by either name.
                if(!entryName.toLowerCase().endsWith(".geneious")) entryName += ".geneious";
                zipOut.putNextEntry(new ZipEntry(entryName));
                int b;
                while((b = in.read()) != -1) zipOut.write(b);
                zipOut.closeEntry();
                in.close();

                tmpFile.delete();
            }
            catch(MalformedURNException e){
                // A bad URN skips that document; the rest of the export continues.
                Logs.warning("cannot find " + urnString);
            }
        }
        zipEntry = new ZipEntry("summary.txt");
        zipOut.putNextEntry(zipEntry);
        char[] chars = tutsPlugDoc.getDescription().toCharArray();
        // Summary is written one byte per char, so it can be read back as a single line.
        for(char c : chars) zipOut.write((byte) c);
        zipOut.closeEntry();
        zipOut.close();
    }


    /**
     * Reports that export keeps all of the tutorial's information.
     */
    public boolean mayDiscardInformation() {
        return false;
    }
}
