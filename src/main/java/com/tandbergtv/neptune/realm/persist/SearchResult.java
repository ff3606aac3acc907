package com.tandbergtv.neptune.realm.persist;

import java.io.Serializable;
import java.util.List;

/**
 * The rows of one page and the number of rows of the whole search.
 */
public class SearchResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<?> results;

    private final long totalCount;

    public SearchResult(List<?> results, long totalCount) {
        this.results = results;
        this.totalCount = totalCount;
    }

    public List<?> getResults() {
        return results;
    }

    public long getTotalCount() {
        return totalCount;
    }
}
