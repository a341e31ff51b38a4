/*
 * Serves the message-board page for online posts. pageData lists posts with the poster's name, a
 * replied flag and each post's replies, while the do* actions create, edit, delete and reply to
 * posts. Users without the sysadmin role are limited to their own posts when listing, editing and
 * deleting, by matching the poster column to the logged-in principal's id. doAdd and doReply fill
 * the user id and time from the session and DateUtil rather than from the request.
 */
package io.v.nutz.legalAid.controller.onlinePost;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.page.Pagination;
import io.v.nutz.base.service.BaseService;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.legalAid.models.LegalAidOnlinePosts;
import io.v.nutz.legalAid.models.LegalAidOnlinePostsReply;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.web.commons.utils.ShiroUtil;

import java.util.List;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.FieldFilter;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

/**
 * 互动留言
 */
@IocBean
@At("/platform/legalAid/onlinePost")
@Ok("json:full")
public class LegalAidOnlinePostController {
    @Inject
    private Dao dao;
    @Inject
    private BaseService baseService;

    @At("")
    @Ok("beetl:/platform/legalAid/onlinePost/post.html")
    @RequiresPermissions("legalAid.onlinepost")
    public void index() {
    }

    @At
    @ViReturn
    public Object pageData(PageForm page, Integer year, String isReply) {
        // Left joins the reply rows so that a post with no replies still appears. The grouping on
        // pop.id below collapses the join back to one row per post, and IF turns the reply count
        // into isReply: for example, 2 replies give true and none gives false.
        Sql sql = Sqls.create("SELECT\n" + "	pop.*,\n" + "	poster.username AS posterUserName,\n" + "	poster.loginname AS posterLoginName,\n" + "	IF( count( popr.id ) = 0, false, true ) AS isReply\n" + "FROM\n" + "	legal_aid_online_posts pop\n" + "LEFT JOIN sys_user poster on poster.id = pop.poster\n" + "LEFT JOIN legal_aid_online_posts_reply popr on popr.postId = pop.id\n$condition\n");
        Cnd cnd = Cnd.NEW();
        // Non-admins see only the rows they posted themselves.
        if (!ShiroUtil.hasRole("sysadmin")) {
            cnd.and("poster", "=", ShiroUtil.getPrincipalProperty("id"));
        }
        // andEX drops this filter when year is null, so posts from every year are listed.
        cnd.andEX("YEAR(pop.postingTime)", "=", year);
        cnd.groupBy("pop.id");
        // Null, or any value other than "true" or "false", adds no HAVING clause, so replied and
        // unreplied posts are returned alike.
        switch (isReply == null ? "" : isReply) {
            case "true":
                cnd.having(Cnd.where("count(popr.id)", ">", 0));
                break;
            case "false":
                cnd.having(Cnd.where("count(popr.id)", "=", 0));
                break;
        }
        sql.setCondition(cnd);
        Pagination pagination = baseService.listPageMap(page.getPageNumber(), page.getPageSize(), sql);
        List<NutMap> list = pagination.getList(NutMap.class);
        // Runs one extra query for each post on the current page and stores its replies under
        // replyList, with the replying user's name joined in.
        list.forEach(v -> {
            // 查询回复列表
            String postId = v.getString("id");
            Sql replySql = Sqls.create("SELECT\n" + "	popr.*,\n" + "	u.username AS replyUserName\n" + "FROM\n" + "	legal_aid_online_posts_reply popr\n" + "	LEFT JOIN sys_user u ON u.id = popr.replyUser\n" + "WHERE\n" + "	postId = @postId\n").setParam("postId", postId);
            replySql.setCallback(Sqls.callback.maps());
            dao.execute(replySql);
            List<NutMap> replyList = replySql.getList(NutMap.class);
            v.setv("replyList", replyList);
        });
        pagination.setList(list);
        return pagination;
    }

    @At
    @ViReturn
    public Object doAdd(LegalAidOnlinePosts posts) {
        // Poster and posting time are overwritten from the session and the clock, so any values
        // sent by the client are ignored.
        posts.setPoster((String) ShiroUtil.getPrincipalProperty("id"));
        posts.setPostingTime(DateUtil.getDateTime());
        dao.insert(posts);
        return null;
    }

    @At
    @ViReturn
    public Object doEdit(LegalAidOnlinePosts posts) {
        Cnd cnd = null;
        if (!ShiroUtil.hasRole("sysadmin")) {
            posts.setPoster((String) ShiroUtil.getPrincipalProperty("id"));
            cnd = Cnd.where("poster", "=", ShiroUtil.getPrincipalProperty("id"));
        }
        // The true flag makes the filter skip null fields, so only the properties the request
        // filled in are written. For non-admins the poster is reset to the caller and the caller's
        // id is added as a condition, while admins pass a null condition.
        dao.update(posts, FieldFilter.create(LegalAidOnlinePosts.class, true), cnd);
        return null;
    }

    @At
    @ViReturn
    public Object doDelete(String id) {
        Cnd cnd = Cnd.where("id", "=", id);
        // Non-admins can delete only posts whose poster is themselves; an id that doesn't match
        // deletes nothing.
        if (!ShiroUtil.hasRole("sysadmin")) {
            cnd.and("poster", "=", ShiroUtil.getPrincipalProperty("id"));
        }
        dao.clear(LegalAidOnlinePosts.class, cnd);
        return null;
    }

    @At
    @ViReturn
    public Object doReply(String id, String replyContent) {
        // Builds the reply from a Chain of column values converted to the entity. The id becomes
        // postId, and the reply user and time come from the session and the clock.
        Chain chain = Chain.make("replyContent", replyContent);
        chain.add("replyTime", DateUtil.getDateTime());
        chain.add("replyUser", ShiroUtil.getPrincipalProperty("id"));
        dao.insert(chain.add("postId", id).toObject(LegalAidOnlinePostsReply.class));
        return null;
    }
}
