/*
 * Implements the file picker library's FileType. It accepts a path only when its extension is in a
 * fixed list, and it shows a generic icon with the label Text.
 */
package com.alvoria.phone.model;

import com.alvoria.phone.R;

import me.rosuh.filepicker.filetype.FileType;

public class OAFileType implements FileType {

    @Override
    public boolean verify(String realPath) {
        // A path with no dot is rejected; a null path throws NullPointerException here. The match
        // is case-sensitive, so a.PDF fails while a.pdf passes, and a path ending in a dot gives
        // an empty suffix and fails.
        if (!realPath.contains(".")) return false;
        String suffix = realPath.substring(realPath.lastIndexOf(".") + 1);
        switch (suffix) {
            case "doc":
            case "docx":
            case "ppt":
            case "pptx":
            case "zip":
            case "rar":
            case "7z":
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
            case "bmp":
            case "pdf":
                return true;
            default:
                return false;
        }
    }

    @Override
    public int getFileIconResId() {
        return R.drawable.ic_unknown_file_picker;
    }

    @Override
    public String getFileType() {
        return "Text";
    }
}
