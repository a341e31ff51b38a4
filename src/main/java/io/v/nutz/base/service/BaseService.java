/*
 * Runs Nutz Sql statements through the injected Dao and returns each row as a NutMap. listPageMap
 * first counts the whole statement, then attaches a pager and reuses listMap to fetch just the
 * requested page.
 */
package io.v.nutz.base.service;

import io.v.nutz.base.page.Pagination;

import java.util.List;

import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.Daos;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;

@IocBean
public class BaseService {

    @Inject
    private Dao dao;

    /**
     * 执行查询，每行为一个 Map
     */
    public List<NutMap> listMap(Sql sql) {
        // The maps callback has to be set before execute, since getList reads what that callback
        // collected.
        sql.setCallback(Sqls.callback.maps());
        dao.execute(sql);
        return sql.getList(NutMap.class);
    }

    /**
     * 分页查询：当页的行（Map）与整条语句的总行数
     */
    public Pagination listPageMap(int pageNumber, int pageSize, Sql sql) {
        // The count runs before a pager is attached, so totalCount covers every row of the query,
        // not just one page.
        long totalCount = Daos.queryCount(dao, sql);
        sql.setPager(dao.createPager(pageNumber, pageSize));
        return new Pagination(pageNumber, pageSize, totalCount, listMap(sql));
    }
}
