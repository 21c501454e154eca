/*
 * Overrides the inherited token reader so that a ';' stuck to the end of a longer token is split
 * off; the importer treats a lone ";" as the end of a segment.
 */
package com.nordedex.plugins.fileimportexport.Mega;

import com.nordedex.fileimportexport.ParseHelper;

import jebl.util.ProgressListener;

public class MegaDocumentImporter$MegaParseHelper extends ParseHelper
{

    public final MegaDocumentImporter owner;
    
    public MegaDocumentImporter$MegaParseHelper(MegaDocumentImporter mega, String s, ProgressListener progresslistener)
    {
        super(s, progresslistener);
        owner = mega;
    }

    public String b()
    {
        int end;
        for(end = a; end < b && !a(b_2.charAt(end)); end++);
        String token = b_2.substring(a, end);
        if(token.charAt(token.length() - 1) == ';' && token.length() != 1)
        {
            // leave the trailing ';' to be read as its own token
            token = token.substring(0, token.length() - 1);
            // For the text "ACGT;" the method returns "ACGT" and leaves the read position on the
            // ';'.
            a = end - 1;
        } else
        if(a < b - a_2.length() && b_2.substring(a, a + a_2.length()).equalsIgnoreCase(a_2))
            a = end;
        else
        {
            a = end;
            for(; a < b && a(b_2.charAt(a)); a++);
        }
        return token;
    }
}
