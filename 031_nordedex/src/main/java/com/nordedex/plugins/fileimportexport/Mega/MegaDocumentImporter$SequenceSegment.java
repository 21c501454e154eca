/*
 * Accumulates aligned residue text per sequence name. A "#name" line makes that sequence current
 * and creates it the first time it appears, so interleaved blocks append to the same row. The
 * first name ever seen becomes the reference. Other lines are appended to the current row, with
 * identical-character markers resolved against the reference.
 */
package com.nordedex.plugins.fileimportexport.Mega;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MegaDocumentImporter$SequenceSegment extends MegaDocumentImporter$Segment
{
    public void parseLine(String s) 
            throws DocumentImportException 
    {
        if(s.charAt(0) == '#')
        {
            // Names arrive with underscore runs already turned into spaces, so "#Homo_sapiens"
            // gives "Homo sapiens".
            currentName = s.substring(1);
            if(referenceName.length() == 0)
                referenceName = currentName;
            if(sequences == null)
            {
                sequences = new HashMap();
                sequenceNames = new ArrayList();
            }
            if(!sequences.containsKey(currentName))
            {
                sequences.put(currentName, new StringBuilder());
                sequenceNames.add(currentName);
            }
        } else 
        {
            StringBuilder builder = (StringBuilder)sequences.get(currentName);
            // Example: a reference "ACGT" and a new row ".C.A" yield "ACGA"; indices are columns
            // of the whole row, so this also holds across interleaved blocks.
            builder.append(s);
            // replace each "identical" character with the reference sequence's residue at that position
            for(int i = builder.indexOf(MegaDocumentImporter.getInfoSegment(owner).identicalChar); i != -1; i = builder.indexOf(MegaDocumentImporter.getInfoSegment(owner).identicalChar))
                builder.replace(i, i + 1, ((StringBuilder)sequences.get(MegaDocumentImporter.getSequenceSegment(owner).referenceName)).substring(i, i + 1));

        }
    }

    /**
     * Length of the most recently named row, or 0 before any name; AnnotationSegment uses it as
     * the current column.
     */
    public int currentLength()
    {
        if(sequences == null)
        {
            return 0;
        } else
        {
            return ((StringBuilder)sequences.get(currentName)).length();
        }
    }
    public Map sequences;
    public ArrayList sequenceNames;
    private String currentName;
    public String referenceName;
    public final MegaDocumentImporter owner;

    public MegaDocumentImporter$SequenceSegment(MegaDocumentImporter mega)
    {
        super();
        owner = mega;
        currentName = "";
        referenceName = "";
    }
    
}
