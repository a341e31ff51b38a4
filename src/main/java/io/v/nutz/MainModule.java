package io.v.nutz;

import org.beetl.ext.nutz.BeetlViewMaker;
import org.nutz.mvc.annotation.IocBy;
import org.nutz.mvc.annotation.Modules;
import org.nutz.mvc.annotation.Views;
import org.nutz.mvc.ioc.provider.ComboIocProvider;

/**
 * 主模块：扫描 io.v.nutz 下的控制器，Ioc 由注解与数据库配置组成，视图用 Beetl。
 * 默认动作链中的 NutShiroProcessor 校验 @RequiresPermissions
 */
@Modules(scanPackage = true)
@IocBy(type = ComboIocProvider.class, args = {"*js", "ioc/", "*anno", "io.v.nutz"})
@Views(BeetlViewMaker.class)
public class MainModule {
}
