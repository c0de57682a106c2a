/*
 * Keeps one draggable floating button in the activity's window through WindowManager, placed at a
 * saved side and height. show() inflates and adds it, or reveals it if it is hidden. close, hide
 * and reveal act on the static instance, which onDetachedFromWindow also clears. onTouchEvent
 * drags the window with the finger and reports long press, move, up and tap to FloatingListener;
 * on release it starts a SnapTimer whose timer thread posts a step message every millisecond to
 * MoveHandler. MoveHandler moves layoutParams.x by speed pixels per step toward the chosen side,
 * then plays that side's animation, whose end saves the side and y in SdkPrefs. The timer thread
 * and the handler share the fields moving and moveOffset.
 */
package com.naver.glink.android.sdk.ui.floating;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.naver.glink.android.sdk.DisplayCache;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.util.SdkPrefs;

import java.util.Timer;
import java.util.TimerTask;

class WidgetFloatingLayout extends FrameLayout {

    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    private View removeButton;

    private static WidgetFloatingLayout instance;
    /**
     * startX and startY hold the window position at ACTION_DOWN; downX and downY hold the raw
     * touch point at that moment.
     */
    private int startY;
    private int startX;
    private float downX;
    private float downY;
    /**
     * Pixels stepped so far in the current snap. It is reset by each SnapTimer and advanced by
     * MoveHandler.
     */
    private int moveOffset;
    private static final int DIRECTION_LEFT = 1;
    private static final int DIRECTION_RIGHT = 2;
    /**
     * A release within 40 px of the down point on both axes counts as a tap; a gesture running
     * longer than LONG_PRESS_MS (400 ms) reports a long press.
     */
    private static final int TAP_SLOP = 40;
    private static final int MAX_SPEED = 6;
    private static final int LONG_PRESS_MS = 400;
    /**
     * Set once in each constructor from getSpeed; it is the number of pixels moved per snap step.
     */
    private final int speed;
    private Handler handler;
    private boolean moving;
    private Animation leftAnimation;
    private Animation rightAnimation;

    private FloatingListener listener;
    private Animation currentAnimation;
    /**
     * Keeps onLongPress to one call per gesture. It is reset on ACTION_UP, but only when a
     * listener is set.
     */
    private boolean longPressFired;

    /**
     * Assigned in addToWindow; the touch and snap code read it afterwards.
     */
    private Point screenSize;

    public WidgetFloatingLayout(Context context) {
        super(context);
        initHandler(context);
        speed = getSpeed();
    }

