/*
 * Supplies the genome choices for a download combo option; the list is built once from two remote
 * text sources and then held in a static cache. GenomeListLoader first asks GenomeNameIndex for
 * the names found in the remote directory page. It then fetches and parses genomes.txt, giving
 * each genome a RemoteChromosomeSource when its name is in that set and a CachedChromosomeSource
 * otherwise. The two fetches split one progress listener into equal halves. The whole load runs
 * under a single lock, so concurrent callers wait and then reuse the cached list.
 */
package com.nordedex.plugins.ucscAnnotation.genome;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.ucscAnnotation.options.DownloadComboOptions;
import com.nordedex.plugins.ucscAnnotation.options.DownloadOptions;
import com.nordedex.utilities.parsing.implementations.CharSequenceReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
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

import unnamed.StringComparator;

public class GenomeOptions extends DownloadComboOptions {

    public GenomeOptions() {
        super("genome", "Genome:");
    }

    @Override
    protected List<Genome> fetchValues(ProgressListener progressListener) throws DownloadOptions.DownloadException {
        // Every GenomeOptions instance goes through the same static loader, so after the first
        // successful load they all receive the same cached list.
        return GenomeListLoader.load(progressListener);
    }

    protected Genome noneGenome() {
        return new Genome("None", "None");
    }

    /**
     * Placeholder genome returned through loadingValue while the list is being fetched; a new
     * instance is created on each call.
     */
    protected Genome hasValueChanged() {
        return new Genome("None", "Loading...");
    }

    @Override
    protected Options.OptionValue loadingValue() {
        return hasValueChanged();
    }

    @Override
    protected Options.OptionValue noneValue() {
        return noneGenome();
    }

    private static class GenomeListLoader {
        /**
         * Suffix used both to check the URLs in genomes.txt and to pair ".genome" links with
         * directories in the index page.
         */
        static final String GENOME_EXTENSION = ".genome";

        /**
         * Guards genomeCache; loadCached is only reached while this lock is held.
         */
        private static final Object lock = new Object();
        /**
         * Null until a load finishes; once assigned, nothing here clears it.
         */
        private static List<Genome> genomeCache;

        static List<Genome> load(ProgressListener progressListener) throws DownloadOptions.DownloadException {
            try {
                synchronized (lock) {
                    return loadCached(progressListener);
                }
            } catch (IOException e) {
                // Cancellation arrives as ProgressInterruptedIOException and yields an empty list
                // instead of an error. Because genomeCache was never assigned in that case, the
                // next call tries the download again.
                if(!(e instanceof ProgressInputStream.ProgressInterruptedIOException)) {
                    throw new DownloadOptions.DownloadException("Could not download genome information.  Please check your internet connection.", e);
                } else {
                    return Collections.emptyList();
                }
            }
        }

        private static List<Genome> loadCached(ProgressListener progressListener) throws IOException {
            if (genomeCache == null) {
                // Two subtasks, each given half the progress range: first the index page, then
                // genomes.txt. beginSubtask must come before each fetch so its progress lands in
                // the right half.
                CompositeProgressListener evenProgress = new CompositeProgressListener(progressListener, 2);
                evenProgress.beginSubtask();
                // This has to run first, because the set of names decides which source type each
                // genome from genomes.txt gets.
                Set<String> localGenomes = GenomeNameIndex.fetchGenomeNames(evenProgress);
                evenProgress.beginSubtask();
                genomeCache = fetchGenomes(evenProgress, localGenomes);
            }
            return genomeCache;
        }

        private static List<Genome> fetchGenomes(CompositeProgressListener progressListener, Set<String> localGenomes) throws IOException {
            String baseUrl = "http://www.broadinstitute.org/igvdata/genomes/";
            URL softwareUrl = new URL(baseUrl + "/genomes.txt");
            URLConnection connection = softwareUrl.openConnection();
            // Passing the content length lets the stream report progress as a fraction of the
            // whole download.
            ProgressInputStream in = new ProgressInputStream(progressListener, connection.getInputStream(), connection.getContentLength());
            final List<Genome> genomes = parseGenomeList(StringUtilities.getTextFromInputStream(in, true), localGenomes);
            // Sorted by display label, not by database name.
            Collections.sort(genomes, new Comparator<Genome>() {
                public int compare(Genome genome1, Genome genome2) {
                    return StringComparator.compareStrings(genome1.getLabel(), genome2.getLabel());
                }
            });
            return genomes;
        }

