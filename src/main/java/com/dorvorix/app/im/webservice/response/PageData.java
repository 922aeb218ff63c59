package com.dorvorix.app.im.webservice.response;

/**
 * One page of a paged answer.
 */
public class PageData<T> {

    private T records;

    public T getRecords() {
        return records;
    }
}
