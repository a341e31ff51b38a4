/*
 * Reads the current Shiro subject: one property of its principal, which is cast to a Map, and a
 * role check.
 */
package io.v.nutz.web.commons.utils;

import java.util.Map;

import org.apache.shiro.SecurityUtils;

public class ShiroUtil {

    /**
     * 当前登录用户（主体为用户行）的某个属性
     */
    public static Object getPrincipalProperty(String property) {
        Object principal = SecurityUtils.getSubject().getPrincipal();
        // Null when nobody is signed in; a principal that is not a Map throws ClassCastException.
        return principal == null ? null : ((Map<?, ?>) principal).get(property);
    }

    public static boolean hasRole(String role) {
        return SecurityUtils.getSubject().hasRole(role);
    }
}
