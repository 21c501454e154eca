/*
 * Downloads one file over FTP, optionally gunzipping it on the fly, and reports progress to the
 * listeners the task inherits. run tries each host in the locations map in turn: it connects, logs
 * in anonymously, changes to the host's path and streams the file into a "-downloading" temporary
 * file, then renames it to the final name. Pauses are honoured by polling the Pausable every 100
 * ms, and that waiting time is kept out of the TimeMeasurer used for the time-remaining estimate.
 * A preferences flag keyed by the file path records whether the last download completed. If every
 * host fails, run returns FAILED, and FileSetup then restarts its task list from the beginning.
 */
package com.nordedex.geneious.plugins.filedatabase.filesetup;

import com.nordedex.geneious.common.NetworkException;
import com.nordedex.geneious.plugins.ProgressInputStream;
import com.nordedex.geneious.plugins.RangeProgressListener;
import com.nordedex.geneious.plugins.filedatabase.Utilities;
import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseFile;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.prefs.Preferences;
import java.util.zip.GZIPInputStream;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPReply;

/**
 * A task that downloads an (optionally gzipped) file by FTP.
 * <p/>
 */
public class FtpTask extends FileSetupTask {

    /**
     * Prepended to the file's full path to form the preferences key of the completion flag.
     */
    public static final String DOWNLOAD_FINISHED_PREFIX = "DOWNLOAD_FINISHED_";

    /**
     * The node follows the package of the runtime class, so a subclass in another package stores
     * its flags elsewhere.
     */
    private final Preferences preferences = Preferences.userNodeForPackage(getClass());
    private final Map<String, String> locations;
    private final boolean unzip;
    private final boolean binary;
    /**
     * Counts only unpaused copy time; it is reset at the start of each run.
     */
    private TimeMeasurer timeMeasurer = new TimeMeasurer();
    /**
     * Set once all hosts have failed and cleared after each successful write, so the progress text
     * can report the halt.
     */
    private boolean networkProblem = false;

    /**
     * Downloads a file by FTP from the first succeeding location.
     *
     * @param fileDatabaseFile the file that only exists AFTER the task has completed successfully
     * @param locations               maps each host to the path on that host holding the file
     * @param unzip                   gives whether to unzip after downloading
     * @param binary                  {@code true} if this file should be transferred in binary mode, otherwise text mode
     */
    public FtpTask(FileDatabaseFile fileDatabaseFile, final Map<String, String> locations, boolean unzip, boolean binary, Pausable pausable) {
        super(fileDatabaseFile, pausable);
        // Copies the caller's map so later changes to it do not alter the hosts tried; HashMap
        // iteration order is unspecified, so hosts are not tried in insertion order.
        this.locations = Collections.unmodifiableMap(new HashMap<String, String>(locations));
        this.binary = binary;
        this.unzip = unzip;
        // Creates the target directory so the temporary file can be written there.
        new File(fileDatabaseFile.getPathExcludingName()).mkdirs();
        File currentFile = new File(fileDatabaseFile.getPathIncludingName() + "-downloading");
        // Removes leftover partial data from an earlier run, since each download starts from byte
        // zero.
        if(currentFile.length() != 0) {
            currentFile.delete();
        }
    }

    @Override
    public synchronized String getProgressString() {
        // Fraction times 100, e.g. 0.25 becomes 25.0.
        double downloadedPercent = getFractionCompleted() * 100;

        if(isPaused()) {
            return "Paused. Downloaded " + (unzip ? "and unzipped " : "") + Utilities.truncateSensibly(getDownloadedSize() / 1.024E06, 100.001) + " of " + Utilities.truncateSensibly(getFileDatabaseFile().getLocalSize() / 1.024E06, 100.001) + " MB (" + Utilities.truncateSensibly(downloadedPercent, 100.01) + "%).";
        }
        if(networkProblem) {
            return "Download halted due to network problems";
        }
        return "Downloaded " + (unzip ? "and unzipped " : "") + Utilities.truncateSensibly(getDownloadedSize() / 1.024E06, 100.001) + " of " + Utilities.truncateSensibly(getFileDatabaseFile().getLocalSize() / 1.024E06, 100.001) + " MB (" + Utilities.truncateSensibly(downloadedPercent, 100.01) + "%). " + Utilities.getTimeRemainingString(timeMeasurer.getDuration(), downloadedPercent);
    }

