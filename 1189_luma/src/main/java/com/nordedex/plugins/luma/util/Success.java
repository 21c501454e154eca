/*
 * Right Either variant holding a result, the only value map, flatMap and toOptional use.
 */
package com.nordedex.plugins.luma.util;

public record Success<A, B>(B result) implements Either<A, B> {}
