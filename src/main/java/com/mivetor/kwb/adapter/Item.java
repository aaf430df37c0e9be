package com.mivetor.kwb.adapter;

/**
 * A value with a stable id, e.g. one option of a matching question.
 */
public class Item<T> {
    private long id;
    private T value;

    public Item(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
