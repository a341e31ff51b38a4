/*
 * Admin-side management of appointment slots and the lawyers assigned to them. doAdd stores each
 * slot with numeric startTimeTs and endTimeTs computed from its start and end times.
 * getAppointmentInfo and selectQueryDoctorUser filter on those numbers, so both depend on them
 * being filled. doSetDoctor assigns a lawyer to a slot, and doDelete removes a slot.
 */
package io.v.nutz.legalAid.controller;

import cn.hutool.core.util.StrUtil;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.page.Pagination;
import io.v.nutz.base.service.BaseService;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.legalAid.models.LegalAidAppointmentInfo;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At("/platform/legalAid/appointmentSet")
@Ok("json:full")
public class LegalAidAppointmentSetController {

    @Inject
    private Dao dao;

    @Inject
    private BaseService baseService;

    /**
     * 预约时段设置
     */
    @At("")
    @Ok("beetl:/platform/legalAid/appointmentSet.html")
    @RequiresPermissions("legalAid.appointmentSet")
    public void index() {
    }

    @At
    @ViReturn
    public Object getAppointmentInfo(Long startTimeTs, Long endTimeTs) {
        // 查询时间段
        Cnd cnd = Cnd.NEW();
        // A slot matches only if it lies wholly inside the window. A slot that starts before
        // startTimeTs or ends after endTimeTs is excluded.
        cnd.and("startTimeTs", ">=", startTimeTs);
        cnd.and("endTimeTs", "<=", endTimeTs);
        Sql sql = Sqls.create("SELECT\n" +
                "\tpai.*,\n" +
                "\tau.username AS appointmentUserName,\n" +
                "\tau.loginname AS appointmentLoginName,\n" +
                "\tau.unitname AS appointmentUnitName,\n" +
                "\tau.mobile AS appointmentMobile,\n" +
                "\tau.sex AS appointmentSex,\n" +
                "\tpd.specialty AS doctorSpecialty,\n" +
                "\tpd.introduce AS doctorIntroduce,\n" +
                "\tpd.sex AS doctorSex,\n" +
                "\tpd.jobTitle AS doctorJobTitle,\n" +
                "\tpd.unitName AS doctorUnitName,\n" +
                "\tpd.avatar AS doctorAvatar,\n" +
                "\tpd.mobile AS doctorMobile,\n" +
                "\tdoctor.username AS doctorUserName,\n" +
                "\tstate.stateName,\n" +
                "\tstate.stateColor\n" +
                "FROM\n" +
                "\t`legal_aid_appointment_info` pai\n" +
                "\tLEFT JOIN `user` au ON au.id = pai.appointmentUser\n" +
                "\tLEFT JOIN legal_aid_doctor pd ON pd.userid = pai.doctorUser\n" +
                "\tLEFT JOIN sys_user doctor ON doctor.id = pai.doctorUser\n" +
                "\tLEFT JOIN audit_state state ON state.stateId = pai.stateId\n" +
                "$condition\n");
        sql.setCondition(cnd);
        // Returns every matching row as a map, without paging, using the same joined columns as
        // the booking list.
        return baseService.listMap(sql);
    }

    /**
     * 根据开始、结束时间计算时间戳后保存
     */
    @At
    @ViReturn
    public Object doAdd(LegalAidAppointmentInfo appointmentInfo) {
        // Any timestamps sent by the client are overwritten with values computed by
        // DateUtil.formatDate from startTime and endTime. The window queries compare these
        // numbers.
        long startTimeTs = DateUtil.formatDate(appointmentInfo.getStartTime());
        long endTimeTs = DateUtil.formatDate(appointmentInfo.getEndTime());
        appointmentInfo.setStartTimeTs(startTimeTs);
        appointmentInfo.setEndTimeTs(endTimeTs);
        dao.insert(appointmentInfo);
        return null;
    }

    @At
    @ViReturn
    public Object doDelete(String id) {
        // The slot is deleted whatever its booking or lawyer state.
        dao.clear(LegalAidAppointmentInfo.class, Cnd.where("id", "=", id));
        return null;
    }

    /**
     * Offers lawyers who have no slot lying wholly inside the given window, optionally filtered by
     * a name fragment. In the subquery, "doctorUser IS NOT NULL" matters: under SQL rules, a
     * single NULL in a NOT IN list makes the test never true, which would leave no lawyers at all.
     */
    @At
    @ViReturn
    public Object selectQueryDoctorUser(String keyWord, long startTimeTs, long endTimeTs) {
        // 查询该时间段内未被预约设置的律师
        Sql doctorSql = Sqls.create("SELECT\n" +
                "\tpd.userid AS id,\n" +
                "\tu.username AS doctorUserName\n" +
                "FROM\n" +
                "\tlegal_aid_doctor pd\n" +
                "\tLEFT JOIN sys_user u ON u.id = pd.userid\n" +
                "WHERE\n" +
                "\tpd.userid NOT IN\n" +
                "\t(\n" +
                "\t    SELECT doctorUser FROM legal_aid_appointment_info\n" +
                "\t    WHERE startTimeTs >= @startTimeTs AND endTimeTs <= @endTimeTs\n" +
                "\t    AND doctorUser IS NOT NULL\n" +
                "\t )\n" +
                "\tAND (@keyWord IS NULL OR u.username LIKE @keyWord)\n");
        // A blank keyword becomes null, which makes "@keyWord IS NULL" true and turns off the name
        // filter. Otherwise the keyword is wrapped for a contains match, for example "Li" becomes
        // "%Li%".
        doctorSql.setParam("keyWord", StrUtil.isBlank(keyWord) ? null : "%" + keyWord + "%");
        doctorSql.setParam("startTimeTs", startTimeTs);
        doctorSql.setParam("endTimeTs", endTimeTs);
        // Only the first 10 matches are returned, as a bare list with no page totals.
        Pagination pagination = baseService.listPageMap(1, 10, doctorSql);
        return pagination.getList();
    }

    @At
    @ViReturn
    public Object doSetDoctor(String id, String doctorUser) {
        Chain chain = Chain.make("doctorUser", doctorUser);
        // The slot is fetched only to learn whether it is already booked.
        LegalAidAppointmentInfo appointmentInfo = dao.fetch(LegalAidAppointmentInfo.class, Cnd.where("id", "=", id));
        // A slot that is already booked also gets stateId 2300, the value doApply sets when
        // booking. An unbooked slot only gets its lawyer and keeps its state.
        if (StrUtil.isNotBlank(appointmentInfo.getAppointmentUser())) {
            chain.add("stateId", 2300);
        }
        dao.update(LegalAidAppointmentInfo.class, chain, Cnd.where("id", "=", id));
        return null;
    }
}
