/*
 * Holds the result of one paged query: the page asked for, its size, the total row count of the
 * whole query, and the rows of that page.
 */
package io.v.nutz.base.page;

import java.util.List;

/**
 * 分页结果：页码、每页条数、总条数与当页数据
 */
public class Pagination {

    private int pageNumber;

    private int pageSize;

    private long totalCount;

    private List<?> list;

    public Pagination(int pageNumber, int pageSize, long totalCount, List<?> list) {
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
        this.totalCount = totalCount;
        this.list = list;
    }

    public List<?> getList() {
        return list;
    }

    /**
     * The class argument only fixes T. The cast is unchecked, so a wrong element type shows up
     * only where an element is read.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getList(Class<T> klass) {
        return (List<T>) list;
    }

    public void setList(List<?> list) {
        this.list = list;
    }
}
