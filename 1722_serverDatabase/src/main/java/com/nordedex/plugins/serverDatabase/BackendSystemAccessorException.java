package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteDatabaseException;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteOperationFaultBean;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.SerializableStackTraceElement;

import java.lang.reflect.InvocationTargetException;
import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.sql.SQLTransientConnectionException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.ws.WebServiceException;

/**
 * Represents exceptions that can occur when talking to the backend database.
 * <p/>
 * These exceptions have enough information to be shown to the user in a meaningful way and to indicate whether
 * it is an issue with our code, the network or the database information.
 * Gives a more helpful error message than the top level exceptions SQLException, you must check out the cause to see
 * what is really going on
 */
@SuppressWarnings("ThrowableInstanceNeverThrown")
class BackendSystemAccessorException extends DatabaseServiceException {
    /**
     * Instances can only be created via the static {@link #convertException(Exception)} method
     */
    private BackendSystemAccessorException(Throwable cause, boolean isNetworkConnectionError) {
        // The prefix depends on whether the failure was classed as a lost connection; the cause's
        // message is appended as is, so a null message shows as "null".
        super(cause, (isNetworkConnectionError ? "Geneious lost connection to the server: " : "An error was encountered while accessing the server: ") + cause.getMessage(),
                isNetworkConnectionError);
    }

    /**
     * Used when the message has already been built, so no prefix is added.
     */
    private BackendSystemAccessorException(String message, Throwable cause, boolean isNetworkConnectionError) {
        super(cause, message, isNetworkConnectionError);
    }

    /**
     * This method does not actually throw the specified exception, it is to be used conceptually like:<br/>
     * <code><pre>
     *      throw convertException(someException);
     * </pre></code>
     * It is only used to clarify to the compiler that the invoking method will throw some form of checked exception.
     * For example, your class may be required to implement methods from an interface that specify that they throw checked
     * exceptions, but you don't really use them.  One way to get around this would be to just wrap them in a runtime
     * exception, but this may not be ideal in all situations.  The broader call chain may not expect that the resulting
     * exception would be unchecked and it could be accidentally propagated to the Geneious GUI and displayed with a crash dialog.
     * It also violates the contract of the interface.
     * <p/>
     * This method also handles generating the correct error messages for different conditions.
     *
     * @param e The exception to convert
     * @return The converted exception.
     */
    static BackendSystemAccessorException convertException(Exception e) {
        if(e instanceof SQLException) {
            if(e instanceof BatchUpdateException) {
                List<String> errors = new ArrayList<String>();
                // A batch failure carries the real per-statement errors in its chain of next
                // exceptions, not in its own message.
                SQLException childError = ((BatchUpdateException) e).getNextException();
                while(childError != null) {
                    String message = childError.getMessage();
                    // Blank or null messages are skipped so the joined text has no empty lines.
                    if(message != null && message.trim().length() > 0) {
                        errors.add(message);
                    }
                    childError = childError.getNextException();
                }
                // With no usable child messages, a batch failure falls through and is treated like
                // any other SQLException.
                if(!errors.isEmpty()) {
                    return new BackendSystemAccessorException("Encountered the following errors updating the database:\n" + StringUtilities.join("\n", errors), e, false);
                }
            }
            // Only these two types count as a lost connection; every other SQL failure is reported
            // as a server error.
            if(e instanceof CouldNotObtainConnectionException || e instanceof SQLTransientConnectionException) {
                return new BackendSystemAccessorException(e, true);
            }
            return new BackendSystemAccessorException(e, false);
        }
        if(e instanceof WebServiceException) {
            // Web service failures are always flagged as network errors.
            return new BackendSystemAccessorException(e, true);  // Probably a connection error
        }
        if(e instanceof RemoteDatabaseException) {
            return convertFromRemoteException((RemoteDatabaseException) e);
        }
        // Any other type is not converted; the caller gets an IllegalStateException instead of a
        // checked exception.
        e.printStackTrace();
        throw new IllegalStateException("Unsupported exception type: " + e.getClass().getName());
    }

    private static BackendSystemAccessorException convertFromRemoteException(RemoteDatabaseException e) {
        RemoteOperationFaultBean faultInfo = e.getFaultInfo();
        // Without fault details there is nothing to rebuild, so the remote exception itself
        // becomes the cause.
        if(faultInfo == null) {
            return new BackendSystemAccessorException(e, false);
        }
        Throwable converted = convertFromBean(faultInfo);
        // A remote unchecked exception is rethrown here rather than wrapped, so it reaches the
        // caller as unchecked.
        if(converted instanceof RuntimeException) {
            throw (RuntimeException) converted;
        }

        // Out of memory on the server gets a message pointing the user to the administrator
        // instead of the raw text.
        if(converted.getMessage() != null && ErrorUtilities.isOutOfMemoryMessage(converted.getMessage())) {
            return new BackendSystemAccessorException("The database server did not have enough memory allocated to complete the operation.  Please contact your administrator.", converted, false);
        }

        return new BackendSystemAccessorException(converted, false);
    }

    /**
     * Rebuilds the server-side exception chain recursively, innermost cause first, so each level
     * can be passed its cause when constructed.
     */
    private static Throwable convertFromBean(RemoteOperationFaultBean operationFaultBean) {
        Throwable cause = null;
        if(operationFaultBean.getCause() != null) {
            cause = convertFromBean(operationFaultBean.getCause());
        }
        List<StackTraceElement> stackTraceElements = new ArrayList<StackTraceElement>();
        for (SerializableStackTraceElement element : operationFaultBean.getStackTrace()) {
            stackTraceElements.add(new StackTraceElement(element.getDeclaringClass(), element.getMethodName(), element.getFileName(), element.getLineNumber()));
        }

        // Stack trace elements are copied across so the rebuilt exception shows where it failed on
        // the server.
        Throwable throwable = getThrowableFromClassName(operationFaultBean.getClassname(), operationFaultBean.getMessage(), cause);
        throwable.setStackTrace(stackTraceElements.toArray(new StackTraceElement[stackTraceElements.size()]));

        return throwable;
    }

    @SuppressWarnings("unchecked")
    private static Throwable getThrowableFromClassName(String className, String message, Throwable cause) {
        try {
            Class<?> aClass = Class.forName(className);
            return (Throwable) aClass.getDeclaredConstructor(String.class, Throwable.class).newInstance(message, cause);
        } catch (ClassNotFoundException e) {
            // Any failure to recreate the class falls back to a non-network
            // DatabaseServiceException with the same message and cause.
            return new DatabaseServiceException(cause, message, false);
        } catch (NoSuchMethodException e) {
            return new DatabaseServiceException(cause, message, false);
        } catch (SecurityException e) {
            return new DatabaseServiceException(cause, message, false);
        } catch (InstantiationException e) {
            return new DatabaseServiceException(cause, message, false);
        } catch (IllegalAccessException e) {
            return new DatabaseServiceException(cause, message, false);
        } catch (IllegalArgumentException e) {
            return new DatabaseServiceException(cause, message, false);
        } catch (InvocationTargetException e) {
            return new DatabaseServiceException(cause, message, false);
        } catch (ClassCastException e) {
            return new DatabaseServiceException(cause, message, false);
        }
    }
}
