/*
 * Supplies the genome choices for a download combo option by fetching two remote resources: an
 * HTML directory listing, reduced to a set of directory names, and a tab-separated genome list,
 * whose rows become Genome values. A row gets a local source when its directory appears in the
 * listing and a remote source otherwise, and the values are sorted by label. The list is built
 * once under a static lock and cached for the life of the class. An interrupted download returns
 * an empty list and leaves the cache unset. checkForFailure reads only the first line of the
 * genome list to surface a failure message.
 */
package com.nordedex.plugins.ucscAnnotation.genome;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.ucscAnnotation.options.DownloadComboOptions;
import com.nordedex.plugins.ucscAnnotation.options.DownloadOptions;
import com.nordedex.utilities.parsing.implementations.TextReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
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

import unnamed.TextComparison;

public class GenomeOptions extends DownloadComboOptions {
    /**
     * A first line of the genome list that starts with this prefix carries a failure message
     * instead of genome rows.
     */
    private static final String FAIL_PREFIX = "FAIL_MESSAGE=";
    public GenomeOptions() {
        super("genome", "Genome:");
    }

    @Override
    protected List<Genome> fetchValues(ProgressListener progress) throws DownloadOptions.DownloadException {
         return GenomeListLoader.getGenomes(progress);
    }

    protected Genome createNoneValue() {
        return new Genome("None", "None");
    }

    /**
     * Shares the name "None" with the default value, so only the label tells the loading state
     * apart.
     */
    protected Genome valueChanged() {
        return new Genome("None", "Loading...");
    }

    /**
     * Opens a fresh connection with no progress reporting and reads only the first line. For
     * example, "FAIL_MESSAGE=Service down" throws with the message "Service down".
     */
    public static void checkForFailure() throws DocumentOperationException, IOException {
        ProgressInputStream inputStream = GenomeListLoader.openGenomeListStream(ProgressListener.EMPTY);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        try {
            String line = reader.readLine();
            if(line.startsWith(FAIL_PREFIX)) {
                throw new DocumentOperationException(line.substring(FAIL_PREFIX.length()));
            }
        } finally {
            reader.close();
        }
    }

    @Override
    protected Options.OptionValue getLoadingOption() {
        return valueChanged();
    }

    @Override
    protected Options.OptionValue getDefaultOption() {
        return createNoneValue();
    }

    /**
     * Turns the HTML directory listing into a set of genome directory names, which later decide
     * whether a genome gets a local or a remote source.
     */
    private static class BroadGenomeListing {

        private static final String LINK_START = "<li><a href=\"";
        private static final String LINK_END = "</a></li>";

        private static Set<String> fetchGenomeNames(ProgressListener progressListener) throws IOException {
            URL url = new URL("http://www.broadinstitute.org/igvdata/genomes/");
            URLConnection connection = url.openConnection();
            String listing = StringUtilities.getTextFromInputStream(new ProgressInputStream(progressListener, connection.getInputStream(), connection.getContentLength()), true);
            return extractGenomeNames(parseListing(listing));
        }

        // Splits the HTML directory listing into the contents of its list item links
        private static String[] parseListing(String listing) throws IOException {
            try {
                // Splitting on the end of one item plus the start of the next leaves page markup
                // only on the first and last pieces. For example, the listing "<ul><li><a
                // href="a/"> a/</a></li>\n<li><a href="b/"> b/</a></li></ul>" gives "<ul><li><a
                // href="a/"> a/" and "b/"> b/</a></li></ul>", and the two trims below reduce these
                // to "a/"> a/" and "b/"> b/".
                String[] result = listing.split(LINK_END + "\n" + LINK_START);
                result[0] = result[0].substring(result[0].indexOf(LINK_START) + LINK_START.length());
                result[result.length - 1] = result[result.length - 1].substring(0, result[result.length - 1].indexOf(LINK_END));
                return result;
            } catch(StringIndexOutOfBoundsException e) {
                throw new IOException("Genome file is not in expected format");
            }
        }

        private static Set<String> extractGenomeNames(String[] parsedListing) {
            Set<String> genomeNames = new HashSet<String>();
            for (int i = 0; i < parsedListing.length; i++) {
                String genome = parseDirectoryEntry(parsedListing[i]);
                if(genome == null)
                    continue;
                if(genome.endsWith(GENOME_SUFFIX)) {
                    // a .genome file only counts when it is directly followed by its matching directory
                    genome = genome.substring(0, genome.length() - GENOME_SUFFIX.length());
                    // The i++ consumes the matching directory entry so it is not added a second
                    // time. For example, "hg19.genome" followed by "hg19/" adds "hg19" once.
                    if (genome.equals(stripTrailingSlash(parseDirectoryEntry(parsedListing[i + 1])))) {
                        i++;
                        genomeNames.add(genome);
                    }
                } else {
                    // Entries without a trailing slash are plain files; stripTrailingSlash returns
                    // null for them and they are not added.
                    genome = stripTrailingSlash(genome);
                    if(genome != null) {
                        genomeNames.add(genome);
                    }
                }
            }
            return genomeNames;
        }

        /**
         * Returns null, not the input, when there is no trailing slash, so callers can treat null
         * as "not a directory".
         */
        private static String stripTrailingSlash(String genome) { return genome.endsWith("/") ? genome.substring(0, genome.length() - 1) : null;}

