package com.quavatro.cyvozo.base.utils.guava;

/**
 * Wrappers around a Supplier.
 */
public final class Suppliers {
    private Suppliers() {
    }

    /**
     * The delegate runs once, on the first get(); later calls answer the same value.
     */
    public static <T> Supplier<T> memoize(final Supplier<T> delegate) {
        return new Supplier<T>() {
            private volatile boolean initialized;
            private T value;

            @Override
            public T get() {
                if (!initialized) {
                    synchronized (this) {
                        if (!initialized) {
                            value = delegate.get();
                            initialized = true;
                        }
                    }
                }
                return value;
            }
        };
    }

    /**
     * Calls the delegate's get() under a lock held by the returned supplier.
     */
    public static <T> Supplier<T> synchronizedSupplier(final Supplier<T> delegate) {
        return new Supplier<T>() {
            @Override
            public synchronized T get() {
                return delegate.get();
            }
        };
    }
}
