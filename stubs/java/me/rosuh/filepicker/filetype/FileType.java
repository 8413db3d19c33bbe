// Stand-in for AndroidFilePicker's file type (the library is not served): which files a type accepts,
// its label and its icon.
package me.rosuh.filepicker.filetype;

public interface FileType {
    String getFileType();

    int getFileIconResId();

    boolean verify(String fileName);
}
