/*
 * Maps a lawyer's profile in legal_aid_doctor, linked to a platform account through userid. The id
 * comes from uuid() before insert, and only id and userid have getters here.
 */
package io.v.nutz.legalAid.models;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 律师
 */
@Table("legal_aid_doctor")
public class LegalAidDoctor {

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;

    /**
     * 律师的用户（sys_user.id）
     */
    private String userid;

    /**
     * Free text; the tests search it by a fragment, such as 劳动 matching 劳动法.
     */
    private String specialty;

    private String introduce;

    private String sex;

    private String jobTitle;

    private String unitName;

    private String avatar;

    private String mobile;

    public String getId() {
        return id;
    }

    public String getUserid() {
        return userid;
    }
}
