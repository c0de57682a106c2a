/*
 * Runs a customer-support chat screen that can open as a bot chat, a single FAQ page, an FAQ list
 * or a VIP chat, chosen by the launch extra showType and dispatched by showMainScreen. Background
 * code reaches back into it through public callbacks such as refreshMsgListFromServr,
 * getUploadResult and displayWebView; each posts its UI work to the main thread. Two message
 * lists, the bot list and the agent conversation list, share one ListView, and the flag
 * isShowConversation decides which list is drawn and where sent text goes. A WebView container is
 * laid over the chat for FAQ pages, and isWebViewOpen and isShowFAQMode steer what the back key
 * does. Picked images go through a size check and a storage permission check, are shrunk and saved
 * as PNG, then uploaded on a background thread while a local placeholder row is shown.
 */
package com.miraro.chatbot;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jauker.widget.BadgeView;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.controller.NetController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.sfsapi.RunTask;
import com.miraro.chatbot.core.sfsapi.UploadTask;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.data.ElvaDbData;
import com.miraro.chatbot.db.model.Faq;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.model.UserInfo;
import com.miraro.chatbot.net.command.CBConversationCommand;
import com.miraro.chatbot.net.command.CBEvaluationCommand;
import com.miraro.chatbot.net.command.CBLogoutCommand;
import com.miraro.chatbot.net.command.CBPlayerSendMsgCommand;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.view.AndroidBug5497Workaround;
import com.miraro.chatbot.view.ChatBotMsgListNewAdapter;
import com.miraro.chatbot.view.ChatServiceActivity;
import com.miraro.chatbot.view.view.LineEditText;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity's state lives in the fields below, and several are read by background callbacks.
 * Most view fields stay null until initView runs from showMainScreen, so any method that touches
 * them needs the screen built first.
 */
public class ChatMainActivity extends Activity
{
  /**
   * Request code for the WebView's file chooser. It is kept apart from the album request (1) and
   * the voice request (VOICE_RECOGNITION_REQUEST_CODE) so onActivityResult can route each result
   * to its handler.
   */
  private final static int FILE_CHOSE_RESULT_CODE = 1111;

  private WebView mWebView;
  private TextView mainTitle;
  private ProgressBar mainProgress;
  private ProgressBar webProgress;
  private EditText contentEditText;
  /**
   * Public and shared by both lists: refresListView and refresConversationListView each set a new
   * adapter on it, depending on the mode.
   */
  public ListView msgListView;

  private LinearLayout replayBar;
  private ImageButton sendButton;
  private ImageButton backButton;
  private ImageButton msgShowButton;
  private ImageButton conversationShowButton;
  private ImageButton manuButton;

  private ImageButton uploadImgButton;

  private ImageButton wordVoiceImgButton;

  private RelativeLayout bottomArena;
  private LinearLayout actionBarTop;

  /**
   * Public mode flags. isShowConversation picks the agent conversation list over the bot list.
   * isShowConversationBtn records whether the conversation button should be visible;
   * refreshConversationFlag sets both.
   */
  public boolean interfaceWaitingFlag = false;
  public boolean isShowConversation = false;
  public boolean isShowConversationBtn = false;

  /**
   * Callback kept for the older single-URI WebView file chooser. It is answered once in
   * onActivityResult and then cleared.
   */
  private ValueCallback mUploadMessage;
  /**
   * Callback for the multi-URI file chooser on Lollipop and later. onShowFileChooser sets it, and
   * onActivityResult answers and clears it.
   */
  private ValueCallback<Uri[]> mFilePathCallback;

  // 小红点
  BadgeView badgeView;

  /**
   * True while the conversation button should show the unread badge; set by mode 3 of
   * refreshConversationFlag and cleared when the conversation is opened.
   */
  private boolean isFlick = false;

  /**
   * Local store that displayFaq asks for a cached FAQ body before it falls back to loading a URL.
   */
  private ElvaDbData elvaDbData;

  /**
   * Rows of the bot chat, appended by showMsgInList. exitActivity reads each row's comment status
   * to build the logout rating.
   */
  private ArrayList<ChatMsg> msgDataList = new ArrayList<>();
  /**
   * Rows of the agent conversation, appended by showConversationInList and
   * refreshConversationEvaluation. Their ids are parsed as numbers by
   * getLastestConversationTimeStamp.
   */
  private ArrayList<ChatMsg> conversationDataList = new ArrayList<>();

  protected Bundle bundle;

  /**
   * Launch mode from the intent: 0 bot chat, 1 single FAQ page, 2 FAQ list, 3 VIP chat; anything
   * else builds no screen.
   */
  private int showType = 0;

  private String faqId = "";

  private String appId = "";

  /**
   * True when the screen acts as an FAQ browser. onPrepareOptionsMenu returns it, so the options
   * menu shows only in this mode, and exitActivity uses it to choose its back path.
   */
  private boolean isShowFAQMode = false;

  /**
   * Copies the intent extras, fills the shared UserInfo with launch values, then builds the window
   * and hands off to showMainScreen. With no extras nothing is set up, not even a content view.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Log.getInstance().debug("ChatMainActivity onCreate()1");
    Bundle extras = getIntent().getExtras();
    if (extras == null) {
      Log.getInstance().debug("ChatMainActivity onCreate() extras = null");
    }
    else {
      // Copied so later reads don't go through the intent each time.
      bundle = new Bundle(extras);
      if (bundle == null) {
        Log.getInstance().debug("ChatMainActivity onCreate() bundle = null");
      }
      else {
        if (bundle.containsKey("showType")) {
          showType = bundle.getInt("showType");
        }
        else {
          showType = 0;
        }
        if (bundle.containsKey("faqId")) {
          faqId = bundle.getString("faqId");
        }

        // Fallback values come from the stored user first: userId falls back to the device id,
        // serverId to "-1" and userName to "anonymous". They are used only when the matching
        // launch extra is missing.
        UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
        String temUserId = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
        if ((userInfo != null) && (userInfo.getUserId() != null)
            && (userInfo.getUserId().equals("") == false)) {
          temUserId = userInfo.getUserId();
        }

        String temServerId = "-1";
        if ((userInfo != null) && (userInfo.getServerId() != null)
            && (userInfo.getServerId().equals("") == false)) {
          temServerId = userInfo.getServerId();
        }

        String temUserName = "anonymous";
        if ((userInfo != null) && (userInfo.getUserName() != null)
            && (userInfo.getUserName().equals("") == false)) {
          temUserName = userInfo.getUserName();
        }

        // Only the bot chat (0) and VIP chat (3) overwrite the shared user from the extras. The
        // FAQ modes keep whatever identity is already stored, and only mode 0 reads
        // showConversationFlag, which exitActivity later compares with "1".
        if ((3 == showType) || (showType == 0)) {
          if (bundle.containsKey("userName")) {
            userInfo.setUserName(bundle.getString("userName"));
          }
          else {
            userInfo.setUserName(temUserName);
          }
          // The player avatar is always the built-in resource name held in player_elva_pic,
          // whatever the extras say.
          userInfo.setUserPic(player_elva_pic);

          if (bundle.containsKey("userId")) {
            userInfo.setUserId(bundle.getString("userId"));
          }
          else {
            userInfo.setUserId(temUserId);
          }
          if (bundle.containsKey("serverId")) {
            userInfo.setServerId(bundle.getString("serverId"));
          }
          else {
            userInfo.setServerId(temServerId);
          }
          if (bundle.containsKey("customData")) {
            String temCustomData = bundle.getString("customData");
            userInfo.setCustomData(temCustomData);
          }
          else {
            userInfo.setCustomData("");
          }
          if (bundle.containsKey("parseId")) {
            userInfo.setParseId(bundle.getString("parseId"));
          }
          else {
            userInfo.setParseId("");
          }
          if (showType == 0) {
            if (bundle.containsKey("showConversationFlag")) {
              userInfo.setShowConversationFlag(bundle.getString("showConversationFlag"));
            }
            else {
              userInfo.setShowConversationFlag("0");
            }
          }
        }
        Log.getInstance().debug("ChatMainActivity onCreate() getParams ok");

        {
          // Window features must be requested before setContentView adds content, otherwise the
          // framework throws, so these calls stay above the layout inflation.
          requestWindowFeature(Window.FEATURE_NO_TITLE);
          getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        {
          setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);
        }

        // The layout is looked up by name through ResUtils rather than a generated R id, which
        // ties it to the resource name "ab__main_message".
        setContentView(ResUtils.getId(this, "layout", "ab__main_message"));

        // The badge is created here, but it is attached to the conversation button only later, by
        // refreshConversationFlag in flick mode.
        badgeView = new BadgeView(this);

        Log.getInstance().debug("ChatBotActivity onCreate1.1");
        Log.getInstance().debug("ChatBotActivity onCreate1.2");
        // The image loader singleton is set up before any list adapter is created, since message
        // rows may load pictures through it.
        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(this);
        ImageLoader.getInstance().init(config);
        // Hands this instance to ChatServiceActivity, the route other code takes back into this
        // screen's public callbacks.
        ChatServiceActivity.setChatActivity(this);
        elvaDbData = new ElvaDbData();
        NetController.getInstance().init();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        }
        // Builds the views for the chosen showType. It must run after setContentView because
        // initView looks views up by id.
        showMainScreen();
        Log.getInstance().debug("hasWriteContactsPermission 6");
      }
    }
  }

  /**
   * On each finger-down, hides the keyboard when the touch falls outside the focused EditText,
   * then lets normal dispatch go on, so the touch still reaches its target.
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent event)
  {
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      View v = getCurrentFocus();
      if (isShouldHideInput(v, event)) {
        hideIMM();
      }
    }
    return super.dispatchTouchEvent(event);
  }

  /**
   * The system back key follows the same path as the on-screen back arrow.
   */
  @Override
  public void onBackPressed()
  {
    exitActivity();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(ResUtils.getId(this, "menu", "menu_chat_main"), menu);
    return true;
  }

