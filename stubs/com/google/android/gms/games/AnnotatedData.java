// Stand-in for Play Games (not served): a result and whether it came from a stale cache, which
// this in-memory stand-in never has.
package com.google.android.gms.games;

public class AnnotatedData<T> {
    private final T data;

    AnnotatedData(T data) {
        this.data = data;
    }

    public T get() {
        return data;
    }

    public boolean isStale() {
        return false;
    }
}
