package com.miraro.chatbot.net.command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pictures inside agent messages: an http(s) URL ending in a picture file extension.
 */
public class VipChatResponse {
    private static final String IMAGE = "https?://\\S+?\\.(?:png|jpe?g|gif|bmp|webp)(?:\\?\\S*)?";
    private static final Pattern IMAGE_URL = Pattern.compile(IMAGE, Pattern.CASE_INSENSITIVE);
    private static final Pattern IMAGE_IN_TEXT = Pattern.compile(IMAGE + "(?=\\s|$)", Pattern.CASE_INSENSITIVE);

    public static boolean isImageUrl(String msg) {
        return msg != null && IMAGE_URL.matcher(msg.trim()).matches();
    }

    /**
     * Splits msg into its text and picture parts, in order: one row map each with "msg", "imgFlag"
     * "1" on pictures, and timeStamp as "timeStamp". Blank text between pictures is dropped.
     */
    public static List<Map<String, String>> splitByImages(String msg, long timeStamp) {
        List<Map<String, String>> parts = new ArrayList<Map<String, String>>();
        Matcher m = IMAGE_IN_TEXT.matcher(msg);
        int start = 0;
        while (m.find()) {
            addPart(parts, msg.substring(start, m.start()).trim(), false, timeStamp);
            addPart(parts, m.group(), true, timeStamp);
            start = m.end();
        }
        addPart(parts, msg.substring(start).trim(), false, timeStamp);
        return parts;
    }

    private static void addPart(List<Map<String, String>> parts, String text, boolean image, long timeStamp) {
        if (text.length() == 0) {
            return;
        }
        Map<String, String> part = new HashMap<String, String>();
        part.put("msg", text);
        part.put("timeStamp", Long.toString(timeStamp));
        if (image) {
            part.put("imgFlag", "1");
        }
        parts.add(part);
    }
}
