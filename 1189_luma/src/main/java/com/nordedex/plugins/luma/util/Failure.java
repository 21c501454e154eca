/*
 * Left Either variant holding an error, which map and flatMap carry through unchanged.
 */
package com.nordedex.plugins.luma.util;

public record Failure<A, B>(A error) implements Either<A, B> {}
