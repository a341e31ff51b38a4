/*
 * Wraps what each method marked with @ViReturn returns. The interceptor first runs the method,
 * then checks its return. Any return that is not a Result, null included, is replaced by
 * Result.success() carrying it as data.
 */
package io.v.nutz.annontation;

import cn.wizzer.framework.base.Result;

import java.lang.reflect.Method;
import java.util.List;

import org.nutz.aop.MethodInterceptor;
import org.nutz.ioc.Ioc;
import org.nutz.ioc.aop.SimpleAopMaker;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 为标注 @ViReturn 的方法织入返回值包装
 */
@IocBean(name = "$aop_vireturn")
public class ViReturnAopMaker extends SimpleAopMaker<ViReturn> {

    @Override
    public List<? extends MethodInterceptor> makeIt(ViReturn viReturn, Method method, Ioc ioc) {
        return List.of(chain -> {
            // The method has to run first, because getReturn is only set once the chain has
            // finished.
            chain.doChain();
            Object re = chain.getReturn();
            if (!(re instanceof Result)) {
                chain.setReturnValue(Result.success().addData(re));
            }
        });
    }
}
