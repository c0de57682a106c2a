/*
 * Lazily created singleton for values that must survive restarts. Plain settings live in the
 * private SharedPreferences file ElvaStorage, which init opens from the current
 * ChatServiceActivity; until then every getter returns its default and every setter is dropped.
 * The device id is looked up in preferences, then system settings, then a serialized backup file
 * on external storage. Only when all three are empty is a new one generated and written to all
 * three. Changing the user language resets the stored FAQ database key and can start SendFaqTask.
 */
package com.miraro.chatbot.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.controller.NetController;
import com.miraro.chatbot.core.handler.SendFaqTask;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.net.command.CBReadCommand;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

public class ElvaData
{

    private static ElvaData instance = null;


    
    private final static String DEVICE_ID = "ELVA_UUID";
    private SharedPreferences dataStorage;
    /**
     * In-memory copy of the backup file's map; it holds the device id under DEVICE_ID and is what
     * saveData writes out.
     */
    private    HashMap<String, Serializable> hashMap;
    /**
     * Static default of 200, replaced by SendRequestTask from the server reply.
     */
    private static int chatLength = 200;

    public static void setChatLength(int chatLength) {
        ElvaData.chatLength = chatLength;
    }

    public static int getChatLength() {
        return chatLength;
    }

    /**
     * Path relative to the public external storage root, set by init; for package com.example.app
     * it is .backups/com.example.app/elva/data/. It stays null until init runs with an activity.
     */
    private String sdkPath;

    private ElvaData()
    {

    }

    public static ElvaData getInstance()
    {
        if (instance == null)
        {
            instance = new ElvaData();

        }
        return instance;
    }

    /**
     * Without a current activity nothing is set, so storage stays null and later reads fall back
     * to defaults.
     */
    public void init() {
        Activity context = ChatServiceActivity.getActivity();
        if(context != null) {
            dataStorage = context.getSharedPreferences("ElvaStorage", Context.MODE_PRIVATE);
            sdkPath = ".backups/"+context.getApplicationContext().getPackageName()+"/elva/data/";
        }
    }

    /**
     * An id found in settings or in the backup file is returned without being written to
     * preferences, so later calls repeat the lookup; only a newly generated id goes through
     * saveUUID.
     */
    public String getSysUUID() {
        String uuid = getStorageValue("suuid","");
        if(!checkUUID(uuid)) {
            Activity context = ChatServiceActivity.getActivity();
            // Throwable is caught so that a null activity or a failing settings read just moves on
            // to the backup file.
            try {
                uuid = Settings.System.getString(context.getContentResolver(),
                        "elvaUuid");
                if (checkUUID(uuid)) {
                    return uuid;
                }
            } catch (Throwable t) {
            }
            // A null result is not cached, so a missing or unreadable file is read again on the
            // next call.
            if(hashMap == null) {
                hashMap = readData();
            }
            if(hashMap != null) {
                uuid = (String) hashMap.get(DEVICE_ID);
                if(checkUUID(uuid)) {
                    return uuid;
                }
            }

            uuid = generateUUID();
            saveUUID(uuid,context);
        }
        return uuid;
    }

    /**
     * Any non-empty string counts as valid; no format is checked.
     */
    private boolean checkUUID(String uuid) {
        if(!TextUtils.isEmpty(uuid)) {
            return true;
        }
        return false;
    }

    private String generateUUID() {
        UUID uuid = UUID.randomUUID();
        // A random UUID has 36 characters; removing the four hyphens leaves 32 hex digits.
        return uuid.toString().replaceAll("-","");
    }

