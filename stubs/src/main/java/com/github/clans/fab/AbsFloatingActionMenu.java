/*
 * Stand-in for AbsFloatingActionMenu (com.github.clans.fab), a menu the served fab library does not
 * have. Written from its caller (ui/floating/WidgetDialogFragment). A ViewGroup that holds its own
 * round menu button plus the item views given as children, which keep their own click listeners.
 * It takes all the room its parent gives and lays them out in it by the open direction:
 * 0 = button at the bottom, items upwards; 1 = button at the top, items downwards;
 * 2 = button at the right edge (vertically centred), items leftwards; 3 = the mirror at the left.
 * For 0 and 1 the column sits at the right edge when the labels position is 0 (labels on the left),
 * else at the left edge. Closed, only the button shows and touches elsewhere pass through to the
 * parent. open(animate) opens it; the button toggles it. Each change is reported to the toggle listener.
 */
package com.github.clans.fab;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class AbsFloatingActionMenu extends ViewGroup {

    /** Toggle listener: onMenuToggle(true) when the menu opens, onMenuToggle(false) when it closes. */
    public interface OnMenuToggleListener {
        void onMenuToggle(boolean opened);
    }

    private static final int OPEN_UP = 0;
    private static final int OPEN_DOWN = 1;
    private static final int OPEN_FROM_RIGHT = 2;
    private static final int LABELS_LEFT = 0;
    private static final int ANIMATION_MS = 200;

    private final ImageView menuButton;
    private final int spacing;
    private int openDirection = OPEN_UP;
    private int labelsPosition = 1;
    private boolean opened;
    private OnMenuToggleListener toggleListener;

    public AbsFloatingActionMenu(Context context) {
        this(context, null);
    }

    public AbsFloatingActionMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbsFloatingActionMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        spacing = (int) (12 * density);
        int size = (int) (56 * density);

        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.rgb(0x42, 0x42, 0x42));
        menuButton = new ImageView(context);
        menuButton.setBackground(circle);
        menuButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        menuButton.setScaleType(ImageView.ScaleType.CENTER);
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (opened) {
                    close();
                } else {
                    open(true);
                }
            }
        });
        addView(menuButton, new LayoutParams(size, size));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (View item : items(false)) {
            item.setAlpha(opened ? 1f : 0f);
        }
    }

    public void setOnMenuToggleListener(OnMenuToggleListener listener) {
        this.toggleListener = listener;
    }

    /** 0 puts the labels on the left, so the column keeps to the right edge. */
    public void setOpenLabel(int labelsPosition) {
        this.labelsPosition = labelsPosition;
        requestLayout();
    }

    public void setOpenDirection(int direction) {
        this.openDirection = direction;
        requestLayout();
    }

    /** Opens the menu (if closed) and reports onMenuToggle(true). */
    public void open(boolean animate) {
        if (opened) {
            return;
        }
        opened = true;
        int buttonX = menuButton.getLeft() + menuButton.getWidth() / 2;
        int buttonY = menuButton.getTop() + menuButton.getHeight() / 2;
        for (View item : items(false)) {
            item.animate().cancel();
            if (animate && item.getWidth() > 0) {
                item.setAlpha(0f);
                item.setTranslationX(buttonX - (item.getLeft() + item.getWidth() / 2));
                item.setTranslationY(buttonY - (item.getTop() + item.getHeight() / 2));
                item.animate().alpha(1f).translationX(0).translationY(0).setDuration(ANIMATION_MS).start();
            } else {
                item.setAlpha(1f);
            }
        }
        if (toggleListener != null) {
            toggleListener.onMenuToggle(true);
        }
    }

    private void close() {
        opened = false;
        for (View item : items(false)) {
            item.animate().cancel();
            item.setAlpha(0f);
            item.setTranslationX(0);
            item.setTranslationY(0);
        }
        if (toggleListener != null) {
            toggleListener.onMenuToggle(false);
        }
    }

    /** The item views (not the menu button), optionally without the GONE ones. */
    private List<View> items(boolean shownOnly) {
        List<View> items = new ArrayList<View>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != menuButton && (!shownOnly || child.getVisibility() != GONE)) {
                items.add(child);
            }
        }
        return items;
    }

    private boolean isVertical() {
        return openDirection == OPEN_UP || openDirection == OPEN_DOWN;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (opened) {
            return false;
        }
        // Closed: the hidden items take no touch; only the menu button does.
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        return !(x >= menuButton.getLeft() && x < menuButton.getRight()
                && y >= menuButton.getTop() && y < menuButton.getBottom());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        List<View> views = items(true);
        views.add(0, menuButton);
        int along = 0;
        int across = 0;
        for (View view : views) {
            measureChild(view, widthMeasureSpec, heightMeasureSpec);
            int w = view.getMeasuredWidth();
            int h = view.getMeasuredHeight();
            along += (along > 0 ? spacing : 0) + (isVertical() ? h : w);
            across = Math.max(across, isVertical() ? w : h);
        }
        int width = (isVertical() ? across : along) + getPaddingLeft() + getPaddingRight();
        int height = (isVertical() ? along : across) + getPaddingTop() + getPaddingBottom();
        // It places its column by the open direction inside its own bounds, so it takes all the
        // room it is given (wrap_content acts as match_parent).
        setMeasuredDimension(fill(width, widthMeasureSpec), fill(height, heightMeasureSpec));
    }

    private static int fill(int contentSize, int measureSpec) {
        return MeasureSpec.getMode(measureSpec) == MeasureSpec.UNSPECIFIED ? contentSize : MeasureSpec.getSize(measureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = (r - l) - getPaddingRight();
        int bottom = (b - t) - getPaddingBottom();
        int buttonW = menuButton.getMeasuredWidth();
        // The axis through the menu button that the items are centred on.
        int axisX = labelsPosition == LABELS_LEFT ? right - buttonW / 2 : left + buttonW / 2;
        int axisY = (top + bottom) / 2;

        List<View> views = items(true);
        views.add(0, menuButton);
        int cursor;
        switch (openDirection) {
            case OPEN_UP:
                cursor = bottom;
                break;
            case OPEN_DOWN:
                cursor = top;
                break;
            case OPEN_FROM_RIGHT:
                cursor = right;
                break;
            default:
                cursor = left;
                break;
        }
        for (View view : views) {
            int w = view.getMeasuredWidth();
            int h = view.getMeasuredHeight();
            int x;
            int y;
            if (isVertical()) {
                x = Math.max(left, Math.min(right - w, axisX - w / 2));
                y = openDirection == OPEN_UP ? cursor - h : cursor;
                cursor = openDirection == OPEN_UP ? y - spacing : y + h + spacing;
            } else {
                y = axisY - h / 2;
                x = openDirection == OPEN_FROM_RIGHT ? cursor - w : cursor;
                cursor = openDirection == OPEN_FROM_RIGHT ? x - spacing : x + w + spacing;
            }
            view.layout(x, y, x + w, y + h);
        }
    }
}
