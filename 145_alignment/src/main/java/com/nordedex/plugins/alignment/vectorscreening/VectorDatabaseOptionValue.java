/*
 * Builds the database choices for the screening options: the bundled UniVec databases first, then
 * every local BLAST nucleotide service sorted by display name. Services that are the UniVec setups
 * themselves are skipped. Each choice is keyed by getName and labelled with the database's use
 * text, plus a note when it is not set up yet; findByName maps a stored key back to a database.
 * The lists are rebuilt from the currently registered services on every call.
 */
package com.nordedex.plugins.alignment.vectorscreening;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import org.jdom.Element;

public class VectorDatabaseOptionValue extends Options.OptionValue {
    /**
     * Used when restoring from XML; it only delegates to the superclass.
     */
    public VectorDatabaseOptionValue(Element optionElement) throws XMLSerializationException {
        super(optionElement);
    }

    public static List<VectorDatabase> listDatabases() {
        List<VectorDatabase> databases = new ArrayList<VectorDatabase>();
        for (UnivecVectorDatabase option : UnivecVectorDatabase.values()) {
            databases.add(option);
        }
        // The labelled continue skips any service whose display name is "UniVec" or "UniVec core",
        // which keeps a bundled database from appearing a second time as a plain service.
        nextDatabase:
        for (VectorDatabase database : listServiceDatabases()) {
            for (UnivecVectorDatabase vectorDatabase : UnivecVectorDatabase.values()) {
                if (database.displayName().equals(vectorDatabase.databaseNameForCustomBlast())) {
                    continue nextDatabase;
                }
            }
            databases.add(database);
        }
        return databases;
    }

    public static List<VectorDatabaseOptionValue> listOptionValues() {
        List<VectorDatabaseOptionValue> optionValues = new ArrayList<VectorDatabaseOptionValue>();
        for (VectorDatabase database : listDatabases()) {
            optionValues.add(new VectorDatabaseOptionValue(database));
        }
        // Every call creates new value objects, so values from separate calls are distinct; that
        // is why setSelectedDatabase matches on names.
        return Collections.unmodifiableList(optionValues);
    }

    @Nullable
    public static VectorDatabase findByName(String name) {
        for (VectorDatabase database : listDatabases()) {
            if (database.getName().equals(name)) {
                return database;
            }
        }
        return null;
    }

    private static List<VectorDatabase> listServiceDatabases() {
        List<VectorDatabase> databases = new ArrayList<VectorDatabase>();
        for (GeneiousService service : PluginUtilities.getGeneiousServices()) {
            // Accepts only DatabaseServices whose unique ID both starts with "localblast_" and
            // ends with ".nt".
            if (service.getUniqueID().startsWith("localblast_") && service instanceof DatabaseService && service.getUniqueID().endsWith(".nt")) {
                databases.add(new DatabaseVectorDatabase((DatabaseService) service));
            }
        }
        Collections.sort(databases, new Comparator<VectorDatabase>() {
            @Override
            public int compare(VectorDatabase o1, VectorDatabase o2) {
                // Sorting ignores case, so "alpha" and "Beta" list in alphabetical order.
                return o1.displayName().compareToIgnoreCase(o2.displayName());
            }
        });
        return databases;
    }

    private VectorDatabaseOptionValue(VectorDatabase database) {
        // The value's name is the database key, its label comes from describe, and its tooltip is
        // the database's tooltip.
        super(database.getName(), describe(database), database.getTooltip());
    }

    private static String describe(VectorDatabase database) {
        String use = getUseText(database);
        String setupNote = getSetupNote(database);
        // For example, UniVec when not set up, with the service named Custom BLAST, gives "UniVec
        // (High sensitivity) (will be automatically added to Custom BLAST)".
        return use + (setupNote.isEmpty() ? "" : " (" + setupNote + ")");
    }

    private static String getUseText(VectorDatabase database) {
        return database.getUse();
    }

    private static String getSetupNote(VectorDatabase database) {
        // For the UniVec entries, isSetUp may delete outdated files, so building the list can
        // change the disk.
        if (!database.isSetUp()) {
            return "will be automatically added to" + " " + BlastServiceLocator.getInstance().getServiceName();
        } else {
            return "";
        }
    }
}