    @Override
    public double getFractionCompleted() {
        // Downloaded bytes over the expected local size, e.g. 50,000,000 written of 200,000,000
        // gives 0.25; with unzip these are decompressed bytes.
        return getDownloadedSize() / getFileDatabaseFile().getLocalSize();
    }

    @Override
    protected Status run() {
        timeMeasurer.reset();
        
        // A file already in place makes the task succeed without connecting.
        if(getFileDatabaseFile().isPresent()) {
            return Status.FINISHED_SUCCESSFULLY;
        }
        while(isPaused() && !isAborted()) {
            ThreadUtilities.sleep(100);
        }
        locations_loop: for (Map.Entry<String, String> location : locations.entrySet()) {
            // Legal here because start() sets the status to RUNNING before calling run.
            update();
            while(isPaused() && !isAborted()) {
                ThreadUtilities.sleep(100);
            }
            if(isAborted()) {
                return Status.ABORTED;
            }
            File currentFile = new File(getFileDatabaseFile().getPathIncludingName() + "-downloading");
            // Discards partial data left by a previous host before this attempt.
            if(getDownloadedSize() != 0) {
                currentFile.delete();
            }

            // Marks the download unfinished until the copy loop reaches end of stream.
            preferences.putBoolean(DOWNLOAD_FINISHED_PREFIX + getFileDatabaseFile().getPathIncludingName(), false);

            boolean downloadedFully = false;
            FTPClient ftpClient = new FTPClient();
            OutputStream fileOutputStream = null;
            InputStream inputStream = null;
            InputStream fileInputStream = null;
            try {
                String host = location.getKey();
                try {
                    ftpClient.connect(host);
                }
                catch (FTPConnectionClosedException ex) {
                    throw new NetworkException(ex);
                }
                // A connection the server does not accept is closed, and the next host is tried.
                if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                    ftpClient.disconnect();
                    continue locations_loop;
                }
                // Opened with append false, so each attempt overwrites the temporary file.
                fileOutputStream = new BufferedOutputStream(new FileOutputStream(currentFile, false));
                ftpClient.login("anonymous", "ftp@client.example");
                ftpClient.enterLocalPassiveMode();
                // Without this the client keeps the FTP default ASCII type, which can alter binary
                // data.
                if (binary) {
                    ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
                }
                String path = location.getValue();
                ftpClient.changeWorkingDirectory(path);

                // Throttles listener updates to one per 100 ms, e.g. with the last at 1000 ms a
                // callback at 1050 is skipped and one at 1101 fires.
                final AtomicLong lastUpdate = new AtomicLong(0);
                RangeProgressListener progressListener = new RangeProgressListener() {
                    @Override
                    public void setProgress(long position, long length) {
                        long currentTime = System.currentTimeMillis();
                        if (currentTime > lastUpdate.get() + 100) {
                            lastUpdate.set(currentTime);
                            FtpTask.this.update();
                        }
                    }

                    @Override
                    public boolean isCanceled() {
                        // Lets the progress stream stop reading once the task is aborted.
                        return FtpTask.this.isAborted();
                    }

                    @Override
                    public void close() {
                    }
                };
                // The client returns null when the transfer cannot be opened, e.g. a missing file.
                inputStream = ftpClient.retrieveFileStream(getFileDatabaseFile().getFilename());
                if (inputStream == null) {
                    throw new NetworkException("File not found: (host " + host + ", path " + path + ", file " + getFileDatabaseFile().getFilename() + ")");
                }
                if (unzip) {
                    // Decompresses before counting and writing, so the file on disk is the
                    // unzipped one.
                    inputStream = new GZIPInputStream(inputStream);
                }
                fileInputStream = new ProgressInputStream(progressListener, inputStream);
                timeMeasurer.startMeasuring();
                copyLoop: while (true) {
                    // Stops the clock while paused, so paused time does not lower the estimated
                    // speed.
                    if(isPaused()) {
                        update();
                        timeMeasurer.stopMeasuring();
                        while(isPaused() && !isAborted()) {
                            ThreadUtilities.sleep(100);
                        }
                        timeMeasurer.startMeasuring();
                    }
                    if(isAborted()) {
                        break copyLoop;
                    }
                    byte[] bytes = new byte[1024];
                    int length;
                    try {
                        length = fileInputStream.read(bytes, 0, bytes.length);
                    } catch (ProgressInputStream.ProgressInterruptedIOException e) {
                        assert(isAborted());
                        break copyLoop;
                    }
                    // End of stream means the whole file arrived.
                    if (length == -1) {
                        downloadedFully = true;
                        break;
                    }
                    fileOutputStream.write(bytes, 0, length);
                    networkProblem = false;
                }
                // Streams are closed before the rename so buffered bytes reach the temporary file
                // first.
                if (downloadedFully) {
                    preferences.putBoolean(DOWNLOAD_FINISHED_PREFIX + getFileDatabaseFile().getPathIncludingName(), true);
                    fileInputStream.close();
                    fileOutputStream.close();
                    currentFile.renameTo(new File(getFileDatabaseFile().getPathIncludingName()));
                    
                    // No final update is sent once aborted, so listeners keep the abort state.
                    if(!isAborted()) {
                        update();
                    }
                    
                    return Status.FINISHED_SUCCESSFULLY;
                } else {
                    // An incomplete copy is only reached by abort, so the partial file is dropped.
                    currentFile.delete();
                    return Status.ABORTED;
                }
            } catch (IOException e) {
                if(!networkProblem) {
                    e.printStackTrace();
                }
                // Under tests the failure is rethrown instead of moving on to the next host.
                if(TestGeneious.isRunningTest()) {
                    throw new RuntimeException(e);
                }
                // On an I/O error the partial file is removed and the loop moves to the next host.
                currentFile.delete();
                update();
            } finally {
                GeneralUtilities.attemptClose(fileOutputStream);
                GeneralUtilities.attemptClose(inputStream);
                GeneralUtilities.attemptClose(fileInputStream);
                if (ftpClient.isConnected()) {
                    try {
                        ftpClient.logout();
                        ftpClient.disconnect();
                    } catch (IOException ex) {
                        // failed to disconnect
                    }
                }
                // Stops the clock if an error left it running, so the next host's startMeasuring
                // does not throw.
                if(timeMeasurer.isMeasuring()) {
                    timeMeasurer.stopMeasuring();
                }
            }
        }
        // Reached only when no host delivered the file.
        networkProblem = true;
        return Status.FAILED;
    }

    @Override
    protected void update() {
        // A pause replaces the network-problem message with the paused text.
        if(isPaused()) {
            networkProblem = false;
        }
        super.update();
    }

    /**
     * Returns 0 when the target directory is missing.
     */
    private synchronized double getDownloadedSize() {
        if(!new File(getFileDatabaseFile().getPathExcludingName()).exists()) {
            return 0;
        }
        //after a finished download the temporary file has been renamed to the final file
        long downloadedSize = new File(getFileDatabaseFile().getPathIncludingName() + "-downloading").length();
        // File.length gives 0 for a missing file, so after the rename the final file's size is
        // used instead.
        if(downloadedSize == 0) {
            downloadedSize = new File(this.getFileDatabaseFile().getPathIncludingName()).length();
        }
        return downloadedSize;
    }

}
