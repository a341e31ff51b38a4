package io.v.nutz.web.commons.shiro;

import java.util.Arrays;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.mvc.Mvcs;

/**
 * 替身（stub）：平台登录的简易替身，不是平台的登录。
 * 以 HTTP Basic 的账号密码核对 sys_user（loginname、password 为 SHA-256 十六进制），
 * 主体为该用户行；角色为其 sys_role 的 code，权限为这些角色的 permissions（逗号分隔）。
 */
public class SysUserRealm extends AuthorizingRealm {

    private Dao dao() {
        return Mvcs.ctx().getDefaultIoc().get(Dao.class, "dao");
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) {
        Record user = dao().fetch("sys_user", Cnd.where("loginname", "=", ((UsernamePasswordToken) token).getUsername()));
        return user == null ? null : new SimpleAuthenticationInfo(user, user.remove("password"), getName());
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        Sql sql = Sqls.create("SELECT r.code, r.permissions FROM sys_role r"
                + " JOIN sys_user_role ur ON ur.roleid = r.id WHERE ur.userid = @userid");
        sql.setParam("userid", ((Record) principals.getPrimaryPrincipal()).getString("id"));
        sql.setCallback(Sqls.callback.records());
        dao().execute(sql);
        SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
        for (Record role : sql.getList(Record.class)) {
            info.addRole(role.getString("code"));
            if (role.getString("permissions") != null) {
                info.addStringPermissions(Arrays.asList(role.getString("permissions").split(",")));
            }
        }
        return info;
    }
}
