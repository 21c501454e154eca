/*
 * Turns failures from the database backend (SQL errors, web service failures and remote server
 * faults) into BackendSystemAccessorException, a DatabaseServiceException that records whether the
 * failure was a lost connection. convertException is the entry point and picks a path by exception
 * type. The SQL path gathers chained batch errors, then marks the result as a connection error or
 * a transient one using the SQL state, the vendor code, the exception class and the message text.
 * The remote path rebuilds the server-side throwable chain from fault beans by reflection, and
 * throws runtime exceptions directly instead of wrapping them.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteDatabaseException;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.RemoteOperationFaultBean;
import com.nordedex.plugins.serverDatabase.webservice.server.stubs.SerializableStackTraceElement;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.SQLTransientConnectionException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.ws.WebServiceException;

class BackendSystemAccessorException extends DatabaseServiceException {

    private BackendSystemAccessorException(Throwable source, boolean connectionError) {
        // The message prefix depends on connectionError; a null source message is appended as the
        // text "null".
        super(source, (connectionError ? "Geneious lost connection to the server: " : "An error was encountered while accessing the server: ") + source.getMessage(), connectionError);
    }

    private BackendSystemAccessorException(String message, Throwable source, boolean connectionError) {
        super(source, message, connectionError);
    }

    /**
     * Every WebServiceException counts as a connection error. Any type other than the three
     * handled ones is logged and then raises IllegalStateException, so callers get no wrapped
     * result for it.
     */
    static BackendSystemAccessorException convertException(Exception ex) {
        return switch (ex) {
            case SQLException ex1 -> convertFromSQLException(ex1);
            case WebServiceException ex1 -> new BackendSystemAccessorException(ex, true);
            case RemoteDatabaseException rde -> convertFromRemoteException(rde);
            default -> {
                Logs.warning("Unsupported exception type: " + ex.getClass().getName() +
                        ", error message: " + ex.getMessage() + StringUtilities.formatStackTrace(ex));
                throw new IllegalStateException("Unsupported exception type: " + ex.getClass().getName(), ex);
            }
        };
    }

    private static BackendSystemAccessorException convertFromSQLException(SQLException e) {
        // For a batch update, the message lists each exception in the next-exception chain, one
        // per line. If the chain is empty, the code falls through to the generic path that uses
        // the batch exception's own message.
        if (e instanceof BatchUpdateException) {
            BatchUpdateException batchUpdateException = (BatchUpdateException) e;

            List<String> errors = new ArrayList<String>();
            SQLException nextException = batchUpdateException.getNextException();
            while (nextException != null) {
                errors.add(buildErrorMessageFromSQLException(nextException));
                nextException = nextException.getNextException();
            }
            if (!errors.isEmpty()) {
                return new BackendSystemAccessorException("Encountered the following errors updating the database:\n" + StringUtilities.join("\n", errors), e, false);
            }
        }
        String sqlState = e.getSQLState();
        int vendorCode = e.getErrorCode();
        boolean connectionErrorCanBeRetry = isConnectionErrorCanBeRetry(vendorCode, sqlState);

        String msg = e.getMessage();
        // SQL state class "08" counts as a connection error except for "08004". For example,
        // "08001" is a connection error, while "08004" is one only if the retry check or the
        // message text says so.
        boolean connectionError = e instanceof CouldNotObtainConnectionException ||
                (msg != null && (msg.contains("is closed") || msg.contains("connection is broken"))) ||
                (sqlState != null && sqlState.startsWith("08") && !("08004".equals(sqlState))) || connectionErrorCanBeRetry;

        // Transient is judged separately from connectionError. For example, an SQLTimeoutException
        // with a null state and a plain message is transient but not a connection error.
        boolean transientConnectionError = connectionErrorCanBeRetry ||
                e instanceof SQLTransientConnectionException || e instanceof SQLTimeoutException;
        if (!transientConnectionError && msg != null) {
            transientConnectionError = msg.contains("timed out") || msg.contains("Connection reset") || msg.contains("An I/O error occurred while sending to the backend");
        }
        BackendSystemAccessorException backendSystemAccessorException =
                new BackendSystemAccessorException(buildErrorMessageFromSQLException(e), e, connectionError);
        // The transient flag is set after construction because no constructor takes it.
        backendSystemAccessorException.setTransientConnectionError(transientConnectionError);
        return backendSystemAccessorException;
    }

    // SQL states and vendor error codes that indicate a dropped connection which may be retried
    private static boolean isConnectionErrorCanBeRetry(int vendorCode, String sqlState) {
        if (Objects.equals("08006", sqlState)) {
            return true;
        }
        if (1152 == vendorCode && Objects.equals("08S01", sqlState)) {
            return true;
        }
        if ((Objects.equals("HY000", sqlState)) &&
                (2006 == vendorCode || 2013 == vendorCode)) {
            return true;
        }
        if (1040 == vendorCode && Objects.equals("HY000", sqlState)) {
            return true;
        }

        return false;
    }

    private static String buildErrorMessageFromSQLException(SQLException ex) {
        StringBuilder error = new StringBuilder();
        // For example, message "boom", state "XY123" and code 7 give "boom sql state=XY123  sql
        // error code=7". A null or blank state is left out, and the error code is always appended.
        error.append(ex.getMessage() == null ? "Empty message" : ex.getMessage());
        if (ex.getSQLState() != null && !ex.getSQLState().isBlank()) {
            error.append(" sql state=").append(ex.getSQLState());
        }
        error.append("  sql error code=").append(ex.getErrorCode());
        return error.toString();
    }

    private static BackendSystemAccessorException convertFromRemoteException(RemoteDatabaseException rde) {
        RemoteOperationFaultBean faultInfo = rde.getFaultInfo();
        // With no fault details, the remote exception itself is wrapped as a non-connection error.
        if (faultInfo == null) {
            return new BackendSystemAccessorException(rde, false);
        }

        Throwable operationCause = convertFromBean(faultInfo);
        // A rebuilt server-side RuntimeException is thrown here, so this method can throw instead
        // of returning.
        if (operationCause instanceof RuntimeException) {
            throw (RuntimeException) operationCause;
        } else {
            // An out-of-memory message is replaced with text aimed at the user, and the rebuilt
            // throwable is kept as the cause.
            if (operationCause.getMessage() != null && ErrorUtilities.isOutOfMemoryMessage(operationCause.getMessage())) {
                return new BackendSystemAccessorException("The database server did not have enough memory allocated to complete the operation.  Please contact your administrator.", operationCause, false);
            }
            return new BackendSystemAccessorException(operationCause, false);
        }
    }

    /**
     * Recurses on the cause first, so each level is built around its already-rebuilt cause;
     * recursion depth equals the length of the cause chain. The local stack trace is then replaced
     * with the server's frames.
     */
    private static Throwable convertFromBean(RemoteOperationFaultBean operationFaultBean) {
        Throwable cause = null;

        if (operationFaultBean.getCause() != null) {
            cause = convertFromBean(operationFaultBean.getCause());
        }

        List<StackTraceElement> stackTrace = new ArrayList<StackTraceElement>();
        for (SerializableStackTraceElement stackTraceElement : operationFaultBean.getStackTrace()) {
            StackTraceElement element = new StackTraceElement(stackTraceElement.getDeclaringClass(), stackTraceElement.getMethodName(), stackTraceElement.getFileName(), stackTraceElement.getLineNumber());
            stackTrace.add(element);
        }

        Throwable ret = getThrowableFromClassName(operationFaultBean.getClassname(), operationFaultBean.getMessage(), cause);
        ret.setStackTrace(stackTrace.toArray(new StackTraceElement[0]));
        return ret;
    }

    private static Throwable getThrowableFromClassName(String classname, String message, Throwable cause) {
        try {
            // Rebuilding works only if the class loads locally and declares a (String, Throwable)
            // constructor; any reflective failure falls through to the fallback below.
            Class<?> throwableClass = Class.forName(classname);
            Constructor<?> constructor = throwableClass.getDeclaredConstructor(String.class, Throwable.class);
            return (Throwable) constructor.newInstance(message, cause);
        } catch (ClassNotFoundException ignore) {
        } catch (NoSuchMethodException ignore) {
        } catch (SecurityException ignore) {
        } catch (InstantiationException ignore) {
        } catch (IllegalAccessException ignore) {
        } catch (IllegalArgumentException ignore) {
        } catch (InvocationTargetException ignore) {
        } catch (ClassCastException ignore) {
        }

        // The remote exception class could not be recreated locally
        return new DatabaseServiceException(cause, message, false);
    }
}
