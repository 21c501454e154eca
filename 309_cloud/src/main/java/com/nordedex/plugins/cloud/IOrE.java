/*
 * Holds either a value or an error, decided by whether error is non-null; a null value still
 * counts as a success. mapError transforms only the error side and returns this for successes.
 * toFuture turns the result into an already-failed or already-completed CompletableFuture.
 */
package com.nordedex.plugins.cloud;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import javax.annotation.Nullable;

class IOrE<Value> {

    @Nullable private final Value value;
    @Nullable private final Throwable error;

    private IOrE(Value value) {
        this.value = value;
        this.error = null;
    }

    private IOrE(Throwable error) {
        this.error = error;
        this.value = null;
    }

    final IOrE<Value> mapError(Function<Throwable, Throwable> mapper) {
        if (this.error != null) {
            return new IOrE<Value>(mapper.apply(this.error));
        } else {
            return this;
        }
    }

    final CompletableFuture<Value> toFuture() {
        if (this.error != null) {
            return CompletableFuture.failedFuture(this.error);
        } else {
            return CompletableFuture.completedFuture(this.value);
        }
    }
}