    /**
     * The three stores are independent: a failed settings write is printed, and the preference and
     * file copies are still written.
     */
    private void saveUUID(String uuid,Context context) {
        try {
            Settings.System.putString(context.getContentResolver(), "elvaUuid", uuid);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        setStorageValue("suuid",uuid);
        if(hashMap == null) {
            hashMap = new HashMap<String,Serializable>();
        }
        hashMap.put(DEVICE_ID,uuid);
        saveData();
    }

    private void saveData() {
        File sd;
        File backup;

        sd = Environment.getExternalStoragePublicDirectory(
                sdkPath);
        if(!sd.exists()) {
            sd.mkdirs();
        }
        // When the directory can't be written, for example because creating it failed, the save is
        // skipped without any report.
        if (sd.canWrite())
        {
            String backupFileName = "elva_data";
            backup = new File(sd, backupFileName);
            ObjectOutputStream tempObjectOutputStream = null;
            try {
                // Write hashmap in file with FileoutputStream
                tempObjectOutputStream = new ObjectOutputStream(new FileOutputStream(backup));

                // Write the entire hashmap instance in the file with
                // writeobject method
                tempObjectOutputStream.writeObject(hashMap);

            } catch (Throwable t) {
                t.printStackTrace();
            }
            finally {
                if(tempObjectOutputStream != null) {
                    try {
                        // Close the stream
                        tempObjectOutputStream.close();

                    } catch (IOException ex) {

                    }
                }
            }
        }

    }

    /**
     * Returns null when the directory is unreadable, the file is absent, or reading fails. The
     * stream's resolveClass admits only HashMap and String, so a file holding any other class
     * fails with InvalidClassException and yields null.
     */
    private HashMap readData() {
        HashMap tempHashmap = null;
        ObjectInputStream input = null;
        try
        {
            File sd = Environment.getExternalStoragePublicDirectory(
                    sdkPath);
            if (sd.canRead())
            {
                File  backup;
                String backupFileName = "elva_data";
                backup = new File(sd, backupFileName);

                if (!backup.exists())
                    return null;
                //Read the backup data as hashmap
                input= new ObjectInputStream(new FileInputStream(backup)) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc)
                            throws IOException, ClassNotFoundException {
                        String name = desc.getName();
                        if (!HashMap.class.getName().equals(name)
                                && !String.class.getName().equals(name)) {
                            throw new InvalidClassException(name, "Unexpected class in backup data");
                        }
                        return super.resolveClass(desc);
                    }
                };
                tempHashmap = (HashMap)input.readObject();
            }
            return tempHashmap;
        }
        catch (Throwable e)
        {
            return null;
        }
        finally {
            if(input != null) {
                try {
                    input.close();
                } catch (IOException e) {

                }
            }
        }

    }

    private static boolean useNewUuid() {
        int sdk = Build.VERSION.SDK_INT;
        return (sdk > Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    private static String getDeviceInfo(){
        return Build.MODEL+Build.BOARD+Build.ID;
    }

    /**
     * Returns 0 when nothing is stored; a stored value that is not a number makes Long.parseLong
     * throw NumberFormatException.
     */
    public long getGMChatTimestamp() {
        String timeStampStr = getStorageValue("gm_chat_time_stamp","");
        if(!TextUtils.isEmpty(timeStampStr)) {
            return Long.parseLong(timeStampStr);
        }
        return 0;
    }

    /**
     * Stores and reports only a changed timestamp. With "100" stored, passing "100" does nothing,
     * while "120" saves it and sends a CBReadCommand through NetController.
     */
    public void setGMChatTimeStamp(String timeStamp) {
        String timeStampStr = getStorageValue("gm_chat_time_stamp","");
        if(TextUtils.isEmpty(timeStampStr) || !timeStampStr.equals(timeStamp)) {
            setStorageValue("gm_chat_time_stamp",timeStamp);
            NetController controller = NetController.getInstance();
            CBReadCommand cmd = new CBReadCommand(timeStamp);
            controller.sendClientRequest(cmd);
        }
    }

    public void saveAppId(String appid){
        setStorageValue("appId",appid);
    }

    public String getAppId(){
        return getStorageValue("appId","");
    }

    public void setFaqDbKey(String value){
        setStorageValue("faqDbKey",value);
    }

    /**
     * A cleared key and a never-set key both read as "0", because clearFaqDbKey writes "0" rather
     * than removing the entry.
     */
    public String getFaqDbKey(){
        return getStorageValue("faqDbKey","0");
    }

    public void clearFaqDbKey(){
        setStorageValue("faqDbKey","0");
    }

    private void setLanguage(String lan){
        setStorageValue("userLanguage",lan);
    }

    private String getLanguage(){
        return getStorageValue("userLanguage","");
    }

    private void setLocalLanguage(String lan){
        setStorageValue("localLanguage",lan);
    }

    private String getLocalLanguage(){
        return getStorageValue("localLanguage","");
    }


    /**
     * Null or empty input is ignored. User info always takes the new language, but the FAQ key is
     * cleared and a sync started only when it differs from the stored userLanguage.
     */
    public void setUserLanguage(String lan){
        if(!TextUtils.isEmpty(lan)) {
            ElvaServiceController.getInstance().getUserInfo().setLanguage(lan);
            String oldLan = getLanguage();
            if(!CommonUtils.isSame(lan,oldLan)) {
                setLanguage(lan);
                clearFaqDbKey();
                if(!CommonUtils.isEmpty(NetMQTT.getFaqDataUrl())) {
                    new Thread(new SendFaqTask()).start();
                }
            }
        }
    }

    /**
     * Resolves in order: user info, stored userLanguage, device locale, then "en". A locale result
     * such as en_US goes into user info but is not stored as userLanguage. It is compared with
     * localLanguage instead, so a change in device locale since the last call clears the FAQ key.
     */
    public String getUserLanguage(){
        String lan = ElvaServiceController.getInstance().getUserInfo().getLanguage();
        if(TextUtils.isEmpty(lan))
        {
            lan = getLanguage();
            if(TextUtils.isEmpty(lan)) {
                lan = Locale.getDefault().toString();
                if(TextUtils.isEmpty(lan)) {
                    lan = "en";
                }
                ElvaServiceController.getInstance().getUserInfo().setLanguage(lan);
                String oldLan = getLocalLanguage();
                if(!CommonUtils.isSame(lan,oldLan)) {
                    setLocalLanguage(lan);
                    clearFaqDbKey();
                }
            }
            else {
                ElvaServiceController.getInstance().getUserInfo().setLanguage(lan);
            }
        }
        return lan;
    }

    private void setStorageValue(String key,String value) {
        if(dataStorage != null){
            SharedPreferences.Editor storageEditor = dataStorage.edit();
            storageEditor.putString(key,value);
            storageEditor.commit();
        }
    }

    /**
     * Returns defValue when init has not opened the storage.
     */
    private String getStorageValue(String key,String defValue) {
        if(dataStorage != null){
            return dataStorage.getString(key,defValue);
        }
        return defValue;
    }


}
