/*
 * Describes one named COGs file in the CogsDatabase data directory. Its setup is a single t task
 * built from a one-entry host-to-directory map. e() returns an empty list, and h() returns a
 * static d that MyvaDatabaseFile also uses.
 */
package com.nordedex.plugins.universality.cogssetup;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.d;
import com.nordedex.geneious.plugins.filedatabase.filesetup.FileSetupTask;
import com.nordedex.geneious.plugins.filedatabase.filesetup.h;
import com.nordedex.geneious.plugins.filedatabase.filesetup.t;
import com.nordedex.geneious.plugins.filedatabase.filesetup.z;
import com.nordedex.plugins.universality.CogsDatabase;
import com.nordedex.plugins.universality.UniversalityPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

class WhogDatabaseFile extends com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.c{
    /**
     * The constructor takes the name, so one class serves both the "whog" and "myva=gb" entries.
     */
    public WhogDatabaseFile(String name) {
        super(name);
    }

    @Override
    public String b() {
        return CogsDatabase.getDataDirectory();
    }

    @Override
    public h d() {
        return new h(this) {
            @Override
            protected List<FileSetupTask> a(com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.c file, z context) {
                List<FileSetupTask> setupTaskList = new ArrayList<FileSetupTask>();
                HashMap<String, String> hosts = new HashMap<String, String>() {
                    {
                        put("ftp.ncbi.nih.gov", "pub/COG/COG");
                    }
                };
                setupTaskList.add(new t(file, hosts, false, context));
                return setupTaskList;
            }
        };
    }

    @Override
    public List<String> e() {
        // Immutable empty list, so callers cannot add names to it.
        return Collections.emptyList();
    }

    /**
     * Created once when the class loads, labelled "COGs" and tied to UniversalityPlugin; being
     * static, it is the same object for every instance.
     */
    static d fileType = new d("COGs", UniversalityPlugin.class);

    @Override
    protected d h() {
        return fileType;
    }
}
