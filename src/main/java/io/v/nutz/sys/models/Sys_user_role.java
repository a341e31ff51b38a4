/*
 * Maps one link between a user id and a role id in sys_user_role; it declares no @Name or @Id
 * field, so no key is generated.
 */
package io.v.nutz.sys.models;

import org.nutz.dao.entity.annotation.Table;

/**
 * 用户角色关联
 */
@Table("sys_user_role")
public class Sys_user_role {

    private String userId;

    private String roleId;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }
}
