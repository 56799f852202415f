package com.quavatro.cyvozo.base.utils.guava;

/**
 * Supplies one value of type T on each call.
 */
public interface Supplier<T> {
    T get();
}
