/*
 * Describes the "myva" file in the COGs data directory and how it is set up: a t task built from a
 * host-to-directory map, then a CogsDatabaseSetupTask. e() lists the four names this file covers,
 * and a(sourcePath) reports presence only when every one of them exists.
 */
package com.nordedex.plugins.universality.cogssetup;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.d;
import com.nordedex.geneious.plugins.filedatabase.filesetup.FileSetupTask;
import com.nordedex.geneious.plugins.filedatabase.filesetup.h;
import com.nordedex.geneious.plugins.filedatabase.filesetup.t;
import com.nordedex.geneious.plugins.filedatabase.filesetup.z;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.plugins.universality.CogsDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

class MyvaDatabaseFile extends com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.c {

    public MyvaDatabaseFile() {
        super("myva");
    }

    @Override
    public String b() {
        return CogsDatabase.getDataDirectory();
    }

    @Override
    public h d() {
        // Tasks are added in list order, so the t task comes before the database build.
        return new h(this) {
            @Override
            protected List<FileSetupTask> a(com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.c file, z context) {
                List<FileSetupTask> setupTaskList = new ArrayList<FileSetupTask>();
                HashMap<String, String> hosts = new HashMap<String, String>() {
                    {
                        // The map pairs one host with one remote directory path; the same map
                        // appears in WhogDatabaseFile.
                        put("ftp.ncbi.nih.gov", "pub/COG/COG");
                    }
                };
                setupTaskList.add(new t(file, hosts, false, context));
                setupTaskList.add(new CogsDatabaseSetupTask(file, context));
                return setupTaskList;
            }
        };
    }

    @Override
    public List<String> e() {
        return Arrays.asList("myva.aa", "myva.aa.pin", "myva.aa.phr", "myva.aa.psq");
    }

    /**
     * Example: if only myva.aa.psq is missing, the loop returns false at that name.
     */
    @Override
    public boolean a(String sourcePath) {
        //every database file must exist in the given directory
        for (String name : e()) {
            if(!FileUtilities.exists(new File(sourcePath, name).toPath())) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected d h() {
        // Reuses WhogDatabaseFile.fileType, so all three COGs files report one shared d instance.
        return WhogDatabaseFile.fileType;
    }
}
