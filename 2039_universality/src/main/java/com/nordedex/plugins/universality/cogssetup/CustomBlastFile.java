/*
 * Describes the file named myva and the four files listed with it, all kept in the
 * CustomBlastPaths data directory. Its setup list holds a k step for the same host and directory
 * as CogsFile, then a FormatDatabaseSetupTask, and b reports whether all four listed files exist.
 */
package com.nordedex.plugins.universality.cogssetup;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.b;
import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.f;
import com.nordedex.geneious.plugins.filedatabase.filesetup.a;
import com.nordedex.geneious.plugins.filedatabase.filesetup.k;
import com.nordedex.geneious.plugins.filedatabase.filesetup.n;
import com.nordedex.geneious.plugins.filedatabase.filesetup.s;
import com.nordedex.plugins.universality.CustomBlastPaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

class CustomBlastFile extends b {
    public CustomBlastFile() {
        super("myva");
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

                HashMap<String, String> ftpPaths = new HashMap<String, String>() {{
                    put("ftp.ncbi.nih.gov", "pub/COG/COG");
                }};
                toReturn.add(new k(file, ftpPaths, false, false, dialogProvider));
                // Added after the k step, so formatting comes second in the returned list.
                toReturn.add(new FormatDatabaseSetupTask(file, dialogProvider));

                return toReturn;
            }
        };
    }

    @Override
    public List<String> a() {
        // FormatDatabaseSetupTask deletes each of these names from the data directory before it
        // starts, and b requires every one of them to exist.
        return Arrays.asList(new String[]{"myva.aa", "myva.aa.pin", "myva.aa.phr", "myva.aa.psq"});
    }

    @Override
    public boolean b(String path) {
        // Stops at the first missing file: with myva.aa.phr absent, the loop returns false without
        // checking myva.aa.psq.
        for(String indexFile : a()) {
            File file = new File(path, indexFile);
            if(!file.exists()) return false;
        }
        return true;
    }

    /**
     * Same settings as the CogsFile policy, except that a_2 reports CustomBlastFile.class.
     */
    private f refreshPolicy = new f() {
        protected String d() {
            return CustomBlastFile.this.c();
        }

        protected String c_2() {
            return "COGs";
        }

        protected long a() {
            return 86400000L;
        }

        protected Class<? extends b> a_2() {
            return CustomBlastFile.class;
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
