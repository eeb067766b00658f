/*
 * Opens one UTF-8 log file in the external storage root the first time writer() is called, and
 * returns that same writer on every later call. All output from one instance therefore goes to a
 * single file, named when the writer is first requested.
 */
package com.meltelio.android.common.utils;

import android.os.Environment;

import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Writer;
import java.util.Date;

public class BufferedLog {

    protected final String filenamePrefix;
    protected Optional<File> file = Optional.absent();
    protected Optional<Writer> writer = Optional.absent();

    public BufferedLog(String filenamePrefix) {
        this.filenamePrefix = filenamePrefix;
    }

    public Writer writer() throws FileNotFoundException {
        if (!this.writer.isPresent()) {
            initWriterAndFile();
        }

        return this.writer.get();
    }

    private void initWriterAndFile() throws FileNotFoundException {
        this.file = Optional.of(new File(Environment.getExternalStorageDirectory(),
                this.filenamePrefix + "." + new Date().getTime() + ".log"));
        this.writer = Optional.of(Files.newWriter(this.file.get(), Charsets.UTF_8));
    }
}
