package com.nordedex.plugins.geneiouscloud.login;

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
 * Wraps the core, admin and data REST APIs so requests made through call(...) or run(...) can
 * prompt for login and retry after an authentication failure.
 */
public class AuthenticatedApiManager {

    private final Runnable loginCall;
    private NucleusCoreApi nucleusCoreApi;
    private NucleusAdminApi nucleusAdminApi;
    private NucleusDataApi nucleusDataApi;
    public AuthenticatedApiManager(Runnable loginCall, NucleusClient nucleusClient) {
        this.loginCall = loginCall;
        nucleusCoreApi = new NucleusCoreApi(nucleusClient);
        nucleusAdminApi = new NucleusAdminApi(nucleusClient);
        nucleusDataApi = new NucleusDataApi(nucleusClient);
    }

    /**
     * Returns our interface for making server calls via the REST API. This should only be called within the call(...)
     * or run(...) methods. If used anywhere else they will not automatically handle authentication errors, which is
     * the main reason for this class
     */
    public NucleusCoreApi getNucleusCoreApi() {
        ensureAccessFromInsideApiManager();
        return nucleusCoreApi;
    }

    /**
     * Returns our interface for making server calls via the REST API. This should only be called within the call(...)
     * or run(...) methods. If used anywhere else they will not automatically handle authentication errors, which is
     * the main reason for this class
     */
    public NucleusAdminApi getNucleusAdminApi() {
        ensureAccessFromInsideApiManager();
        return nucleusAdminApi;
    }

    /**
     * Returns our interface for making server calls via the REST API. This should only be called within the call(...)
     * or run(...) methods. If used anywhere else they will not automatically handle authentication errors, which is
     * the main reason for this class
     */
    public NucleusDataApi getNucleusDataApi() {
        ensureAccessFromInsideApiManager();
        return nucleusDataApi;
    }

    /**
     * Replaces all three APIs together so they keep sharing one client. Callers already holding an
     * old API instance keep using the old client.
     */
    public void setNewNucleusClient(NucleusClient newClient) {
        nucleusCoreApi = new NucleusCoreApi(newClient);
        nucleusAdminApi = new NucleusAdminApi(newClient);
        nucleusDataApi = new NucleusDataApi(newClient);
    }

    private static void ensureAccessFromInsideApiManager() {
        boolean isOk = false;
        Class callingClass;
        // Walks up the call stack frame by frame until getCallerClass returns null at the bottom.
        // Access is allowed only if AuthenticatedApiManager appears somewhere above, meaning the
        // getter runs inside call(...) or run(...); frame 0 is Reflection itself and the next
        // frame is this method.
        for( int i = 0; (callingClass = Reflection.getCallerClass(i)) != null; ++i ) {
            if(callingClass == AuthenticatedApiManager.class) {
                isOk = true;
                break;
            }
        }
        if(!isOk) {
            throw new IllegalStateException("You should only access getNucleusCoreApi() etc via the call(...) and run(...) methods of this class. Not doing so would lose " +
                    "all the automatic handling of authentication errors that those methods provide.");
        }
    }

    public ApplicationInfo getApplicationInfo() throws ApiException {
        // Uses the field directly rather than the getter, so this request has no login retry and
        // does not pass the stack check.
        return nucleusCoreApi.getApplicationInfo();
    }

    public CurrentUserInfo getCurrentUserInfo() throws ApiException {
        return getCurrentUserInfo(true);
    }

    public CurrentUserInfo getCurrentUserInfo(boolean askUserToLogIn) throws ApiException {
        // Wrapped in call(...) because getNucleusCoreApi() throws IllegalStateException unless
        // AuthenticatedApiManager is on the call stack.
        return call(() -> getNucleusCoreApi().getCurrentUserInfo(), askUserToLogIn);
    }

    /**
     * Make a server call and deal with Authentication errors by asking the user to log in and retrying the call.
     *
     * @param call {@link com.nordedex.plugins.geneiouscloud.login.AuthenticatedApiManager.ApiCall} to perform
     * @param <T> the return type of the call
     * @return the result of the call
     * @throws NotLoggedInException If the user refused to log in
     * @throws ApiException If any other error occurs while making the call
     *
     * @see #callAndRememberIfWeLoggedIn to get some extra information about whether we logged in or not
     */
    public <T> T call(ApiCall<T> call) throws ApiException {
        return call(call, true);
    }