        private static List<Genome> parseGenomeList(String genomeText, Set<String> localGenomes) throws IOException {
            BufferedReader reader = new BufferedReader(new CharSequenceReader(genomeText));
            try {
                List<Genome> genomeList = new ArrayList<Genome>();
                String line = reader.readLine();
                while (line != null) {
                    // Lines starting with "<" are skipped. Every other line must hold at least
                    // three tab-separated fields (label, URL, database name); a shorter line ends
                    // the parse with an ArrayIndexOutOfBoundsException.
                    if (!line.startsWith("<")) {
                        String[] fields = line.split("\t");
                        String label = fields[0];
                        String url = fields[1];
                        String dbName = fields[2];
                        // Checked only when assertions are enabled. For example, URL
                        // ".../hg19.genome" with database name "hg19" passes.
                        assert url.endsWith(dbName + GENOME_EXTENSION) ||
                                // One very special exception!
                                dbName.equals("PlasmoDB_8.2") :
                                "'" + url + "' doesn't end with '" + dbName + GENOME_EXTENSION;
                        ChromosomeSource source;
                        // Genomes named in the directory index are read straight from their remote
                        // folder on each request. All others get a local copy downloaded from the
                        // URL given in genomes.txt.
                        if (localGenomes.contains(dbName)) {
                            source = new RemoteChromosomeSource(dbName);
                        } else {
                            source = new CachedChromosomeSource(url, dbName);
                        }
                        genomeList.add(new Genome(dbName, label, source));
                    }
                    line = reader.readLine();
                }
                return genomeList;
            } finally {
                // Runs even when a line fails to parse.
                reader.close();
            }
        }
    }
    /**
     * Extracts genome names from the remote HTML directory listing by cutting it into one fragment
     * per list-item link.
     */
    private static class GenomeNameIndex {

        // See the HTML at http://www.broadinstitute.org/igvdata/genomes
        private static final String LINK_PREFIX = "<li><a href=\"";
        private static final String LINK_SUFFIX = "</a></li>";

        private static Set<String> fetchGenomeNames(ProgressListener progressListener) throws IOException {
            String baseUrl = "http://www.broadinstitute.org/igvdata/genomes/";
            URL softwareUrl = new URL(baseUrl);
            URLConnection connection = softwareUrl.openConnection();
            final InputStream inputStream = connection.getInputStream();
            ProgressInputStream in = new ProgressInputStream(progressListener, inputStream, connection.getContentLength());
            final String html = StringUtilities.getTextFromInputStream(in, true);
            final String[] leaves = splitLinks(html);
            return collectGenomeNames(leaves);
        }

        private static String[] splitLinks(String html) {
            // Splitting on the end of one item, a newline and the start of the next leaves each
            // middle fragment as the href value, then "\"> ", then the link text. The first and
            // last fragments still carry the surrounding HTML, which the next two lines cut off.
            // This relies on each list item sitting on its own line.
            String[] leaves = html.split(LINK_SUFFIX + "\n" + LINK_PREFIX);
            leaves[0] = leaves[0].substring(leaves[0].indexOf(LINK_PREFIX) + LINK_PREFIX.length());
            leaves[leaves.length - 1] = leaves[leaves.length - 1].substring(0, leaves[leaves.length - 1].indexOf(LINK_SUFFIX));
            return leaves;
        }

        private static Set<String> collectGenomeNames(String[] links) {
            Set<String> genomeNames = new HashSet<String>();
            // An index loop is used because a matching ".genome" link also consumes the link after
            // it.
            for (int i = 0; i < links.length; i++) {
                String link = extractLinkName(links[i]);
                if (link == null) {
                    continue;
                }
                if (link.endsWith(GenomeListLoader.GENOME_EXTENSION)) {
                    // A genome file only counts when the next link is the directory of the same name
                    String genomeName = link.substring(0, link.length() - GenomeListLoader.GENOME_EXTENSION.length());
                    // Example: links "hg19.genome" then "hg19/" add "hg19", and i skips the
                    // directory link. If the next link names a different directory, the ".genome"
                    // link is dropped and the next link is handled on its own.
                    if (genomeName.equals(stripTrailingSlash(extractLinkName(links[i + 1])))) {
                        i++;
                        genomeNames.add(genomeName);
                    }
                } else {
                    // A link without a trailing slash gives null here and is skipped, so only
                    // directory links add names.
                    String genomeName = stripTrailingSlash(link);
                    if (genomeName == null) {
                        continue;
                    }
                    genomeNames.add(genomeName);
                }
            }
            return genomeNames;
        }

        /**
         * Returns null, not the unchanged name, when there is no trailing slash; callers use that
         * null as a filter.
         */
        private static String stripTrailingSlash(String genomeName) {
            if (genomeName.endsWith("/")) {
                return genomeName.substring(0, genomeName.length() - 1);
            }
            return null;
        }

        private static String extractLinkName(String link) {
            // A fragment looks like name, then "\"> ", then the link text; fields[0] is the href
            // and fields[1] the text. The parent-directory link gives null, and the assertion
            // expects href and text to match.
            String[] fields = link.split("\"> ");
            if (fields[1].equals("Parent Directory")) {
                return null;
            }
            assert fields[0].equals(fields[1]);
            return fields[0];
        }
    }
}
