/*
 * Shows a floating widget over an activity and wires its gestures. show() asks
 * WidgetFloatingLayout to display the widget, and only on success attaches a listener. A long
 * press shows a trash area, drags highlight it, and releasing inside it closes the widget. A tap
 * opens a menu dialog fragment at the tap point and hides the widget until the menu is dismissed.
 * The menu items open home, capture the screen, open the writer, or start a recording session that
 * swaps the widget for a RecordWidgetFragment with the same trash-drop behaviour.
 */
package com.naver.glink.android.sdk.ui.floating;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.naver.glink.android.sdk.AppSchemeLauncher;
import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.ui.record.RecordSession;
import com.naver.glink.android.sdk.ui.record.RecordSessionFragment;

import java.util.Arrays;

public class FloatingWidgetManager {

 private static final String WIDGET_TAG = "W_T";
 private static final String RECORD_TAG = "R_T";
 private static final String RECORD_SESSION_TAG = "R_S_T";

 /**
  * Created eagerly and shared; the activity and FragmentManager are not stored in fields but
  * captured by each listener built in show().
  */
 private static FloatingWidgetManager INSTANCE = new FloatingWidgetManager();

 private FloatingWidgetManager() {
 }

 public static FloatingWidgetManager getInstance() {
  return INSTANCE;
 }

 /**
  * show floating widget
  */
 public void show(final Activity activity, final FragmentManager manager) {
  // When show reports false, no listener is attached, so an existing listener is left as it was.
  if (WidgetFloatingLayout.show(activity)) {
   setupFloatingListener(activity, manager);
  }
 }

 private void setupFloatingListener(final Activity activity, final FragmentManager manager) {
  WidgetFloatingLayout.setListener(new WidgetFloatingLayout.FloatingListener() {
   @Override
   public void onLongPress() {
    if (!WidgetTrashLayout.isShowing()) {
     WidgetTrashLayout.show(activity);
    }
   }

   @Override
   public void onTap(MotionEvent event, int startX, int startY) {
    final WidgetDialogFragment menu = WidgetDialogFragment.create(startX, startY);
    if (menu != null) {
     setupMenuItems(activity, menu, manager);

     // The menu is added without a back-stack entry, then the widget is hidden so it does not sit
     // under the menu; the dismiss callback reveals it again.
     manager.beginTransaction().add(menu, WIDGET_TAG).commit();

     if (WidgetFloatingLayout.isShowing()) {
      WidgetFloatingLayout.hide();
     }
    }
   }

   @Override
   public void onTouchUp(MotionEvent event) {
    if (WidgetTrashLayout.isShowing()) {
     // Raw coordinates are used so the hit test works in screen space rather than relative to the
     // touched view.
     if (WidgetTrashLayout.isInside((int) event.getRawX(), (int) event.getRawY())) {
      WidgetFloatingLayout.close();
      Toast.makeText(activity, activity.getResources().getText(R.string.widget_trash), Toast.LENGTH_SHORT).show();
     }
     // The trash area closes on every release, whether or not the widget was dropped on it.
     WidgetTrashLayout.close();
    }
   }

   @Override
   public void onMove(MotionEvent event) {
    if (WidgetTrashLayout.isShowing()) {
     if (WidgetTrashLayout.isInside((int) event.getRawX(), (int) event.getRawY())) {
      WidgetTrashLayout.setBackgroundVisibility(View.VISIBLE);
     } else {
      WidgetTrashLayout.setBackgroundVisibility(View.INVISIBLE);
     }
    }
   }
  });
 }

