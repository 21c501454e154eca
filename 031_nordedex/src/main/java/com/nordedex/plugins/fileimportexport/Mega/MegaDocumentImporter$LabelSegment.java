/*
 * Turns the rows under a "!Label" header into annotations of type "Label", one per distinct label
 * character. Columns are counted from 0 in position, which runs on across every row passed here.
 * An underscore marks an unlabelled column. Any other character closes the label opened earlier,
 * ending it at the previous column, and opens one for itself at its own column.
 */
package com.nordedex.plugins.fileimportexport.Mega;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.util.HashMap;
import java.util.Map;

public class MegaDocumentImporter$LabelSegment extends MegaDocumentImporter$Segment
{

    public void parseLine(String s)
        throws DocumentImportException
    {
        for(char c : s.toCharArray())
        {
            if(c == '_')
            {
                if(labelStart != -1)
                    closeLabel();
                position++;
                continue;
            }
            if(labels == null)
                labels = new HashMap();
            String labelString = Character.toString(c);
            if(!labels.containsKey(labelString))
                labels.put(labelString, new SequenceAnnotation(labelString, "Label"));
            if(labelStart != -1)
                closeLabel();
            currentLabel = labelString;
            labelStart = position;
            position++;
        }

    }

    public void closeLabel()
        throws DocumentImportException
    {
        if(labelStart == -1 || currentLabel.length() == 0)
        {
            throw new DocumentImportException("Annotations have got out of kilter");
        } else
        {
            ((SequenceAnnotation)labels.get(currentLabel)).addInterval(labelStart, position - 1);
            return;
        }
    }

    private Map labels;
    private String currentLabel;
    /**
     * -1 until the first label character is seen.
     */
    private int labelStart;
    /**
     * Next column to read; it is never reset, so wrapped label rows continue the numbering.
     */
    public int position;
    public final MegaDocumentImporter owner;
    MegaDocumentImporter$LabelSegment(MegaDocumentImporter mega)
    {
        super();
        owner = mega;
        currentLabel = "";
        labelStart = -1;
        position = 0;
    }
    
    public static Map getLabels(MegaDocumentImporter$LabelSegment segment)
    {
        return segment.labels;
    }
}
