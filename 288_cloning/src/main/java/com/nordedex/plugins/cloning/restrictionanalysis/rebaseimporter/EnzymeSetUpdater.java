/*
 * Checks whether a month has passed since the last stored fetch and, if so, downloads REBASE
 * methylation, enzyme and prototype files, builds enzyme sets from them and writes those sets to
 * one startup file in the enzyme data directory. update drives the sequence: the downloads first,
 * then writeEnzymeSets, which imports the enzyme file, derives a commercial subset through
 * loadCommerciallyAvailable and splits the commercial enzymes by overhang. The last fetch time is
 * kept in user preferences for this package. It is stored only when the methylation download and
 * the set writing both succeed, so a failed run is retried on the next call.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.rebaseimporter;

import com.nordedex.geneious.common.logging.Log;
import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.common.urls.UrlProvider;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.prefs.Preferences;

import jebl.evolution.io.ImportException;
import jebl.util.ProgressListener;

/**
 * <p>Downloads the latest restriction enzyme set info from Rebase and writes it out to a file called
 * enzymes_to_load_at_startup.geneious in the enzyme data folder.</p>
 */
public final class EnzymeSetUpdater {

    /**
     * The enzyme and prototype URLs come from getUrl and the methylation URL from findUrl;
     * download returns false rather than throwing when it is handed a null URL.
     */
    private static final URL withrefmUrl = UrlProvider.getInstance().getUrl("REBASE_WITHREFM");
    private static final URL protoUrl = UrlProvider.getInstance().getUrl("REBASE_PROTO");
    private static final URL methylationUrl = UrlProvider.getInstance().findUrl("REBASE_METHYLATION");
    /**
     * Shared importers reused across calls; loadCommerciallyAvailable builds its own filtering
     * importer instead of using withrefmImporter.
     */
    private static final com.nordedex.importers.FileImporter<RestrictionEnzyme> withrefmImporter = new WithrefmEnzymeImporter();
    private static final com.nordedex.importers.FileImporter<RestrictionEnzyme> protoImporter = new ProtoEnzymeImporter();

    /**
     * Does nothing until the update interval has elapsed, and returns early whenever the progress
     * listener reports cancellation after a download.
     */
    public static void update(ProgressListener progress) {
        Preferences preferences = Preferences.userNodeForPackage(EnzymeSetUpdater.class);

        long nowInSecs = System.currentTimeMillis()/1000;
        // Times are kept in whole seconds. With no stored value the default is now, so the
        // difference below equals the full interval and the method returns without downloading.
        long lastFetch = preferences.getLong("lastFetchTime", nowInSecs);
        // Update every month
        long updateInterval = 31*60*60*24;
        // 31 days is 2,678,400 seconds; for a fetch stored 30 days ago this leaves 86,400 seconds,
        // which is positive, so nothing is fetched yet.
        long timeUntilUpdate = lastFetch + updateInterval - nowInSecs;
        Log.debug("time until next updateEnzymes=" + timeUntilUpdate + " seconds (" + (timeUntilUpdate/24/60/60) + " days)");
        
        if(timeUntilUpdate > 0) {
            return;
        }

        Log.info("Downloading new enzyme sets from rebase now...");

        File directory = RestrictionEnzyme.getDataDirectory();
        // Creates the data directory if it is absent, so the methylation download and the final
        // export have somewhere to write.
        directory.mkdirs();

        // download Methylation data
        URL methylation = UrlProvider.getInstance().findUrl("REBASE_MSBUFFMIN");
        assert (methylation != null);
        // The methylation file is written straight into the data directory; its success only
        // decides whether the fetch time is stored below.
        boolean methylationDownloaded = download(progress, new File(RestrictionEnzyme.getDataDirectory(), "msbuffmore.txt"), methylationUrl, "Downloading methylation info from Rebase");
        if(progress.isCanceled()) {return;}

        // Both raw files go to temporary files; either is null if creating or downloading it
        // failed.
        File downloadedWithRefmFile = downloadTempFile(withrefmUrl, "withrefmRaw", "Downloading commercially available enzymes from Rebase", progress);
        if(progress.isCanceled()) {return;}

        File downloadedProtoFile = downloadTempFile(protoUrl, "protoRaw", "Downloading commercially available prototypes from Rebase", progress);
        if(progress.isCanceled()) {return;}

        // Without both raw files the sets can't be built, and no fetch time is stored, so the next
        // call tries again.
        if(downloadedWithRefmFile == null || downloadedProtoFile == null) {
            return;
        }
        boolean wroteEnzymeSets = writeEnzymeSets(downloadedWithRefmFile, downloadedProtoFile, RestrictionEnzyme.getDataDirectory());
        if(methylationDownloaded && wroteEnzymeSets) {
            long fetchTime = nowInSecs;
            Calendar calendar = new GregorianCalendar();
            int day = calendar.get(GregorianCalendar.DAY_OF_MONTH);
            // record the fetch as if it happened on the 2nd of the month
            if(day > 2) {
                // Moves the stored time back to the 2nd of the month. On the 10th it subtracts 8
                // days (691,200 seconds), so the next update falls due 31 days after the 2nd
                // rather than 31 days after today.
                fetchTime -= 24*60*60*(day - 2);
            }
            preferences.putLong("lastFetchTime", fetchTime);
        }
        //cleanup
        downloadedWithRefmFile.delete();
        // The temp files are removed whether or not writing the sets succeeded.
        downloadedProtoFile.delete();
    }

