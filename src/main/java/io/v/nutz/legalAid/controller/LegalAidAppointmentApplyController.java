/*
 * Lets a logged-in user book an open appointment slot. index only renders the booking page.
 * doApply loads the slot by id and refuses it if someone has already booked it. Otherwise it
 * records the note, the current principal's id and state 2300 (the state the code's comment calls
 * "booked"). It writes these only while the slot's appointmentUser is still null.
 */
package io.v.nutz.legalAid.controller;

import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.Result;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.service.BaseService;
import io.v.nutz.legalAid.models.LegalAidAppointmentInfo;
import io.v.nutz.web.commons.utils.ShiroUtil;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At("/platform/legalAid/appointmentApply")
@Ok("json:full")
public class LegalAidAppointmentApplyController {

    @Inject
    private Dao dao;

    @Inject
    private BaseService baseService;

    /**
     * 法律援助预约登记
     */
    @At("")
    @Ok("beetl:/platform/legalAid/appointmentApply.html")
    @RequiresPermissions("legalAid.appointmentApply")
    public void index() {
    }

    @At
    @ViReturn
    public Object doApply(String id, String appointmentUserNote) {
        // Looks the slot up by primary key. Its appointmentUser field is what the rest of the
        // method treats as "already booked" when it is non-blank.
        LegalAidAppointmentInfo appointmentInfo = dao.fetch(LegalAidAppointmentInfo.class, id);

        // 检查该时段是否已被预约
        if (StrUtil.isNotBlank(appointmentInfo.getAppointmentUser())) {
            return Result.error(2, "该时段刚刚已经被人预约过了喔！");
        }

        // 预约操作
        appointmentInfo.setAppointmentUserNote(appointmentUserNote);
        // 预约人
        appointmentInfo.setAppointmentUser((String) ShiroUtil.getPrincipalProperty("id"));
        // 状态改为【已预约】
        appointmentInfo.setStateId(2300);
        // 仍无人预约时才写入
        if (dao.update(appointmentInfo, Cnd.where("appointmentUser", "IS", null)) == 0) {
            // A zero row count means another request filled appointmentUser between the fetch and
            // this update. That request's booking is kept, and this one gets the same error code 2
            // as the early check.
            return Result.error(2, "该时段刚刚已经被人预约过了喔！");
        }
        return Result.success().addMsg("预约成功!");
    }
}
