/*
 * Carries paging and search input; page 1 and 10 rows apply when a request gives none. searchName
 * names the column to search, e.g. pd.specialty, and searchKeyword gives the text.
 */
package io.v.nutz.modules.models;

/**
 * 分页与搜索参数
 */
public class PageForm {

    private int pageNumber = 1;

    private int pageSize = 10;

    private String searchName;

    private String searchKeyword;

    public int getPageNumber() {
        return pageNumber;
    }

    public int getPageSize() {
        return pageSize;
    }

    public String getSearchName() {
        return searchName;
    }

    public String getSearchKeyword() {
        return searchKeyword;
    }
}