  /**
   * Returning false suppresses the menu, so openOptionsMenu from onManuClick shows nothing until
   * isShowFAQMode is true.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return isShowFAQMode;
  }

  /**
   * The settings item switches the screen into FAQ mode. If the MQTT session is not logged in yet,
   * it shows the main progress bar and starts RunTask(0) on a new thread. Every other item goes to
   * the default handler.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {

    boolean isBack = true;

    // Handle action buttons
    int id = item.getItemId();
    if (id == ResUtils.getId(this, "id", "action_settings")) {

      if (isShowFAQMode) {

      }

      // Set before the login check, so FAQ mode holds even while login is still pending.
      isShowFAQMode = true;
      boolean isLogin = NetMQTT.getInstance().getHaveLogin();

      if (isLogin == false) {

        mainProgress.setVisibility(View.VISIBLE);

        RunTask task = new RunTask(0);
        Thread t = new Thread(task, "窗口一");

        // 运行线程
        t.start();

      }

    } else {
      isBack = super.onOptionsItemSelected(item);
    }
    return isBack;
  }

  /**
   * One-button dialog used for the permission explanation and the "open settings" prompt. There is
   * no cancel button, and the listener runs only on the positive button.
   */
  private void showMessageOKCancel(String message, String btnMsg, DialogInterface.OnClickListener okListener)
  {
    new AlertDialog.Builder(ChatMainActivity.this).setMessage(message).setPositiveButton(btnMsg, okListener).create().show();
  }

  /**
   * Routes the results of three started activities: the album picker (1), the WebView file chooser
   * (FILE_CHOSE_RESULT_CODE) and voice recognition (VOICE_RECOGNITION_REQUEST_CODE). Results other
   * than RESULT_OK are dropped here.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    super.onActivityResult(requestCode, resultCode, intent);
    if (Activity.RESULT_OK == resultCode) {

      switch (requestCode) {
        // Album result: resolve the picked image to a file path, check storage state and size,
        // make sure read permission is granted, then hand off to uploadPicture. Each failure
        // toasts a message and stops.
        case 1: {

          Log.getInstance().debug("onActivityResult upload 1");
          Uri imgUri = intent.getData();
          try {
            // The path goes into the field, not a local, because uploadPicture and the later
            // permission callback both read imageAbsolutePath.
            imageAbsolutePath = CommonUtils.getImageAbsolutePath(ChatMainActivity.this, imgUri);
          }
          catch (Exception e1) {
            Log.getInstance().verbose("getImageAbsolutePath Failed! ！");
            Context ctx = getApplicationContext();
            Toast SD_toast = Toast.makeText(ctx, getString(ResUtils.getId(ctx, "string", "no_png_upload")), Toast.LENGTH_SHORT);
            SD_toast.setGravity(Gravity.CENTER, 0, 0);
            SD_toast.show();
            break;
          }
          if (imageAbsolutePath == null) {
            Context ctx = getApplicationContext();
            Toast file_toast = Toast.makeText(ctx, getString(ResUtils.getId(ctx, "string", "no_png_upload")), Toast.LENGTH_SHORT);
            file_toast.setGravity(Gravity.CENTER, 0, 0);
            file_toast.show();
            return;
          }

          // 安卓6.0 动态权限
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
              Context ctx = getApplicationContext();
              Toast SD_toast = Toast.makeText(ctx, getString(ResUtils.getId(ctx, "string", "no_png_upload")), Toast.LENGTH_SHORT);
              SD_toast.setGravity(Gravity.CENTER, 0, 0);
              SD_toast.show();
              return;
            }
          }

          try {
            Log.getInstance().verbose("Owning the authority to read and write SD card！And the directory of External Storage is：" + Environment.getExternalStorageDirectory().getCanonicalPath() );
          }
          catch (IOException e1) {
            e1.printStackTrace();
          }
          File imgfile = new File(imageAbsolutePath);
          // Integer division into thousands of bytes: a file of 4,000,999 bytes gives 4000 and
          // passes, while 4,001,000 bytes gives 4001 and is refused with the "smaller picture"
          // toast.
          if (imgfile.length() / 1000 > 4000) {
            Context ctx = getApplicationContext();
            Toast png_toast = Toast.makeText(ctx, getString(ResUtils.getId(ctx, "string", "smaller_picture")), Toast.LENGTH_SHORT);
            png_toast.setGravity(Gravity.CENTER, 0, 0);
            png_toast.show();
            return;
          }
          Log.getInstance().verbose("Origin absolutePath of image______>>>>>>>> " + imageAbsolutePath + "image size: " + imgfile.length()/ 1000 + "KB" );

          // 安卓6.0 检查读取存储的动态权限
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and later, read permission is checked at run time. If it is missing, the
            // request goes out with code 100, and onRequestPermissionsResult resumes the upload
            // from imageAbsolutePath once it is granted.
            int hasReadPermisson = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (hasReadPermisson != PackageManager.PERMISSION_GRANTED) {
              Log.getInstance().verbose("SDK 23  NO read or write External_storage permission！");
              // If the user has refused before, an explanation dialog comes first, and the
              // permission is requested again only when its button is pressed.
              if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showMessageOKCancel(getString(ResUtils.getId(getApplicationContext(), "string", "permission_denied_message")), "OK", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                      requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 100);
                    }
                  }
                }); 
                return;
              }
              requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 100);
              return;
            }
          }

          // The true argument asks for the shrink-and-save path rather than uploading the picked
          // file as it is.
          uploadPicture(true);

        }
        break;

        // WebView file chooser result. On Lollipop and later the result is parsed into a URI
        // array; on older versions the single data URI is passed on. Either callback is cleared
        // after use so one chooser request is answered only once.
        case FILE_CHOSE_RESULT_CODE: {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (null == mFilePathCallback) {
              return;
            }
            mFilePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            mFilePathCallback = null;
          } else {
            if (null == mUploadMessage) {
              return;
            }
            Uri result = intent.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
          }
        }
        break;

        // Voice result: the first recognized phrase is appended to what is already typed, and the
        // cursor moves to the end. For example, "hi " plus "there" gives "hi there" with the
        // cursor at 8.
        case VOICE_RECOGNITION_REQUEST_CODE: {
          ArrayList<String> voiceList = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
          if (null != voiceList) {
            if (voiceList.size() > 0) {
              StringBuffer sb = new StringBuffer(contentEditText.getText().toString());
              sb.append(voiceList.get(0));
              contentEditText.setText(sb.toString());
              contentEditText.setSelection(sb.length());
            }
          }
        }
        break;

        default:
          break;
      }
    }
  }

  // 6.0以上跳转 请求动态权限界面
  private void startAppSettings()
  {
    // Tries the app's own details page in system settings. If no activity handles that, it falls
    // back to the general list of installed apps.
    try {// Open the specific App Info page:
      Intent intent = new Intent(
          android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.setData(Uri.parse("package:" + getPackageName()));
      startActivity(intent);
    }
    catch (ActivityNotFoundException e) { // Open the generic Apps page:
      Intent intent = new Intent(
          android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      startActivity(intent);
    }
  }


  /**
   * Handles permission answers. Code 1 records a phone-state refusal on the controller and
   * rebuilds the main screen. Code 100 resumes a pending image upload, or on refusal offers a
   * button that opens app settings. Other codes go to the framework.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode) {
      case 1: {

        if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {// Permission Granted
          Toast.makeText(this, "READ_PHONE_STATE ALLOWED", Toast.LENGTH_SHORT).show();
        } else {// permission denied,Disable the
          // functionality that depends on this permission.
          ElvaServiceController.getInstance().permissionFlag = false;
          Toast.makeText(this, "READ_PHONE_STATE Denied", Toast.LENGTH_SHORT).show();
        }

        // Runs for both answers, so the screen is built whether or not the permission was granted.
        showMainScreen();
      }
      break;

      case 100: {
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // The image path saved before the request is still in imageAbsolutePath, so the upload
          // carries on from where onActivityResult stopped.
          uploadPicture(true);
        } else {
          showMessageOKCancel(getString(ResUtils.getId(getApplicationContext(), "string", "permission_denied_message")), getString(ResUtils.getId(getApplicationContext(), "string", "setting")), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              startAppSettings();
            }
          });
        }

      }
      break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

  }

  private void uploadPicture(boolean recompress) {
    File imageFile;
    if(recompress){
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	// A first decode with inJustDecodeBounds returns no bitmap and only fills outWidth and
    	// outHeight, which the sample-size calculation needs.
    	options.inJustDecodeBounds = true;
    	Bitmap originImg;
    	originImg = BitmapFactory.decodeFile(imageAbsolutePath, options);
    	Log.getInstance().verbose(" origin Bitmap  width==：" + options.outWidth	+ " height:::" + options.outHeight);
    	// CommonUtils works out the sample size from the measured bounds against a 2000 by 2000
    	// target. The second decode then loads the image at that reduced scale.
    	options.inSampleSize = CommonUtils.caculateInSampleSize(options, 2000, 2000);
    	// ARGB_4444 is asked for as the preferred decode config to halve the bytes per pixel
    	// compared with ARGB_8888.
    	options.inPreferredConfig = Bitmap.Config.ARGB_4444;
    	options.inJustDecodeBounds = false;
    try {
    	originImg = BitmapFactory.decodeFile(imageAbsolutePath,	options);
    	if (originImg == null) {
    		Context ctx = getApplicationContext();
    		Toast file_toast = Toast.makeText(ctx,	getString(ResUtils.getId(ctx, "string", "no_png_upload")),Toast.LENGTH_SHORT);
    		file_toast.setGravity(Gravity.CENTER, 0, 0);
    		file_toast.show();
    		return;
    	}
    	Log.getInstance().verbose("compressed Bitmap ：width：：" + options.outWidth+ "height:::" + options.outHeight+ "size:"+ CommonUtils.getBitmapSize(originImg) / 1024 + "KB");
    	}// end of try
    	catch (OutOfMemoryError e) {
    		Log.getInstance().debug("OutOfMemoryErrorOutOfMemoryErrorOutOfMemoryErrorOutOfMemoryError");
    	}// end of main try
    	Log.getInstance().debug("onActivityResult upload 2");
    	// The file is named after the user id and the current time in milliseconds, such as
    	// "u42_<millis>.png", so repeated uploads from one user get different names.
    	String picName = ElvaServiceController.getInstance().getUserInfo().getUserId() + "_" + Long.toString(System.currentTimeMillis());
    	// Set the image file storage path
    	String savedPath = Environment.getExternalStorageDirectory()+ "/ElvaUploadImg/";
    	Log.getInstance().debug("onActivityResult upload 3");
    	File imagePath = new File(savedPath);
    	// If the folder on external storage can't be created, the app's private files directory is
    	// tried instead.
    	if (!imagePath.exists()) {
    		imagePath.mkdir();
    		if (!imagePath.exists()) {
    			savedPath = getApplicationContext().getFilesDir()+ "/ElvaUploadImg/";
    			imagePath = new File(savedPath);
    			if (!imagePath.exists()) {
    				imagePath.mkdir();
    			}
    		}
    	}
    	imageFile = new File(savedPath, picName + ".png");

    	/** **********************创建缩略图******************************* **/
    	try {
    		imageFile.createNewFile();
    		FileOutputStream fos = new FileOutputStream(imageFile);
    		if (originImg.compress(Bitmap.CompressFormat.PNG, 10, fos)) {
    			fos.flush();
    			fos.close();
    		}
    		originImg.recycle();
    	} catch (FileNotFoundException e) {
    		e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
		/** **********************创建缩略图结束******************************* **/}
    else {
    	imageFile = new File(imageAbsolutePath);
    }

