/*
 * Looks up a fixed message for a numeric error code, returning the caller's default for any code
 * not in the table.
 */
package com.mideto.base.http.model;

import java.util.HashMap;
import java.util.Map;

public class ErrorMsg {
    /**
     * Holds one entry, for -10006; any other code, null included, misses.
     */
    private static final Map<Integer,String> errorMap=new HashMap<Integer,String>(){{
        put(-10006,"服务器连接失败");
    }};
    public static String getErrorDesc(Integer code,String defaultDesc){
        String errorDesc=errorMap.get(code);
        return errorDesc==null?defaultDesc:errorDesc;
    }
}
