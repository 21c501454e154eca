/*
 * Exposes the locally installed Pfam files as a searchable database service whose state is the set
 * of enabled database names. addDatabase and removeDatabase change that set, tell every registered
 * listener that fields and search options changed, and switch the searchable status when the set
 * becomes non-empty or empty. retrieve reads the chosen database from the pfam_databases option
 * that getExtendedSearchOptions offers as a combobox, then queries one file or each file in turn.
 * A failed read is shown to the user and reported to PfamServices, which records the file as
 * invalid.
 */
package com.nordedex.plugins.pfam.pfamservices;

import com.nordedex.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.ComboboxSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.DocumentRetrieverException;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.plugins.pfam.localpfam.PfamFile;
import com.nordedex.plugins.pfam.localpfam.PfamFiles;
import com.nordedex.utilities.GuiUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * The database service for the Pfam domain search
 */
public class DomainSearchService extends DatabaseService {

    /**
     * Used only to report a file as INVALID after a failed retrieval.
     */
    private final PfamServices services;

    public DomainSearchService(PfamServices services) {
        this.services = services;
    }

    /**
     * A raw HashSet of database names, so its iteration order, and therefore the default combobox
     * entry, is not fixed.
     */
    private Set databases = new HashSet();

    /**
     * @param name The name of a database
     */
    public void addDatabase(String name) {
        int originalSize = databases.size();
        databases.add(name);
        if (originalSize != databases.size()) {
            //if the original size is the same then the same database has been added twice.
            for (Object l : listeners) {
                DatabaseServiceListener listener = (DatabaseServiceListener)l;
                listener.fieldsChanged();
                listener.extendedSearchOptionsChanged();
            }
            // Searchable status changes only on the first database: going from 0 to 1 enables
            // searching, while a second or later database sends only the field and option updates.
            if (originalSize == 0) {
                for (Object l : listeners) {
                    DatabaseServiceListener listener = (DatabaseServiceListener)l;
                    listener.searchableStatusChanged(true,"");
                }
            }
        }
    }

    public void removeDatabase(String name) {
        // Removing a name that is not in the set returns before any listener is notified.
        if (!databases.contains(name)) {
            return;
        }
        databases.remove(name);
        for (Object l : listeners) {
            DatabaseServiceListener listener = (DatabaseServiceListener) l;
            listener.fieldsChanged();
            listener.extendedSearchOptionsChanged();
        }
        // Only removing the last database marks the service unsearchable, along with a message the
        // listeners can display.
        if (databases.isEmpty()) {
            for (Object l : listeners) {
                DatabaseServiceListener listener = (DatabaseServiceListener)l;
                listener.searchableStatusChanged(false,"No Pfam databases set up");
            }
        }
    }

    /**
     * Unlike add and remove, this notifies unconditionally and always resends the searchable
     * status that matches whether the set is empty.
     */
    public void updateSearchableStatus() {
        for (Object l : listeners) {
            DatabaseServiceListener listener = (DatabaseServiceListener) l;
            listener.fieldsChanged();
            listener.extendedSearchOptionsChanged();
        }
        if (databases.isEmpty()) {
            for (Object l : listeners) {
                DatabaseServiceListener listener = (DatabaseServiceListener)l;
                listener.searchableStatusChanged(false,"No Pfam databases set up");
            }
        } else {
            for (Object l : listeners) {
                DatabaseServiceListener listener = (DatabaseServiceListener)l;
                listener.searchableStatusChanged(true,"");
            }
        }
    }

    public int getDatabaseCount() {
        return databases.size();
    }

    /**
     * Holds DatabaseServiceListener objects as raw Objects, which is why each loop casts; adding
     * and removing listeners synchronize on this set.
     */
    public final Set listeners = new HashSet();

    public void addDatabaseServiceListener(DatabaseServiceListener listener) {
        synchronized(listeners) {
            listeners.add(listener);
            // Runs while the lock is held, so the new listener and all the others immediately
            // receive the current fields, options and searchable status.
            updateSearchableStatus();
        }
    }

    public void removeDatabaseServiceListener(DatabaseServiceListener listener) {
        synchronized(listeners) {
            listeners.remove(listener);
        }
    }

    public QueryField[] getSearchFields() {
        return PfamFiles.getQueryFields(databases);
    }

