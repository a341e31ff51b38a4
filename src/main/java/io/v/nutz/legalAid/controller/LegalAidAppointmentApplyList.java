/*
 * Lists booked appointment slots and lets bookings be cancelled. pageData joins each slot with the
 * booking user, the lawyer profile, the lawyer's account and the state's name and color, then
 * returns one page. doCancel returns a slot to unbooked by nulling its booking fields. Both
 * methods limit non-sysadmin callers to rows whose appointmentUser equals the current principal's
 * id.
 */
package io.v.nutz.legalAid.controller;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.service.BaseService;
import io.v.nutz.legalAid.models.LegalAidAppointmentInfo;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.web.commons.utils.ShiroUtil;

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
@At("/platform/legalAid/appointment/applyList")
@Ok("json:full")
public class LegalAidAppointmentApplyList {

    @Inject
    private Dao dao;

    @Inject
    private BaseService baseService;

    /**
     * 预约记录列表
     */
    @At("")
    @Ok("beetl:/platform/legalAid/applyList.html")
    @RequiresPermissions("legalAid.appointment.applyList")
    public void index() {
    }

    @At
    @ViReturn
    public Object pageData(PageForm pageForm, Integer year, Integer stateId) {
        // The $condition placeholder is filled by the Cnd passed to setCondition, so the WHERE and
        // ORDER BY come from cnd. The LEFT JOINs keep slots that have no lawyer or state row, with
        // those joined columns null.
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
        Cnd cnd = Cnd.NEW();
        // Only slots that someone has booked are listed. Cancelled slots, whose appointmentUser
        // doCancel sets back to null, drop out of this list.
        cnd.and("pai.appointmentUser", "IS NOT", null);
        if (!ShiroUtil.hasRole("sysadmin")) {
            // Non-sysadmin users see only their own bookings.
            cnd.and("pai.appointmentUser", "=", ShiroUtil.getPrincipalProperty("id"));
        }
        // andEX leaves out a clause whose value is null, so omitting year or stateId removes that
        // filter rather than matching null.
        cnd.andEX("YEAR(pai.startTime)", "=", year);
        cnd.andEX("pai.stateId", "=", stateId);
        // Newest slots come first.
        cnd.desc("pai.startTime");
        sql.setCondition(cnd);
        return baseService.listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
    }

    @At
    @ViReturn
    public Object doCancel(String id) {
        // 将预约信息清除
        Chain cancelChain = Chain.make("appointmentUser", null);
        cancelChain.add("appointmentUserNote", null);
        // Cancelling leaves the slot with no state at all, rather than some "open" state value.
        cancelChain.add("stateId", null);
        // For non-sysadmin users the ownership check is part of the WHERE clause. A slot booked by
        // someone else, or an unknown id, therefore updates zero rows, and the method still
        // returns null.
        Cnd cnd = Cnd.where("id", "=", id);
        if (!ShiroUtil.hasRole("sysadmin")) {
            cnd.and("appointmentUser", "=", ShiroUtil.getPrincipalProperty("id"));
        }
        dao.update(LegalAidAppointmentInfo.class, cancelChain, cnd);
        return null;
    }

}