 private void setupMenuItems(final Activity activity,
                             final WidgetDialogFragment menu,
                             final FragmentManager manager) {
  menu.setDismissCallback(new WidgetDialogFragment.DismissCallback() {
   @Override
   public void onDismissed() {
    WidgetFloatingLayout.reveal();
   }
  });

  menu.setClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View v) {
    // Dismissing first fires the dismiss callback, which reveals the widget. The cafe, capture and
    // write actions then close it, while the video path keeps it until a session is ready.
    menu.dismiss();
    int id = v.getId();
    if (id == R.id.float_item_cafe) {
     Glink.startHome(activity);
     WidgetFloatingLayout.close();
    } else if (id == R.id.float_item_capture) {
     AppSchemeLauncher.captureScreen();
     WidgetFloatingLayout.close();
    } else if (id == R.id.float_item_video) {
     // Recording needs Lollipop or later and both permissions; if either is missing, the tap does
     // nothing beyond the toast that hasPermissions may show.
     if (GlinkSdk.isLollipopOrLater() && hasPermissions(activity)) {
      // The tag lookups stop a second session or record widget from being added while one is
      // already attached.
      if (manager.findFragmentByTag(RECORD_SESSION_TAG) == null && manager.findFragmentByTag(RECORD_TAG) == null) {
       final RecordSessionFragment recordSession = RecordSessionFragment.newInstance();
       recordSession.setListener(new RecordSessionFragment.RecordSessionListener() {
           @Override
           public void onSessionReady(RecordSession recordSession) {
            // The floating widget closes only once the session is ready, so a session that never
            // becomes ready leaves the widget visible.
            WidgetFloatingLayout.close();
            final RecordWidgetFragment record = RecordWidgetFragment.newInstance(recordSession);
            bindRecordDialog(activity, record);
            manager.beginTransaction().add(record, RECORD_TAG).commit();
           }
          });

       manager.beginTransaction().add(recordSession, RECORD_SESSION_TAG).commit();
      }
     }
    } else if (id == R.id.float_item_write) {
     Glink.startWrite(activity, -1, "", "");
     WidgetFloatingLayout.close();
    }
   }
  });
 }

 private void bindRecordDialog(final Activity activity, final RecordWidgetFragment record) {
  record.setListener(new RecordWidgetFragment.FloatingWidgetCallback() {
   @Override
   public void onDragStart() {
    if (!WidgetTrashLayout.isShowing()) {
     WidgetTrashLayout.show(activity);
    }
   }

   @Override
   public void onDragEnd(MotionEvent event) {
    if (WidgetTrashLayout.isShowing()) {
     if (WidgetTrashLayout.isInside((int) event.getRawX(), (int) event.getRawY())) {
      // Dismissing with state loss allowed avoids the exception a plain dismiss throws after the
      // activity has saved its state.
      record.dismissAllowingStateLoss();
     }
     WidgetTrashLayout.close();
    }
   }

   // Taps are ignored here, because RecordWidgetFragment toggles recording itself after calling
   // this.
   @Override
   public void onTap(MotionEvent event, int x, int y) {
   }

   @Override
   public void onDragMove(MotionEvent event) {
    if (WidgetTrashLayout.isShowing()) {
     if (WidgetTrashLayout.isInside((int) event.getRawX(), (int) event.getRawY())) {
      WidgetTrashLayout.setBackgroundVisibility(View.VISIBLE);
     } else {
      WidgetTrashLayout.setBackgroundVisibility(View.INVISIBLE);
     }
    }
   }
  });
 }

 public void hide() {
  WidgetFloatingLayout.close();
 }

 /**
  * check that the widget is being displayed
  *
  * @return true if it's displaying, otherwise false
  */
 public boolean isShowing() {
  return WidgetFloatingLayout.isShowing();
 }

 /**
  * A null activity counts as lacking permission. Permissions are checked in order, and the first
  * denied one shows a toast and returns false.
  */
 private boolean hasPermissions(Activity activity) {
  if (activity != null) {
   for (String permission : Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)) {
    int checkPermission = activity.checkCallingOrSelfPermission(permission);
    if (checkPermission == PackageManager.PERMISSION_DENIED) {
     Toast.makeText(activity, R.string.record_permission_error, Toast.LENGTH_SHORT).show();
     return false;
    }
   }
   return true;
  }
  return false;
 }
}
