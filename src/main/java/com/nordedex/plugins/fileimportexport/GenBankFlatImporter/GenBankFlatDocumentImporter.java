/*
 * Plugs a GenBank flat-file reader into the host's file import. It lists ".gb" as its extension
 * and decides during auto-detection whether a file belongs to this format. It then passes accepted
 * files, with the import callback and progress listener, to a converter. Auto-detection must pass
 * a "LOCUS" prefix test and a Vector NTI check before the whole file is read line by line.
 */
package com.nordedex.plugins.fileimportexport.GenBankFlatImporter;

import com.nordedex.fileimportexport.GenBankFlatToXMLConverter;
import com.nordedex.fileimportexport.Utilities;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;

import jebl.util.ProgressListener;

public class GenBankFlatDocumentImporter extends DocumentFileImporter
{

	public GenBankFlatDocumentImporter ()
	{
	}
	
	public String getFileTypeDescription() {
		return "GenBank flat file";
	}
	
	public String[] getPermissibleExtensions()
	{
		return new String[]{".gb"};
	}
	
	/**
	 * Accepts only text starting with "LOCUS" that is not a Vector NTI file, then scans the whole file and rejects it if any
	 * line is exactly "^^".
	 */
	public AutoDetectStatus tentativeAutoDetect( File path, String textAtStartOfFile )
	{
        // The prefix test is case-sensitive, so a file starting with lowercase "locus" is rejected
        // without being opened.
        if ( textAtStartOfFile.startsWith("LOCUS") && Utilities.identifyGenBankLikeFormat(path) != Utilities.GenBankLikeFormat.VECTOR_NTI_SEQUENCE )
        {
            try
            {
                LineNumberReader rdr = new LineNumberReader( new FileReader( path ) );
                while ( rdr.ready() )
                {
                    String line = rdr.readLine();
                    // A line equal to "^^" anywhere in the file rejects it; surrounding spaces
                    // keep a line from matching.
                    if ( line.equals("^^") )
                    {
                        return AutoDetectStatus.REJECT_FILE;
                    }
                }
                return AutoDetectStatus.ACCEPT_FILE;
            }
            catch ( FileNotFoundException ex )
            {
                // A file that cannot be opened is still accepted, while any other read error
                // rejects it.
                return AutoDetectStatus.ACCEPT_FILE;
            }
            catch ( IOException ex )
            {
                return AutoDetectStatus.REJECT_FILE;
            }
        }
        else
        {
            return AutoDetectStatus.REJECT_FILE;
        }
	}
	
	public void importDocuments(File file, ImportCallback callback, ProgressListener progress )
			throws IOException, DocumentImportException
	{
		// Parsing and document creation happen in the converter; its IOException or
		// DocumentImportException propagates to the caller.
		GenBankFlatToXMLConverter.a ( file,callback, progress );		
	}
}
