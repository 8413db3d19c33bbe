package com.mideto.base.http.interceptor;

/**
 * json转换工具接口
 */
public abstract class JsonRequestInterceptor {

    /**
     * 对象转换为json
     *
     * @param requestObj  请求对象
     * @return json字符串
     */
    public abstract String convertJsonToObj(Object requestObj);
}
