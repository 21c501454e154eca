/*
 * Shared base for license update checkers: it resolves the activation and check URLs once, offers
 * a GET reachability probe on the activation URL and a JSON POST that asks the check URL whether a
 * license changed, and owns the single-thread scheduler that subclasses fill from start(). As an
 * observer of LicenseUpdateScheduler's notifier, it shuts that scheduler down when the notifier
 * publishes. Subclasses also call shutdownScheduler from their own tasks to stop themselves.
 */
package com.nordedex.iseek.application.licensecheck;

import com.nordedex.geneious.common.config.Configuration;
import com.nordedex.geneious.common.logging.ApplicationLog;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.iseek.application.phonehome.MachineIdentifier;
import com.nordedex.utilities.Utils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 *
 * An Automatic license update check that shuts down its scheduler when notified.
 */
abstract class LicenseUpdateChecker  implements Observer {
    /**
     * One thread per checker, so its scheduled tasks never run at the same time.
     */
    protected final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    private URL checkUrl;
    private URL activationUrl;

    protected LicenseUpdateChecker(){
        try{
            // A license server URL system property overrides the configured activation URL, while
            // the check URL always comes from configuration; any failure is only logged and leaves
            // the URLs not yet set as null.
            String serverUrl = System.getProperties().getProperty("com.nordedex.geneious.license.server.url");
            if(serverUrl == null)
                activationUrl = new URL(Configuration.getInstance().getString("LICENSE_ACTIVATION_URL"));
            else
                activationUrl = new URL(serverUrl);
            checkUrl = new URL(Configuration.getInstance().getString("LICENSE_CHECK_URL"));
        }catch(Exception e){
            ApplicationLog.error("Exception configuring License update check." + e.getMessage());
        }
    }
    public abstract void start();

    /**
     * Returns true only for an HTTP 200 from the activation URL; any other code or an IOException
     * is logged and gives false, and the connection is disconnected in every case.
     */
    protected boolean checkServerConnection(){
        final String DEFAULT_MESSAGE  = "Cannot connect to licensing server";
        HttpURLConnection connection = null;
        try{
            connection = (HttpURLConnection) activationUrl.openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("GET");
            if( HttpURLConnection.HTTP_OK == connection.getResponseCode() ) {
                ApplicationLog.debug("Successfully Connected to licensing server");
                return true;
            }
        }catch(IOException e){
            final String msg =  ("Exception contacting licensing server" + e.getMessage());
            ApplicationLog.error(msg);
        }finally {
            if(connection!= null)
                connection.disconnect();
        }
        ApplicationLog.error(DEFAULT_MESSAGE);
        return false;
    }

    /**
     *
     * @return true if the license has updated
     * @throws  IllegalStateException if there is a network error or invalid response
     */
    protected boolean sendLicenseUpdate(final String license, final String fid){
        // The request is built before the try block, so a null license or FID raises
        // IllegalArgumentException straight to the caller; a null machine ID or email becomes an
        // empty string.
        final String mid = MachineIdentifier.getMachineId();
        final String email = Utils.getUserEmail();
        final LicenseUpdateRequest request = new LicenseUpdateRequest(license, fid, mid, email);
        OutputStream out = null;
        HttpURLConnection connection = null;
        try{
            connection = (HttpURLConnection) checkUrl.openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");

            // The body is written and closed before the response code is read, because reading the
            // code sends the request; out is nulled after a normal close, so only a stream left
            // open by a failure reaches the finally block.
            out = connection.getOutputStream();
            out.write(request.convertToByte());
            out.flush();
            out.close();
            out =null;

            final int responseCode = connection.getResponseCode();
            ApplicationLog.debug(describeResponse(request, connection.getResponseCode()));
            // A status other than 200 becomes an IllegalStateException, as does any IOException
            // below, so callers see one exception type for both network and server failures.
            if(HttpURLConnection.HTTP_OK != responseCode) {
                throw new IllegalStateException("Illegal Respond for " +  describeResponse(request, connection.getResponseCode()) );
            }

            // Only the hasLicenseChanged flag of the JSON reply becomes the result.
            final LicenseUpdateResponse response = new ObjectMapper().readValue(connection.getInputStream(), LicenseUpdateResponse.class);
            ApplicationLog.debug("hasLicenseUpdated for " + request + " response " + response);
            return response.hasLicenseChanged;
        }catch(IOException e){
          ApplicationLog.error("Exception contacting license check " + request +" with exception" + e.getMessage());
          throw new IllegalStateException("Cannot Access licenseUpdate",  e);
        }finally {
            if(connection!= null)
                connection.disconnect();
            GeneralUtilities.attemptClose(out);
        }
    }

    /**
     * The URL is logged only as the integer hash code of its string, never as the address, and a
     * null URL prints as null.
     */
    private String describeResponse(final LicenseUpdateRequest request, final int code) {
       return  String.format(
                        "license check url:%s %s ResponseCode:%s",
                        checkUrl == null? "null" :checkUrl.toString().hashCode(),
                        request,
                        code
               );
    }


    /**
     * shutdown stops periodic tasks from repeating; if work is still running after 800 ms, or the
     * wait is interrupted, shutdownNow interrupts it. When this is called from one of the
     * scheduler's own tasks, as the subclasses do, that task is still running, so the wait lasts
     * the full 800 ms before shutdownNow.
     */
    protected void shutdownScheduler() {
        ApplicationLog.info( "Shutting down license heart-beat");
        scheduler.shutdown();
        try {
            if (!scheduler.awaitTermination(800, TimeUnit.MILLISECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException ex) {
            scheduler.shutdownNow();
        }
        ApplicationLog.info("Completed license heart-beat shutdown");
    }

    /**
     * Reacts only to LicenseUpdateScheduler's notifier; any other Observable is rejected with
     * IllegalArgumentException.
     */
    @Override
    public void update(Observable o, Object arg) {
        if(o instanceof LicenseUpdateScheduler.LicenseUpdateNotifier) {
            this.shutdownScheduler();
        }else{
                throw new IllegalArgumentException(
                        String.format("Invalid notification from %s with %s",
                                o.getClass().getName(),
                                arg == null ? "no arguments" : arg.toString()
                        )
                );
            }
    }
}
