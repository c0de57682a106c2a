/*
 * A dialog fragment shown as a small, non-focusable, transparent window that the user drags around
 * and taps to start or stop screen recording. onCreateDialog configures the window and keeps its
 * LayoutParams and WindowManager. The touch listener moves the window by rewriting those params,
 * reports drags to a FloatingWidgetCallback, and on release starts an EdgeSnapTimer. That timer
 * ticks on its own thread and posts step messages to PositionHandler on the thread that created
 * the fragment, which nudges the window toward a screen corner. Recording goes through
 * RecordController, whose callback flips the recording flag, swaps the start and stop views, and
 * updates the timer text.
 */
package com.naver.glink.android.sdk.ui.floating;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.naver.glink.android.sdk.AppSchemeLauncher;
import com.naver.glink.android.sdk.DisplayCache;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.ui.record.RecordController;
import com.naver.glink.android.sdk.ui.record.RecordSession;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class RecordWidgetFragment extends DialogFragment {

 /**
  * Measured from the gesture's down time; once exceeded, a drag start is reported to the listener.
  */
 private static final int LONG_PRESS_MS = 400;
 /**
  * A release within this many pixels of the touch-down point on both axes counts as a tap rather
  * than a drag.
  */
 private static final int DRAG_THRESHOLD = 40;
 /**
  * Direction codes, which are also sent as Message.what to PositionHandler during the snap
  * animation.
  */
 private static final int TOP_LEFT = 1;
 private static final int BOTTOM_LEFT = 2;
 private static final int TOP_RIGHT = 3;
 private static final int BOTTOM_RIGHT = 4;
 /**
  * Created during field initialisation, so it handles messages on the looper of the thread that
  * constructs the fragment.
  */
 private Handler handler = new PositionHandler();
 private Point screenSize;
 private float touchDownX;  // x touch position in screen
 private float touchDownY;  // y touch position in screen
 private int startWindowX;  // x position in window when touch down event
 private int startWindowY;  // y position in window when touch down event
 private boolean longPressed;
 /**
  * Volatile because it is reset on the main thread, incremented by PositionHandler and read by the
  * timer thread to decide when to stop.
  */
 private volatile int animationSteps;
 private long lastClickTime;
 /**
  * Set from the timer thread and read by the touch listener, which ignores input while it is true.
  */
 private volatile boolean animating;
 private boolean recording;

 private FloatingWidgetCallback listener;

 // dismissed with dismissAllowingStateLoss. this means that this view could be recreated again and again
 // with vm kill.
 private RecordSession recordInfo;

 private View layoutView;
 private View decorView;
 private WindowManager.LayoutParams layoutParams;
 private View recordView;
 private View recordStopView;
 private TextView timerText;
 private WindowManager windowManager;

 public static RecordWidgetFragment newInstance(RecordSession recordInfo) {
  RecordWidgetFragment result;
  Bundle args = new Bundle();
  result = new RecordWidgetFragment();
  result.setArguments(args);
  // Kept only in a field, not in the arguments bundle, so a fragment recreated by the system has
  // it null.
  result.recordInfo = recordInfo;
  return result;
 }

 @Override
 public Dialog onCreateDialog(Bundle savedInstanceState) {
  Dialog dialog = super.onCreateDialog(savedInstanceState);

  // A recreated fragment without a session dismisses itself here, but the window is still
  // configured and returned below.
  if (recordInfo == null) {
   dismissAllowingStateLoss();
  }

  WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
  // Assigning the flags replaces any existing ones. NOT_FOCUSABLE leaves focus and key input with
  // the window underneath.
  params.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
    | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
    | WindowManager.LayoutParams.FLAG_FULLSCREEN
    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
  dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
  dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
  dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
  // Top-left gravity makes x and y absolute offsets from the screen's top-left corner, which the
  // drag and snap code rely on.
  params.gravity = Gravity.LEFT | Gravity.TOP;
  params.width = WindowManager.LayoutParams.WRAP_CONTENT;
  params.height = WindowManager.LayoutParams.WRAP_CONTENT;
  params.dimAmount = 0.0f;
  params.format = PixelFormat.TRANSLUCENT;
  params.x = 0;
  params.y = 0;
  dialog.setCanceledOnTouchOutside(false);
  dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
  dialog.getWindow().setWindowAnimations(R.style.record_widget_anim);
  // Both are kept so the touch and snap code can change the position and push it with
  // updateViewLayout.
  layoutParams = params;
  windowManager = dialog.getWindow().getWindowManager();

  return dialog;
 }

 @Override
 public void onStart() {
  super.onStart();
  if (getDialog() != null) {
   getDialog().getWindow().setDimAmount(0.0f);
  }
 }

 @Override
 public void onResume() {
  super.onResume();

  // The cached size is preferred, and the display's size is the fallback. This is read on every
  // resume, so a changed screen size is picked up here.
  screenSize = DisplayCache.getScreenSize();
  if (screenSize == null) {
   Display display = getActivity().getWindowManager().getDefaultDisplay();
   screenSize = new Point();
   display.getSize(screenSize);
  }
 }

 @Nullable
 @Override
 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
  layoutView = inflater.inflate(R.layout.widget_record_layout, container, false);
  return layoutView;
 }

 @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
 @Override
 public void onViewCreated(View view, Bundle savedInstanceState) {
  super.onViewCreated(view, savedInstanceState);

  recordView = view.findViewById(R.id.record_view);
  recordStopView = view.findViewById(R.id.record_view_stop);
  timerText = (TextView) view.findViewById(R.id.record_timer);

  decorView = getDialog().getWindow().getDecorView();

  layoutView.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View v) {
    // no-op; keeps the view clickable
   }
  });

  layoutView.setOnTouchListener(new View.OnTouchListener() {
   @Override
   public boolean onTouch(View v, MotionEvent event) {
    // Returning true consumes the event, so touches during a snap animation or while the view is
    // gone are dropped.
    if (animating || layoutView.getVisibility() == View.GONE) {
     return true;
    }

    // These offsets are relative to the last touch-down point. They are computed before that point
    // is updated, so on ACTION_DOWN they use the previous gesture's origin, and that branch does
    // not use them.
    int currentX = (int) (event.getRawX() - touchDownX);
    int currentY = (int) (event.getRawY() - touchDownY);

    // This runs for every event past the threshold, but longPressed limits the drag start to once
    // per gesture. No drag start is reported while recording, so the trash area stays hidden.
    if (event.getEventTime() - event.getDownTime() > LONG_PRESS_MS) {
     if (!longPressed && listener != null && !recording) {
      listener.onDragStart();
      longPressed = true;
     }
    }

    switch (event.getAction()) {
     case MotionEvent.ACTION_DOWN:
      touchDownX = event.getRawX();
      touchDownY = event.getRawY();
      startWindowX = layoutParams.x;
      startWindowY = layoutParams.y;

      break;
     case MotionEvent.ACTION_UP:
      if (listener != null) {
       listener.onDragEnd(event);
       // longPressed is reset only when a listener exists.
       longPressed = false;
      }

      // The release point picks the snap corner. On a 1080x1920 screen, release at (800, 500)
      // gives x > 540 and y < 960, so TOP_RIGHT. A point exactly on a midline falls through to
      // BOTTOM_LEFT.
      if (event.getRawX() > screenSize.x / 2 && event.getRawY() < screenSize.y / 2) {
       new EdgeSnapTimer(handler, TOP_RIGHT).start();
      } else if (event.getRawX() < screenSize.x / 2 && event.getRawY() < screenSize.y / 2) {
       new EdgeSnapTimer(handler, TOP_LEFT).start();
      } else if (event.getRawX() > screenSize.x / 2 && event.getRawY() > screenSize.y / 2) {
       new EdgeSnapTimer(handler, BOTTOM_RIGHT).start();
      } else {
       new EdgeSnapTimer(handler, BOTTOM_LEFT).start();
      }

      // For example, down at (100, 100) and up at (130, 90) gives deltas of 30 and 10, both under
      // 40, so it is treated as a tap.
      if (Math.abs(touchDownY - event.getRawY()) < DRAG_THRESHOLD && Math.abs(touchDownX - event.getRawX()) < DRAG_THRESHOLD) {
       if (listener != null) {
        long time = System.currentTimeMillis();
        // A tap within 800 ms of the previous accepted tap breaks out before toggling recording.
        // The first tap always passes because lastClickTime starts at 0.
        if (lastClickTime != 0 && time - lastClickTime < 800) {
         break;
        } else {
         lastClickTime = time;
        }
        // Passes the window position at release: the window's start position plus the drag offset.
        listener.onTap(event, currentX + startWindowX, currentY + startWindowY);

        // A tap toggles recording, and only when a listener is set. The callback is attached right
        // after starting, so it is in place for later events.
        if (recording) {
         RecordController.stopRecording();
        } else {
         RecordController.startRecording(RecordWidgetFragment.this, recordInfo);
         RecordController.getInstance().setCallback(createRecordListener());
        }

       }
      }

      break;
     case MotionEvent.ACTION_MOVE:
      // The window is kept within the right and bottom edges by the widget size dimension. For
      // example, with a 1080 px width and a 150 px widget, x is capped at 930.
      if (startWindowX + currentX > screenSize.x - getResources().getDimensionPixelSize(R.dimen.glink_widget_size_normal)) {
       layoutParams.x = screenSize.x - getResources().getDimensionPixelSize(R.dimen.glink_widget_size_normal);
      } else {
       layoutParams.x = startWindowX + currentX;
      }
      if (startWindowY + currentY > screenSize.y - getResources().getDimensionPixelSize(R.dimen.glink_widget_size_normal)) {
       layoutParams.y = screenSize.y - getResources().getDimensionPixelSize(R.dimen.glink_widget_size_normal);
      } else {
       layoutParams.y = startWindowY + currentY;
      }

      if (decorView != null) {
       // decorView is cleared on dismiss and destroy, so moves after that do not touch the removed
       // window.
       windowManager.updateViewLayout(decorView, layoutParams);
      }

      if (listener != null) {
       listener.onDragMove(event);
      }

      break;
    }
    // Returning false lets the view's normal handling, including its click listener, still see the
    // event.
    return false;
   }
  });
 }

 private RecordController.RecordCallback createRecordListener() {
  // Pads to two digits, so 5 formats as "05".
  final DecimalFormat formatter = new DecimalFormat("00");
  return new RecordController.RecordCallback() {
   @Override
   public void onRecordStarted() {
    recording = true;
    recordView.setVisibility(View.GONE);
    recordStopView.setVisibility(View.VISIBLE);
   }

   @Override
   public void onRecordSaved(String filePath) {
    recordView.setVisibility(View.VISIBLE);
    recordStopView.setVisibility(View.GONE);
    timerText.setText("00:00");
    Toast.makeText(getActivity(), getResources().getString(R.string.record_saved), Toast.LENGTH_SHORT).show();
    AppSchemeLauncher.onVideoRecorded(Uri.parse("file://" + filePath).toString());
    // A saved recording ends the widget; the saved file's path is passed as a file URI string
    // first.
    dismissAllowingStateLoss();
   }

   @Override
   public void onRecordError() {
    Toast.makeText(getActivity(), getResources().getString(R.string.record_error), Toast.LENGTH_SHORT).show();
   }

   @Override
   public void onTimeUpdated(long time) {
    if (recording) {
     // The time is treated as seconds: 125 becomes "02" and "05", giving "02:05".
     String minutes = formatter.format((int) time / 60);
     String seconds = formatter.format((int) time % 60);
     timerText.setText(minutes + ":" + seconds);
    }
   }
  };
 }

 public void setListener(FloatingWidgetCallback listener) {
  this.listener = listener;
 }

 @Override
 public void onStop() {
  super.onStop();
 }

 @Override
 public void onPause() {
  super.onPause();
  // Leaving the foreground while recording stops the recording and removes the widget.
  if (recording) {
   RecordController.stopRecording();
   dismissAllowingStateLoss();
  }
 }

 @Override
 public void onDestroy() {
  super.onDestroy();

  decorView = null;
  RecordController.release();
 }

 @Override
 public void dismiss() {
  // Clearing the view first stops queued snap messages or drags from updating a window that is
  // being removed.
  decorView = null;

  super.dismiss();
 }

 @Override
 public void dismissAllowingStateLoss() {
  decorView = null;

  super.dismissAllowingStateLoss();
 }

 @Override
 public void onActivityResult(int requestCode, int resultCode, Intent data) {
  // When RecordController does not accept the result, the recording flag is cleared so the next
  // tap starts again.
  if (!RecordController.handleActivityResult(requestCode, resultCode, data)) {
   recording = false;
  }
  super.onActivityResult(requestCode, resultCode, data);
 }

 /**
  * A java.util.Timer runs its task on a background thread, so the task only posts messages and
  * PositionHandler does the moves.
  */
 class EdgeSnapTimer extends Timer {

  /**
   * The animation is cancelled once PositionHandler has applied this many steps.
   */
  private final int stepCount = 200;
  private int stepX;
  private int stepY;
  private TimerTask task;


  EdgeSnapTimer(final Handler handler, final int direction) {
   super();

   // Resets the shared counter, which every new timer uses.
   animationSteps = 0;
   if (direction == TOP_RIGHT) {
    // The step size is distance/200 + 1, with a minimum of 1. For a distance of 1000, the step is
    // 6 px, so 200 steps cover 1200 px and the handler's clamp stops the window at the edge.
    // Distances under 200 give 1 px steps.
    int stepSpaceX = screenSize.x - layoutParams.x + layoutParams.width;
    int stepSpaceY = layoutParams.y > 0 ? layoutParams.y : 0;
    stepX = stepSpaceX / stepCount > 0 ? stepSpaceX / stepCount + 1 : 1;
    stepY = stepSpaceY / stepCount > 0 ? stepSpaceY / stepCount + 1 : 1;
   } else if (direction == TOP_LEFT) {
    int stepSpaceX = layoutParams.x;
    int stepSpaceY = layoutParams.y > 0 ? layoutParams.y : 0;
    stepX = stepSpaceX / stepCount > 0 ? stepSpaceX / stepCount + 1 : 1;
    stepY = stepSpaceY / stepCount > 0 ? stepSpaceY / stepCount + 1 : 1;
   } else if (direction == BOTTOM_RIGHT) {
    int stepSpaceX = layoutParams.x;
    int stepSpaceY = screenSize.y - layoutParams.y + layoutParams.height;
    stepX = stepSpaceX / stepCount > 0 ? stepSpaceX / stepCount + 1 : 1;
    stepY = stepSpaceY / stepCount > 0 ? stepSpaceY / stepCount + 1 : 1;
   } else if (direction == BOTTOM_LEFT) {
    int stepSpaceX = layoutParams.x;
    int stepSpaceY = screenSize.y - layoutParams.y + layoutParams.height;
    stepX = stepSpaceX / stepCount > 0 ? stepSpaceX / stepCount + 1 : 1;
    stepY = stepSpaceY / stepCount > 0 ? stepSpaceY / stepCount + 1 : 1;
   } else {
    return;
   }
   task = new TimerTask() {
    @Override
    public void run() {
     // Set on every tick, so touches stay blocked until the final tick clears it.
     animating = true;
     Message message = new Message();
     message.what = direction;
     message.arg1 = stepX;
     message.arg2 = stepY;
     handler.sendMessage(message);
     // The counter is advanced on the main thread, so a few extra messages may be posted before
     // the cancel; those only press against the clamped edge.
     if (animationSteps >= stepCount) {
      EdgeSnapTimer.this.cancel();
      animating = false;
     }
    }
   };
  }

  public void start() {
   // Runs immediately and then every millisecond, with each tick posting one step.
   schedule(task, 0, 1);
  }
 }

 class PositionHandler extends Handler {
  @Override
  public void handleMessage(Message msg) {
   // arg1 and arg2 are the per-step pixel distances computed by EdgeSnapTimer.
   int x = msg.arg1;
   int y = msg.arg2;

   switch (msg.what) {
    case TOP_LEFT:
     layoutParams.x = layoutParams.x - x;
     layoutParams.y = layoutParams.y - y;
     break;
    case BOTTOM_LEFT:
     layoutParams.x = layoutParams.x - x;
     layoutParams.y = layoutParams.y + y;
     break;
    case TOP_RIGHT:
     layoutParams.x = layoutParams.x + x;
     layoutParams.y = layoutParams.y - y;
     break;
    case BOTTOM_RIGHT:
     layoutParams.x = layoutParams.x + x;
     layoutParams.y = layoutParams.y + y;
     break;
   }

   // Clamps to the screen using the view's measured size, so snapping never pushes the window
   // off-screen.
   if (layoutParams.x < 0) {
    layoutParams.x = 0;
   } else if (layoutParams.x + layoutView.getWidth() > screenSize.x) {
    layoutParams.x = screenSize.x - layoutView.getWidth();
   }

   if (layoutParams.y < 0) {
    layoutParams.y = 0;
   } else if (layoutParams.y + layoutView.getHeight() > screenSize.y) {
    layoutParams.y = screenSize.y - layoutView.getHeight();
   }

   ++animationSteps;

   if (decorView != null) {
    windowManager.updateViewLayout(decorView, layoutParams);
   }
  }
 }


 /**
  * onDragStart fires once per long-pressed gesture, onDragMove on each move, onDragEnd on every
  * release, and onTap with window coordinates on accepted short taps.
  */
 public interface FloatingWidgetCallback {
  void onDragStart();
  void onDragEnd(MotionEvent event);
  void onTap(MotionEvent event, int x, int y);
  void onDragMove(MotionEvent event);
 }

}
