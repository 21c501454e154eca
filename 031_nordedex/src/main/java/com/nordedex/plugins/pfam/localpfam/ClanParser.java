/*
 * Parses a clan record with the inherited Stockholm parsing, taking member lines as its only extra
 * tag and keeping them in headerLines. Those lines join the parent's searchable values, answer
 * lookups for the member field code, and go into the PfamClanDocument that createDocument builds
 * through createDocument2.
 */
package com.nordedex.plugins.pfam.localpfam;

import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.plugins.pfam.PfamDomain;
import com.nordedex.plugins.pfam.document.PfamClanDocument;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

class ClanParser extends StockholmParser {
    ClanParser(BufferedReader reader) throws IOException {
        super(reader);
    }

    protected PfamClanDocument createDocument2() {
        PfamDomain pfamClanDomain = new PfamDomain(accession, identification, author, definition,
                comment);
        return new PfamClanDocument(pfamClanDomain, references, headerLines);
    }

    protected void parseExtraLine(Line line, BufferedReader reader) throws IOException {
        if (matchesTag(line, PfamFields.member)) {
            // Drops the last character of the member value before storing it; an empty value would
            // make substring throw.
            headerLines.add(line.value.substring(0, line.value.length() - 1));
        } else {
            // Any extra tag other than member stops this record with an unchecked exception.
            throw new RuntimeException();
        }
    }

    protected List<String> getSearchableValues() {
        return com.nordedex.geneious.common.j.a(new Collection[]{super.getSearchableValues(), headerLines});
    }

    protected Collection<String> getValuesForField(String fieldCode) {
        @SuppressWarnings({"unchecked"})
        Collection<String> toReturn = super.getValuesForField(fieldCode);
        // Member lines are returned only when the parent has no values for the code.
        if (toReturn == null) {
            if (fieldCode.equals(PfamFields.member.getCode())) {
                return headerLines;
            } else {
                return null;
            }
        } else {
            return toReturn;
        }
    }

    protected PluginDocument createDocument() throws IOException {
        return createDocument2();
    }
}
