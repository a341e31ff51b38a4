/*
 * Builds the yearly statistics for the legal aid appointment page in one call. getData runs four
 * independent queries over the appointment records and returns them together in one map. A null
 * year turns off the year filter in each query, so the figures then cover all years. Appointments
 * with stateId 2300 are the ones counted for the success number, the teacher count, the per-union
 * counts and the per-doctor counts.
 */
package io.v.nutz.legalAid.controller.statistics;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.service.BaseService;

import java.util.List;
import java.util.Map;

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
 * 统计
 */
@IocBean
@At("/platform/legalAid/statistics")
@Ok("json:full")
public class LegalAidStatisticsController {
    @Inject
    private Dao dao;
    @Inject
    private BaseService baseService;

    @At("")
    @Ok("beetl:/platform/legalAid/statistics/apply.html")
    @RequiresPermissions("legalAid.statistics")
    public void index() {
    }

    @At
    @ViReturn
    public Object getData(Integer year) {
        // 总预约场次 成功场次
        Sql sql = Sqls.create("SELECT\n" + "	count( 1 ) AS total,\n" + "	count( CASE stateId WHEN 2300 THEN 1 END ) AS successNum\n" + "FROM\n" + "	legal_aid_appointment_info\n" + "$condition\n");
        // count(CASE ... END) counts only rows where the CASE is non-null. So with 10
        // appointments, 3 of which have stateId 2300, total is 10 and successNum is 3.
        sql.setCondition(Cnd.NEW().andEX("YEAR(startTime)", "=", year));
        sql.setCallback(Sqls.callback.map());
        dao.execute(sql);
        NutMap numberSessionMap = (NutMap) sql.getResult();

        // 服务老师总数
        Sql serviceTeacherSql = Sqls.create("SELECT\n" + "	COUNT(DISTINCT ( pai.appointmentUser ))\n" + "FROM\n" + "	legal_aid_appointment_info pai\n$condition\n");
        // DISTINCT counts each appointing user once, however many successful appointments they
        // had.
        serviceTeacherSql.setCondition(Cnd.where("pai.stateId", "=", 2300).andEX("YEAR(pai.startTime)", "=", year));
        serviceTeacherSql.setCallback(Sqls.callback.longValue());
        dao.execute(serviceTeacherSql);
        long serviceTeacherCount = (Long) serviceTeacherSql.getResult();

        // 各院老师基数
        Sql unionSql = Sqls.create("SELECT\n" + "	gh.id,\n" + "	gh.unionname AS unionName,\n" + "	gh.unioncode AS unionCode,\n" + "	count( pai.appointmentUser ) AS userNum\n" + "FROM\n" + "	sys_union gh\n" + "	LEFT JOIN `user` u ON u.unionid = gh.id\n" + "	LEFT JOIN legal_aid_appointment_info pai ON pai.appointmentUser = u.id\n" + "	AND pai.stateId = 2300 AND (@year IS NULL OR YEAR(pai.startTime) = @year)\n$condition\n");
        // The state and year tests sit in the join's ON clause rather than in a WHERE, so a union
        // with no matching appointments still appears, with userNum 0. The @year IS NULL test lets
        // a null year match every year.
        unionSql.setParam("year", year).setCondition(Cnd.NEW().groupBy("gh.id").asc("gh.unioncode"));
        List unionList = baseService.listMap(unionSql);
        // 各老师服务量排名
        Sql doctorSql = Sqls.create("SELECT\n" + "	u.username AS doctorUserName,\n" + "	pd.sex,\n" + "	pd.jobTitle,\n" + "	count( pai.doctorUser ) AS serviceNum\n" + "FROM\n" + "	legal_aid_doctor pd\n" + "	LEFT JOIN sys_user u ON u.id = pd.userid\n" + "	LEFT JOIN legal_aid_appointment_info pai ON pai.doctorUser = pd.userid \n" + "	AND pai.stateId = 2300 AND (@year IS NULL OR YEAR(pai.startTime) = @year)\n$condition\n");
        // Doctors are grouped by user id and sorted with the highest serviceNum first; doctors
        // with no successful appointment stay in the list with 0.
        doctorSql.setParam("year", year).setCondition(Cnd.NEW().groupBy("pd.userid").desc("serviceNum"));
        List doctorList = baseService.listMap(doctorSql);
        // Map.of rejects null values. The two aggregate queries without GROUP BY each yield one
        // row, so their results are present.
        return Map.of("numberSessionMap", numberSessionMap, "unionList", unionList, "doctorList", doctorList, "serviceTeacherCount", serviceTeacherCount);
    }
}
