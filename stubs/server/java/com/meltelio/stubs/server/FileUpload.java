// Stand-in for the app's back end, written for this project: one uploaded file (log or zipped
// databases) as the stand-in stores it.
package com.meltelio.stubs.server;

import java.nio.charset.Charset;

/**
 * The body of an android/v3/upload_log or upload_db request, with its pid, content type and, for
 * databases, the package whose databases it holds.
 */
public final class FileUpload {
    public final String pid;
    public final String packageName;
    public final String contentType;
    private final byte[] content;

    FileUpload(String pid, String packageName, String contentType, byte[] content) {
        this.pid = pid;
        this.packageName = packageName;
        this.contentType = contentType;
        this.content = content.clone();
    }

    public byte[] getContent() {
        return content.clone();
    }

    public String getText() {
        return new String(content, Charset.forName("UTF-8"));
    }

    @Override
    public String toString() {
        return "FileUpload{pid=" + pid + ", package=" + packageName + ", type=" + contentType
                + ", " + content.length + " bytes}";
    }
}
