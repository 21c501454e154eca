/*
 * Runs REST calls through one error translation, so callers only handle DatabaseServiceException.
 * ApiCall returns a value and ApiRunnable returns none, and both map exceptions the same way.
 */
package com.nordedex.plugins.geneiouscloud.utils;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.nucleus.rest.client.error.ConnectionException;

import java.io.IOException;

public class DatabaseServiceUtilities {

    public static <T> T mapExceptions(ApiCall<T> call) throws DatabaseServiceException {
        try {
            // A DatabaseServiceException thrown by the call is not caught and propagates
            // unchanged.
            return call.makeCall();
         }  catch (ApiException e) {
            throw mapException(e);
        }  catch (DocumentOperationException | IOException e) {
            // Document and I/O failures are wrapped with the boolean flag set to false.
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    public static void mapExceptions(ApiRunnable runnable) throws DatabaseServiceException {
        try {
            runnable.run();
        } catch (ApiException e) {
            throw mapException(e);
        } catch (DocumentOperationException | IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    public static DatabaseServiceException mapException(ApiException e) {
        // The boolean flag is true only when the ApiException is a ConnectionException, and false
        // for any other ApiException.
        return new DatabaseServiceException(e, e.getMessage(), e instanceof ConnectionException);
    }

    public interface ApiRunnable {

        void run() throws ApiException, IOException, DocumentOperationException, DatabaseServiceException;
    }

    public interface ApiCall<V> {

        V makeCall() throws ApiException, IOException, DocumentOperationException, DatabaseServiceException;
    }
}
