/*
 * Reads GCG-style sequence files, where a header block ends at a line whose trimmed text ends in
 * "..", followed by sequence lines that each start with a position number. Auto-detection looks
 * for such a ".." line with more input after it. Import walks the file record by record through
 * one shared reader. For each record it gathers the header lines, then hands the whole file to the
 * GenBank converter if they start with LOCUS, or parses them as EMBL if they start with ID, or
 * else uses blank metadata. It then joins the sequence tokens and adds one document per record
 * through the callback.
 */
package com.nordedex.plugins.fileimportexport.gcgimporter;

import com.nordedex.fileimportexport.EmblMetaDataParser;
import com.nordedex.fileimportexport.GenBankFlatToXMLConverter;
import com.nordedex.fileimportexport.MetaData;
import com.nordedex.fileimportexport.MetaDataParser;
import com.nordedex.fileimportexport.Utilities;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import jebl.util.ProgressListener;

/**
 * Imports GCG File format
 */
public class GcgImporter extends DocumentFileImporter
{
  public String[] getPermissibleExtensions()
  {
    return new String[] {".gcg", ".seq"};
  }

  public String getFileTypeDescription()
  {
    return "GCG";
  }

  public AutoDetectStatus tentativeAutoDetect(final File file, final String extension)
  {
    // Rejects at once unless the extension argument begins with "ID".
    if(!extension.startsWith("ID"))
      return AutoDetectStatus.REJECT_FILE;

    try
    {
      final BufferedReader reader = new BufferedReader(new FileReader(file));
      // find start of sequence
      String[] tokens = new String[]{"dummy"};
      // Reads lines until one whose last whitespace token is exactly ".."; the dummy token lets
      // the first check pass.
      while(reader.ready() && !tokens[tokens.length-1].equals(".."))
      {
        tokens = reader.readLine().split("\\s+");
        while(tokens.length == 0)
        {
          if(!reader.ready())
            return AutoDetectStatus.REJECT_FILE;
          tokens = reader.readLine().split("\\s+");
        }
      }
      // Accepts only if the ".." line was found and at least one more line can be read after it.
      if(tokens[tokens.length-1].equals("..") && reader.ready())
        return AutoDetectStatus.ACCEPT_FILE;
    }
    catch(IOException iox)
    {
    }
    return AutoDetectStatus.REJECT_FILE;
  }

  public void importDocuments(final File file, final ImportCallback callback, final ProgressListener progress) throws IOException, DocumentImportException
  {
    final BufferedReader reader = new BufferedReader(new FileReader(file));
    String dummyMessage = "No data in file " + file.getName();
    Utilities.a(reader, dummyMessage);

    // advance to two dots that represent the end of the meta data for the file
    while(reader.ready())
    {
      String next = reader.readLine();
      StringBuilder lineBuffer = new StringBuilder();
      // Buffers the header lines joined by newlines; the ".." line itself stays in next and is not
      // part of the header.
      while(reader.ready() && !next.trim().endsWith(".."))
      {
        if(lineBuffer.length() != 0)
          lineBuffer.append("\n");
        lineBuffer.append(next);
        next = reader.readLine();
      }

      // Closing the reader and returning here means the GenBank converter reads the file on its
      // own.
      if(lineBuffer.toString().startsWith("LOCUS"))
      {
        // delegate on genbank parser
        reader.close();
        GenBankFlatToXMLConverter.a(file, callback, progress);
        return;
      }

      MetaDataParser parser;
      if(lineBuffer.toString().startsWith("ID"))
        parser = new EmblMetaDataParser();
      else
        parser = new MetaDataParser()
        {
          @Override
          public MetaData a(String data) throws DocumentImportException, IOException
          {
            return new MetaData("", "", new Date(), null, new ArrayList<>());
          }
        };
      final MetaData metaData;
      try
      {
        metaData = parser.a(lineBuffer.toString());
      }
      catch(DocumentImportException dix)
      {
        // Closes the reader before rethrowing so the file is not left open.
        reader.close();
        throw dix;
      }

      // For example "  AB1234  Length: 60  .." trims and splits so that "AB1234" is taken.
      String accession = next.trim().split("\\s+")[0];
      final MetaData md = metaData.a().equals("") ? new MetaData(accession, metaData.b(), metaData.a(), metaData.a(), new ArrayList<>()) : metaData;
      // read in sequence
      dummyMessage = "No sequence in file";
      Utilities.a(reader, dummyMessage);
      StringBuilder sequence = new StringBuilder();
      String[] tokens = new String[]{"dummy"};
      while(reader.ready() && tokens.length != 0)
      {
        // A line like "1 ACGTACGTAC GGTTA" adds "ACGTACGTACGGTTA", skipping the leading position
        // number; a blank line trims to a single empty token and ends the record.
        tokens = reader.readLine().trim().split("\\s+");
        if(tokens.length == 1 && tokens[0].equals(""))
          break;
        for(int i = 1; i < tokens.length; ++i)
        {
          sequence.append(tokens[i]);
        }
      }
      try
      {
        callback.addDocument(Utilities.a(md, sequence.toString()));
      }
      catch(IllegalArgumentException ix)
      {
        throw new DocumentImportException("Could not create sequence: " + ix.getMessage(), ix);
      }
    }
    reader.close();
  }

  @Override
  public boolean isProOnly()
  {
    return true;
  }
}