    private RetrieveStatus retrieveFromDatabase(String database, Query query, RetrieveCallback callback, URN[] existingURNs) {
        /* A search on all fields is turned into a basic text search with the same
        * search text and database option. */
        if (query instanceof AdvancedSearchQueryTerm && ((AdvancedSearchQueryTerm) query).getField().equals(DocumentField.ALL)) {
            final AdvancedSearchQueryTerm advancedTerm = ((AdvancedSearchQueryTerm)query);
            // The replacement query keeps the term's first value as its search text, along with
            // its pfam_databases value; getExtendedOptionValue returns that value whatever option
            // id is asked for.
            query = new BasicSearchQuery() {
                public String searchText = (String)advancedTerm.getValues()[0];
                public String pfamDatabases = (String)advancedTerm.getExtendedOptionValue("pfam_databases");

                public String getSearchText() {
                    return searchText;
                }

                public Object getExtendedOptionValue(String optionId) {
                    return pfamDatabases;
                }

                public boolean isBrowse() {
                    return false;
                }

                // Only the search text is written to XML and read back, as a single SearchOption
                // child under a SimpleQuery root.
                public org.jdom.Element toXML() {
                    Element rootElement = new Element("SimpleQuery");
                    Element searchElement = new Element("SearchOption");
                    searchElement.setText(getSearchText());
                    rootElement.addContent(searchElement);
                    return rootElement;
                }

                public void fromXML(Element element) throws XMLSerializationException {
                    searchText = element.getChild("SearchOption").getText();
                }
            };
        }

        PfamFile file = PfamFiles.getFile(database);
        try {
            file.retrieve(query, callback, existingURNs, ProgressListener.EMPTY);
        } catch(Exception e) {
            // Any exception from the file read becomes FAILED instead of being thrown to the
            // caller.
            Dialogs.a(GuiUtils.getMainFrame(), "The " + database + " database is corrupt or incomplete.  You will need to download it again.", "Database Corrupt", 2);
            // The file is marked INVALID through PfamServices, and the failure is returned so that
            // the caller can stop.
            services.updateFilePresence(file.getFileName(), FilePresence.INVALID);
            return RetrieveStatus.FAILED;
        }
        return RetrieveStatus.SUCCESS;
    }

    public RetrieveStatus retrieve(Query query, RetrieveCallback callback, URN[] existingURNs) throws DocumentRetrieverException {
        String database = (String)query.getExtendedOptionValue("pfam_databases");
        if (database.equals("any")) {
            // With "any", the loop searches every name from PfamFiles.getNames(), not just the
            // enabled set, and stops at the first non-SUCCESS status. For example, if the second
            // of three databases fails, the third is never queried.
            for (String oneDatabase : PfamFiles.getNames()) {
                RetrieveStatus status = retrieveFromDatabase(oneDatabase, query, callback, existingURNs);
                if (status != RetrieveStatus.SUCCESS) {
                    return status;
                }
            }
            return RetrieveStatus.SUCCESS;
        } else {
            return retrieveFromDatabase(database, query, callback, existingURNs);
        }
    }

    public String getUniqueID() {
        return "pfam_domains";
    }

    public String getName() {
        return "Domains";
    }

    public String getDescription() {
        return "Pfam domain search";
    }

    public String getHelp() {
        return "<html><p>This service lets you search the various Pfam databases.</p>" +
                "<p>Pfam-A and Pfam-B are domain databases.  For each domain Geneious can display metadata, references, comments, and an alignment of sequences which are examples of this domain extracted from UniProt sequences.</p>" +
                "<p><b>Pfam-A</b> is a manually curated database of around 9 000 domains found in protein sequences from the SWISS-PROT and TrEMBL databases. Each domain has an associated hidden Markov model which can be used to identify it Because some domains appear in thousands of protein sequences, there are two Pfam-A databases available: the alignment from the <b>full</b> database contains all known examples of the domain, while the aligment from the <b>seed</b> database contains only a representative subset.</p>" +
                "<p><b>Pfam-B</b> is an automatically generated supplement to Pfam-A taken from the PRODOM database.The alignments from Pfam-B are of a lower quality than those in Pfam-A.</p>" +
                "<p><b>Clans</b> are families of domains which share similar features.</p>" +
                "<p><b>Any</b> searches all of the above.</p>" +
                "<p>Select <i>More Options</i> for a list of the fields whose values you can search using the search panel.</p>" +
                "</html>";    }

    public Icons getIcons() {
        return GuiUtils.getIcons("database16_domain.png");
    }

    public boolean isProOnly() {
        return true;
    }

    public ExtendedSearchOption[] getExtendedSearchOptions(boolean alwaysShow) {
        // With no databases enabled, no combobox is offered at all.
        if (databases.size() == 0) {
            return new ExtendedSearchOption[0];
        }

        List names = new ArrayList();
        for (Object o : databases) {
            String database = (String)o;
            String name = PfamFiles.getNameForFile(database);
            names.add(name);
        }

        // "any" is offered only when there are at least two databases: two enabled names give
        // three options, and the name that comes first in set order is the default.
        if (names.size() > 1) {
            names.add("any");
        }

        String[] options = (String[])names.toArray(new String[0]);
        List extendedOptions = new ArrayList();
        String description = alwaysShow ? "Database:" : null;
        // This id must match the key read in retrieve and in the converted all-fields query.
        extendedOptions.add(new ComboboxSearchOption("pfam_databases", options, options[0], description));
        return (ExtendedSearchOption[])extendedOptions.toArray(new ExtendedSearchOption[0]);
    }
}
