/*
 * Offers a choice of genomes built from two downloads from a remote genome site, cached for the
 * whole process. The HTML directory listing yields the set of genome names present there as
 * directories. The tab-separated genome list then gives a label, file name and genome name per
 * line, and each becomes a Genome whose source reads from the directory when its name is in that
 * set, otherwise from its genome file. The list is sorted by label, built under a lock at most
 * once per successful download, and any IOException is reported as a DownloadException.
 */
package com.nordedex.plugins.ucscAnnotation.genome;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.ucscAnnotation.options.DownloadComboOptions;
import com.nordedex.plugins.ucscAnnotation.options.DownloadOptions;
import com.nordedex.utilities.parsing.implementations.StringLineReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.StringOrdering;

public class GenomeOptions extends DownloadComboOptions {

    /**
     * Create a new instance of {@link GenomeOptions}.
     */
    public GenomeOptions() {
        super("genome", "Genome:");
    }

    @Override
    protected List<Genome> loadGenomes(ProgressListener progressListener) throws DownloadOptions.DownloadException {
        // All instances share one static cache, so only the first successful call downloads.
        return GenomeLoader.fetchGenomes(progressListener);
    }

    @Override
    protected Genome getNoneGenome() {
        return new Genome("None", "None");
    }

    protected Genome createLoadingPlaceholder() {
        // Same name as the none genome, told apart only by its loading label.
        return new Genome("None", "Loading...");
    }

    @Override
    protected Options.OptionValue getPlaceholderValue() {
        return createLoadingPlaceholder();
    }

    /**
     * Parses the directory listing page into the names of genomes that exist there as directories.
     */
    private static class GenomeListParser {
        private static Set<String> downloadGenomeNames(ProgressListener progressListener) throws IOException {
            URL genomeUrl = new URL("http://www.broadinstitute.org/igvdata/genomes/");
            final URLConnection genomeConnection = genomeUrl.openConnection();
            // Progress is measured against the content length the server reports.
            String[] lines = splitListing(StringUtilities.getTextFromInputStream(new ProgressInputStream(
                    progressListener,
                    genomeConnection.getInputStream(),
                    genomeConnection.getContentLength()
            ), true));
            return parseGenomeNames(lines);
        }

        private static String[] splitListing(String directoryListing) {
            // Splitting on the gap between list items leaves each entry as an href, a quote, a
            // closing angle bracket, a space and the link text; the first and last pieces still
            // carry the rest of the page and are trimmed below.
            String[] lines = directoryListing.split("</a></li>\n<li><a href=\"");
            lines[0] = lines[0].substring(lines[0].indexOf("<li><a href=\"") + "<li><a href=\"".length());
            lines[lines.length - 1] = lines[lines.length - 1].substring(0, lines[lines.length - 1].indexOf("</a></li>"));
            return lines;
        }

        private static Set<String> parseGenomeNames(String[] lines) {
            Set<String> genomeFiles = new HashSet<String>();
            // Walks the entries by index because a .genome file entry may consume the directory
            // entry after it.
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                String unzipped = parseDirectoryEntry(line);
                if (unzipped == null) {
                    continue;
                }

                if (unzipped.endsWith(".genome")) {
                    String genomeName = unzipped.substring(0, unzipped.length() - ".genome".length());
                    // e.g. hg18.genome followed by hg18/ adds hg18 once and skips the directory
                    // entry; with no matching directory nothing is added and the next entry is
                    // read normally.
                    String directory = stripTrailingSlash(parseDirectoryEntry(lines[i + 1]));
                    if (genomeName.equals(directory)) {
                        i++;
                        genomeFiles.add(genomeName);
                    }
                } else {
                    // Other entries count only if they are directories; a plain file gives null
                    // and is skipped.
                    String directoryName = stripTrailingSlash(unzipped);
                    if (directoryName != null) {
                        genomeFiles.add(directoryName);
                    }
                }
            }
            return genomeFiles;
        }

