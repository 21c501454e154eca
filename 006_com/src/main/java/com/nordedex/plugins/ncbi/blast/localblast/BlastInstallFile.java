/*
 * Describes the local BLAST installation as a file-database entry whose archive sits in the
 * LocalBlastDatabase directory. It counts as present when either the zipped or the unzipped
 * archive exists there, and as set up once bin and data folders exist. BlastInstallSetup performs
 * the setup.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseFile;
import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseProperties;
import com.nordedex.geneious.plugins.filedatabase.filesetup.FileSetup;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * A file database item for a local blast installation file.
 */
public class BlastInstallFile extends FileDatabaseFile {
    /**
     * One shared settings instance supplies both archive names for every BlastInstallFile.
     */
    private static final LocalBlastProperties properties = LocalBlastProperties.getInstance();

    public BlastInstallFile() {
        super(null);
    }

    protected FileDatabaseProperties getProperties() {
        return properties;
    }

    @Override
    public String getFilename() {

        return properties.getZippedName();
    }

    @Override
    public String getPathExcludingName() {

        return LocalBlastDatabase.getInstance().getPath();
    }


    @Override
    public boolean isPresent() {
        // The unzipped archive also counts, so a download that was already decompressed is not
        // fetched again; TarExtractTask falls back to the same name.
        return super.isPresent() || new File(getPathExcludingName(), getArchiveName()).exists();
    }

    String getArchiveName() {
        return properties.getUnzippedName();
    }

    public FileSetup getSetup() {
        return new BlastInstallSetup(this);
    }

    @Override
    public List<String> getGeneratedFilenames() {
        return Arrays.asList("data", "bin", "doc");
    }

    public boolean isSetUpAtLocation(String path) {
        return isExtractedAt(path);
    }

    /**
     * Both bin and data must exist; doc, though listed as generated, is not checked.
     */
    public boolean isExtractedAt(String path) {   // Check for existence of the bin and data folders
        boolean exists=new File(path+ File.separator +"bin").exists();
        if (!exists)
            return false;

        return new File(path+ File.separator +"data").exists();
    }

}
