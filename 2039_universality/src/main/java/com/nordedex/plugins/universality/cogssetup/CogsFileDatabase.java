/*
 * Defines the COGs file database named "COGs", located in the CogsDatabase data directory, with
 * two WhogDatabaseFile entries and one MyvaDatabaseFile registered through a().
 */
package com.nordedex.plugins.universality.cogssetup;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.b;
import com.nordedex.plugins.universality.CogsDatabase;

public class CogsFileDatabase  extends b {

    @Override
    protected void a() {
        a(new WhogDatabaseFile("whog"));
        a(new WhogDatabaseFile("myva=gb"));

        com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.c fileSetup = new MyvaDatabaseFile();
        a(fileSetup);
    }

    @Override
    public String b() {
        return "COGs";
    }

    @Override
    public String c() {
        return CogsDatabase.getDataDirectory();
    }

    /**
     * The location is fixed to the data directory, so this setter always throws.
     */
    @Override
    public void a(String path) {
        throw new UnsupportedOperationException("The path of the COGs files is dependent on the path of the custom blast files");
    }
}
