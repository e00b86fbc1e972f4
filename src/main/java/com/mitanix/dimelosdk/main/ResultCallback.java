package com.mitanix.dimelosdk.main;

/**
 * A completion that takes two values and returns one.
 */
public interface ResultCallback<R, A, B> {
    R apply(A first, B second);
}
