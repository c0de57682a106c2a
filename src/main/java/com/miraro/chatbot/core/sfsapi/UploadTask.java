/*
 * Passes the given file to CommonUtils.uploadFile, so the upload runs on whichever thread executes
 * this task.
 */
package com.miraro.chatbot.core.sfsapi;

import android.content.Context;

import com.miraro.chatbot.utils.CommonUtils;

import java.io.File;

public class UploadTask implements Runnable {

    private File uploadFile;
    private Context context;

    public UploadTask(Context context, File uploadFile) {
        this.uploadFile = uploadFile;
        this.context = context;
    }

    @Override
    public void run() {
        CommonUtils.uploadFile(uploadFile);
    }

}
