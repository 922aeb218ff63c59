// Stand-in for NetEase NIM SDK's FileAttachment: a file (local path and/or download url) sent with a message.
package com.netease.nimlib.sdk.msg.attachment;

import android.content.Context;
import android.text.TextUtils;

import com.netease.nimlib.sdk.NIMClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileAttachment implements MsgAttachment {
    private String path;
    private String url;
    private long size;
    private String displayName;
    private String extension;
    private String md5;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    /** Where a download of this attachment is stored: the app's cache dir, named by md5 (or url hash). */
    public String getPathForSave() {
        Context context = NIMClient.getContext();
        File base = context != null ? context.getCacheDir() : new File(System.getProperty("java.io.tmpdir"));
        String name = !TextUtils.isEmpty(md5) ? md5 : hex(url != null ? url : String.valueOf(displayName));
        if (!TextUtils.isEmpty(extension)) {
            name += "." + extension;
        }
        return new File(new File(base, "nim/file"), name).getAbsolutePath();
    }

    @Override
    public String toJson(boolean send) {
        JSONObject json = new JSONObject();
        try {
            if (!send) {
                json.put("path", path);
            }
            json.put("url", url);
            json.put("size", size);
            json.put("name", displayName);
            json.put("ext", extension);
            json.put("md5", md5);
            putFields(json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    /** Subclasses add their own JSON fields here. */
    void putFields(JSONObject json) throws JSONException {
    }

    private static String hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