    public WidgetFloatingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHandler(context);
        speed = getSpeed();
    }

    public WidgetFloatingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initHandler(context);
        speed = getSpeed();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WidgetFloatingLayout(Context context, AttributeSet attrs, int defStyleAttr,
                                int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initHandler(context);
        speed = getSpeed();
    }

    /**
     * Show floating view
     */
    public static boolean show(Activity activity) {
        // Returns true only when a new view was added. It returns false when one is already
        // showing (revealing it if it was hidden) or when the add failed.
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        if (!isShowing()) {
            // The layout's root must be a WidgetFloatingLayout for this cast to succeed; it is
            // inflated without a parent because WindowManager becomes its parent.
            instance = (WidgetFloatingLayout) layoutInflater.inflate(R.layout.widget_floating_layout, null);
            if (instance.addToWindow(activity)) return true;
        } else if (!isRevealed()) {
            WidgetFloatingLayout.reveal();
        }
        return false;
    }

    public static void setListener(FloatingListener listener) {
        // Does nothing when no view is showing, so it has to be called after a successful show().
        if (instance != null)
            WidgetFloatingLayout.instance.listener = listener;
    }

    /**
     * Close floating view
     */
    public static void close() {
        if (WidgetFloatingLayout.instance != null) {
            try {
                // The immediate variant detaches at once. The instance is cleared even when
                // removal throws, so a later show() can create a new view.
                instance.windowManager.removeViewImmediate(instance);
                WidgetFloatingLayout.instance = null;

            } catch (Exception e) {
                Log.e("glink", "[error] closeFlotingView. " + e.getMessage());
                WidgetFloatingLayout.instance = null;
            }
        }
    }

    public static void hide() {
        if (WidgetFloatingLayout.instance != null) {
            // While GONE, onTouchEvent ignores input, and isRevealed reports false.
            WidgetFloatingLayout.instance.setVisibility(View.GONE);
        }
    }

    public static void reveal() {
        if (WidgetFloatingLayout.instance != null) {
            WidgetFloatingLayout.instance.setVisibility(View.VISIBLE);
            // Replays the last side animation chosen, so the button looks as it did before it was
            // hidden.
            WidgetFloatingLayout.instance.removeButton.startAnimation(instance.currentAnimation);
        }
    }

    public static boolean isShowing() {
        return WidgetFloatingLayout.instance != null;
    }

    public static boolean isRevealed() {
        return WidgetFloatingLayout.instance != null && WidgetFloatingLayout.instance.getVisibility() == View.VISIBLE;
    }

    /**
     * Pixels moved per snap step, capped at MAX_SPEED.
     */
    private int getSpeed() {
        int speed = getResources().getDimensionPixelSize(R.dimen.widget_speed);
        // Caps the step size. For example, a dimension that resolves to 9 px gives 6.
        return speed <= MAX_SPEED ? speed : MAX_SPEED;
    }

    private void initHandler(Context context) {
        // A Handler made without a Looper binds to the constructing thread's looper, so the timer
        // thread's messages run on that thread.
        handler = new MoveHandler();
    }

    @Override
    protected void onDetachedFromWindow() {
        instance = null;
        super.onDetachedFromWindow();
    }

    /**
     * 플로팅뷰를 WindowManager에 붙인다.
     */
    private boolean addToWindow(final Activity activity) {
        // The cached screen size is preferred; the default display's size is used only when the
        // cache returns null.
        screenSize = DisplayCache.getScreenSize();
        if (screenSize == null) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            screenSize = new Point();
            display.getSize(screenSize);
        }
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // With TOP|LEFT gravity, x and y are offsets from the window's top-left corner.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        final boolean hasNavigation = GlinkSdk.hasNavigationBar(activity);
        final boolean landscape = GlinkSdk.isLandscape();

        leftAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.widget_half_left);
        // The right side gets a different animation only when a navigation bar is present and
        // GlinkSdk.isLandscape() is true.
        rightAnimation = AnimationUtils.loadAnimation(getContext(), hasNavigation && landscape ? R.anim.widget_alpha_right : R.anim.widget_half_right);

        Animation.AnimationListener listener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // move end.
                if (instance != null) {
                    // The side is chosen from the window's x: left of the middle means left. The
                    // saved y restores the height on the next show().
                    int side = instance.layoutParams.x < WidgetFloatingLayout.this.screenSize.x / 2 ? DIRECTION_LEFT : DIRECTION_RIGHT;
                    SdkPrefs.saveWidgetPosition(instance.getContext(), side, instance.layoutParams.y);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
        leftAnimation.setAnimationListener(listener);
        rightAnimation.setAnimationListener(listener);

        try {
            // Point x holds the saved side (DIRECTION_LEFT or DIRECTION_RIGHT), and -1 is treated
            // as "nothing saved"; point y holds the height.
            Point location = SdkPrefs.getWidgetPosition(activity);

            // Any value other than DIRECTION_LEFT picks the right animation, and the -1 case
            // overrides this just below.
            currentAnimation = location.x == DIRECTION_LEFT ? leftAnimation : rightAnimation;

            if (location.x == -1) {
                layoutParams.x = 0;
                layoutParams.y = screenSize.y / 2;
                currentAnimation = leftAnimation;
            } else {
                // The right side puts the button flush with the edge; for example, a width of 1080
                // and a widget size of 168 give x = 912. A saved y outside 0..height falls back to
                // the middle of the screen.
                layoutParams.x = location.x == DIRECTION_LEFT ? 0 : screenSize.x - getResources().getDimensionPixelSize(R.dimen.glink_widget_size_normal) ;
                if (location.y < 0 || location.y > screenSize.y) {
                    layoutParams.y = screenSize.y / 2;
                } else {
                    layoutParams.y = location.y;
                }
            }

            layoutParams.format = PixelFormat.TRANSLUCENT;
            // No type is set, so the LayoutParams default of TYPE_APPLICATION applies.
            // NOT_FOCUSABLE leaves key input with the activity.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                    | WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    ;
            layoutParams.windowAnimations = R.style.widget_dialog_anim;

            windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            // If addView throws, the catch clears the instance and returns false before
            // removeButton is looked up.
            windowManager.addView(WidgetFloatingLayout.this, layoutParams);

        } catch (Exception e) {
            Log.e("glink", "[error] addToWindow. " + e.getMessage());
            WidgetFloatingLayout.instance = null;
            return false;
        }

        // removeButton is found only after a successful add; onTouchEvent ignores events while it
        // is null.
        removeButton = findViewById(R.id.btremove);
        removeButton.startAnimation(currentAnimation);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // During a snap, or while the view is hidden, touches are consumed but have no effect.
        if (moving || getVisibility() == View.GONE || removeButton == null)
            return true;

        // These deltas are used only by UP and MOVE, after ACTION_DOWN has stored downX and downY
        // for the current gesture.
        final int posX = (int) (event.getRawX() - downX);
        final int posY = (int) (event.getRawY() - downY);

        // This check runs on every event before the switch, so the long press fires on the first
        // event that arrives more than 400 ms after the down event, not on a timer.
        if (event.getEventTime() - event.getDownTime() > LONG_PRESS_MS && !longPressFired && listener != null) {
            listener.onLongPress();
            longPressFired = true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The side animation is stopped so the button is shown without it while being
                // dragged.
                removeButton.clearAnimation();
                removeButton.invalidate();
                downX = event.getRawX();
                downY = event.getRawY();
                startX = layoutParams.x;
                startY = layoutParams.y;
                break;

            case MotionEvent.ACTION_UP:

                // The snap side follows the finger's raw x, not the window's x.
                if (event.getRawX() > screenSize.x / 2) {
                    new SnapTimer(handler, DIRECTION_RIGHT).start();
                } else {
                    new SnapTimer(handler, DIRECTION_LEFT).start();
                }

                if (listener != null) {
                    listener.onTouchUp(event);
                    longPressFired = false;
                }

                // Tap coordinates are the window position at down plus the finger's delta, without
                // the clamping that MOVE applies.
                if (Math.abs(downY - event.getRawY()) < TAP_SLOP && Math.abs(downX - event.getRawX()) < TAP_SLOP) {
                    if (listener != null && isInsideTap((int) event.getRawX())) {
                        listener.onTap(event, posX + startX, posY + startY);
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:

                // Only the right and bottom edges are clamped here. For example, with a width of
                // 1080 and a widget size of 168, any x above 912 becomes 912.
                if (startX + posX > screenSize.x - getResources().getDimensionPixelSize(R.dimen.glink_widget_size_normal))
                    layoutParams.x = screenSize.x - getResources().getDimensionPixelSize(R.dimen.glink_widget_size_normal);
                else
                    layoutParams.x = startX + posX;

                if (startY + posY > screenSize.y - getResources().getDimensionPixelSize(R.dimen.glink_widget_size_normal))
                    layoutParams.y = screenSize.y - getResources().getDimensionPixelSize(R.dimen.glink_widget_size_normal);
                else
                    layoutParams.y = startY + posY;

                windowManager.updateViewLayout(this, layoutParams);

                if (listener != null)
                    listener.onMove(event);

                break;
        }
        return true;
    }

    private boolean isInsideTap(int x) {
        return true;
    }


    @Override
    protected void removeDetachedView(View child, boolean animate) {
        super.removeDetachedView(child, animate);
    }

    @Override
    protected void detachAllViewsFromParent() {
        super.detachAllViewsFromParent();
    }

    /**
     * Handles one snap step per message: what is the direction, and arg1 is the total distance.
     */
    class MoveHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            int distance = msg.arg1;

            // The timer thread can post a few more messages than needed before it sees that
            // moveOffset is complete; those extra messages only replay the side animation.
            if (moveOffset > distance) {
                if (msg.what == DIRECTION_LEFT) {
                    removeButton.startAnimation(currentAnimation = leftAnimation);
                } else if (msg.what == DIRECTION_RIGHT) {
                    removeButton.startAnimation(currentAnimation = rightAnimation);
                }
                return;
            }

            switch (msg.what) {
                case DIRECTION_LEFT:
                    int leftOffset = distance - moveOffset;
                    // Since messages with moveOffset above distance return early, leftOffset is
                    // never negative here, so each step is speed. Because distance equals the
                    // starting x, x reaches 0 at the clamp; for example, 300 px at 6 px per step
                    // takes 50 steps.
                    layoutParams.x -= leftOffset > 0 ? WidgetFloatingLayout.this.speed : WidgetFloatingLayout.this.speed - leftOffset;
                    if (layoutParams.x < 0) layoutParams.x = 0;
                    moveOffset += WidgetFloatingLayout.this.speed;
                    break;

                case DIRECTION_RIGHT:
                    int offset = distance - moveOffset;
                    // layoutParams.width holds WRAP_CONTENT (-2), so the distance is the screen
                    // width minus x minus 2; for example, 1080 - 500 - 2 = 578. The clamp below
                    // keeps the button's full width on screen.
                    layoutParams.x += offset > 0 ? WidgetFloatingLayout.this.speed : WidgetFloatingLayout.this.speed - offset;
                    if (layoutParams.x < 0) {
                        layoutParams.x = 0;
                    } else if ((layoutParams.x + removeButton.getWidth()) > screenSize.x) {
                        layoutParams.x = screenSize.x - removeButton.getWidth();
                    }

                    moveOffset += WidgetFloatingLayout.this.speed;
                    break;
            }

            // After close() the window is no longer updated.
            if (WidgetFloatingLayout.instance != null)
                windowManager.updateViewLayout(WidgetFloatingLayout.this, layoutParams);

            // Playing the side animation at the end triggers the listener from addToWindow, which
            // saves the final position.
            if (moveOffset >= distance || WidgetFloatingLayout.instance == null) {
                if (msg.what == DIRECTION_LEFT) {
                    removeButton.startAnimation(currentAnimation = leftAnimation);
                } else if (msg.what == DIRECTION_RIGHT) {
                    removeButton.startAnimation(currentAnimation = rightAnimation);
                }
            }
        }
    }

    public interface FloatingListener {

        void onLongPress();

        void onMove(MotionEvent event);

        void onTouchUp(MotionEvent event);

        void onTap(MotionEvent event, int x, int y);
    }

    /**
     * Each snap runs on a new Timer and its own background thread.
     */
    class SnapTimer extends Timer {

        private TimerTask task;
        private int distance;

        SnapTimer(final Handler handler, final int direction) {
            // Resets the shared step counter before the distance is measured from the current
            // window x.
            moveOffset = 0;

            if (direction == DIRECTION_RIGHT) {
                distance = screenSize.x - layoutParams.x + layoutParams.width;
            } else if (direction == DIRECTION_LEFT) {
                distance = layoutParams.x;

            } else {
                // Only the two known directions create a task.
                return;
            }
            task = new TimerTask() {

                @Override
                public void run() {
                    // The timer thread sets moving on every tick, which blocks touches, and clears
                    // it only when it sees the snap finished or the view closed.
                    moving = true;
                    Message msg = new Message();
                    msg.what = direction;
                    msg.arg1 = distance;
                    handler.sendMessage(msg);
                    if (moveOffset >= distance || instance == null) {
                        SnapTimer.this.cancel();
                        moving = false;
                    }
                }
            };
        }

        public void start() {
            // No delay, then a 1 ms period: each tick posts one step message.
            schedule(task, 0, 1);
        }
    }
}
