/*
 * Backs the reply side of the message board: pageData lists posts from all users with masked
 * poster names, a reply count and each post's replies, and doReply stores a new reply under a
 * post. The listing applies no per-user filter, only optional year and replied/unreplied filters.
 * Names of posters and repliers are reduced to their first character plus two asterisks.
 */
package io.v.nutz.legalAid.controller.onlinePost;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.page.Pagination;
import io.v.nutz.base.service.BaseService;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.legalAid.models.LegalAidOnlinePostsReply;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.web.commons.utils.ShiroUtil;

import java.util.List;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

/**
 * 互动留言回复
 */
@IocBean
@At("/platform/legalAid/onlinePostReply")
@Ok("json:full")
public class LegalAidOnlinePostReplyController {
    @Inject
    private Dao dao;
    @Inject
    private BaseService baseService;

    @At("")
    @Ok("beetl:/platform/legalAid/onlinePost/reply.html")
    @RequiresPermissions("legalAid.onlinepost.reply")
    public void index() {
    }

    @At
    @ViReturn
    public Object pageData(PageForm page, Integer year, String isReply) {
        // CONCAT(LEFT(name,1),'**') masks a name, so "Wang Li" becomes "W**". Once the rows are
        // grouped by pop.id, the count over the left-joined replies gives replyCount, which is 0
        // for a post nobody answered.
        Sql sql = Sqls.create("SELECT\n" + "	pop.*,\n" + "	CONCAT(LEFT(poster.username,1),'**') AS posterUserName,\n" + "	count( popr.id ) AS replyCount\n" + "FROM\n" + "	legal_aid_online_posts pop\n" + "	LEFT JOIN sys_user poster ON poster.id = pop.poster\n" + "	LEFT JOIN legal_aid_online_posts_reply popr ON popr.postId = pop.id\n$condition\n");
        Cnd cnd = Cnd.NEW();
        // Skipped when year is null, so posts from every year are included.
        cnd.andEX("YEAR(pop.postingTime)", "=", year);
        cnd.groupBy("pop.id");
        // With "true" only posts having at least one reply remain, and with "false" only those
        // having none; any other value keeps both.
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
        // Fetches the replies of each post on this page in a separate query, with the same name
        // masking, and attaches them as replyList.
        list.forEach(v -> {
            // 查询回复列表
            String postId = v.getString("id");
            Sql replySql = Sqls.create("SELECT\n" + "	popr.*,\n" + "	CONCAT(LEFT(u.username,1),'**') AS replyUserName\n" + "FROM\n" + "	legal_aid_online_posts_reply popr\n" + "	LEFT JOIN sys_user u ON u.id = popr.replyUser\n" + "WHERE\n" + "	postId = @postId\n").setParam("postId", postId);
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
    public Object doReply(String postId, String replyContent) {
        // postId is taken from the request as it is; the reply user and time come from the session
        // and the clock.
        LegalAidOnlinePostsReply postsReply = new LegalAidOnlinePostsReply();
        postsReply.setPostId(postId);
        postsReply.setReplyTime(DateUtil.getDateTime());
        postsReply.setReplyContent(replyContent);
        postsReply.setReplyUser((String) ShiroUtil.getPrincipalProperty("id"));
        dao.insert(postsReply);
        return null;
    }
}
