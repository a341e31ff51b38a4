/*
 * Maps one appointment slot in legal_aid_appointment_info. A slot has a start and an end, each
 * kept both as text and as a millisecond timestamp. It also holds the lawyer assigned to it, the
 * booker with a note, and a state code. The id is filled from the uuid() expression before insert.
 */
package io.v.nutz.legalAid.models;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 预约时段
 */
@Table("legal_aid_appointment_info")
public class LegalAidAppointmentInfo {

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;

    /**
     * Text in yyyy-MM-dd HH:mm:ss, the form the tests send and store.
     */
    private String startTime;

    private String endTime;

    /**
     * Millisecond form of startTime; the tests filter slots by ranges of these values rather than
     * by the text.
     */
    private Long startTimeTs;

    private Long endTimeTs;

    /**
     * 律师（sys_user.id）
     */
    private String doctorUser;

    /**
     * 预约人（user.id）
     */
    private String appointmentUser;

    private String appointmentUserNote;

    /**
     * Null while a slot is free. The tests expect 2300 after a booking, and they seed 2400 as
     * another state.
     */
    private Integer stateId;

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setStartTimeTs(Long startTimeTs) {
        this.startTimeTs = startTimeTs;
    }

    public void setEndTimeTs(Long endTimeTs) {
        this.endTimeTs = endTimeTs;
    }

    public String getAppointmentUser() {
        return appointmentUser;
    }

    public void setAppointmentUser(String appointmentUser) {
        this.appointmentUser = appointmentUser;
    }

    public void setAppointmentUserNote(String appointmentUserNote) {
        this.appointmentUserNote = appointmentUserNote;
    }

    public void setStateId(Integer stateId) {
        this.stateId = stateId;
    }
}
