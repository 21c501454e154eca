/*
 * Parses one clan record at a time from the gzipped clan file into a clan document, or returns
 * null when the record does not satisfy the query. parseDocument reads the fixed header lines in
 * order, hands the reader to the inherited reference and database-reference parsers, then collects
 * comment and member lines up to the record terminator. A shared AtomicReference carries the
 * single line read ahead between these steps, so each parser starts on the first line the previous
 * one did not consume. readRecord here cuts a two-character tag and takes the value from index 5
 * on.
 */
package com.nordedex.plugins.pfam.localpfam;

import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.plugins.pfam.PfamDomain;
import com.nordedex.plugins.pfam.PfamReference;
import com.nordedex.plugins.pfam.document.PfamClanDocument;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * @see com.nordedex.plugins.pfam.document.PfamClanDocument
 */
class ClanRetriever extends LocalPfamRetriever {

    ClanRetriever() {
        super("Clans", "Pfam-C.gz");
    }

    protected PluginDocument parseDocument(BufferedReader reader, Query query) throws IOException {
        Map<String, String> headerFields = new HashMap<String, String>();
        List<String> memberFields = new ArrayList<String>();
        //parse the unique accession number
        Line line=readRecord(reader);
        // The four header lines must come in exactly this order; the asserts check this only when
        // assertions are enabled, and otherwise a line with another tag is stored under that tag.
        assert line.tag.equals(PfamFields.accession.getCode());
        headerFields.put(line.tag, line.value);
        //parse the one word name for the family
        line=readRecord(reader);
        assert line.tag.equals(PfamFields.id.getCode());
        headerFields.put(line.tag, line.value);
        //parse the short description
        line=readRecord(reader);
        assert line.tag.equals(PfamFields.definition.getCode());
        headerFields.put(line.tag, line.value);
        //parse the author name
        line = readRecord(reader);
        assert line.tag.equals(PfamFields.author.getCode());
        headerFields.put(line.tag, line.value);
        //parse the literature reference
        line = readRecord(reader);
        // The line after the author is the look-ahead for both parsers, which advance it in place,
        // so nextLine.get() afterwards is the first line neither of them consumed.
        AtomicReference<Line> nextLine = new AtomicReference<Line>(line);
        List<PfamReference> referenceList = readReferences(reader, nextLine, query);
        Map <List<String>, String> databaseReferences = readDatabaseReferences(reader, nextLine, query);
        line = nextLine.get();

        //read the comments - which may be more than one line
        StringBuilder sb=new StringBuilder();
        // Consecutive comment lines are joined with single spaces, and no comment entry is stored
        // when there are none.
        while (line.tag.equals(PfamFields.comment.getCode())) {
            if (sb.length()>0) {
                sb.append(" ");
            }
            sb.append(line.value);
            line=readRecord(reader);
        }
        if (sb.length()!=0) {
            headerFields.put(PfamFields.comment.getCode(), sb.toString());
        }

        while (line.tag.equals(PfamFields.member.getCode())) {
            // Drops the final character of each member value before storing it.
            memberFields.add(line.value.substring(0,line.value.length()-1));
            line = readRecord(reader);
        }
        assert line.tag.equals("//");
        // The query is checked only after the whole record has been consumed, so the reader stays
        // on a record boundary even when null is returned; passing null extraFields means queries
        // on the HMM build command field never match a clan.
        if (!matches(query, headerFields, null, referenceList, databaseReferences, memberFields)) {
            return null;
        }
        String accession = headerFields.get(PfamFields.accession.getCode());
        String id = headerFields.get(PfamFields.id.getCode());
        String definition = headerFields.get(PfamFields.definition.getCode());
        String author = headerFields.get(PfamFields.author.getCode());
        String comment = headerFields.get(PfamFields.comment.getCode());
        if (comment!=null) {
            sb = new StringBuilder();
            // Re-spaces the comment by splitting on whitespace runs and rejoining with one space,
            // or with two spaces before a word that ends in a period; for example "Binds DNA."
            // becomes "Binds  DNA.".
            for (String bit : comment.split("\\s+")) {
                if (sb.length()!=0) {
                    sb.append(bit.endsWith(".")?"  ":" ");
                }
                sb.append(bit);
            }
            comment=sb.toString();
        }
        PfamDomain domain = new PfamDomain(accession, id, author, definition, comment);
        return new PfamClanDocument(domain, referenceList, memberFields);
    }

    protected Line readRecord(BufferedReader reader) throws IOException {
        String line=reader.readLine();
        // Every line needs at least two characters, and every non-terminator line at least five,
        // because the value starts at index 5; at end of stream readLine returns null, so this
        // must only be called inside a record.
        String tag=line.substring(0,2);
        String value;
        if (tag.equals("//")) {
            value="";
        } else {
            value=line.substring(5);
        }
        return new Line(tag, value);
    }
}