        private static String parseDirectoryEntry(String directoryEntry) {
            // An entry has the form href value, quote, '>', space, link text, e.g. "hg19/"> hg19/"
            // splits into two equal parts and yields "hg19/". The "Parent Directory" link yields
            // null.
            String[] split = directoryEntry.split("\"> ");
            assert split.length >= 2 : directoryEntry;
            if (split.length >= 2 && !split[1].equals("Parent Directory")) {
                assert split[0].equals(split[1]);
                return split[0];
            }
            return null;
        }
    }

    private static class GenomeListLoader {
        /**
         * Read and written only inside loadGenomes, which runs only while getGenomes holds lock.
         */
        private static List<Genome> cachedGenomes;
        private static final Object lock = new Object();

        /**
         * Because the lock covers the whole download, concurrent callers wait and then receive the
         * cached list. An interrupted progress stream yields an empty list. Any other IOException
         * becomes a DownloadException.
         */
        static List<Genome> getGenomes(ProgressListener progress) throws DownloadOptions.DownloadException {
            try {
                synchronized (lock) {
                    return loadGenomes(progress);
                }
            } catch (IOException e) {
                if (!(e instanceof ProgressInputStream.ProgressInterruptedIOException)) {
                    throw new DownloadOptions.DownloadException("Could not download genome information.  Please check your internet connection.", e);
                }
                return Collections.emptyList();
            }
        }

        private static List<Genome> loadGenomes(ProgressListener progress) throws IOException {
            if (cachedGenomes == null) {
                // Two equal subtasks: the directory listing first, then the genome list, which
                // depends on the listing's name set.
                CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, 2);
                compositeProgress.beginSubtask();
                Set<String> genomesAvailable = BroadGenomeListing.fetchGenomeNames(compositeProgress);

                compositeProgress.beginSubtask();
                cachedGenomes = loadGenomeList(compositeProgress, genomesAvailable);
            }
            return cachedGenomes;
        }

        private static List<Genome> loadGenomeList(CompositeProgressListener compositeProgressListener, Set<String> genomesAvailable) throws IOException {
            String genomeListText = StringUtilities.getTextFromInputStream(openGenomeListStream(compositeProgressListener), true);

            List<Genome> result = parseGenomeList(genomeListText, genomesAvailable);

            // Orders the genomes by their display label using TextComparison rather than by
            // directory name.
            Collections.sort(result, new Comparator<Genome>() {
                public int compare(Genome o1, Genome o2) {
                    return TextComparison.compare(o1.getLabel(), o2.getLabel());
                }
            });

            return result;
        }

        /**
         * Shared with checkForFailure; the content length lets the progress listener report the
         * fraction downloaded.
         */
        private static ProgressInputStream openGenomeListStream(ProgressListener compositeProgressListener) throws IOException {
            URL url = new URL("http://desktop-links.example/assets/resources/genomes.txt");
            URLConnection connection = url.openConnection();
            return new ProgressInputStream(compositeProgressListener, connection.getInputStream(), connection.getContentLength());
        }

        private static List<Genome> parseGenomeList(String genomeListText, Set<String> genomesAvailable) throws IOException {
            BufferedReader reader = new BufferedReader(new TextReader(genomeListText));
            try {
                List<Genome> genomes = new ArrayList<Genome>();
                String line = reader.readLine();
                while(line != null) {
                    // Lines starting with "<" are markup and are skipped.
                    if(line.startsWith("<")) {
                        line = reader.readLine();
                        continue;
                    }
                    // Each row holds at least three tab-separated columns: display label, data
                    // file URL and directory name.
                    String[] split = line.split("\t");
                    String prettyName = split[0];
                    String genomeUrl = split[1];
                    String dir = split[2];

                    // No separate download file is recorded when the URL ends with the directory
                    // plus the genome suffix, or for the "PlasmoDB_8.2" directory. Otherwise it is
                    // the URL's last path segment.
                    String downloadFile = (genomeUrl.endsWith(dir + GENOME_SUFFIX) || dir.equals("PlasmoDB_8.2")) ? null : genomeUrl.substring(genomeUrl.lastIndexOf("/") + 1);

                    if(downloadFile != null) {
                        // while testing, only mm10 is expected to have a differently named data file
                        assert !TestGeneious.isRunningTest() || dir.equals("mm10") : '\'' + genomeUrl + "' doesn't end with '" + dir + GENOME_SUFFIX + "" ;
                        // The directory becomes the text after the first dot of the file name,
                        // e.g. "a.b.genome" gives "b.genome".
                        dir = downloadFile.substring(downloadFile.indexOf(".") + 1);
                    }

                    // The directory name must match an entry from the listing exactly for the
                    // local source to be chosen.
                    GenomeSource source = genomesAvailable.contains(dir)
                            ? new LocalGenomeSource(dir)
                            : new RemoteGenomeSource(genomeUrl, dir);

                    // The directory is the option's name and the first column is its label.
                    Genome genome = new Genome(dir, prettyName, source);
                    if (downloadFile != null) {
                        genome.setListedFile(downloadFile);
                    }
                    genomes.add(genome);
                    line = reader.readLine();
                }
                return genomes;
            } finally {
                reader.close();
            }
        }
    }

    /**
     * Also used by Genome when it builds the expected file name in its warning.
     */
    static final String GENOME_SUFFIX = ".genome";
}
