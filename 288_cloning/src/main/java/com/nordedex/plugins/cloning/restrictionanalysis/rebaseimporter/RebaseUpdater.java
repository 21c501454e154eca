/*
 * Refreshes the locally stored REBASE enzyme data at most about once a month. updateEnzymes checks
 * the last fetch time kept in user preferences. It downloads the methylation file straight into
 * the enzyme directory and the withrefm and proto files to temporary files. exportEnzymeSets then
 * parses these into five enzyme sets and writes them as the startup enzyme document. The fetch
 * time is saved, and the enzyme loader reloaded, only when both the methylation download and the
 * export succeed, so a failed run is retried on the next call.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.rebaseimporter;

import com.nordedex.geneious.common.logging.Logger2;
import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetLoader;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.common.urls.UrlRegistry;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.importers.ListReader;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.GregorianCalendar;
import java.util.prefs.Preferences;

import jebl.evolution.io.ImportException;
import jebl.util.ProgressListener;

/**
 * a class for fetching the most recent REBASE enzyme sets.
 */
public final class RebaseUpdater {
    private static final URL WITHREFM_URL = UrlRegistry.getInstance().getRequiredUrl("REBASE_WITHREFM");
    private static final URL PROTO_URL = UrlRegistry.getInstance().getRequiredUrl("REBASE_PROTO");
    private static final URL METHYLATION_URL = UrlRegistry.getInstance().getUrl("REBASE_METHYLATION");

    private static final ListReader<RestrictionEnzyme> WITHREFM_READER = new WithrefmEnzymeReader();
    private static final ListReader<RestrictionEnzyme> PROTO_READER = new ProtoEnzymeReader();

    private static final String LAST_FETCH_KEY = "lastFetchTime";

    public static void updateEnzymes(ProgressListener progress) {
        Preferences preferences = Preferences.userNodeForPackage(RebaseUpdater.class);
        // Measured in seconds, like timeNow: 31 days is 2,678,400 seconds.
        long minSinceLastFetch = 31*24*60*60;   // minimum monthly interval between updates

        long timeNow = System.currentTimeMillis()/1000;
        // Outside tests a missing key defaults to exactly one interval ago, so timeUntilNextFetch
        // below is 0 and the first run fetches.
        long lastFetchTime = preferences.getLong(LAST_FETCH_KEY, TestGeneious.isRunningTest() ? timeNow : timeNow - minSinceLastFetch); // setting to timeNow guarantees the fetch won't run in a test
        long timeUntilNextFetch = (lastFetchTime + minSinceLastFetch) - timeNow;

        Logger2.debug("time until next updateEnzymes=" + timeUntilNextFetch +" seconds ("+timeUntilNextFetch/24/60/60+" days)");

        // Zero counts as due, so a fetch happens as soon as the full interval has passed.
        if(timeUntilNextFetch > 0) { 
            return; // don't fetch updates if it hasn't been a month yet
        }

        Logger2.notice("Downloading new enzyme sets from rebase now...");

        File restrictionEnzymesDir = RestrictionEnzyme.getEnzymeDirectory();
        //noinspection ResultOfMethodCallIgnored
        restrictionEnzymesDir.mkdirs();
        URL method = UrlRegistry.getInstance().getUrl("REBASE_MSBUFFMIN");
        assert method != null;

        // The methylation file is written in place rather than to a temporary file. If its
        // download fails, the enzyme export still runs, but the fetch time is not saved.
        boolean methylationDownloaded = downloadFile(progress, new File(restrictionEnzymesDir, "msbuffmore.txt"), METHYLATION_URL, "Downloading methylation info from Rebase");
        // Cancellation after any download ends the update without saving the fetch time.
        if(progress.isCanceled()) {
            return;
        }
        File withrefmFile = downloadToTempFile(WITHREFM_URL, "withrefmRaw", "Downloading commercially available enzymes from Rebase", progress);
        if(progress.isCanceled()) {
            return;
        }
        File protoFile = downloadToTempFile(PROTO_URL, "protoRaw", "Downloading commercially available prototypes from Rebase", progress);
        if(progress.isCanceled()) {
            return;
        }


        // Export needs both raw files; if either download failed, the method ends with no fetch
        // time saved.
        if(withrefmFile != null && protoFile != null) {
            boolean enzymeSetsExported = exportEnzymeSets(withrefmFile, protoFile, restrictionEnzymesDir);
            if (methylationDownloaded && enzymeSetsExported) {
                GregorianCalendar now = new GregorianCalendar();
                int dayOfMonth = now.get(GregorianCalendar.DAY_OF_MONTH);
                if (dayOfMonth > 2) {//keep trying to update once per month on one of the first 3 days of the month
                    // Backdates the stored time to day 2 of this month. Example: on the 10th,
                    // timeNow moves back 8 days, so the next fetch falls due 31 days after the
                    // 2nd, on one of the first days of next month.
                    timeNow -= (dayOfMonth - 2) * 24 * 60 * 60;
                } //else set lastFetched = timeNow
                preferences.putLong(LAST_FETCH_KEY, timeNow);

                EnzymeSetLoader.reload();
               Logger2.info("Updated Enzyme set from rebase.");
            }
            //noinspection ResultOfMethodCallIgnored
            withrefmFile.delete();
            //noinspection ResultOfMethodCallIgnored
            protoFile.delete();
        }
    }

