package com.tandbergtv.neptune.realm.persist;

import java.io.Serializable;

/**
 * One page of a search: the index of its first row and the number of rows.
 */
public class SearchMetadata implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int firstRow;

    private final int pageSize;

    public SearchMetadata(int firstRow, int pageSize) {
        this.firstRow = firstRow;
        this.pageSize = pageSize;
    }

    public int getFirstRow() {
        return firstRow;
    }

    public int getPageSize() {
        return pageSize;
    }
}
