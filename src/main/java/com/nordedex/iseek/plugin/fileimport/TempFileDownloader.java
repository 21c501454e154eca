package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

/**
 * Downloads URLs into one temp directory created per instance; each returned file holds a
 * reference to that directory so it outlives the files in it.
 */
class TempFileDownloader {
    private final File tempDir;

    /**
     * @throws IOException If we couldn't create a temp directory to download files to.
     */
    TempFileDownloader() throws IOException {
        tempDir = FileUtilities.createTempDir(true);
    }

    /**
     * Downloads the given <code>url</code> to a temporary location. The temporary file will be deleted
     * once all references to the {@link File} object have been garbage collected.
     * <p/>
     * The caller must hold a strong reference to the returned {@link File} even if they only wish to use
     * the name of the file.
     *
     * @return The {@link File} the given {@code url} was downloaded to.
     * @param url The URL to download.
     * @throws IOException If there was a problem downloading the file.
     */
    File download(URL url) throws IOException {
        String fileName = fileNameFromUrl(url);
        if(fileName.isEmpty()) {
            throw new IOException("That isn't a valid file to download (" + url + ")");
        }
        // The anonymous File subclass exists only to hold the directory reference; returning a
        // plain File would let the directory be collected and deleted while the file is still in
        // use.
        final File file = tempDir != null ? new File(tempDir, fileName) {
            // Keeps the temp directory reachable for as long as this file is referenced
            private final File tempDirReferenceSoItDoesNotGetGarbageCollectedWhileThisFileIsReferenced = tempDir;
        } : null;

        if(file != null && downloadTo(url, file)) {
            return file;
        }
        return null;
    }

    private static boolean downloadTo(URL url, File destination) throws IOException {
        ProgressFrame progressFrame = new ProgressFrame("Downloading", "", null);
        progressFrame.setMessage("Opening URL to download...");
        URLConnection urlConnection = url.openConnection();

        // Only one redirect is followed, and only when the first response carries a Location
        // header; a second redirect is downloaded as is.
        String location = urlConnection.getHeaderField("Location");
        if (location != null) {
            // Follow a single redirect
            urlConnection = new URL(location).openConnection();
        }

        try {
            Utils.downloadToFile(progressFrame, destination, urlConnection, "Downloading " + destination.getName());
            // A cancelled download returns false, so download returns null rather than a partly
            // written file.
            return !progressFrame.isCanceled();
        } finally {
            // The progress frame is completed even when the download throws.
            progressFrame.setComplete();
        }
    }

    private static String fileNameFromUrl(URL url) {
        // Separators and the query are stripped before decoding, so an encoded "%2F" or "%5C" can
        // survive into the decoded name; lastPathSegment cuts again after decoding. For example
        // "/a/x%2F..%2Fy.txt?q=1" gives "x%2F..%2Fy.txt", decodes to "x/../y.txt" and ends as
        // "y.txt".
        String fileName = url.getFile();
        if(fileName.contains("/")) {
            fileName = fileName.substring(fileName.lastIndexOf("/")+1);
        }
        if(fileName.contains("\\")) {
            fileName = fileName.substring(fileName.lastIndexOf("\\")+1);
        }
        if(fileName.contains("?")) {
            fileName = fileName.substring(0, fileName.indexOf("?"));
        }
        String decodedName;
        try {
            decodedName = URLDecoder.decode(fileName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            decodedName = fileName;
        }
        decodedName = lastPathSegment(decodedName);
        // "." or ".." would name the temp directory or its parent, so they become empty, which
        // download rejects.
        if(decodedName.equals(".") || decodedName.equals("..")) {
            return "";
        }
        return decodedName;
    }

    private static String lastPathSegment(String name) {
        int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return index >= 0 ? name.substring(index + 1) : name;
    }

    /**
     * @return The directory that temporary files will be downloaded to. Null if a temporary directory was not created
     */
    public File getTempDir() {
        return tempDir;
    }
}
