/*
 * Builds gene and domain annotations from "!Gene=name" and "!Domain=name" header lines, taking
 * positions from the sequence currently being read. Each header closes the interval opened by the
 * previous header at the current sequence length, then opens a new one at the next column.
 * Intervals are therefore 1-based and span the residues read between two headers. Lengths come
 * from the importer's sequence segment through owner, and the importer closes the last open
 * interval itself after parsing.
 */
package com.nordedex.plugins.fileimportexport.Mega;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.util.HashMap;
import java.util.Map;

public class MegaDocumentImporter$AnnotationSegment extends MegaDocumentImporter$Segment
{
    /**
     * One annotation per name, created lazily; a repeated name adds another interval to the same
     * annotation instead of creating a new one.
     */
    private Map annotations;
    private String currentKey = "";
    private int startIndex = -1;
    public final MegaDocumentImporter owner;
    MegaDocumentImporter$AnnotationSegment(MegaDocumentImporter mega)
    {
        super();
        owner = mega;
    }
    public void parseLine(String line)
        throws DocumentImportException
    {
        int equalsIndex = line.indexOf('=');
        if(equalsIndex == -1 || equalsIndex == line.length() - 1)
            throw new DocumentImportException("Not a proper annotation segment: " + line);
        // Starts at 1 to drop the leading '!' that the importer leaves on the header line.
        String name = line.substring(1, equalsIndex);
        String key = line.substring(equalsIndex + 1);
        if(name.equalsIgnoreCase("Domain"))
        {
            // A Domain value of "data" is skipped, so any interval already open keeps running.
            if(key.equalsIgnoreCase("data"))
                return;
            startAnnotation(key, name);
        } else
        if(name.equalsIgnoreCase("Gene"))
            startAnnotation(key, name);
    }

    private void startAnnotation(String key, String type)
        throws DocumentImportException
    {
        if(annotations == null)
            annotations = new HashMap();
        if(!annotations.containsKey(key))
            annotations.put(key, new SequenceAnnotation(key, type));
        if(startIndex != -1)
            closeInterval();
        currentKey = key;
        // Example: with 10 residues already read for the current sequence, the new interval starts
        // at column 11.
        startIndex = MegaDocumentImporter.getSequenceSegment(owner).currentLength() + 1;
    }

    public void closeInterval()
        throws DocumentImportException
    {
        if(startIndex == -1 || currentKey.length() == 0)
        {
            throw new DocumentImportException("Annotations have got out of kilter");
        } else
        {
            ((SequenceAnnotation)annotations.get(currentKey)).addInterval(startIndex, MegaDocumentImporter.getSequenceSegment(owner).currentLength());
            return;
        }
    }

    public static int getStartIndex(MegaDocumentImporter$AnnotationSegment segment)
    {
        return segment.startIndex;
    }
    
    public static Map getAnnotations(MegaDocumentImporter$AnnotationSegment segment)
    {
        return segment.annotations;
    }
}
