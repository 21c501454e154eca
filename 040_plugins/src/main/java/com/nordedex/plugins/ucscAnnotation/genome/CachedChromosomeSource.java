/*
 * Serves a genome's chromosome and property files from a folder named after the genome under the
 * plugin directory. If that folder or its property.txt is absent or empty, it first downloads the
 * folder's contents from the source URL. openPropertyStream runs that check before opening
 * property.txt. loadChromosomes reads a named file from the same folder and hands it to the parser
 * shared with the base class. Each path is built through resolveInside, which rejects names whose
 * canonical path leaves the base folder.
 */
package com.nordedex.plugins.ucscAnnotation.genome;

import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.plugins.bedimporter.BedImporterPlugin;
import com.nordedex.plugins.ucscAnnotation.DownloadUtilities;
import com.nordedex.plugins.ucscAnnotation.options.Chromosome;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import jebl.util.ProgressListener;

class CachedChromosomeSource extends ChromosomeSource {

    private final File directory;
    private final String url;
    private final String genomeName;

    CachedChromosomeSource(String url, String genomeName) {
        super(genomeName);
        this.url = url;
        this.genomeName = genomeName;
        directory = new File(BedImporterPlugin.pluginDirectory, genomeName);
    }

    @Override
    List<Chromosome> loadChromosomes(ProgressListener progressListener, String fileName) throws IOException {
        // The genome folder is resolved inside the plugin directory, then fileName inside that
        // folder, so both the genome name and the file name pass the containment check.
        File genomeDirectory = resolveInside(new File(BedImporterPlugin.pluginDirectory, "."), genomeName);
        return parseChromosomes(new ProgressInputStream(progressListener, resolveInside(genomeDirectory, fileName)));
    }

    /**
     * Canonical paths resolve ".." segments and links before the comparison. The appended
     * separator stops a sibling from passing as inside: with base /p/hg19, the path /p/hg19x/a
     * starts with "/p/hg19" but not with "/p/hg19/", so it is rejected. A name such as "../etc"
     * under base /p becomes /etc and throws an IOException.
     */
    private static File resolveInside(File base, String name) throws IOException {
        File file = new File(base, name);
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    private void downloadGenome(final String genomeName, ProgressListener progressListener) throws IOException {
        URL propertyUrl = new URL(url);
        File directory = resolveInside(new File(BedImporterPlugin.pluginDirectory, "."), genomeName);
        directory.mkdirs();
        // The connection is opened from the URL given to the constructor, and its contents are
        // written into the resolved genome folder.
        DownloadUtilities.downloadToDirectory(progressListener, propertyUrl.openConnection(), directory);
    }

    @Override
    InputStream openPropertyStream(ProgressListener progressListener) throws IOException {
        File directory = resolveInside(new File(BedImporterPlugin.pluginDirectory, "."), genomeName);
        final File propertiesFile = new File(directory, "property.txt");
        if (!directory.isDirectory() || directory.list().length == 0 || !propertiesFile.exists() || propertiesFile.length() == 0L) {
            // Download again when the genome folder or its property.txt is missing or empty
            downloadGenome(genomeName, progressListener);
        }

        return new FileInputStream(propertiesFile);
    }
}
