/*
 * Downloads an annotation file from a URL into a local directory, unpacking zip archives or gzip
 * streams on the way, reporting progress and deleting partial output when the listener is
 * canceled. downloadAnnotationFile is the entry point: it returns at once if a file with the URL's
 * last path segment already exists, follows at most one Location redirect, then hands off to
 * unzipToDirectory, gunzipToFile (which copies through copyWithProgress) or DownloadUtilities.
 * normalizeName and getFileExtension derive names by stripping compression and table suffixes.
 * cleanUpTempDirectory removes subdirectories on a background thread.
 */
package com.nordedex.plugins.ucscAnnotation;

import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.DownloadUtilities;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jebl.util.ProgressListener;

import unnamed.DebugLog;

public class AnnotationDownloader {

    /**
     * Lowercases the name, removes a trailing .gz, then removes at most one of .tab, .txt or .csv,
     * so "refGene.txt.gz" becomes "refgene". Other suffixes such as .bed or .gzip are kept.
     */
    public static String normalizeName(String name) {
        String cleanedName = name.toLowerCase();
        if(cleanedName.endsWith(".gz")) {
            cleanedName = cleanedName.substring(0, cleanedName.length() - 3);
        }
        if(cleanedName.endsWith(".tab") || cleanedName.endsWith(".txt") || cleanedName.endsWith(".csv")) {
            cleanedName = cleanedName.substring(0, cleanedName.length() - 4);
        }
        return cleanedName;
    }