    /**
     * Make a server call and deal with Authentication errors by optionally asking the user to log in and retrying the call.
     *
     * @param call {@link com.nordedex.plugins.geneiouscloud.login.AuthenticatedApiManager.ApiCall} to perform
     * @param <T> the return type of the call
     * @param askUserToLogIn whether to ask the user to log in if they are not currently logged in
     * @return the result of the call
     * @throws NotLoggedInException If the user refused to log in
     * @throws ApiException If any other error occurs while making the call
     *
     *  @see #callAndRememberIfWeLoggedIn to get some extra information about whether we logged in or not
     */
    public <T> T call(ApiCall<T> call, boolean askUserToLogIn) throws ApiException {
        return callAndRememberIfWeLoggedIn(call, askUserToLogIn).result;
    }

    /**
     * Make a server call and deal with Authentication errors by optionally asking the user to log in and retrying the call.
     *
     * @param call {@link com.nordedex.plugins.geneiouscloud.login.AuthenticatedApiManager.ApiCall} to perform
     * @param <T> the return type of the call
     * @param askUserToLogIn whether to ask the user to log in if they are not currently logged in

     *  @return a {@code ResultAndHadToLogIn} that contains the result of the call and whether we had to log in to make it
     *
     * @throws NotLoggedInException If the user refused to log in
     * @throws ApiException If any other error occurs while making the call
     */
    public <T> ResultAndHadToLogIn<T> callAndRememberIfWeLoggedIn(ApiCall<T> call, boolean askUserToLogIn) throws ApiException {
        try {
            // Only NotLoggedInException is caught; every other ApiException passes straight
            // through without a login attempt.
            return new ResultAndHadToLogIn<>(call.makeCall(), false);
        } catch (NotLoggedInException e) {
            if(askUserToLogIn) {
                loginCall.run();
                // Retries through the same method, so each further NotLoggedInException triggers
                // another login prompt. There is no retry limit; the loop ends only when the call
                // succeeds or a different exception escapes, such as one thrown by loginCall.
                ResultAndHadToLogIn<T> anotherAttemptResult = callAndRememberIfWeLoggedIn(call, true);
                // Any successful retry reports hadToLogIn as true, even if the nested attempt
                // itself needed no further login.
                return new ResultAndHadToLogIn<>(anotherAttemptResult.result, true);
            } else {
                // With prompting disabled, the original NotLoggedInException propagates unchanged
                // to the caller.
                throw e;
            }
        }
    }


    /**
     * Run a server call that does not return anything and deal with Authentication errors by asking the user to log in and retrying the call.
     *
     * @param call {@link com.nordedex.plugins.geneiouscloud.login.AuthenticatedApiManager.ApiCallVoid} to perform
     * @throws NotLoggedInException If the user refused to log in
     * @throws ApiException If any other error occurs while making the call
     */
    public void run(ApiCallVoid call) throws ApiException {
        run(call, true);
    }

    /**
     * Run a server call that does not return anything and deal with Authentication errors by optionally asking the user to log in and retrying the call.
     *
     * @param call {@link com.nordedex.plugins.geneiouscloud.login.AuthenticatedApiManager.ApiCallVoid} to perform
     * @param askUserToLogIn Whether to ask the user to log in if they are not already logged in
     * @throws NotLoggedInException If the user refused to log in
     * @throws ApiException If any other error occurs while making the call
     */
    public void run(ApiCallVoid call, boolean askUserToLogIn) throws ApiException {
        runAndRememberIfWeLoggedIn(call, askUserToLogIn);
    }

    /**
     * Run a server call that does not return anything and deal with Authentication errors by optionally asking the user to log in and retrying the call.
     *
     * @param call {@link com.nordedex.plugins.geneiouscloud.login.AuthenticatedApiManager.ApiCallVoid} to perform
     * @param askUserToLogIn Whether to ask the user to log in if they are not already logged in
     * @return returns  whether we had to log in to make the call
     * @throws NotLoggedInException If the user refused to log in
     * @throws ApiException If any other error occurs while making the call
     */
    public boolean runAndRememberIfWeLoggedIn(ApiCallVoid call, boolean askUserToLogIn) throws ApiException {
        // Wraps the void call so it can share the retry logic, with a null result; only the login
        // flag is returned.
        return callAndRememberIfWeLoggedIn(() -> {
            call.makeCall();
            return null;
        }, askUserToLogIn).hadToLogIn;
    }

    public interface ApiCall<E> {
        E makeCall() throws ApiException;
    }

    public interface ApiCallVoid {
        void makeCall() throws ApiException;
    }

    /**
     * Immutable pair of the call's result and whether at least one login prompt was needed to
     * obtain it; result is null for void calls.
     */
    public static class ResultAndHadToLogIn<E> {
        public final E result;
        public final boolean hadToLogIn;

        public ResultAndHadToLogIn(E result, boolean hadToLogIn) {
            this.result = result;
            this.hadToLogIn = hadToLogIn;
        }
    }
}