    /**
     * An IOException is printed and turned into false, so callers only branch on the result.
     */
    private static boolean download(ProgressListener progress, File destination, URL data, String message) {
        assert (data != null) : "No or invalid URL for " + destination.getName();
        // The assert fires only when assertions are enabled; this check covers the null URL
        // otherwise.
        if(data == null) {
            return false;
        }
        try {
            Utils.download(progress, destination, data.openConnection(), message);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the downloaded temp file, or null when the temp file can't be created or the
     * download fails.
     */
    private static File downloadTempFile(URL url, String prefix, String message, ProgressListener progress) {
        File toReturn;
        try {
            toReturn = FileUtilities.createTempFile(prefix, true);
        } catch (IOException e) {
            e.printStackTrace();
            return null;                
        }
        return download(progress, toReturn, url, message) ? toReturn : null;
    }

    /**
     * Returns true only when the export and the rename were reached; each caught exception is
     * logged and gives false.
     */
    private static boolean writeEnzymeSets(File withrefmFile, File protoFile, File destinationDirectory) {
        try {
            File toWrite = new File(destinationDirectory + File.separator + "enzymes_to_load_at_startup.geneious");
            // Export goes to a temp-prefixed sibling first. The existing file is deleted and
            // replaced only after the export finishes, so a failed export leaves the previous
            // startup file in place.
            File toWriteTemp = new File(destinationDirectory + File.separator + "temp_" + "enzymes_to_load_at_startup.geneious");

            File withRebaseFormat = FileUtilities.createTempFile("withrefm", true);

            // The full set read from the withrefm file; the commercial subset is taken from it.
            EnzymeSet allEnzymes = new EnzymeSet("all enzymes", withrefmImporter.importFile(withrefmFile));
            AnnotatedPluginDocument all = DocumentUtilities.createAnnotatedPluginDocument(new EnzymeSetDocument(allEnzymes));

            // Export the commercially available subset and reload it, keeping only enzymes that match a prototype
            EnzymeSet commericallyAvailable = allEnzymes.getCommerciallyAvailable();
            // The subset is written in Rebase format so that it can be re-read through the
            // prototype filter.
            commericallyAvailable.exportAsRebase(withRebaseFormat);
            EnzymeSet commerciallyAvailableEnzymes = loadCommerciallyAvailable(withRebaseFormat, protoFile);
            withRebaseFormat.delete();
            AnnotatedPluginDocument commercial = DocumentUtilities.createAnnotatedPluginDocument(new EnzymeSetDocument(commerciallyAvailableEnzymes));

            EnzymeSet fivePrime = new EnzymeSet("5' overhang (commercially available)");
            EnzymeSet threePrime = new EnzymeSet("3' overhang (commercially available)");
            EnzymeSet blunt = new EnzymeSet("blunt cutters (commercially available)");
            // The split iterates the unfiltered subset from getCommerciallyAvailable, not the
            // prototype-filtered set, and skips enzymes without a cut. A positive overhang goes to
            // 5', a negative one to 3' and zero to blunt.
            for(RestrictionEnzyme e : commericallyAvailable) {
                CutPosition.Cut cutPosition = e.getCut();
                if(cutPosition == null) {
                    continue;
                }
                int overhang = cutPosition.getOverhang();
                if(overhang > 0) {
                    fivePrime.add(e);
                } else if(overhang < 0) {
                    threePrime.add(e);
                } else if(overhang == 0) {
                    blunt.add(e);
                }
            }

            AnnotatedPluginDocument fivePrimeDoc = DocumentUtilities.createAnnotatedPluginDocument(new EnzymeSetDocument(fivePrime));
            AnnotatedPluginDocument threePrimeDoc = DocumentUtilities.createAnnotatedPluginDocument(new EnzymeSetDocument(threePrime));
            AnnotatedPluginDocument bluntDoc = DocumentUtilities.createAnnotatedPluginDocument(new EnzymeSetDocument(blunt));

            // Five documents go into one file, with the commercial set first.
            PluginUtilities.exportDocuments(toWriteTemp, new AnnotatedPluginDocument[] {commercial, all, fivePrimeDoc, threePrimeDoc, bluntDoc});

            toWrite.delete();
            toWriteTemp.renameTo(toWrite);
            return true;
        } catch (IOException e) {
            Log.error("Couldn't update / export enzymes. Did user change data location or interrupt the download? \nMessage was: " + e.getMessage());
            e.printStackTrace();
        } catch (ImportException e) {
            Log.error("Couldn't load enzymes. Is something wrong with the file? \nMessage was: " + e.getMessage());
            e.printStackTrace();
        } catch (RuntimeDocumentOperationException e) {
            Log.error("Couldn't export enzymes. \nMessage was: " + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads the prototypes from proto, then re-imports rebase with a filter that keeps an entry
     * only when the enzyme built from its name and site is in the prototype set; an entry whose
     * enzyme can't be created is dropped.
     */
    private static EnzymeSet loadCommerciallyAvailable(File rebase, File proto) throws ImportException, IOException {
        final EnzymeSet prototypes = new EnzymeSet("Prototypes", protoImporter.importFile(proto));
        WithrefmEnzymeImporter importer = new WithrefmEnzymeImporter(new WithrefmEnzymeImporter.EnzymeNameFilter() {
            @Override
            public boolean accept(String name, String site) {
                try {
                    return prototypes.contains(RestrictionEnzyme.create(name, site, true));
                } catch (DocumentOperationException e) {
                    return false;
                }
            }
        });
        return new EnzymeSet("commercially available enzymes", importer.importFile(rebase));
    }
    
}
