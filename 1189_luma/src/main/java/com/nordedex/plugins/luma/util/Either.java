package com.nordedex.plugins.luma.util;

import java.util.Comparator;
import java.util.Optional;
import java.util.function.Function;

/**
 * Represents a value of one of two possible types (a disjoint union). An {@code Either<A, B>} is either a left or a
 * right. Conventionally, a left represents a failure or error, and a right represents a success.
 *
 * @param <A> type of the left value
 * @param <B> type of the right value
 */
public sealed interface Either<A, B> permits Failure, Success {

    // constructors
    static <A, B> Failure<A, B> failure(final A value) {
        return new Failure<>(value);
    }

    static <A, B> Success<A, B> success(final B value) {
        return new Success<>(value);
    }

    // utilities
    default <C> Either<A, C> map(final Function<B, C> f) {
        // The switch needs no default because the interface is sealed to Failure and Success.
        return switch (this) {
            case Failure<A, B> left -> new Failure<>(left.error());
            case Success<A, B> right -> new Success<>(f.apply(right.result()));
        };
    }

    /**
     * A failure short-circuits: f is never called, and the error is rebuilt under the new right
     * type C.
     */
    default <C> Either<A, C> flatMap(final Function<B, Either<A, C>> f) {
        return switch (this) {
            case Failure<A, B> left -> new Failure<>(left.error());
            case Success<A, B> right -> f.apply(right.result());
        };
    }

    default Optional<B> toOptional() {
        // Optional.of throws on a null result, so a success holding null cannot become an
        // Optional.
        return (this instanceof Success<A, B>(B result)) ? Optional.of(result) : Optional.empty();
    }

    default B orElseThrow() {
        return switch (this) {
            case Success<A, B> success -> success.result();
            // The error is shown through string concatenation, so a null error prints as "null".
            case Failure<A, B> failure -> throw new IllegalStateException("Expected a success Either but was a failure: " + failure.error());
        };
    }

    static <A, B> Comparator<Either<A, B>> comparator(final Comparator<B> successComparator) {
        return (Either<A, B> first, Either<A, B> second) -> {
            // Successes sort after failures, so in ascending order every failure comes first; two
            // failures compare equal, whatever their errors.
            if (first instanceof Success<A, B>(B result) && second instanceof Success<A, B>(B result2)) {
                return successComparator.compare(result, result2);
            } else if (first instanceof Success) {
                return 1;
            } else if (second instanceof Success) {
                return -1;
            } else {
                return 0;
            }
        };
    }
}