    private static boolean downloadFile(ProgressListener progress, File output, URL url, String message) {
        // With assertions disabled, a null URL returns false instead of failing here.
        assert url != null : "No or invalid URL for "+output.getName();
        if(url == null) {
            return false;
        }
        try {
            Utils.download(progress, output, url.openConnection(), message);
            return true;
        } catch (IOException e) {
            // Download errors are printed and reported as false, leaving each caller to decide
            // what a failure means.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the downloaded temporary file, or null if the file could not be created or the
     * download failed.
     */
    private static File downloadToTempFile(URL url, String prefix, String message, ProgressListener progress) {
        File tempFile = null;
        try {
            tempFile = FileUtilities.createTempFile(prefix, true);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        boolean withrefmDownloaded = downloadFile(progress, tempFile, url, message);
        return withrefmDownloaded ? tempFile : null;
    }

    /**
     * Parses the raw withrefm and proto files and writes five sets to the startup document. They
     * are the prototype-flagged available enzymes, all enzymes, and the available enzymes split
     * into 5' overhang, 3' overhang and blunt. Returns true only when the export completes; I/O,
     * parse and export errors are logged and give false.
     */
    private static boolean exportEnzymeSets(File withrefmFile, File protoFile, File outputDir) {
        try {
            File temp_withrefm = FileUtilities.createTempFile("withrefm", true);
            EnzymeSet allEnzymes = new EnzymeSet("all enzymes", WITHREFM_READER.parseFile(withrefmFile));
            AnnotatedPluginDocument allEnzymeEnzymeSets = DocumentUtilities.createAnnotatedPluginDocument(new EnzymeSetDocument(allEnzymes));
            EnzymeSet onlyAvailable = allEnzymes.getCommerciallyAvailable();
            // The available enzymes are written back out in REBASE form so they can be parsed
            // again through a reader whose filter checks them against the proto list.
            onlyAvailable.exportAsRebase(temp_withrefm);
            final EnzymeSet onlyPrototypes = loadCommerciallyAvailable(temp_withrefm, protoFile);
            //noinspection ResultOfMethodCallIgnored
            temp_withrefm.delete();
            AnnotatedPluginDocument onlyPrototypeEnzymeSets = DocumentUtilities.createAnnotatedPluginDocument(new EnzymeSetDocument(onlyPrototypes));
            EnzymeSet overhang5 = new EnzymeSet("5' overhang (commercially available)");
            EnzymeSet overhang3 = new EnzymeSet("3' overhang (commercially available)");
            EnzymeSet blunt = new EnzymeSet("blunt cutters (commercially available)");
            for (RestrictionEnzyme enzyme : onlyAvailable) {
                CutPosition.Cut position = enzyme.getCut();
                // Enzymes with no cut position are left out of all three split sets.
                if (position == null) {
                    continue;
                }
                int instructionsToMoveForwards = position.getOverhang();
                // The sign of the overhang picks the set: for example 4 goes to the 5' set, -4 to
                // the 3' set and 0 to blunt.
                if (instructionsToMoveForwards > 0) {
                    overhang5.add(enzyme);
                } else if (instructionsToMoveForwards < 0) {
                    overhang3.add(enzyme);
                } else {
                    blunt.add(enzyme);
                }
            }
            final AnnotatedPluginDocument overhang5EnzymeSets = DocumentUtilities.createAnnotatedPluginDocument(new EnzymeSetDocument(overhang5));
            final AnnotatedPluginDocument overhang3EnzymeSets = DocumentUtilities.createAnnotatedPluginDocument(new EnzymeSetDocument(overhang3));
            final AnnotatedPluginDocument bluntEnzymeSets = DocumentUtilities.createAnnotatedPluginDocument(new EnzymeSetDocument(blunt));


            final File documentFile = new File(outputDir + File.separator + "enzymes_to_load_at_startup.geneious");
            // export to a temporary file first, then replace the startup file with it
            final File documentFileTemp = new File(outputDir + File.separator + "temp_" + "enzymes_to_load_at_startup.geneious");
            // If this export throws, the delete and rename below never run, so the existing
            // startup file stays as it was.
            PluginUtilities.exportDocuments(documentFileTemp, new AnnotatedPluginDocument[]{onlyPrototypeEnzymeSets, allEnzymeEnzymeSets, overhang5EnzymeSets, overhang3EnzymeSets, bluntEnzymeSets});
            //noinspection ResultOfMethodCallIgnored
            documentFile.delete();
            //noinspection ResultOfMethodCallIgnored
            documentFileTemp.renameTo(documentFile);
            return true;
        } catch (IOException ex) {
            Logger2.error("Couldn't update / export enzymes. Did user change data location or interrupt the download? \nMessage was: " + ex.getMessage());
            ex.printStackTrace();
        } catch (ImportException e) {
            Logger2.error("Couldn't load enzymes. Is something wrong with the file? \nMessage was: " + e.getMessage());
            e.printStackTrace();
        } catch (RuntimeDocumentOperationException e) {
            Logger2.error("Couldn't export enzymes. \nMessage was: " + e.getMessage());
            e.printStackTrace();
        }
        // Reached only after one of the caught errors has been logged.
        return false;
    }

    // keeps only the withrefm enzymes that appear in the proto file
    private static EnzymeSet loadCommerciallyAvailable(File withrefmFile, File protoFile) throws ImportException, IOException {
        // The filter below tests membership in this prototype set.
        final EnzymeSet prototypes = new EnzymeSet("Prototypes", PROTO_READER.parseFile(protoFile));
        // Every enzyme this reader keeps is still returned; the filter only sets its commercially
        // available flag. The flag is true when an enzyme built from the same name and recognition
        // sequence is in the prototype set, and false if that enzyme cannot be created.
        WithrefmEnzymeReader withrefmReader = new WithrefmEnzymeReader(new WithrefmEnzymeReader.EnzymeFilter() {
            @Override
            public boolean accepts(String name, String recognitionSequence) {
                try {
                    return prototypes.contains(RestrictionEnzyme.create(name, recognitionSequence, true));
                } catch (DocumentOperationException e) {
                    return false;
                }
            }
        });
        return new EnzymeSet("commercially available enzymes", withrefmReader.parseFile(withrefmFile));
    }
}
