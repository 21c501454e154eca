/*
 * A lazily created singleton that builds the Pfam file services and works out which search fields
 * a chosen set of them supports. addFileDatabases passes five services to a(): clans, Pfam-A seed,
 * Pfam-B, SwissPfam and Pfam-A full. The two Pfam-A services are anonymous subclasses that differ
 * in the seed flag and in the document class they create. getQueryFields adds field groups
 * depending on whether the set is empty and whether it holds a ClanFile.
 */
package com.nordedex.plugins.pfam.localpfam;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.b;
import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.e;
import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.g;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.plugins.pfam.PfamDomain;
import com.nordedex.plugins.pfam.PfamPlugin;
import com.nordedex.plugins.pfam.PfamReference;
import com.nordedex.plugins.pfam.document.PfamADomainDocument;
import com.nordedex.plugins.pfam.document.PfamAFullDomainDocument;
import com.nordedex.plugins.pfam.document.PfamASeedDomainDocument;
import com.nordedex.plugins.pfam.document.PfamAlignmentSequenceDocument;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PfamDatabaseRegistry extends e {
    private static PfamDatabaseRegistry instance;

    private PfamDatabaseRegistry() {
        
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized PfamDatabaseRegistry getInstance() {
        if(instance == null) {
            instance = new PfamDatabaseRegistry();
        }
        return instance;
    }

    public String getDatabaseName() {
        return "Pfam";
    }

    protected void addFileDatabases() {
        a(new ClanFile());
        a(new PfamADatabase(true, "Pfam-A.seed.gz") {
            protected PfamADomainDocument createDomainDocument(PfamDomain pfamDocument, List<PfamAlignmentSequenceDocument> code, List<PfamReference> references) {
                return new PfamASeedDomainDocument(pfamDocument, code, references);
            }
        });
        a(new PfamBDatabase());
        a(new SwissPfamService());

        a(new PfamADatabase(false, "Pfam-A.full.gz") {
            protected PfamADomainDocument createDomainDocument(PfamDomain pfamDocument, List<PfamAlignmentSequenceDocument> sequences, List<PfamReference> references) {
                return new PfamAFullDomainDocument(pfamDocument, sequences, references);
            }
        });
    }

    public QueryField[] getQueryFields(Set<DatabaseServiceBase> databases) {
        Set<QueryField> queryFields = new HashSet<QueryField>();

        Condition[] conditions = new Condition[]{Condition.EQUAL, Condition.CONTAINS, Condition.BEGINS_WITH, Condition.ENDS_WITH};
        if(databases.size() > 0) {
            for(DocumentField field : PfamFields.headerFields) {
                queryFields.add(new QueryField(field, conditions));
            }
            for(DocumentField field : PfamFields.referenceFields) {
                queryFields.add(new QueryField(field, conditions));
            }
        }

        boolean clanIncluded = false;
        for(b database : databases) {
            if(database instanceof ClanFile) {
                clanIncluded = true;
            }
        }

        // The set must hold more than one database when a ClanFile is present, else at least one.
        // {ClanFile} gets header, reference, comment/member and ALL but no general fields.
        // {ClanFile, PfamBDatabase} also gets general fields. An empty set gets only ALL.
        if(databases.size() > (clanIncluded ? 1 : 0)) {
            for(DocumentField field : PfamFields.generalFields) {
                queryFields.add(new QueryField(field, conditions));
            }
        }

        if(clanIncluded) {
            for(DocumentField field : PfamFields.commentAndMemberFields) {
                queryFields.add(new QueryField(field, conditions));
            }
        }

        // ALL is added even for an empty set, with CONTAINS only; the array order follows the
        // HashSet and is not fixed.
        queryFields.add(new QueryField(DocumentField.ALL, new Condition[]{Condition.CONTAINS}));
        return queryFields.toArray(new QueryField[0]);
    }

    public List<String> getClanNames() {
        List<String> clanNames = new ArrayList<String>();
        // Takes getName() of each element b() returns, casting each to DatabaseServiceBase; any
        // other element type throws ClassCastException.
        for(b clanFile : (List<b>) (List) b()) {
            clanNames.add(((DatabaseServiceBase)clanFile).getName());
        }
        return clanNames;
    }

    protected g createFileLocation() {
        return new g(PfamPlugin.class, "FILE_LOCATION", "Pfam");
    }
}