	// The same integer-division test as in onActivityResult but with a lower ceiling: 2,000,999
	// bytes gives 2000 and passes, while 2,001,000 gives 2001 and is refused.
	if(imageFile.length() / 1000 > 2000)
	  {
	  Context ctx = getApplicationContext();
	  Toast png_toast = Toast.makeText(ctx,getString(ResUtils.getId(ctx, "string", "smaller_picture")),Toast.LENGTH_SHORT);
	  png_toast.setGravity(Gravity.CENTER, 0, 0); png_toast.show(); }
	else {
	// The upload runs on its own thread, and getUploadResult is the entry point that sends the
	// resulting URL as a chat message.
	UploadTask task = new UploadTask(ChatMainActivity.this, imageFile);
	Thread t = new Thread(task, "窗口一"); t.start(); 			
     
	UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
	Map<String, String> contentMap = new HashMap<String, String>();

    //uploading place holder
    contentMap.put("imgFlag", "1");
    contentMap.put("msg", "file://" + imageFile.getAbsolutePath());
    if (true == isShowConversation) {
      showConversationInList(userInfo.getUserName(), userInfo.getUserPic(), contentMap, 0);
    }
    else {
      showMsgInList(userInfo.getUserName(), userInfo.getUserPic(), contentMap, 0);
    }
    hideIMM();
	}
    imageAbsolutePath = null;
  }

  /**
   * Dispatches on showType. The chat modes start a RunTask, and the FAQ modes open the WebView
   * directly and set isDirectShowFAQ. Any other value leaves the screen without views.
   */
  public void showMainScreen()
  {
    if (showType == 0) {
      showChatView();
    }
    else if (1 == showType) {
      isShowFAQMode = true;
      showWebView(faqId);
    }
    else if (2 == showType) {
      showListView();
    }
    else if (3 == showType) {
      showVipChatView();
    }
  }

  /**
   * Returns true only when the focused view is an EditText and the touch lies outside its
   * on-screen rectangle. The comparisons are strict, so a touch on the edge pixel counts as
   * outside, and a null or non-EditText focus returns false.
   */
  private boolean isShouldHideInput(View v, MotionEvent event)
  {
    if (v != null && (v instanceof EditText)) {
      int[] leftTop = { 0, 0 };
      // get the editext size
      v.getLocationInWindow(leftTop);
      // Raw screen coordinates of the touch are compared with the window location of the view.
      // These match only while the window starts at the screen origin, which the full-screen flag
      // set in onCreate supports.
      int left = leftTop[0], top = leftTop[1], bottom = top + v.getHeight(), right = left + v.getWidth();
      // check
      if (event.getRawX() > left && event.getRawX() < right && event.getRawY() > top && event.getRawY() < bottom) {
        // click the edittext 
        return false;
      } else {
        return true;
      }
    }
    return false;
  }

  /**
   * Posts to the UI thread and sends the uploaded image URL as an image message through whichever
   * list is active. Any exception during the send is dropped.
   */
  public void getUploadResult(final String imgUrl)
  {
    ChatMainActivity.this.runOnUiThread(new Runnable() {
      @Override
      public void run()
      {
        try {
          if (isShowConversation) {
            doSendConversationMsg(true, imgUrl);
          }
          else {
            doSendMsg(true, imgUrl);
          }
        }
        catch (Exception e) {
          // Do noting
        }
      }
    });
  }

  /**
   * Scales the bitmap by independent width and height factors. For example, 400 by 200 scaled to
   * 200 by 200 uses factors 0.5 and 1.0, so the aspect ratio is not kept.
   */
  public Bitmap zoomBitmap(Bitmap bitmap, float width, float height)
  {
    int w = bitmap.getWidth();
    int h = bitmap.getHeight();
    Matrix matrix = new Matrix();
    float scaleWidth = (width / w);
    float scaleHeight = (height / h);
    matrix.postScale(scaleWidth, scaleHeight);

    return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
  }

  /**
   * Back handling. In FAQ mode it either closes from the web page or, from chat, sends a logout
   * with the rating and returns to the web page. In conversation mode it closes an overlaid page,
   * returns to the bot list if the conversation was opened by button, or logs out and finishes. In
   * bot mode it closes an overlaid page and restores the button state, or sends a rating logout
   * and finishes.
   */
  private void exitActivity()
  {

    if (isShowFAQMode) {
      Log.getInstance().debug("FAQ模式下退出");
      if (isWebViewOpen) {
        Log.getInstance().debug("网页模式下直接退出");
        finish();
      } else {
        Log.getInstance().debug("聊天模式下先发消息再回到网页");
        // The rating sent is taken from the last row whose comment status is 2 or 3: status 2
        // gives "1" and status 3 gives "2". For example, statuses 2, 3, 2 give "1", a single 3
        // gives "2", and no rated row gives the default "1".
        String contents = "1";
        for (int i = 0; i < msgDataList.size(); i++) {
          ChatMsg msg = msgDataList.get(i);
          if (msg.getCommentStatus() == 2) {
            contents = "1";
          } else if (msg.getCommentStatus() == 3) {
            contents = "2";
          }
        }

        CBLogoutCommand cmd = new CBLogoutCommand(1, contents);
        NetController.getInstance().sendClientRequest(cmd);

        // Re-shows the web page still loaded underneath instead of finishing, so back from a chat
        // opened out of the FAQ returns to that page.
        webviewContainer.setVisibility(View.VISIBLE);
        manuButton.setVisibility(View.VISIBLE);
        isWebViewOpen = true;
      }
    }
    else {
      if (isShowConversation == true) {
        // An overlaid page is dismissed only when it was opened from inside the chat. A page shown
        // directly at launch (isDirectShowFAQ) leaves the activity instead.
        if ((isWebViewOpen) && isDirectShowFAQ == false) {
          // Loading an empty document clears the old page, so it doesn't flash when the container
          // is shown again.
          mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
          webviewContainer.setVisibility(View.GONE);
          isWebViewOpen = false;
        }
        else {
          goShowVip = false;
          // conversationType is true only when the user entered the conversation through its
          // button, so back then returns to the bot list and restores the input bar instead of
          // leaving.
          if (conversationType == true) {
            refreshConversationFlag(1);
            refresListView();
            setBottomArena(true);
            return;
          }
          CBLogoutCommand cmd = new CBLogoutCommand(2, "");
          NetController.getInstance().sendClientRequest(cmd);
          
          finish();
          return;
        }
      }
      else {
        goShowVip = false;
        if ((isWebViewOpen) && isDirectShowFAQ == false) {
          mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
          webviewContainer.setVisibility(View.GONE);
          isWebViewOpen = false;

          // After closing a page, the button state is restored: unread messages bring back the
          // badge (3), otherwise the launch flag "1" shows the conversation button (1), and any
          // other value hides it (0).
          if (ElvaServiceController.getInstance().getUnReadMsgAmount() > 0) {
            refreshConversationFlag(3);
          }
          else {
        	  if(CommonUtils.isSame("1", ElvaServiceController.getInstance().getUserInfo().getShowConversationFlag())){
        		  refreshConversationFlag(1);
        	  }else {
        		  refreshConversationFlag(0);
        	  }
          }
        }
        else {

          String contents = "1";
          for (int i = 0; i < msgDataList.size(); i++) {
            ChatMsg msg = msgDataList.get(i);
            if (msg.getCommentStatus() == 2) {
              contents = "1";
            }
            else if (msg.getCommentStatus() == 3) {
              contents = "2";
            }
          }

          CBLogoutCommand cmd = new CBLogoutCommand(1, contents);

          NetController.getInstance().sendClientRequest(cmd);
          finish();
        }
      }
    }
  }

  /**
   * Send-button handler: sends the typed text to the conversation or to the bot, depending on the
   * current mode.
   */
  public void onSendMsgClick(View view)
  {
    if (isShowConversation) {
      doSendConversationMsg(false, "");
    }
    else {
      doSendMsg(false, "");
    }
  }


  // for player evaluation
  public void sendEvaluation(int starType, int conversationType)
  {
    // Sends the star rating only while connected, then clears the controller's evaluation flag so
    // refreshConversationFlag(1) no longer redirects to the badge mode.
    if (checkDisConnect()) {
      CBEvaluationCommand command = new CBEvaluationCommand(starType, conversationType);
      NetController.getInstance().sendClientRequest(command);
      ElvaServiceController.getInstance().setEvaluationFlag(false);
    }
  }

  /**
   * Sends to the bot. For text it takes and clears the input, drops pending quick actions and adds
   * the row locally. For images it sends exString with imgFlag "1" but adds no row, because
   * uploadPicture already shows the placeholder. It does nothing while disconnected.
   */
  public void doSendMsg(boolean isImg, String exString)
  {
    if (checkDisConnect()) {
      UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
      Map<String, String> contentMap = new HashMap<String, String>();
      String imgFlag = "0";
      String contents = "";
      if (false == isImg) {
        if (null == contentEditText) {
          return;
        }

        contents = contentEditText.getText().toString();
        contentEditText.setText("");
        actionList.clear();
        replyList.clear();
        setActionButton();
      }
      else {
        contents = exString;
        imgFlag = "1";
        contentMap.put("imgFlag", imgFlag);
      }

      contentMap.put("msg", contents);
      if (false == isImg) {
        showMsgInList(userInfo.getUserName(), userInfo.getUserPic(), contentMap, 0);
      }
      hideIMM();
      CBPlayerSendMsgCommand cmd = new CBPlayerSendMsgCommand(contents, imgFlag);
      NetController.getInstance().sendClientRequest(cmd);
    }
  }

  /**
   * Same flow as doSendMsg, but the row goes into the conversation list and the request is a
   * conversation command.
   */
  public void doSendConversationMsg(boolean isImg, String exString)
  {
    if (checkDisConnect()) {
      UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
      Map<String, String> contentMap = new HashMap<String, String>();
      String imgFlag = "0";
      String contents = "";
      if (false == isImg) {
        if (null == contentEditText) {
          return;
        }
        contents = contentEditText.getText().toString();
        contentEditText.setText("");
        actionList.clear();
        replyList.clear();
        setActionButton();
      }
      else {
        contents = exString;
        imgFlag = "1";
        contentMap.put("imgFlag", imgFlag);
      }

      contentMap.put("msg", contents);
      if (false == isImg) {
        showConversationInList(userInfo.getUserName(), userInfo.getUserPic(), contentMap, 0);
      }
      hideIMM();
      CBConversationCommand cmd = new CBConversationCommand(contents, imgFlag);
      NetController.getInstance().sendClientRequest(cmd);
    }
  }

  /**
   * Returns false and shows the disconnect toast when the MQTT state string equals "disconnect",
   * ignoring case. Every other state counts as connected.
   */
  private boolean checkDisConnect()
  {
    boolean result = true;
    if (NetMQTT.getInstance().getE_type().equalsIgnoreCase("disconnect")) {
      Context ctx = getApplicationContext();
      Toast.makeText(ctx, getString(ResUtils.getId(ctx, "string", "break_off_remind")), Toast.LENGTH_SHORT).show();
      result = false;
    }
    return result;
  }

  public void onOpenAlbum(View v)
  {
    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
    i.setType("image/*");
    // Request code 1 routes the picked image to the album branch of onActivityResult.
    startActivityForResult(i, 1);
  }



  public void onBackArrowClick(View view)
  {
    exitActivity();
  }

  public void onManuClick(View view)
  {

    openOptionsMenu();
    
  }

  /**
   * Returns to the bot list with the conversation button shown, unless an evaluation is pending,
   * which refreshConversationFlag(1) turns into the badge mode.
   */
  public void onMsgShowClick(View view)
  {
    refreshConversationFlag(1);
    refresListView();
  }

  public boolean conversationType = false;

  /**
   * Opens the agent conversation from its button, stops the button's flashing and stores the
   * newest row's date stamp as the last seen time. Setting conversationType to true makes back
   * return to the bot list.
   */
  public void onConversationShowClick(View v)
  {
    refreshConversationFlag(2);
    refresConversationListView();
    conversationType = true;

    isFlick = false;
    CommonUtils.stopFlick(v);

    if (v != null && conversationDataList.size() > 0) {
      ElvaData.getInstance().setGMChatTimeStamp(conversationDataList.get(conversationDataList.size() - 1).getDateStamp());
    }

  }

  /**
   * Opens the conversation programmatically. The same timestamp bookkeeping applies, but
   * conversationType is false, so back leaves the activity instead of returning to the bot list.
   */
  public void showConversation()
  {
    if (conversationDataList.size() > 0) {
      ElvaData.getInstance().setGMChatTimeStamp(conversationDataList.get(conversationDataList.size() - 1).getDateStamp());
    }
    refreshConversationFlag(2);
    refresConversationListView();
    conversationType = false;

    isFlick = false;
  }

  /**
   * True when the launch opened a web page directly (modes 1 and 2). exitActivity then finishes
   * instead of closing the page.
   */
  private boolean isDirectShowFAQ = false;

  /**
   * Callable from any thread: hides the web page overlay and the menu button on the UI thread.
   */
  public void hideWebView()
  {
    ChatMainActivity.this.runOnUiThread(new Runnable() {
      @Override
      public void run()
      {
        webviewContainer.setVisibility(View.GONE);
        isWebViewOpen = false;
        manuButton.setVisibility(View.GONE);
      }
    });
  }

  public void onGoodClick(View view)
  {
  }

  public void onBadClick(View view)
  {
  }

  public void onChangeWordVoice(View view)
  {
    startVoiceRecognitionActivity();
  }

  /**
   * Shows a dialog whose Install button opens the voice search app's store page. If that fails to
   * launch, nothing happens.
   */
  private static void installGoogleVoiceSearch(final Activity ownerActivity)
  {
    Dialog dialog = new AlertDialog.Builder(ownerActivity)
        .setMessage("For recognition it’s necessary to install Google Voice Search").setTitle("Install Voice Search from Google Play?")
        .setPositiveButton("Install", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            try {
              Intent intent = new Intent(Intent.ACTION_VIEW,
                  Uri.parse("market://details?id=com.google.android.voicesearch"));
              intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
              ownerActivity.startActivity(intent);
            }
            catch (Exception ex) {
            }
          }
        }).setNegativeButton("Cancel", null).create();
    dialog.show();
  }

  /**
   * Request code for speech recognition, matched in onActivityResult.
   */
  private static final int VOICE_RECOGNITION_REQUEST_CODE = 2222;

  /**
   * Checks whether any installed activity handles the speech-recognition intent. initView uses the
   * answer to decide whether to show the voice button.
   */
  private boolean isSpeechRecognitionActivityPresented()
  {
    PackageManager pm = getPackageManager();
    List<ResolveInfo> activities =
        pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
    return activities != null && activities.size() > 0;
  }

  /**
   * Starts recognition asking for one free-form result. A launch failure is only printed.
   */
  private void startVoiceRecognitionActivity()
  {
    try {
      Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
      intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
      intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Please Speak");
      intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
      startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Callable from any thread. True shows the text input, upload and send controls, plus the voice
   * button only when canVoice is set. False hides all four and the keyboard. Visibility is changed
   * only when it differs.
   */
  public void setBottomArena(final boolean isText)
  {
    runOnUiThread(new Runnable() {
      @Override
      public void run()
      {
        if (isText) {
          if (contentEditText.getVisibility() != View.VISIBLE) {
            contentEditText.setVisibility(View.VISIBLE);
          }
          if (uploadImgButton.getVisibility() != View.VISIBLE) {
            uploadImgButton.setVisibility(View.VISIBLE);
          }
          if (sendButton.getVisibility() != View.VISIBLE) {
            sendButton.setVisibility(View.VISIBLE);
          }
          if (canVoice == true) {
            if (wordVoiceImgButton.getVisibility() != View.VISIBLE) {
              wordVoiceImgButton.setVisibility(View.VISIBLE);
            }
          }

        }
        else {
          hideIMM();
          
          if (contentEditText.getVisibility() != View.GONE) {
            contentEditText.setVisibility(View.GONE);
          }
          if (uploadImgButton.getVisibility() != View.GONE) {
            uploadImgButton.setVisibility(View.GONE);
          }
          if (sendButton.getVisibility() != View.GONE) {
            sendButton.setVisibility(View.GONE);
          }
          if (wordVoiceImgButton.getVisibility() != View.GONE) {
            wordVoiceImgButton.setVisibility(View.GONE);
          }
        }
      }
    });
  }

  /**
   * Set once in initView when a speech recognizer exists; setBottomArena checks it before it shows
   * the voice button again.
   */
  private boolean canVoice = false;

  private boolean wordVoice = false;

  private String lastestUrl;

  /**
   * True while the web page overlay is up. exitActivity reads it to decide whether back closes the
   * page, and refreshConversationFlag mode 3 does nothing while it is set.
   */
  private boolean isWebViewOpen = false;

  /**
   * Looks up every view, titles the screen with the game name or else the host app name, hides the
   * progress bars and top buttons, and sets up the text watcher and the image preview. Each show
   * method calls it first, so the view fields are set before any other method uses them.
   */
  private void initView()
  {
    Log.getInstance().debug("showChatView");
    mainTitle = (TextView) findViewById(ResUtils.getId(this, "id", "ab__main_title"));
    if (ElvaServiceController.getInstance().getManufacturerInfo().getGameName() != null) {
      Log.getInstance().verbose("gamenamebuweikong shi: " + ElvaServiceController.getInstance().getManufacturerInfo().getGameName());
      mainTitle.setText(ElvaServiceController.getInstance().getManufacturerInfo().getGameName());
    }
    else {
      mainTitle.setText(ElvaServiceController.getInstance().getManufacturerInfo().getHostAppName());
    }
    mainProgress = (ProgressBar) findViewById(ResUtils.getId(this, "id", "ab__progress_main"));
    mainProgress.setVisibility(View.GONE);
    replayBar = (LinearLayout) findViewById(ResUtils.getId(this, "id", "ab__reply_layout"));
    webviewContainer = (RelativeLayout) findViewById(ResUtils.getId(this, "id", "ab__webview_container"));

    mWebView = (WebView) findViewById(ResUtils.getId(this, "id", "ab__webview_main"));
    webProgress = (ProgressBar) findViewById(ResUtils.getId(this, "id", "ab__msg_web_progress"));
    webProgress.setVisibility(View.GONE);
    // Shows the web progress bar below 80 percent and hides it from 80 up. For example, 79 shows
    // it and 80 hides it. setWebView later replaces this client.
    mWebView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int newProgress)
      {
        if (80 <= newProgress) {
          if (View.GONE != webProgress.getVisibility()) {
            webProgress.setVisibility(View.GONE);
          }
        }
        else {
          if (webProgress.getVisibility() != View.VISIBLE) {
            webProgress.setVisibility(View.VISIBLE);
          }
        }
      }
    });
    actionBarTop = (LinearLayout) findViewById(ResUtils.getId(this, "id", "ab__action_bar_top"));
    // The quick-action bar is emptied and, through setActionButton, kept hidden.
    actionBarTop.removeAllViewsInLayout();
    msgListView = (ListView) findViewById(ResUtils.getId(this, "id", "ab__msg_list"));
    backButton = (ImageButton) findViewById(ResUtils.getId(this, "id", "ab__btn_back"));
    msgShowButton = (ImageButton) findViewById(ResUtils.getId(this, "id", "ab__btn_msg"));
    msgShowButton.setVisibility(View.GONE);
    conversationShowButton = (ImageButton) findViewById(ResUtils.getId(this, "id", "ab__btn_conversation"));
    conversationShowButton.setVisibility(View.GONE);
    manuButton = (ImageButton) findViewById(ResUtils.getId(this, "id", "ab__btn_manu"));
    manuButton.setVisibility(View.GONE);

    
    Log.getInstance().debug("ChatBotActivity onCreate1.3");
    sendButton = (ImageButton) findViewById(ResUtils.getId(this, "id", "ab__input_send_btn"));
    sendButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

    uploadImgButton = (ImageButton) findViewById(ResUtils.getId(this, "id", "ab__open_album"));

    wordVoiceImgButton = (ImageButton) findViewById(ResUtils.getId(this, "id", "ab__chat_word_voice"));

    if (this.isSpeechRecognitionActivityPresented()) {
      canVoice = true;
      wordVoiceImgButton.setVisibility(View.VISIBLE);
    }
    else {
      wordVoiceImgButton.setVisibility(View.GONE);
    }

    // 得到屏幕的宽度和高度
    WindowManager wm = this.getWindowManager();
    // Screen width and height are read here, but nothing below uses them.
    int uwidth = wm.getDefaultDisplay().getWidth();
    int uhright = wm.getDefaultDisplay().getHeight();
    bottomArena = (RelativeLayout) findViewById(ResUtils.getId(this, "id", "ab__bottom_area"));
    contentEditText = (LineEditText) findViewById(ResUtils.getId(this, "id", "ab__input_edit"));
    Log.getInstance().debug("ChatBotActivity onCreate4");

    // Watches the input: each change re-checks the send button, and after each edit the length is
    // compared with ElvaData.getChatLength() to warn and colour the text red.
    contentEditText.addTextChangedListener(new TextWatcher() {
      // Keeps the warning toast to one per overflow: it is set when the text first goes over the
      // limit and cleared once the text is back within it.
      private boolean tooLong = false;
      private CharSequence charSequence;

      @Override
      public void afterTextChanged(Editable s)
      {
        try {
          int editStart = contentEditText.getSelectionStart();
          int editEnd = contentEditText.getSelectionEnd();

          Context ctx = getApplicationContext();
          if (charSequence.length() > ElvaData.getChatLength() && tooLong == false) {
            Toast toast = Toast.makeText(ctx,
                String.format(getString(ResUtils.getId(ctx, "string", "no_more_than_chars")), ElvaData.getChatLength()),
                Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            contentEditText.setTextColor(Color.RED);
            tooLong = true;
          }
          // The red colour is reset once the text is back within the chat limit.
          if (charSequence.length() <= ElvaData.getChatLength()) {
            tooLong = false;
            contentEditText.setTextColor(Color.BLACK);
          }
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
        // Stored so afterTextChanged can measure the text; afterTextChanged relies on this having
        // run first.
        charSequence = s;
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
        refreshSendButton();
      }
    });

    // 图片预览入口
    chatLayout = (RelativeLayout) findViewById(ResUtils.getId(this, "id", "rl_id1"));
    // The preview layout and full-size image overlay the chat. Tapping the image swaps back to the
    // chat layout.
    previewLayout = (RelativeLayout) findViewById(ResUtils.getId(this, "id", "rl_id2"));
    fullImage = (ImageView) findViewById(ResUtils.getId(this, "id", "imageViewFull"));
    // back && close
    fullImage.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v)
      {
        if (fullImage.getVisibility() == View.VISIBLE) {
          chatLayout.setVisibility(View.VISIBLE);
          previewLayout.setVisibility(View.GONE);
          fullImage.setVisibility(View.GONE);
        }
      }
    });

    // button is gray at first
    refreshSendButton();
  }

  /**
   * Bot chat: builds the views, shows the main progress bar and starts RunTask(0) on a background
   * thread. removeProgressMain is the public hook that hides the bar again.
   */
  public void showChatView()
  {
    initView();

    mainProgress.setVisibility(View.VISIBLE);
    RunTask task = new RunTask(0);
    Thread t = new Thread(task, "窗口一");

    // 运行线程
    t.start();

  }

  /**
   * VIP chat: the same steps as showChatView, but with RunTask(1).
   */
  public void showVipChatView()
  {
    initView();

    mainProgress.setVisibility(View.VISIBLE);
    RunTask task = new RunTask(1);
    Thread t = new Thread(task, "窗口一");
    t.start();
  }

  // 展示faq webview
  public void showWebView(String faqId)
  {
    // The views are built before the page is shown, so the chat sits under the overlay and back
    // from the page leaves the activity.
    initView();
    isDirectShowFAQ = true;
    String faqUrl = NetMQTT.getSingleFAQUrl(faqId);
    Log.getInstance().verbose("Faqurl........................" + faqUrl);
    // The position and size arguments are passed, but displayWebViewDirect does not read them;
    // only the URL and request type take effect.
    displayWebViewDirect(0, 90, 620, 853, faqUrl, "", 0);
  }

  // 展示faq列表
  public void showListView()
  {
    initView();
    isDirectShowFAQ = true;
    String faqListUrl = NetMQTT.getFAQsUrl();
    Log.getInstance().verbose("FaqListUrl....................." + faqListUrl);
    displayWebViewDirect(0, 90, 620, 853, faqListUrl, "", 0);
  }

  /**
   * Path of the picked image, shared across callbacks: set in onActivityResult, read by
   * uploadPicture (also when resumed from onRequestPermissionsResult), and reset to null when
   * uploadPicture ends.
   */
  private String imageAbsolutePath;// 上传图片

  public void showConversationInList(String senderName, String headPic, Map<String, String> contentMap, int direct)
  {
    ChatMsg newMsg = new ChatMsg();
    newMsg.setName(senderName);
    // An agent name in "GMName" replaces the sender name; the bot list has no such override.
    if (contentMap.containsKey("GMName")) {
      newMsg.setName(contentMap.get("GMName"));
    }
    // The server timestamp is both the display stamp and the message id.
    // getLastestConversationTimeStamp and setMsgCommentFlag later match on that id.
    if (contentMap.containsKey("timeStamp")) {
      newMsg.setDateStamp(contentMap.get("timeStamp"));
      newMsg.setMsgId(contentMap.get("timeStamp"));
    }
    if (headPic.equals("") == false) {
      newMsg.setPic(headPic);
    }
    if (1 == direct) {
      if (contentMap.containsKey("commentStatus")) {
        // The value must be a number, because Integer.parseInt throws NumberFormatException on any
        // other string.
        newMsg.setCommentStatus(Integer.parseInt(contentMap.get("commentStatus")));
      }
      else {
        newMsg.setCommentStatus(0);
      }

      if (contentMap.containsKey("startFlag") && contentMap.containsKey("startStr")) {
        newMsg.setStartFlag(Integer.parseInt(contentMap.get("startFlag")));
        newMsg.setStartStr(contentMap.get("startStr"));
      }
      else {
        newMsg.setStartFlag(0);
      }

      String urlTitle = contentMap.get("urlTitle");
      String urlContent = contentMap.get("urlContent");
      if (urlTitle != null && urlTitle.equals("") == false && urlContent != null && urlContent.equals("") == false) {
        newMsg.setUrlFlag(1);
        newMsg.setUrlTitle(urlTitle);
        newMsg.setUrlContent(urlContent);
      }

      String url2Title = contentMap.get("url2Title");
      String url2Content = contentMap.get("url2Content");
      String url2Type = contentMap.get("url2Type");
      String url2Id = contentMap.get("url2Id");
      // Here the second link needs only a title and content; showMsgInList also requires a
      // non-empty url2Type.
      if (url2Title != null && url2Title.equals("") == false && url2Content != null && url2Content.equals("") == false) {
        newMsg.setUrl2Flag(1);
        newMsg.setUrl2Title(url2Title);
        newMsg.setUrl2Content(url2Content);
        newMsg.setUrl2Id(url2Id);
        newMsg.setUrl2Type(url2Type);
      }

      // For server rows, the quick actions replace the stored lists only when their strings are
      // non-empty, and the action bar is then hidden.
      String actionStr = contentMap.get("actionStr");
      String replyStr = contentMap.get("replyStr");
      setActionReplyList(actionStr, replyStr);
      setActionButton();
    }

    // A row keeps its own copy of the action and reply strings only when both keys exist and both
    // are non-empty.
    if (contentMap.containsKey("actionStr") && contentMap.containsKey("replyStr")) {
      String actionStr = contentMap.get("actionStr");
      String replyStr = contentMap.get("replyStr");
      if (actionStr.equals("") == false && replyStr.equals("") == false) {
        newMsg.setActionFlag(1);
        newMsg.setActionStr(actionStr);
        newMsg.setReplyStr(replyStr);
      }
    }
    newMsg.setContents(contentMap.get("msg"));

    if (contentMap.containsKey("imgFlag")) {
      newMsg.setImgFlag(1);
      if (newMsg.getContents().startsWith("file://")) {
        newMsg.setUploading(true);
      }
    }

    newMsg.setDirect(direct);
    conversationDataList.add(newMsg);
    refresConversationListView();
  }

  /**
   * Bot-list twin of showConversationInList: the same ChatMsg building from contentMap, but
   * without the GMName override and with a stricter second-link check. The row goes into
   * msgDataList and is redrawn only if the bot list is showing.
   */
  public void showMsgInList(String senderName, String headPic, Map<String, String> contentMap, int direct)
  {
    ChatMsg newMsg = new ChatMsg();
    newMsg.setName(senderName);
    if (contentMap.containsKey("timeStamp")) {
      newMsg.setDateStamp(contentMap.get("timeStamp"));
      newMsg.setMsgId(contentMap.get("timeStamp"));
    }
    if (headPic.equals("") == false) {
      newMsg.setPic(headPic);
    }
    if ((1 == direct)) {
      if (contentMap.containsKey("commentStatus")) {
        newMsg.setCommentStatus(Integer.parseInt(contentMap.get("commentStatus")));
      }
      else {
        newMsg.setCommentStatus(0);
      }

      if (contentMap.containsKey("startFlag") && contentMap.containsKey("startStr")) {
        newMsg.setStartFlag(Integer.parseInt(contentMap.get("startFlag")));
        newMsg.setStartStr(contentMap.get("startStr"));
      }
      else {
        newMsg.setStartFlag(0);
      }

      String urlTitle = contentMap.get("urlTitle");
      String urlContent = contentMap.get("urlContent");
      if ((urlTitle != null) && (urlTitle.equals("") == false) && (urlContent != null)
          && (urlContent.equals("") == false)) {
        newMsg.setUrlFlag(1);
        newMsg.setUrlTitle(urlTitle);
        newMsg.setUrlContent(urlContent);
      }

      String url2Title = contentMap.get("url2Title");
      String url2Content = contentMap.get("url2Content");
      String url2Type = contentMap.get("url2Type");
      String url2Id = contentMap.get("url2Id");
      // Unlike the conversation list, a second link here also needs a non-empty url2Type before it
      // is attached.
      if ((url2Title != null) && (url2Title.equals("") == false) && (url2Content != null)
          && (url2Content.equals("") == false) && (null != url2Type) && (url2Type.equals("") == false)) {
        newMsg.setUrl2Flag(1);
        newMsg.setUrl2Title(url2Title);
        newMsg.setUrl2Content(url2Content);
        newMsg.setUrl2Id(url2Id);
        newMsg.setUrl2Type(url2Type);

      }

      String actionStr = contentMap.get("actionStr");
      String replyStr = contentMap.get("replyStr");
      setActionReplyList(actionStr, replyStr);
      setActionButton();
    }

    if (contentMap.containsKey("actionStr") && contentMap.containsKey("replyStr")) {
      String actionStr = contentMap.get("actionStr");
      String replyStr = contentMap.get("replyStr");
      if (actionStr.equals("") == false && replyStr.equals("") == false) {
        newMsg.setActionFlag(1);
        newMsg.setActionStr(actionStr);
        newMsg.setReplyStr(replyStr);
      }
    }
    newMsg.setContents(contentMap.get("msg"));

    if (contentMap.containsKey("imgFlag")) {
      newMsg.setImgFlag(1);
      if (newMsg.getContents().startsWith("file://")) {
        newMsg.setUploading(true);
      }
    }

    newMsg.setDirect(direct);
    msgDataList.add(newMsg);
    refresListView();
  }

  /**
   * Entry point for bot replies from background code: adds a server row on the UI thread with a
   * fixed sender name and no avatar.
   */
  public void refreshMsgListFromServr(final Map<String, String> contentMap)
  {
    ChatMainActivity.this.runOnUiThread(new Runnable() {
      @Override
      public void run()
      {
        String name = "Maggie";
        String headPic = "";
        showMsgInList(name, headPic, contentMap, 1);
      }
    });
  }

  /**
   * Adds the player's own row from background code. Name and avatar are read on the calling thread
   * before posting.
   */
  public void refreshMsgListFromClient(final Map<String, String> contentMap)
  {
    final String userName = ElvaServiceController.getInstance().getUserInfo().getUserName();
    final String userPic = ElvaServiceController.getInstance().getUserInfo().getUserPic();
    ChatMainActivity.this.runOnUiThread(new Runnable() {
      @Override
      public void run()
      {
        showMsgInList(userName, userPic, contentMap, 0);
      }
    });
  }

  public void refreshConversationListFromServr(final Map<String, String> contentMap)
  {
    ChatMainActivity.this.runOnUiThread(new Runnable() {
      @Override
      public void run()
      {
        String name = "Maggie";
        String headPic = "";
        showConversationInList(name, headPic, contentMap, 1);
      }
    });
  }

  /**
   * Adds the row as the player's own (direct 0) on the UI thread; the direct argument is not read.
   */
  public void refreshConversationListFromClient(int direct, final Map<String, String> contentMap)
  {
    final String userName = ElvaServiceController.getInstance().getUserInfo().getUserName();
    final String userPic = ElvaServiceController.getInstance().getUserInfo().getUserPic();
    ChatMainActivity.this.runOnUiThread(new Runnable() {
      @Override
      public void run()
      {
        showConversationInList(userName, userPic, contentMap, 0);
      }
    });
  }

  /**
   * Set elsewhere to ask for a return to the bot list after an evaluation;
   * setConversationEvaluation acts on it, and exitActivity clears it.
   */
  public boolean goShowVip = false;

  /**
   * Adds an announcement row (direct 2) with no name or avatar to the conversation list.
   */
  public void refreshConversationFromAnnouce(final Map<String, String> contentMap)
  {
    ChatMainActivity.this.runOnUiThread(new Runnable() {
      @Override
      public void run()
      {
        String name = "";
        String headPic = "";
        showConversationInList(name, headPic, contentMap, 2);
      }
    });
  }

  /**
   * Marks an evaluation as pending on the controller, then appends a rating row: direct 10 with
   * comment status 1, the status that setConversationEvaluation looks for.
   */
  public void refreshConversationEvaluation()
  {
    ElvaServiceController.getInstance().setEvaluationFlag(true);
    ChatMainActivity.this.runOnUiThread(new Runnable() {
      @Override
      public void run()
      {
        ChatMsg msg = new ChatMsg();
        msg.setDirect(10);
        msg.setCommentStatus(1);
        conversationDataList.add(msg);
        refresConversationListView();
      }
    });
  }

  /**
   * Adds an announcement row (direct 2) to the bot list.
   */
  public void refreshMsgListFromAnnouce(final Map<String, String> contentMap)
  {
    ChatMainActivity.this.runOnUiThread(new Runnable() {
      @Override
      public void run()
      {
        String name = "";
        String headPic = "";
        showMsgInList(name, headPic, contentMap, 2);
      }
    });
  }

  /**
   * Quick-action labels and their replies from the last server message. Sending text or an action
   * clears both.
   */
  private ArrayList<String> actionList = new ArrayList<String>();
  private ArrayList<String> replyList = new ArrayList<String>();

  /**
   * Splits each "|"-joined string into its list, so "a|b|c" gives three entries. A null or empty
   * string leaves its list as it was rather than clearing it.
   */
  public void setActionReplyList(String actionNameJoined, String replyNameJoined)
  {
    if (actionNameJoined != null && actionNameJoined.equals("") == false) {
      String[] tempStr = actionNameJoined.split("\\|");
      actionList.clear();
      for (int i = 0; i < tempStr.length; i++) {
        actionList.add(tempStr[i]);
      }
    }
    if (replyNameJoined != null && replyNameJoined.equals("") == false) {
      String[] tempStr = replyNameJoined.split("\\|");
      replyList.clear();
      for (int i = 0; i < tempStr.length; i++) {
        replyList.add(tempStr[i]);
      }
    }
  }


  /**
   * Only hides the top action bar; the stored lists are not drawn.
   */
  public void setActionButton()
  {
    actionBarTop.setVisibility(View.GONE);
  }

  /**
   * Enables send only when the trimmed text has 1 to getChatLength() characters. Otherwise it
   * disables the button and dims its background to alpha 80 of 255. For example, "   " trims to 0
   * and disables. State changes only when it differs.
   */
  private void refreshSendButton()
  {
    int length = contentEditText.getText().toString().trim().length();
    if ((length == 0) || (length > ElvaData.getChatLength())) {
      if (sendButton.isEnabled() == true) {
        sendButton.setEnabled(false);
        sendButton.getBackground().setAlpha(80);
      }
    }
    else {
      if (sendButton.isEnabled() == false) {
        sendButton.setEnabled(true);
        sendButton.getBackground().setAlpha(255);
      }
    }
  }

  /**
   * Sends a quick-action label as player text to the bot, echoes it locally, then clears the input
   * and the pending actions. It does nothing while disconnected.
   */
  public void sendActionMsg(String msgInAction)
  {
    if (checkDisConnect()) {
      Map<String, String> contentMap = new HashMap<String, String>();
      contentMap.put("msg", msgInAction);
      showMsgInList(ElvaServiceController.getInstance().getUserInfo().getUserName(), ElvaServiceController
          .getInstance().getUserInfo().getUserPic(), contentMap, 0);
      CBPlayerSendMsgCommand cmd = new CBPlayerSendMsgCommand(msgInAction, "0");
      NetController.getInstance().sendClientRequest(cmd);

      clearEditText();
      actionList.clear();
      replyList.clear();
      setActionButton();
    }
  }

  /**
   * Opens the web overlay: hides the keyboard and progress bar, shows the container, and sets up a
   * no-cache, JavaScript-enabled WebView. isFaqWeb decides whether load progress is shown.
   */
  private void setWebView(final boolean isFaqWeb)
  {

    hideIMM();

    if (View.GONE != webProgress.getVisibility()) {
      webProgress.setVisibility(View.GONE);
    }
    if (View.VISIBLE != webviewContainer.getVisibility()) {
      webviewContainer.setVisibility(View.VISIBLE);
    }
    isWebViewOpen = true;
    mWebView.requestFocus();
    WebSettings mWebSettings = mWebView.getSettings();
    mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    mWebView.getSettings().setAppCacheEnabled(false);
    mWebView.getSettings().setAllowFileAccess(false);
    mWebSettings.setSupportZoom(false);
    mWebSettings.setAllowFileAccess(false);
    mWebSettings.setAllowContentAccess(true);

    mWebView.getSettings().setJavaScriptEnabled(true);
    mWebView.setBackgroundColor(Color.WHITE);
    // Links open inside the same WebView. Each followed link also switches to a client that shows
    // progress, since a linked page is no longer a local FAQ body.
    mWebView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
        view.loadUrl(url);
        view.setWebChromeClient(new MyWebChromeClient(false));
        return true;
      }
    });

    mWebView.setWebChromeClient(new MyWebChromeClient(isFaqWeb));
  }

  /**
   * Shows an FAQ. A body cached in the local store is rendered from the string with the progress
   * bar suppressed. Otherwise the URL is loaded, by POST when args is non-empty and by GET when it
   * is empty.
   */
  public void displayFaq(final String faqId, final String url, final String args)
  {
    runOnUiThread(new Runnable() {
      @Override
      public void run()
      {
        Faq faq = elvaDbData.getFaq(faqId);
        if ((faq == null) || TextUtils.isEmpty(faq.getBody())) {

          // Applied before the page shows; the helper comes from the view package and works on
          // this activity's layout.
          AndroidBug5497Workaround.assistActivity(ChatMainActivity.this);
          setWebView(false);
          if (TextUtils.isEmpty(args)) {
            mWebView.loadUrl(url);
          }
          else {
            mWebView.postUrl(url, args.getBytes());
          }
        }
        else {
          setWebView(true);
          mWebView.loadDataWithBaseURL(null, faq.getBody(), "text/html", "utf-8", null);
        }
      }
    });
  }

  /**
   * Opens a web page from within the chat. If the conversation button is showing, mode 0 clears
   * the conversation flags first. reqType 1 sends args as a POST body, and any other value loads
   * by GET. The position and size arguments are not read.
   */
  public void displayWebView(int x, int y, int width, int height, final String url, final String args,
      final int reqType)
  {
    runOnUiThread(new Runnable() {
      @Override
      public void run()
      {
        if (isShowConversationBtn) {
          refreshConversationFlag(0);
        }

        AndroidBug5497Workaround.assistActivity(ChatMainActivity.this);
        
        setWebView(false);

        // reqType 1 means POST
        if (1 == reqType) {
          mWebView.postUrl(url, args.getBytes());
        }
        else {
          mWebView.loadUrl(url);
        }
      }
    });
  }

  /**
   * Launch-time counterpart of displayWebView: it sets up the WebView inline, leaves the
   * conversation flags alone and keeps the first chrome client set in initView.
   */
  public void displayWebViewDirect(int x, int y, int width, int height, final String url, final String args,
      final int reqType)
  {
    runOnUiThread(new Runnable() {
      @Override
      public void run()
      {
        AndroidBug5497Workaround.assistActivity(ChatMainActivity.this);
        
        webviewContainer.setVisibility(View.VISIBLE);
        isWebViewOpen = true;
        mWebView.requestFocus();
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setAppCacheEnabled(false);
        mWebView.getSettings().setAllowFileAccess(false);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setBackgroundColor(Color.WHITE);
        // Followed links stay inside this WebView.
        mWebView.setWebViewClient(new WebViewClient() {
          @Override
          public boolean shouldOverrideUrlLoading(WebView view, String url)
          {
            view.loadUrl(url);
            return true;
          }
        });

        if (1 == reqType) {
          mWebView.postUrl(url, args.getBytes());
        }
        else {
          mWebView.loadUrl(url);
        }
      }
    });
  }

  public void getDeviceInfo()
  {
  }

  /**
   * Hides the keyboard only when the input manager reports it active, after clearing focus from
   * the input. It uses the window token of the view that holds focus at that moment.
   */
  public void hideIMM()
  {
    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    boolean isOpen = imm.isActive();
    if (isOpen) { // 隐藏虚拟键盘
      contentEditText.clearFocus();
      imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
  }

  /**
   * Applies the server's rating to the bot row with the matching id, but only while that row
   * awaits rating (status 1). Server status 1 gives 2, status 2 gives 3, and anything else gives
   * 2. A non-empty feedback string is attached as well.
   */
  public void setMsgCommentFlag(String feedbackMsgId, int status, String feedbackFlag)
  {
    for (int i = 0; i < msgDataList.size(); i++) {
      ChatMsg msg = msgDataList.get(i);

      if (feedbackMsgId.equals(msg.getMsgId()) && 1 == msg.getCommentStatus()) {
        if (1 == status) {
          msg.setCommentStatus(2);
        }
        else if (2 == status) {
          msg.setCommentStatus(3);
        }
        else {
          msg.setCommentStatus(2);
        }
        if (feedbackFlag != null && !feedbackFlag.equals("")) {
          msg.setFeedbackFlag(1);
          msg.setFeedbackStr(feedbackFlag);
        }
      }
    }
    refresListView();
  }

  /**
   * Marks every conversation row that awaits rating (status 1) as rated (2) and attaches any
   * feedback. If goShowVip is set, it switches back to the bot list with the input bar shown.
   */
  public void setConversationEvaluation(String feedbackFlag)
  {
    for (int i = 0; i < conversationDataList.size(); i++) {
      ChatMsg msg = conversationDataList.get(i);

      if (1 == msg.getCommentStatus()) {
        msg.setCommentStatus(2);
        if (feedbackFlag != null && !feedbackFlag.equals("")) {
          msg.setFeedbackFlag(1);
          msg.setFeedbackStr(feedbackFlag);
        }
      }
    }
    refresConversationListView();
    if (goShowVip) {
      refreshConversationFlag(1);
      refresListView();
      setBottomArena(true);
    }
  }

  private void refresListView()
  {
    if (isShowConversation == false) {
      ChatMainActivity.this.runOnUiThread(new Runnable() {
        @Override
        public void run()
        {
          try {
            // A new adapter is set on every refresh, and the list jumps to the newest row. It runs
            // only while the bot list is showing.
            msgListView.setAdapter(new ChatBotMsgListNewAdapter(ChatMainActivity.this, msgDataList));
            msgListView.setSelection(msgDataList.size() - 1);
          }
          catch (Exception e) {
          }
        }
      });
    }
  }

  /**
   * Counterpart of refresListView for the conversation list: it redraws only while the
   * conversation is showing and jumps to the newest row.
   */
  private void refresConversationListView()
  {
    if (isShowConversation == true) {
      ChatMainActivity.this.runOnUiThread(new Runnable() {
        @Override
        public void run()
        {
          try {
            msgListView.setAdapter(new ChatBotMsgListNewAdapter(ChatMainActivity.this, conversationDataList));
            msgListView.setSelection(conversationDataList.size() - 1);
          }
          catch (Exception e) {
          }
        }
      });
    }
  }

  /**
   * Clears the input on the UI thread; sendActionMsg calls it.
   */
  private void clearEditText()
  {
    ChatMainActivity.this.runOnUiThread(new Runnable() {
      @Override
      public void run()
      {
        try {
          contentEditText.setText("");
        }
        catch (Exception e) {
        }
      }
    });
  }

  /**
   * Hides the reply bar if it is not already hidden.
   */
  public void refreshReplyBar()
  {
    if (View.GONE != replayBar.getVisibility()) {
      replayBar.setVisibility(View.GONE);
    }
  }

  /**
   * Background code calls this once loading is done, to hide the progress bar shown by the show
   * methods.
   */
  public void removeProgressMain()
  {
    ChatMainActivity.this.runOnUiThread(new Runnable() {
      @Override
      public void run()
      {
        if (View.GONE != mainProgress.getVisibility()) {
          mainProgress.setVisibility(View.GONE);
        }
      }
    });
  }

  private String tempgetimgurl = "";

  /**
   * Sets the mode flags and then, on the UI thread, the badge and top buttons. 0 hides the
   * conversation button and shows the bot list. 1 shows the bot list with the conversation button,
   * but with an evaluation pending it forces unread to at least 1 and becomes 3. 3 adds the
   * flashing badge unless a web page is open. Any other value, as callers use 2, shows the
   * conversation and resets unread to 0.
   */
  public void refreshConversationFlag(final int isShowType)
  {
    if (isShowType == 0) {
      isShowConversation = false;
      isShowConversationBtn = false;
    }
    
    else if (isShowType == 1) {
      if (ElvaServiceController.getInstance().isEvaluationFlag()) {
        if (ElvaServiceController.getInstance().getUnReadMsgAmount() == 0) {
          // Keeps the badge count above zero so the pending evaluation is signalled by the badge.
          ElvaServiceController.getInstance().setUnReadMsgAmount(1);
        }
        refreshConversationFlag(3);
        return;
      }
      isShowConversation = false;
      isShowConversationBtn = true;
    }
    
    else if (isShowType == 3) {
      if (isWebViewOpen) {
        return;
      }
      isShowConversation = false;
      isShowConversationBtn = true;
      isFlick = true;
    }
    else {
      isShowConversation = true;
      isShowConversationBtn = false;
      ElvaServiceController.getInstance().setUnReadMsgAmount(0);
    }

    ChatMainActivity.this.runOnUiThread(new Runnable() {
      @Override
      public void run()
      {
        try {
          // The badge shows only in mode 3, and every other mode hides it.
          if (isShowType == 3) {
            if (badgeView.getVisibility() == View.GONE) {
              badgeView.setVisibility(View.VISIBLE);
            }
          } else {
            if (badgeView.getVisibility() == View.VISIBLE) {
              badgeView.setVisibility(View.GONE);
            }
          }
          
          uploadImgButton.setVisibility(View.VISIBLE);
          
          if (msgShowButton.getVisibility() == View.VISIBLE) {
            msgShowButton.setVisibility(View.GONE);
          }
          
          if (isShowConversationBtn == true) {
            if (conversationShowButton.getVisibility() == View.GONE) {
              conversationShowButton.setVisibility(View.VISIBLE);
            }
            if (isFlick == true) {
              // The badge is attached and counted only while the button has no animation set.
              if (conversationShowButton.getAnimation() == null) {// 未初始化动画
                badgeView.setTargetView(conversationShowButton);
                badgeView.setBadgeCount(ElvaServiceController.getInstance().getUnReadMsgAmount());
              }
            }
            
          }
          else {
            if (conversationShowButton.getVisibility() == View.VISIBLE) {
              conversationShowButton.setVisibility(View.GONE);
            }
            
          }
        }
        catch (Exception e) {
        }

      }
    });
  }

  /**
   * Returns the largest row id as a number. For ids "", "100" and "250" it gives 250. A
   * non-numeric id throws NumberFormatException.
   */
  public long getLastestConversationTimeStamp()
  {
    long maxStamp = 0;
    for (int i = 0; i < conversationDataList.size(); i++) {
      // Rows without an id (the player's own, the evaluation row) are skipped. An empty list returns 0.
      if (TextUtils.isEmpty(conversationDataList.get(i).getMsgId())) {
        continue;
      }
      if (maxStamp < Long.parseLong(conversationDataList.get(i).getMsgId())) {
        maxStamp = Long.parseLong(conversationDataList.get(i).getMsgId());
      }
    }
    return maxStamp;
  }

  public boolean getisShowConversation()
  {
    return isShowConversation;
  }

  /**
   * Public overlay and preview views found in initView: the web page container, the full-size
   * image, and the chat and preview layouts that the image tap swaps between.
   */
  public RelativeLayout webviewContainer;
  public ImageView fullImage;
  public RelativeLayout chatLayout, previewLayout;
  /**
   * Resource name used as the avatar for every player message set up in onCreate.
   */
  private String player_elva_pic = "default_player_elva";
 
  /**
   * Chrome client for pages opened through setWebView. It drives the progress bar and carries
   * file-chooser requests from the page into onActivityResult through the two callback fields.
   */
  private class MyWebChromeClient extends WebChromeClient {
    /**
     * True for cached FAQ bodies, which show no progress bar; false for pages loaded from the
     * network.
     */
    private boolean isFaqWeb = false;

    public MyWebChromeClient(boolean isFaqWeb) {
      this.isFaqWeb = isFaqWeb;
    }

    /**
     * Same 80 percent rule as in initView, skipped for FAQ bodies.
     */
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (!isFaqWeb) {
            if (80 <= newProgress) {
                if (View.GONE != webProgress.getVisibility()) {
                    webProgress.setVisibility(View.GONE);
                }
            } else {
                if (webProgress.getVisibility() != View.VISIBLE) {
                    webProgress.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Chooser entry points for older WebView versions. Each stores the single-URI callback and
     * opens a content picker under FILE_CHOSE_RESULT_CODE. The two-argument form allows any file
     * type, and the others allow images only.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, "File Chooser"),
                FILE_CHOSE_RESULT_CODE);
    }

    public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
        mUploadMessage =  uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        startActivityForResult(
                Intent.createChooser(i, "File Browser"),
                FILE_CHOSE_RESULT_CODE);
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        mUploadMessage =  uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(
                Intent.createChooser(i, "File Chooser"),
                FILE_CHOSE_RESULT_CODE);
    }

    // Returns true once the chooser has been started; false lets the WebView cancel the request.
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser(WebView webView,
                                     ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        // A chooser still waiting is answered with null first, so the page's earlier request is
        // released before a new one replaces it.
        if(mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(null);
            mFilePathCallback = null;
        }

        mFilePathCallback = filePathCallback;
        // The picker intent is built from the page's own file-input parameters, so accepted types
        // follow the page.
        Intent intent = fileChooserParams.createIntent();
        boolean ret = true;
        try {
            startActivityForResult(intent, FILE_CHOSE_RESULT_CODE);
        } catch (ActivityNotFoundException e) {
            // If no picker exists, the callback is cleared so a later result doesn't answer a
            // request that was never shown.
            mFilePathCallback = null;
            ret = false;
        }
        return ret;
    }
}//end of MyWebChromeClient
}//end of class
