/*
 * Stand-in for the file part of the Volleyer request builder (com.navercorp.volleyextensions),
 * which is not to be used here: one file sent as a multipart/form-data section, for the uploads.
 */
package com.navercorp.volleyextensions.volleyer.multipart;

import com.navercorp.volleyextensions.volleyer.util.Assert;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

public class FilePart extends AbstractPart {

    private final File file;

    public FilePart(String name, File file) {
        super(name);
        Assert.notNull(file, "File");
        this.file = file;
    }

    @Override
    public String getFilename() {
        return file.getName();
    }

    /** Guessed from the file name; application/octet-stream when unknown. */
    @Override
    public String getContentType() {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public void writeContent(OutputStream out) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
    }
}
