package com.ixbevo.universalreader.bean;

/**
 * A spinner entry: the label shown and the value behind it.
 */
public class SpinnerData<T> {
    private String label;
    private T data;

    public SpinnerData(String label, T data) {
        this.label = label;
        this.data = data;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return label;
    }
}
