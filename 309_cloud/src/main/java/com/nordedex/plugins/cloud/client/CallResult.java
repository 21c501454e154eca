/*
 * Carries either a successful value or a ClientException from a cloud call, so callers can chain
 * transformations that skip themselves once an error is held. The map variants run the mapper only
 * when a value is present and otherwise pass the error along, and getOrThrow unwraps the result at
 * the end.
 */
package com.nordedex.plugins.cloud.client;

import com.nordedex.plugins.cloud.CloudExceptionHandler;
import com.nordedex.plugins.cloud.CloudThreadUtilities;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;

import java.util.function.Function;

public class CallResult<I> {
    private I value;
    private ClientException error;

    public CallResult(I value) {
        this.value = value;
    }

    public CallResult(ClientException error) {
        this.error = error;
    }

    public boolean hasError() {
        return error != null;
    }

    public boolean hasValue() {
        return value != null;
    }

    public I getValue() {
        return value;
    }

    public ClientException getError() {
        return error;
    }

    /**
     * Errors that CloudExceptionHandler selects are also reported to the shared uncaught-exception
     * handler before being thrown, so the caller still receives the exception.
     */
    public I getOrThrow() throws ClientException {
        if (error != null) {
            if (CloudExceptionHandler.shouldPropagate(error)) {
                CloudThreadUtilities.uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), error);
            }
            throw error;
        } else {
            return value;
        }
    }

    public <J> CallResult<J> flatMap(Function<I, CallResult<J>> mapper) {
        if (value != null) {
            return mapper.apply(value);
        } else {
            return errorResult();
        }
    }

    public <J> CallResult<J> map(Function<I, J> mapper) {
        if (value != null) {
            return new CallResult<>(mapper.apply(value));
        } else {
            return errorResult();
        }
    }

    /**
     * Like map, but a ClientException thrown by the mapper becomes an error result instead of
     * escaping.
     */
    public <J> CallResult<J> mapChecked(LazyStream.ClientFunction<I, J> mapper) {
        if (value != null) {
            try {
                return new CallResult<>(mapper.apply(value));
            } catch (ClientException e) {
                return new CallResult<>(e);
            }
        } else {
            return errorResult();
        }
    }

    /**
     * Copies only the error. map and flatMap call it when the value is null, so a result holding
     * neither a value nor an error stays that way.
     */
    public <J> CallResult<J> errorResult() {
        return new CallResult<>(error);
    }
}
