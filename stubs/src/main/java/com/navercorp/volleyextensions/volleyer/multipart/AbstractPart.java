/*
 * Stand-in for the multipart part type of the Volleyer request builder
 * (com.navercorp.volleyextensions), which is not to be used here. A PostBuilder that holds parts
 * sends a multipart/form-data body with one section per part.
 */
package com.navercorp.volleyextensions.volleyer.multipart;

import com.navercorp.volleyextensions.volleyer.util.Assert;

import java.io.IOException;
import java.io.OutputStream;

public abstract class AbstractPart {

    private final String name;

    protected AbstractPart(String name) {
        Assert.notNull(name, "Part name");
        this.name = name;
    }

    /** The form field name. */
    public String getName() {
        return name;
    }

    /** The file name sent in Content-Disposition, or null for a plain field. */
    public abstract String getFilename();

    public abstract String getContentType();

    public abstract void writeContent(OutputStream out) throws IOException;
}
