package com.dorvorix.app.im.file;

import com.dorvorix.app.im.R;

import java.util.Locale;

/**
 * File-type icons of the file message rows, chosen by the file name's extension.
 */
public class FileIcons {

    public static int smallIcon(String fileName) {
        String ext = "";
        if (fileName != null && fileName.lastIndexOf('.') >= 0) {
            ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        }
        switch (ext) {
            case "pdf":
                return R.drawable.file_ic_pdf;
            case "doc":
            case "docx":
                return R.drawable.file_ic_word;
            case "xls":
            case "xlsx":
                return R.drawable.file_ic_excel;
            case "ppt":
            case "pptx":
                return R.drawable.file_ic_ppt;
            case "txt":
                return R.drawable.file_ic_txt;
            case "zip":
            case "rar":
            case "7z":
                return R.drawable.file_ic_zip;
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
            case "bmp":
                return R.drawable.file_ic_image;
            case "mp4":
            case "3gp":
            case "avi":
            case "mov":
                return R.drawable.file_ic_video;
            case "mp3":
            case "aac":
            case "wav":
            case "amr":
                return R.drawable.file_ic_audio;
            default:
                return R.drawable.file_ic_unknown;
        }
    }
}
