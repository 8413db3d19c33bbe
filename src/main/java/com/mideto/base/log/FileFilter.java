/*
 * Accepts names whose suffix, taken from the last dot onward, equals the rule exactly.
 */
package com.mideto.base.log;

import java.io.File;
import java.io.FilenameFilter;

public class FileFilter implements FilenameFilter {
    private String fileNameRule;

    public FileFilter(String fileNameRule) {
        this.fileNameRule = fileNameRule;
    }

    /**
     * With rule .log, a.log passes, while .log and a.log.bak fail.
     */
    public boolean accept(File dir, String name) {
        //先判断文件名中是否含有点号（且不在开头）
        if (name.lastIndexOf('.') > 0) {
            //取最后一个点号及其后面的字符串作为后缀，与规则比较来筛选文件格式
            return name.substring(name.lastIndexOf('.')).equals(fileNameRule);
        }
        return false;
    }
}
