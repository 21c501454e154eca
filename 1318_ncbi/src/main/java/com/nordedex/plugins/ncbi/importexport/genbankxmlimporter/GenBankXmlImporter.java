/*
 * Imports GenBank XML sequence files by working out which record family (INSD or GB) the file
 * declares and streaming the file through an XML parser into a record handler. importDocuments
 * first reads up to 512 characters to find the family. importWithDocType then builds a handler
 * that skips validation and gives the parser the file's declared encoding and a progress-reporting
 * file source. The same family detection drives auto-detection, so a file is accepted exactly when
 * a family can be found.
 */
package com.nordedex.plugins.ncbi.importexport.genbankxmlimporter;

import com.nordedex.fileimportexport.LineEndingReader;
import com.nordedex.geneious.plugins.ProgressFileSource;
import com.nordedex.geneious.plugins.ProgressHandler;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.ncbi.documents.importer.GenBankRecordHandler;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.util.XmlStreamParser;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import jebl.util.ProgressListener;

import org.xml.sax.SAXException;

public class GenBankXmlImporter extends DocumentFileImporter {

    private static final String XML_EXTENSION = ".xml";
    private static final String ENCODING_PREFIX = "encoding=\"";

    public String getFileTypeDescription() {
        return "GenBank XML INSDSeq/GBSeq sequences";
    }

    public String getUniqueId() {
        return "gbXml";
    }

    public String[] getPermissibleExtensions() {
        return new String[] {XML_EXTENSION, "gbc"};
    }

    /**
     * Accepts the file only when findDocType recognises a family in the supplied contents; XML
     * with any other DOCTYPE is rejected.
     */
    public AutoDetectStatus tentativeAutoDetect(File file, String contents) {
        String docType = findDocType( contents );
        if(docType != null)
            return AutoDetectStatus.ACCEPT_FILE;
        return AutoDetectStatus.REJECT_FILE;
    }

    /**
     * Returns the family prefix rather than the element name. For "<!DOCTYPE GBSeq PUBLIC ...", j
     * lands just after "!DOCTYPE ", k at the next space, s is "GBSeq", and "GB" comes back;
     * "INSDSet" gives "INSD". Returns null when the declared name is not one of the four listed.
     */
    private static String findDocType( String contents ) {
        String str = "!DOCTYPE ";
        List<String> doctypes = Arrays.asList("INSDSeq", "GBSeq", "INSDSet", "GBSet");
        final int i = contents.indexOf( str );
        if( i > -1 ) {
            // the XML declares a DOCTYPE
            int j = i + str.length();
            int k = contents.indexOf(" ", j);
            String s = contents.substring(j, k);
            if (doctypes.contains(s)) {
                return s.substring(0, s.length() - 3);  // strip the trailing "Seq" or "Set"
            }
        } else {
            // the XML does not declare a DOCTYPE,
            // so we have to hope that the top-level element is a GenBank or INSD element
            Optional<String> guess = doctypes.stream().filter(value -> contents.trim().startsWith("<" + value + ">")).findFirst();
            // Without a DOCTYPE, the trimmed contents must begin with one of the four tags written
            // exactly, with no attributes: "<INSDSet>" gives "INSD". An XML declaration placed
            // before the tag means no match.
            if (guess.isPresent()) {
                String s = guess.get();
                return s.substring(0, s.length() - 3);  // strip the trailing "Seq" or "Set"
            }
        }
        return null;
    }

    /**
	 * Returns the document type declared in the first 512 characters of the file
	 *
	 * @param file The file to auto detect
	 * @return The document type prefix, or null if none was recognised
	 * @throws java.io.IOException if the file could not be read
	 */
	private static String readDocType(File file) throws IOException {
		FileReader reader = null;		
		try {
			// Only the first 512 characters are examined, so the DOCTYPE or top-level element must
			// appear within them; unfilled slots stay as '\0' characters in the string.
			char[] buf = new char[512];
			reader = new FileReader(file);
            reader.read(buf);
			return findDocType(new String(buf));
		} finally {
			GeneralUtilities.attemptClose(reader);
		}
	}

	public void importDocuments(File file, ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException
	{
        // docType is null when no family is recognised, and it is passed on to the handler
        // unchanged.
        String docType = readDocType(file);
        importWithDocType(file, importCallback, progressListener, docType);

    }

    public void importWithDocType( File file, ImportCallback importCallback, ProgressListener progressListener, String docType ) throws IOException, DocumentImportException {
        // The anonymous handler overrides validateDocument to do nothing, so parsed documents
        // reach the import callback without validation.
        final GenBankRecordHandler handler = new GenBankRecordHandler(docType, importCallback) {
            @Override
            public void validateDocument(PluginDocument document) throws SAXException {
                // no validation at import
            }
        };

        // The first argument is true only when the file's directory differs from the directory of
        // a newly created temp file. The encoding comes from readEncoding and may be null.
        XmlStreamParser.parse( !file.getParent().equals(FileUtilities.createTempFile("foo", ".bar", true).getParent()),
                readEncoding(file), new ProgressFileSource(new ProgressHandler.ListenerAdapter(progressListener), file), handler);
    }

    private static String readEncoding(File file) throws IOException {
        // Only the first line is read. For '<?xml version="1.0" encoding="UTF-8"?>', the text
        // between 'encoding="' and the next quote, "UTF-8", is returned. An empty file, a first
        // line not starting with "<?xml", or a declaration without an encoding gives null.
        LineEndingReader reader = new LineEndingReader(new FileReader(file));
        try {
            String sgml = reader.readLine();
            if (sgml==null)
                return null;
            if (sgml.startsWith("<?xml")) {
                int i = sgml.indexOf(ENCODING_PREFIX);
                if (i!=-1) {
                    int j = i+ENCODING_PREFIX.length();
                    int k = sgml.indexOf( "\"", j );
                    return sgml.substring(j, k);
                }
            }
            return null;
        } finally {
            GeneralUtilities.attemptClose(reader);
        }
    }

 }
