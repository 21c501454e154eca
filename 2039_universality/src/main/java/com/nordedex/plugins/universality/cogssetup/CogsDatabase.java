/*
 * Registers the COGs data files, two CogsFile entries and one CustomBlastFile, under the name
 * COGs, with the directory taken from CustomBlastPaths.
 */
package com.nordedex.plugins.universality.cogssetup;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.a;

public class CogsDatabase extends a {
    protected void a_2() {
        a(new CogsFile("myva=gb"));
        a( new CogsFile("whog"));
        a(new CustomBlastFile());
    }

    public String a_3() {
        return "COGs";
    }

    public String b() {
        return com.nordedex.plugins.universality.CustomBlastPaths.getDataDirectory();
    }

    @Override
    public void a(String path) {
        // The directory is fixed by CustomBlastPaths, so setting a path always throws.
        throw new UnsupportedOperationException("The path of the COGs files is dependent on the path of the custom blast files");
    }
}