        /**
         * Returns the name without its trailing slash, or null for an entry that has none.
         */
        private static String stripTrailingSlash(String unzipped) {
            if (unzipped.endsWith("/")) {
                unzipped = unzipped.substring(0, unzipped.length() - 1);
            }
            else {
                return null; // Not a directory
            }
            return unzipped;
        }

        private static String parseDirectoryEntry(String line) {
            // Splits an entry into href and link text, e.g. hg19/"> hg19/ gives hg19/; the Parent
            // Directory link yields null.
            String[] split = line.split("\"> ");
            if (split[1].equals("Parent Directory")) {
                return null;
            }
            assert split[0].equals(split[1]);
            return split[0];
        }
    }

    private static class GenomeLoader {
        /**
         * Stays null until a download succeeds, so a failed attempt is retried on the next call;
         * once set, the same list object is returned to every caller.
         */
        private static List<Genome> cachedGenomes;
        private static final Object lock = new Object();

        static List<Genome> fetchGenomes(ProgressListener progressListener) throws DownloadOptions.DownloadException {
            try {
                // Holding the lock through the download makes concurrent callers wait and then
                // reuse the cached list instead of downloading again.
                synchronized (lock) {
                    return loadGenomesOnce(progressListener);
                }
            } catch (IOException e) {
                throw new DownloadOptions.DownloadException("Could not download genome information.  Please check your internet connection.", e);
            }
        }

        private static List<Genome> loadGenomesOnce(ProgressListener progressListener) throws IOException {
            if (cachedGenomes == null) {
                // Splits progress into two equal subtasks: first the directory listing, then the
                // genome list.
                CompositeProgressListener genomeProgress = new CompositeProgressListener(progressListener, 2);
                genomeProgress.beginSubtask();
                Set<String> alreadyDownloadedGenomes = GenomeListParser.downloadGenomeNames(genomeProgress);
                genomeProgress.beginSubtask();
                cachedGenomes = downloadGenomeList(genomeProgress, alreadyDownloadedGenomes);
            }
            return cachedGenomes;
        }

        private static List<Genome> downloadGenomeList(CompositeProgressListener progressListener, Set<String> alreadyDownloadedGenomes) throws IOException {
            URL genomeUrl = new URL("http://www.broadinstitute.org/igvdata/genomes//genomes.txt");
            final URLConnection genomeConnection = genomeUrl.openConnection();
            List<Genome> downloadedGenomes = parseGenomeList(StringUtilities.getTextFromInputStream(new ProgressInputStream(
                    progressListener,
                    genomeConnection.getInputStream(),
                    genomeConnection.getContentLength()
            ), true), alreadyDownloadedGenomes);
            Collections.sort(downloadedGenomes, new Comparator<Genome>() {
                public int compare(Genome o1, Genome o2) {
                    return StringOrdering.compare(o1.getLabel(), o2.getLabel());
                }
            });
            return downloadedGenomes;
        }
        
        /**
         * Each line not starting with < must hold label, file name and genome name as its first
         * three tab-separated fields.
         */
        private static List<Genome> parseGenomeList(String data, Set<String> alreadyDownloadedGenomes) throws IOException {
            BufferedReader reader = new BufferedReader(new StringLineReader(data));
            try {
                List<Genome> genomes = new ArrayList<Genome>();
                String line = reader.readLine();
                while (line != null) {
                    if (!line.startsWith("<")) {
                        String[] split = line.split("\t");
                        String label = split[0];
                        String fileName = split[1];
                        String genomeName = split[2];
                        assert fileName.endsWith(genomeName + ".genome");
                        genomes.add(new Genome(genomeName, label, alreadyDownloadedGenomes.contains(genomeName)?new DirectoryGenomeSource(genomeName):new GenomeFileSource(fileName, genomeName)));
                    }
                    line = reader.readLine();
                }
                return genomes;
            } finally {
                // Closes the reader even when a line fails to parse.
                reader.close();
            }
        }
    }
}
