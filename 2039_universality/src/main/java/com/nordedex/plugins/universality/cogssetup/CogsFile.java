/*
 * Describes one COGs data file kept in the CustomBlastPaths data directory. Its setup, built by
 * a_2, is a single k step given the file and a one-entry host-to-directory map. Its policy,
 * returned by a_3, is one f instance held in a field.
 */
package com.nordedex.plugins.universality.cogssetup;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.b;
import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.f;
import com.nordedex.geneious.plugins.filedatabase.filesetup.a;
import com.nordedex.geneious.plugins.filedatabase.filesetup.k;
import com.nordedex.geneious.plugins.filedatabase.filesetup.n;
import com.nordedex.geneious.plugins.filedatabase.filesetup.s;
import com.nordedex.plugins.universality.CustomBlastPaths;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

class CogsFile extends b {

    public CogsFile(String name) {
        super(name);
    }

    @Override
    public String b() {
        return CustomBlastPaths.getDataDirectory();
    }

    public s a_2() {
        return new s(this) {
            @Override
            protected List<n> a(b file, a dialogProvider) {

                List<n> toReturn = new ArrayList<n>();

                // The host ftp.ncbi.nih.gov maps to the directory pub/COG/COG, the same pair
                // CustomBlastFile uses.
                HashMap<String, String> ftpPaths = new HashMap<String, String>() {{
                    put("ftp.ncbi.nih.gov", "pub/COG/COG");
                }};
                toReturn.add(new k(file, ftpPaths, false, false, dialogProvider));

                return toReturn;
            }
        };
    }
    @Override
    public List<String> a() {
        // No extra file names are listed here, unlike CustomBlastFile, whose list names myva.aa
        // and three more files.
        return Collections.emptyList();
    }

    /**
     * Created once per CogsFile and returned by every a_3 call; its a_2 reports CogsFile.class and
     * d delegates to the outer file's c().
     */
    private f refreshPolicy = new f() {

        protected String c_2() {
            return "COGs";
        }

        protected String d() {
            return CogsFile.this.c();
        }

        protected long a() {
            return 86400000L;
        }

        protected Class<? extends b> a_2() {
            return CogsFile.class;
        }

        public double a_3() {
            return c();
        }

        public double b() {
            return c();
        }
        
    };

    @Override
    protected f a_3() {
        return refreshPolicy;
    }
}
