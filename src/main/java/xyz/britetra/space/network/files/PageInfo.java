package xyz.britetra.space.network.files;

import java.io.Serializable;

import xyz.britetra.space.interfaces.BritetraKeep;

/**
 * Paging of a listing: the page answered, its size and the total number of pages.
 */
public class PageInfo implements Serializable, BritetraKeep {
    private Integer page;
    private Integer pageSize;
    private Integer total;

    public Integer getPage() {
        return page;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public Integer getTotal() {
        return total;
    }
}
