package com.nordedex.plugins.geneiouscloud.login;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.nucleus.rest.client.NucleusAdminApi;
import com.nordedex.nucleus.rest.client.NucleusClient;
import com.nordedex.nucleus.rest.client.NucleusCoreApi;
import com.nordedex.nucleus.rest.client.NucleusDataApi;
import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.nucleus.rest.client.error.NotLoggedInException;
import com.nordedex.nucleus.rest.model.ApplicationInfo;
import com.nordedex.nucleus.rest.model.CurrentUserInfo;

import sun.reflect.Reflection;

/**
 * A wrapper around the NucleusClient which enables easy registration of method calls that require an active user
 * be logged in. The {@link #call(ApiCall)} and {@link #run(ApiCallVoid)} guarantee that exceptions will be handled
 * when not logged in and allow the plugin code to continue execution transparently depending on whether the user
 * continues to log in or not.
 */
public class AuthenticatedApiManager {

    private final GeneiousCloudService geneiousCloudService;
    private NucleusCoreApi nucleusCoreApi;
    private NucleusAdminApi nucleusAdminApi;
    private NucleusDataApi nucleusDataApi;

    public AuthenticatedApiManager(GeneiousCloudService geneiousCloudService, NucleusClient nucleusClient) {
        this.geneiousCloudService = geneiousCloudService;
        nucleusCoreApi = new NucleusCoreApi(nucleusClient);
        nucleusAdminApi = new NucleusAdminApi(nucleusClient);
        nucleusDataApi = new NucleusDataApi(nucleusClient);
    }

    /**
     * Only usable from within the calls passed to {@link #call(ApiCall)} or {@link #run(ApiCallVoid)};
     * otherwise an {@link IllegalStateException} is thrown.
     */
    public NucleusCoreApi getNucleusCoreApi() {
        ensureAccessFromInsideApiManager();
        return nucleusCoreApi;
    }

    /**
     * Only usable from within the calls passed to {@link #call(ApiCall)} or {@link #run(ApiCallVoid)};
     * otherwise an {@link IllegalStateException} is thrown.
     */
    public NucleusAdminApi getNucleusAdminApi() {
        ensureAccessFromInsideApiManager();
        return nucleusAdminApi;
    }

    /**
     * Only usable from within the calls passed to {@link #call(ApiCall)} or {@link #run(ApiCallVoid)};
     * otherwise an {@link IllegalStateException} is thrown.
     */
    public NucleusDataApi getNucleusDataApi() {
        ensureAccessFromInsideApiManager();
        return nucleusDataApi;
    }

    /**
     * Replaces all three API wrappers together, so they always share one client.
     */
    public void setNewNucleusClient(NucleusClient newClient) {
        nucleusCoreApi = new NucleusCoreApi(newClient);
        nucleusAdminApi = new NucleusAdminApi(newClient);
        nucleusDataApi = new NucleusDataApi(newClient);
    }

    /**
     * Check the call hierarchy to ensure only this class can access the various API interfaces.
     * <p/>
     * This relies on {@link sun.reflect.Reflection} to walk the calling classes.
     */
    private static void ensureAccessFromInsideApiManager() {
        // Walks the whole call stack. Access is allowed when any frame belongs to this class, for
        // example a lambda body passed to call or run.
        boolean isOk = false;
        Class<?> callingClass;
        for (int stackDepth = 0; (callingClass = Reflection.getCallerClass(stackDepth)) != null; stackDepth++) {
            if(callingClass == AuthenticatedApiManager.class) {
                isOk = true;
                break;
            }
        }
        if(!isOk) {
            throw new IllegalStateException(
                    "You should only access getNucleusCoreApi() etc via the call(...) and run(...) methods of this class. " +
                    "Not doing so would lose all the automatic handling of authentication errors that those methods provide."
            );
        }
    }

    /**
     * Calls the API directly, with no login handling; a NotLoggedInException reaches the caller
     * unchanged.
     */
    public ApplicationInfo getApplicationInfo() throws ApiException {
        return nucleusCoreApi.getApplicationInfo();
    }

    public CurrentUserInfo getCurrentUserInfo() throws ApiException, DocumentOperationException.Canceled {
        return getCurrentUserInfo(true);
    }

    public CurrentUserInfo getCurrentUserInfo(boolean askUserToLogIn) throws ApiException, DocumentOperationException.Canceled {
        return call(() -> getNucleusCoreApi().getCurrentUserInfo(), askUserToLogIn);
    }

