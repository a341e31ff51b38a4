/*
 * Maintains lawyer records together with their role membership. doAdd inserts the lawyer row and a
 * user-role link to the fixed role id in one transaction. doDelete removes both the same way.
 * doEdit changes only non-null fields. pageData pages lawyers joined with their sys_user name and
 * login, with an optional search on one column.
 */
package io.v.nutz.legalAid.controller;

import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.Result;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.service.BaseService;
import io.v.nutz.legalAid.models.LegalAidDoctor;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.sys.models.Sys_user_role;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.trans.Trans;

@IocBean
@At("/platform/legalAid/doctorManager")
@Ok("json:full")
public class LegalAidDoctorManageController {

    /**
     * 律师角色id
     */
    private static final String LEGALAIDSPECIALIST_ROLEID = "f07aceb8e7a847339d484b1d09d57388";

    @Inject
    private Dao dao;

    @Inject
    private BaseService baseService;

    /**
     * 律师管理
     */
    @At("")
    @Ok("beetl:/platform/legalAid/doctorManager.html")
    @RequiresPermissions("legalAid.doctor.manage")
    public void index() {
    }


    @At
    @ViReturn
    public Object doAdd(LegalAidDoctor legalAidDoctor) {
        // A second lawyer record for the same userid is rejected with error code 2 before anything
        // is written.
        if (dao.count(LegalAidDoctor.class, Cnd.where("userid", "=", legalAidDoctor.getUserid())) > 0) {
            return Result.error(2, "不能重复录入！");
        }
        // Both inserts share one transaction, so if the role link fails, the lawyer row is rolled
        // back too.
        Trans.exec(() -> {
            dao.insert(legalAidDoctor);
            // 增加角色
            Sys_user_role role = new Sys_user_role();
            role.setUserId(legalAidDoctor.getUserid());
            role.setRoleId(LEGALAIDSPECIALIST_ROLEID);
            dao.insert(role);
        });
        return null;
    }

    @At
    @ViReturn
    public Object doEdit(LegalAidDoctor legalAidDoctor) {
        Trans.exec(() -> {
            // Fields left null on the submitted object keep their stored values. The role link is
            // not touched.
            dao.updateIgnoreNull(legalAidDoctor);
        });
        return null;
    }

    @At
    @ViReturn
    public Object pageData(PageForm pageForm) {
        Cnd cnd = Cnd.NEW();
        // 搜索字段名直接拼入SQL，只接受合法的列名
        if (StrUtil.isNotBlank(pageForm.getSearchName()) && pageForm.getSearchName().matches("[\\w.]+")) {
            cnd.and(Cnd.likeEX(pageForm.getSearchName(), pageForm.getSearchKeyword()));
        }
        Sql sql = Sqls.create("SELECT\n" +
                "\tpd.*,\n" +
                "\tu.username,\n" +
                "\tu.loginname\n" +
                "FROM\n" +
                "\tlegal_aid_doctor pd\n" +
                "\tleft join sys_user u on u.id = pd.userid\n" +
                "$condition\n");
        sql.setCondition(cnd);
        return baseService.listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
    }

    @At
    @ViReturn
    public Object doDelete(String id) {
        Trans.exec(() -> {
            // The role link is keyed by userid, not by the lawyer record's id, so the record is
            // read first to get it. Both deletes then commit or roll back together.
            LegalAidDoctor doctor = dao.fetch(LegalAidDoctor.class, id);
            dao.clear(Sys_user_role.class, Cnd.where("userid", "=", doctor.getUserid()).and("roleid", "=", LEGALAIDSPECIALIST_ROLEID));
            dao.clear(LegalAidDoctor.class, Cnd.where("id", "=", id));
        });
        return null;
    }

}