    /**
     * Writes every non-directory entry into directory and returns the File of the first one.
     * Returns null when the archive has no file entries or is canceled before the first. Finished
     * files are marked for deletion at JVM exit, and a file cut short by cancellation is deleted
     * at once.
     */
    public static File unzipToDirectory(ProgressListener progressListener, URLConnection connection, File directory) throws IOException {
        int size = connection.getContentLength();
        InputStream inputStream;
        // getContentLength gives -1 when the server sends no length, so progress can then only be
        // indeterminate.
        if(size > 0) {
            String path = connection.getURL().toString();
            String name = path.substring(path.lastIndexOf('/')+1);
            progressListener.setMessage(name + " (" + StringUtilities.bytesToString(size) + ")");
            inputStream = new ProgressInputStream(progressListener, connection.getInputStream(), size);
        } else {
            inputStream = connection.getInputStream();
            progressListener.setIndeterminateProgress();
        }
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        File resultFile = null;
        try {
            ZipEntry entry;
            while (!progressListener.isCanceled() && (entry = zipInputStream.getNextEntry()) != null) {
                if(!entry.isDirectory()) {

                    // Canonical paths resolve ".." segments. The separator appended to the
                    // directory path stops a sibling such as "ann2" from passing the prefix test
                    // for "ann".
                    File file = new File(directory, entry.getName());
                    // refuse entries whose path would escape the target directory
                    if(!file.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator)) {
                        throw new IOException("Zip entry is outside the target directory: " + entry.getName());
                    }
                    if(resultFile == null) {
                        resultFile = file;        
                    }
                    BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));
                    try {
                        // The copy goes one byte at a time and checks for cancellation on each
                        // byte.
                        for(int i = zipInputStream.read(); i != -1 && !progressListener.isCanceled(); i = zipInputStream.read()) {
                            outputStream.write((char)i);
                        }
                    } finally {
                        outputStream.close();
                        if(progressListener.isCanceled()) {
                            FileUtilities.deleteFileOrDirectory(file, true);
                        } else {
                            file.deleteOnExit();
                        }

                    }
                }
            }
        } finally {
            zipInputStream.close();
        }
        return resultFile;
    }

    /**
     * Progress is measured against the compressed content length, while copyWithProgress counts
     * decompressed bytes, so the reported progress reaches its end before the copy does.
     */
    private static File gunzipToFile(ProgressListener listener, URLConnection connection, File directory, String fileName) throws IOException {
        int contentLength = connection.getContentLength();
        String path = connection.getURL().toString();
        String name = path.substring(path.lastIndexOf('/') + 1);
        listener.setMessage(name + " (" + StringUtilities.bytesToString(contentLength) + ")");
        GZIPInputStream inputStream = new GZIPInputStream(connection.getInputStream());
        File file = new File(directory, fileName);
        try {
            copyWithProgress(listener, contentLength, inputStream, file);
        } finally {
            inputStream.close();
        }
        return file;
    }

    /**
     * Returns the number of bytes written. Progress updates only while totalRead is within
     * expectedSize: with 1000 expected and 4000 bytes read, updates stop at 1000/1000. A negative
     * size makes progress indeterminate, and zero sends no updates. When canceled, the loop stops
     * after the current byte and the file is deleted.
     */
    protected static int copyWithProgress(ProgressListener listener, int expectedSize, InputStream inputStream, File file) throws IOException {
        BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));
        int totalRead = 0;
        if(expectedSize < 0) {
            listener.setIndeterminateProgress();
        }
        try {
            for(int b = inputStream.read(); b >= 0; b = inputStream.read()) {
                outputStream.write(b);
                DebugLog.log("read " + b);
                totalRead++;
                if(expectedSize > 0 && totalRead <= expectedSize) {
                    listener.setProgress(totalRead, expectedSize);
                }
                if(listener.isCanceled()) {
                    break;
                }
            }
            outputStream.flush();
        } finally {
            outputStream.close();
            if(listener.isCanceled()) {
                FileUtilities.deleteFileOrDirectory(file, true);
            }

        }
        return totalRead;
    }

    /**
     * Downloads (and possibly decompresses) the UCSC annotation file at {@code urlString} to {@code tempDirectory} and
     * returns a {@link File} representing the file that was downloaded.  If the given url is a .zip file, all entries
     * are extracted and the first one is returned.
     *
     * @param urlString The URL to download
     * @param listener A progress listener to update as the download progresses
     * @param tempDirectory The directory in which to store the downloaded files
     * @return A File representing the downloaded file
     * @throws IOException If there is a problem downloading
     */
    public static File downloadAnnotationFile(String urlString, ProgressListener listener, File tempDirectory) throws IOException {
        URL url = new URL(urlString);
        tempDirectory.mkdirs();
        String path = url.getPath();
        // fileName keeps its leading slash, e.g. "/refGene.txt.gz". File treats it as a child of
        // tempDirectory.
        String fileName = path.substring(path.lastIndexOf("/"));
        File file = new File(tempDirectory, fileName);
        if(file.exists()) {
            //we have already downloaded the file.
            listener.setProgress(1.0);
            return file;
        }

        URLConnection connection = url.openConnection();
        // When a Location header is present, a new connection is opened to it. urlString is
        // replaced too, so the display name passed to DownloadUtilities comes from the redirect
        // target.
        String location = connection.getHeaderField("Location");
        if(location != null) {
            urlString = location;
            connection = new URL(urlString).openConnection();
        }
        // A .zip goes to unzipToDirectory. A .gz or .gzip is decompressed under the normalized
        // name, so "/refGene.txt.gz" is written as "refgene".
        if(isCompressedFile(file.getName())) {
            if(fileName.toLowerCase().endsWith(".zip")) {
                return unzipToDirectory(listener, connection, tempDirectory);
            } else {
                return gunzipToFile(listener, connection, tempDirectory, normalizeName(fileName));
            }
        }
        DownloadUtilities.downloadToFile(listener, file, connection, urlString.substring(urlString.lastIndexOf('/') + 1));
        return file;
    }

    /**
     * Takes the URL's last path segment and normalizes it, then returns the text after the last
     * dot. If no dot is left, it returns the whole name: ".../refGene.bed.gz" gives "bed", but
     * ".../refGene.txt.gz" gives "refgene".
     */
    public static String getFileExtension(String urlString) {
        if(urlString.indexOf("/") >= 0 && urlString.lastIndexOf("/") < urlString.length()) {
            urlString = urlString.substring(urlString.lastIndexOf("/") + 1);
        }
        String name = normalizeName(urlString);
        String extension;
        if(name.indexOf(".") >= 0 && name.lastIndexOf(".") < name.length()) {
            extension = name.substring(name.lastIndexOf(".") + 1);
        } else if(name.indexOf("/") >= 0) {
            extension = name.substring(name.lastIndexOf("/"));
        } else {
            extension = name;
        }
        return extension;
    }

    private static boolean isCompressedFile(String file) {
        String fileLower = file.toLowerCase();
        return fileLower.endsWith(".gz") || fileLower.endsWith(".gzip") || fileLower.endsWith(".zip");
    }

    /**
     * Only subdirectories are deleted; plain files in tempDir stay. A null listFiles result
     * (missing or unreadable directory) ends the thread quietly.
     */
    public static void cleanUpTempDirectory(final File tempDir) {
        Thread cleanUp = new Thread("Cleaning up UCSC Annotation Plugin directory") {
            @Override
            public void run() {
                File[] directories = tempDir.listFiles();    //clean up the previous downloaded files
                if(directories == null) {
                    return;
                }
                for (File subDir : directories) {
                    if(subDir.isDirectory()) {
                        FileUtilities.deleteDirectory(subDir, ProgressListener.EMPTY);
                    }
                }
            }
        };
        if(!DownloadUtilities.isCleanupDisabled()) {
            cleanUp.start();
        }
    }
}