    /**
     * Convenience wrapper around {@link #call(ApiCall, boolean)} which will prompt the user to log in if a
     * {@link NotLoggedInException} is thrown.
     *
     * Normally we use the {@link #call(ApiCall)} and {@link #run(ApiCallVoid)} to make calls to the
     * {@link NucleusCoreApi}, {@link NucleusAdminApi}, etc via a wrapper method on this class. These methods are only
     * accessible inside this class so that we can guarantee that we always handle {@link NotLoggedInException}s that
     * can be thrown by calling methods in the API classes. They will catch the exception, log the user in and then
     * retry the call.
     *
     * See {@link #getCurrentUserInfo(boolean)} for an example of how to call these.
     */
    public <T> T call(ApiCall<T> call) throws ApiException, DocumentOperationException.Canceled {
        return call(call, true);
    }

    /**
     * @param call A pointer to the call you want to make on the API client.
     * @param askUserToLogIn Whether to ask the user to log in or to just throw the error if we are not logged in.
     * @throws DocumentOperationException.Canceled If the user chooses to cancel from the login dialog
     * @see #call(ApiCall)
     * @see #getCurrentUserInfo(boolean) for an example of use
     */
    public <T> T call(ApiCall<T> call, boolean askUserToLogIn) throws ApiException, DocumentOperationException.Canceled {
        ResultAndHadToLogIn<T> wrapper = callAndRememberIfWeLoggedIn(call, askUserToLogIn);
        return wrapper.result;
    }

    /**
     * like {@link #call(ApiCall)} but also indicate whether the user had to log in or not.
     *
     * Normally you probably want to use {@link #call(ApiCall)} so that you don't have to handle log ins yourself but
     * if you are doing something that might not be able to continue after the user logs in then it may be better
     * to do this.
     */
    public <T> ResultAndHadToLogIn<T> callAndRememberIfWeLoggedIn(ApiCall<T> call, boolean askUserToLogIn) throws ApiException, DocumentOperationException.Canceled {
        // A NotLoggedInException is retried once per successful login attempt. If tryLogIn returns
        // but the call still fails, this keeps prompting until the user cancels.
        try {
            return new ResultAndHadToLogIn<>(call.makeCall(), false);
        }catch(NotLoggedInException e1) {
            if(askUserToLogIn) {
                // Cancelling the login dialog ends the call with
                // DocumentOperationException.Canceled.
                geneiousCloudService.tryLogIn();
                ResultAndHadToLogIn<T> anotherAttemptResult = callAndRememberIfWeLoggedIn(call, true);
                // hadToLogIn is true whenever at least one login was needed, however many retries
                // followed.
                return new ResultAndHadToLogIn<>(anotherAttemptResult.result, true);
            }else{
                throw e1;
            }
        }
    }

    /**
     * Convenience wrapper around {@link #run(ApiCallVoid, boolean)} which will prompt the user to log in if a
     * {@link NotLoggedInException} is thrown.
     * @throws DocumentOperationException.Canceled If the user chooses to cancel from the login dialog
     */
    public void run(ApiCallVoid call) throws ApiException, DocumentOperationException.Canceled {
        run(call, true);
    }

    /**
     * Call this method whenever you are calling an Api method that does not return a value.
     * Normally we use the {@link #call(ApiCall)} and {@link #run(ApiCallVoid)} to make calls to the
     * {@link NucleusCoreApi}, {@link NucleusAdminApi}, etc via a wrapper method on this class. These methods are only
     * accessible inside this class so that we can guarantee that we always handle {@link NotLoggedInException}s that
     * can be thrown by calling methods in the API classes. They will catch the exception, log the user in and then
     * retry the call.
     *
     * @param call A pointer to the call you want to make on the API client.
     * @param askUserToLogIn Whether to ask the user to log in or to just throw the error if we are not logged in.
     * @throws DocumentOperationException.Canceled If the user chooses to cancel from the login dialog
     * @see #call(ApiCall)
     */
    public void run(ApiCallVoid call, boolean askUserToLogIn) throws ApiException, DocumentOperationException.Canceled {
        runAndRememberIfWeLoggedIn(call, askUserToLogIn);
    }

    /**
     * Like {@link #run(ApiCallVoid, boolean)} but returns whether the user had to log in before the call succeeded.
     */
    public boolean runAndRememberIfWeLoggedIn(ApiCallVoid call, boolean askUserToLogIn) throws ApiException, DocumentOperationException.Canceled {
        // Wraps the void call so that it shares the same retry path, with a null result.
        ResultAndHadToLogIn<Void> wrapper = callAndRememberIfWeLoggedIn(() -> {
            call.makeCall();
            return null;
        }, askUserToLogIn);
        return wrapper.hadToLogIn;
    }

    public interface ApiCall<E> {
        E makeCall() throws ApiException;
    }

    public interface ApiCallVoid {
        void makeCall() throws ApiException;
    }

    public static class ResultAndHadToLogIn<E> {
        public final E result;
        public final boolean hadToLogIn;

        public ResultAndHadToLogIn(E result, boolean hadToLogIn) {
            this.result = result;
            this.hadToLogIn = hadToLogIn;
        }
    }
}
