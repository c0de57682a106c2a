/*
 * Polls CommonUtils.getFileProcess for one file and mirrors the result on a progress view, and the
 * shown value never falls. Once it reaches 100, the view receives 101 and the file's upload record
 * is cleared. If 60 seconds pass without that, the task simply returns.
 */
package com.miraro.chatbot.core.mqtt;

import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.view.ProcessImageView;

import java.util.Random;

public class ProcessTask implements Runnable {

    private ProcessImageView uploadImage;
    /**
     * Value last shown on the view; it starts at 0.
     */
    private int progress;
    private Random random;
    private String fileName;

    public ProcessTask(ProcessImageView uploadImage,String fileName) {
        this.uploadImage = uploadImage;
        this.fileName = fileName;
        random = new Random();
    }

    public void run() {
        long begin = System.currentTimeMillis();
        int count = 0;
        while (true){
            int fileProgress = CommonUtils.getFileProcess(fileName);
            count ++;
            // A finish reported by the fourth poll is animated in steps of 15 to 24, clamped at
            // 100, for example 0→19→41→60→82→100.
            if(fileProgress == 100 && count < 5){
                while(progress < 100) {
                    progress += random.nextInt(10) + 15;
                    if(progress > 100) {
                        progress = 100;
                    }
                    uploadImage.setProgress(progress);
                    if(progress == 100) {
                        break;
                    }
                    sleep();
                }
            }else if(fileProgress > progress) {
                progress = fileProgress;
                uploadImage.setProgress(progress);
            }

            if(progress >= 100) {
                uploadImage.setProgress(101);
                CommonUtils.clearUploadFile(fileName);
                return;
            }
            sleep();
            if(System.currentTimeMillis() - begin > 60000){
                return;
            }
        }
    }

    public void sleep() {
        try {
            // An interrupt is only printed, so the task keeps polling until it finishes or times
            // out.
            Thread.sleep(100+random.nextInt(100));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
