/*
 * Turns exceptions from the direct SQL path and the web service path into DatabaseServiceException
 * subclasses, each flagged as a network error or not. That flag chooses the message prefix. Failed
 * SQL batches are summarised from their chained exceptions. Remote faults are rebuilt recursively
 * from the serialized fault bean, with their class, message, cause and stack trace, so the
 * server's error surfaces on the client. Any other exception type is printed and rejected with
 * IllegalStateException.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ThrowableUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteDatabaseException;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteOperationFaultBean;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.SerializableStackTraceElement;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.sql.SQLTransientConnectionException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.ws.WebServiceException;

/**
 * Thrown when there was a problem accessing the back end system
 */
class BackendSystemAccessorException extends DatabaseServiceException {

    /**
     * Keeps the caller's message as given instead of adding a prefix.
     */
    private BackendSystemAccessorException(String message, Throwable parentException, boolean isNetworkError) {
        super(parentException, message, isNetworkError);
    }

    /**
     * The prefix depends on the flag, so a network error whose message is "timeout" becomes the
     * lost-connection text followed by "timeout".
     */
    private BackendSystemAccessorException(Throwable parentException, boolean isNetworkError) {
        super(parentException, (isNetworkError ? "Geneious lost connection to the server: " : "An error was encountered while accessing the server: ") + parentException.getMessage(), isNetworkError);
    }

    /**
     * BatchUpdateException is checked before the general SQLException cases; if its chain yields
     * no usable message, it falls through and is wrapped like any other SQLException.
     */
    static BackendSystemAccessorException convertException(Exception e) {
        if (e instanceof SQLException) {
           if(e instanceof BatchUpdateException) {
               List<String> messages = new ArrayList<String>();
               // The walk starts at getNextException, so the batch exception's own message is left
               // out; null or blank messages are skipped, so a chain with messages "a" and " "
               // yields the single line "a".
               SQLException currentException = ((BatchUpdateException)e).getNextException();
               while(currentException != null) {
                   String message = currentException.getMessage();
                   if(message != null && message.trim().length() > 0) {
                       messages.add(message);   
                   }
                   currentException = currentException.getNextException(); 
               }
               if(!messages.isEmpty()) {
                    return new BackendSystemAccessorException("Encountered the following errors updating the database:\n"
                            + StringUtilities.join("\n", messages), e, false);
               }
            }
            // Failures to get a pooled connection and transient connection errors count as network
            // errors; every other SQLException does not.
            if(e instanceof CouldNotObtainConnectionException || e instanceof SQLTransientConnectionException) {
                return new BackendSystemAccessorException(e, true);
            }
            return new BackendSystemAccessorException(e, false);
        }  else if(e instanceof WebServiceException) {
            // Every WebServiceException is treated as a lost connection.
            return new BackendSystemAccessorException(e, true);
        } else if (e instanceof RemoteDatabaseException) {
            //rebuild the exception that was thrown on the server
            return convertFromRemoteException((RemoteDatabaseException)e);
        }
        else {
            //noinspection CallToPrintStackTrace
            e.printStackTrace();
        }
        // Reached only for unsupported types, after their stack trace is printed, so callers get
        // an unchecked exception rather than a return value.
        throw new IllegalStateException("Unsupported exception type: " + e.getClass().getName());
    }

    private static BackendSystemAccessorException convertFromRemoteException(RemoteDatabaseException e) {
        RemoteOperationFaultBean faultInfo = e.getFaultInfo();
        if(faultInfo == null) {
            // Without fault details, the remote exception itself is wrapped as a non-network
            // error.
            return new BackendSystemAccessorException(e, false);
        }
         else {
            Throwable serverError = convertFromBean(faultInfo);
            // A rebuilt RuntimeException is thrown as is, so convertException can throw it instead
            // of returning.
            if(serverError instanceof RuntimeException) {
                throw (RuntimeException)serverError;
            }
            // Out-of-memory messages are replaced with text aimed at the administrator, while the
            // rebuilt server error is kept as the cause.
            if(serverError.getMessage() != null && ThrowableUtilities.isOutOfMemoryMessage(serverError.getMessage())) {
                return new BackendSystemAccessorException("The database server did not have enough memory allocated to complete the operation.  Please contact your administrator.", serverError, false);
            }
            return new BackendSystemAccessorException(serverError, false);
        }

    }

    /**
     * The cause is rebuilt first so that it can be passed to the constructor, which makes the
     * recursion depth equal to the length of the cause chain; stack frames are copied in their
     * original order.
     */
    private static Throwable convertFromBean(RemoteOperationFaultBean fault) {
        Throwable cause = null;
        if(fault.getCause() != null) {
            cause = convertFromBean(fault.getCause());
        }
        List<StackTraceElement> stackTraceElements = new ArrayList<StackTraceElement>();
        for(SerializableStackTraceElement stackTraceElement : fault.getStackTrace()) {
            stackTraceElements.add(new StackTraceElement(stackTraceElement.getDeclaringClass(), stackTraceElement.getMethodName(), stackTraceElement.getFileName(), stackTraceElement.getLineNumber()));
        }

        Throwable toThrow = getThrowableFromClassName(fault.getClassname(), fault.getMessage(), cause);

        toThrow.setStackTrace(stackTraceElements.toArray(new StackTraceElement[stackTraceElements.size()]));
        return toThrow;
    }

    /**
     * Needs a (String, Throwable) constructor on the named class. A missing class, a missing or
     * inaccessible constructor, a constructor that throws, or a class that is not a Throwable all
     * fall back to a non-network DatabaseServiceException with the same message and cause, so any
     * value returned is non-null.
     */
    private static Throwable getThrowableFromClassName(String exceptionClassName, String message, Throwable parentException) {
        Throwable toThrow = null;
        try {
            Class<?> exceptionClass = Class.forName(exceptionClassName);
            Constructor<?> constructor = exceptionClass.getDeclaredConstructor(String.class, Throwable.class);
            toThrow = (Throwable) constructor.newInstance(message, parentException);
        } catch (ClassNotFoundException e) {
            toThrow = new DatabaseServiceException(parentException, message, false);
        } catch (NoSuchMethodException e) {
            toThrow = new DatabaseServiceException(parentException, message, false);
        } catch (SecurityException e) {
            toThrow = new DatabaseServiceException(parentException, message, false);
        } catch (InstantiationException e) {
            toThrow = new DatabaseServiceException(parentException, message, false);
        } catch (IllegalAccessException e) {
            toThrow = new DatabaseServiceException(parentException, message, false);
        } catch (IllegalArgumentException e) {
            toThrow = new DatabaseServiceException(parentException, message, false);
        } catch (InvocationTargetException e) {
            toThrow = new DatabaseServiceException(parentException, message, false);
        } catch (ClassCastException e) {
            toThrow = new DatabaseServiceException(parentException, message, false);
        }
        return toThrow;
    }
}
