package cn.wizzer.framework.base;

/**
 * 替身（stub）：平台的 Result 不在任何可用的仓库中，这里只按调用方写出用到的成员。
 * code 为 0 表示成功；msg 为提示；data 为返回数据。
 */
public class Result {

    private int code;

    private String msg;

    private Object data;

    public static Result success() {
        Result result = new Result();
        result.msg = "操作成功";
        return result;
    }

    public static Result error(int code, String msg) {
        Result result = new Result();
        result.code = code;
        result.msg = msg;
        return result;
    }

    public Result addMsg(String msg) {
        this.msg = msg;
        return this;
    }

    public Result addData(Object data) {
        this.data = data;
        return this;
    }
}
