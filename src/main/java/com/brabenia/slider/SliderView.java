/*
 * Lays out five React children (track, range bar, left, right and middle thumbs) by float values
 * within a min..max range. Drags on the thumbs turn raw pixel motion into value units, clamp the
 * values, and lay the views out again. Changes are throttled on the main-thread handler and sent
 * through a SliderListener. By default that listener emits "onRangeChange" to JS. Layout does
 * nothing until all five children are present, and the touch handlers assume the track has been
 * measured.
 */
package com.brabenia.slider;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class SliderView extends ViewGroup implements View.OnTouchListener {

    private static final String TAG = SliderView.class.getCanonicalName();
    /**
     * When true, drags move values by fractions and round them on release; otherwise values move
     * in whole units.
     */
    boolean smooth = false;
    boolean isReady = false;
    private View rangeView;
    private View trackView;
    /**
     * The last rounded values reported during a move; a left or right release sends prevLeft and
     * prevRight as the final values.
     */
    private int prevLeft = 0, prevRight = 0, prevVal = 0;
    float maximumValue = 100;
    float minimumValue = 0;
    float leftValue = 0;
    float rightValue = 100;
    float minimumDistance = 1;
    /**
     * Middle thumb value, initially half the span: (100 - 0) / 2 = 50.
     */
    float mValue = (maximumValue - minimumValue)/2;
    /**
     * Minimum number of milliseconds between non-final change events.
     */
    long minUpdateThreshold = 100;
    private long onValueChangeTS = System.currentTimeMillis();
    private boolean isEnabled = true;
    private Thumb mThumb = new Thumb(), leftThumb = new Thumb(), rightThumb = new Thumb();
    Runnable middleRunnable = null;
    long onMiddleValueChangeTS = 0;
    /**
     * Pending delayed range event; a newer move replaces it, so only the latest values are sent.
     */
    private Runnable runnable;
    private final RCTEventEmitter emitter;
    private final Handler mainHandler;

    /**
     * Left is reset to min unless it lies in [min, max), and right is reset to max unless it lies
     * in (left, max]. For example, with min 0, max 10, left 12 and right 0, left becomes 0 and
     * right becomes 10. Layout is not redone here.
     */
    public void configure(float min, float max, float left, float right, int uthresh) {
        minimumValue = min;
        maximumValue = max;
        minUpdateThreshold = uthresh;
        if(left < minimumValue || left >= maximumValue) {
            left = minimumValue;
        }

        leftValue = left;

        if(right <= leftValue || right > maximumValue) {
            right = maximumValue;
        }

        rightValue = right;

        mValue = (maximumValue - minimumValue)/2;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if(!isEnabled) return false;
        // One listener serves both end thumbs, so the thumb is found by comparing the touched
        // view.
        boolean isLeft = view == leftThumb.view;
        Thumb thumb = isLeft ? leftThumb : rightThumb;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                listener.onThumbTouch(true, isLeft ? THUMB_TYPE.LEFT : THUMB_TYPE.RIGHT);
                thumb.distanceX = 0;
                thumb.isInFocus = false;
                thumb.view.bringToFront();
                // Raw screen coordinates are used, so the moving thumb does not distort the next
                // delta.
                thumb.lastX = event.getRawX();
                // Stops ancestors such as scroll containers from taking over the drag.
                thumb.view.requestDisallowInterceptTouchEvent(true);
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                listener.onThumbTouch(false, isLeft ? THUMB_TYPE.LEFT : THUMB_TYPE.RIGHT);
                thumb.isInFocus = false;
                thumb.view.requestDisallowInterceptTouchEvent(false);
                if(smooth) {
                    leftValue = Math.round(leftValue);
                    rightValue = Math.round(rightValue);
                    layoutSubviews();
                }
                // Sends the throttled event at once so the last intermediate values arrive before
                // the final one.
                if(runnable != null) {
                    mainHandler.removeCallbacks(runnable);
                    runnable.run();
                }
                // The final event with ended = true is only sent when neither thumb is still being
                // dragged.
                if(!leftThumb.isInFocus && !rightThumb.isInFocus) {
                    listener.onValueChange(prevLeft, prevRight, true);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Converts pixels to value units: with a 200 px track and range 0..100, a 10 px
                // move adds 5. The total builds up in distanceX.
                thumb.distanceX += (event.getRawX() - thumb.lastX) * (maximumValue - minimumValue) / trackView.getWidth();

                if(smooth) {
                    // handleGesture returns the part it could not apply because of a clamp, and
                    // that remainder is kept for later moves.
                    thumb.distanceX = handleGesture(isLeft, thumb.distanceX);
                } else {
                    int dint = Math.round(thumb.distanceX);
                    // Whole units are applied once at least 0.5 has built up. For example, 1.3
                    // applies 1 and keeps 0.3, plus any clamped remainder.
                    if(Math.abs(thumb.distanceX) >= 0.5f) {
                        thumb.distanceX = handleGesture(isLeft, dint) + (thumb.distanceX - dint);
                    }
                }

                thumb.isInFocus = true;
                thumb.view.bringToFront();
                thumb.lastX = event.getRawX();
                int left = Math.round(leftValue);
                int right = Math.round(rightValue);
                // Returns early when the rounded values have not changed, so no event is sent.
                if(left == prevLeft && right == prevRight) return true;
                long currentTimeStamp = System.currentTimeMillis();
                if(runnable != null) {
                    mainHandler.removeCallbacks(runnable);
                    runnable = null;
                }
                // For example, with a threshold of 100 and the last event 30 ms ago, the delay is
                // 70 and the event is posted. At 100 ms or more, it is sent now.
                long delay = minUpdateThreshold - (currentTimeStamp - onValueChangeTS);
                if(delay > 0) {
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            onValueChangeTS = System.currentTimeMillis();
                            listener.onValueChange(left, right, false);
                            runnable = null;
                        }
                    };
                    mainHandler.postDelayed(runnable, delay);
                } else {
                    onValueChangeTS = currentTimeStamp;
                    listener.onValueChange(left, right, false);
                }
                // Updated even when the event is only scheduled, so repeated moves with the same
                // rounded values are skipped.
                prevLeft = left;
                prevRight = right;
                break;
        }
        return true;
    }

    /**
     * Drag handler for the middle thumb, following the same steps with its own timer. It reports
     * one value through onValueChange(int, boolean), and a release flushes the pending middle
     * event without sending an ended event.
     */
    View.OnTouchListener mThumbListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            Thumb thumb = mThumb;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    drainPendingEvents();
                    listener.onThumbTouch(true, THUMB_TYPE.MIDDLE);
                    thumb.distanceX = 0;
                    thumb.isInFocus = false;
                    thumb.view.bringToFront();
                    thumb.lastX = event.getRawX();
                    thumb.view.requestDisallowInterceptTouchEvent(true);
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    drainPendingEvents();
                    listener.onThumbTouch(false, THUMB_TYPE.MIDDLE);
                    thumb.isInFocus = false;
                    thumb.view.requestDisallowInterceptTouchEvent(false);
                    if(smooth) {
                        leftValue = Math.round(leftValue);
                        rightValue = Math.round(rightValue);
                        layoutSubviews();
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    thumb.distanceX += (event.getRawX() - thumb.lastX) * (maximumValue - minimumValue) / trackView.getWidth();

                    if(smooth) {
                        // The middle thumb is clamped between the current left and right values,
                        // not the full range.
                        thumb.distanceX = handleGesture(thumb.distanceX);
                    } else {
                        int dint = Math.round(thumb.distanceX);
                        if(Math.abs(thumb.distanceX) >= 0.5f) {
                            thumb.distanceX = handleGesture(dint) + (thumb.distanceX - dint);
                        }
                    }

                    thumb.isInFocus = true;
                    thumb.view.bringToFront();
                    thumb.lastX = event.getRawX();
                    int val = Math.round(mValue);
                    if(val != prevVal) {
                        // value has changed
                        long currentTimeStamp = System.currentTimeMillis();
                        if(middleRunnable != null) {
                            mainHandler.removeCallbacks(middleRunnable);
                            middleRunnable = null;
                        }
                        long delay = minUpdateThreshold - (currentTimeStamp - onMiddleValueChangeTS);
                        if(delay > 0) {
                            middleRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    onMiddleValueChangeTS = System.currentTimeMillis();
                                    listener.onValueChange(val, false);
                                    middleRunnable = null;
                                }
                            };
                            mainHandler.postDelayed(middleRunnable, delay);
                        } else {
                            onMiddleValueChangeTS = currentTimeStamp;
                            listener.onValueChange(val, false);
                        }
                    }
                    prevVal = val;
                    break;
            }
            return true;
        }
    };


    /**
     * Drag state for one thumb: its view, the last raw x, value delta built up but not yet
     * applied, and whether it is being dragged.
     */
    private class Thumb {
        ViewGroup view;
        float lastX = 0;
        float distanceX = 0;
        boolean isInFocus = false;
    }

    public enum THUMB_TYPE {
        LEFT, MIDDLE, RIGHT
    }

    public SliderView(Context context) {
        super(context);
        // The context must be a ThemedReactContext, because the cast fails otherwise; it supplies
        // the JS event emitter.
        ThemedReactContext ctx = (ThemedReactContext) context;
        emitter = ctx.getJSModule(RCTEventEmitter.class);
        // Throttled events are posted to the main looper, the same thread that delivers the
        // touches.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Moves the middle value by dix, clamped to [leftValue, rightValue], and returns the unapplied
     * part. For example, with mValue 50, right 60 and dix 15, the value becomes 60 and 5 is
     * returned.
     */
    public float handleGesture(float dix) {
        float val = mValue + dix;

        if(val < leftValue) {
            val = leftValue;
        } else if(val > rightValue) {
            val = rightValue;
        }

        float output = (mValue + dix) - val;
        mValue = val;
        layoutSubviews();
        return output;
    }

    public void setThumbsEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    /**
     * Runs any pending middle event immediately, so it is not delivered after a new touch starts
     * or ends.
     */
    private void drainPendingEvents() {
        if(middleRunnable != null) {
            mainHandler.removeCallbacks(middleRunnable);
            middleRunnable.run();
            middleRunnable = null;
        }
    }

    /**
     * Roles come from index: 0 track, 1 range bar, 2 left, 3 right, 4 middle. Thumb children are
     * cast to ViewGroup. Other indexes are ignored.
     */
    public void insertReactSubview(View child, int index) {
        switch (index) {
            case 0:
                trackView = child;
                break;
            case 1:
                rangeView = child;
                break;
            case 4:
                mThumb.view = (ViewGroup) child;
                mThumb.view.setOnTouchListener(mThumbListener);
                break;
            case 2:
                leftThumb.view = (ViewGroup) child;
                leftThumb.view.setOnTouchListener(this);
                break;
            case 3:
                rightThumb.view = (ViewGroup) child;
                rightThumb.view.setOnTouchListener(this);
                break;
        }

        isReady = trackView != null && rangeView != null && leftThumb.view != null && rightThumb.view != null && mThumb.view != null;
    }

    public void removeReactSubview(int index) {
        switch (index) {
            case 0:
                trackView = null;
                break;
            case 1:
                rangeView = null;
                break;
            case 4:
                mThumb.view = null;
                break;
            case 2:
                leftThumb.view = null;
                break;
            case 3:
                rightThumb.view = null;
                break;
        }

        isReady = trackView != null && rangeView != null && leftThumb.view != null && rightThumb.view != null && mThumb.view != null;
    }

    /**
     * The track is inset by half of each end thumb's width, so the thumb centres can reach both
     * ends. For example, with width 300 and 40 px thumbs, the track runs from 20 to 280 (260 px).
     * Over 0..100 the ratio is 2.6, so left 25 is at 85 and the left thumb spans 65..105.
     */
    public void layoutSubviews() {
        if(!isReady) return;

        final int width = getWidth();
        final int mThumbWidth = mThumb.view.getWidth();
        final int leftThumbWidth = leftThumb.view.getWidth();
        final int rightThumbWidth = rightThumb.view.getWidth();
        final int mThumbOverflow = Math.round(mThumbWidth / 2.0f);
        final int leftThumbOverflow = Math.round(leftThumbWidth / 2.0f);
        final int rightThumbOverflow = Math.round(rightThumbWidth / 2.0f);

        final int trackWidth = width - leftThumbOverflow - rightThumbOverflow;

        trackView.setLeft(leftThumbOverflow);
        trackView.setRight(leftThumbOverflow + trackWidth);

        final float valueToPixelsRatio = trackWidth / (maximumValue - minimumValue);

        int leftPos = leftThumbOverflow + Math.round((leftValue - minimumValue) * valueToPixelsRatio);
        int rightPos = leftThumbOverflow + Math.round((rightValue - minimumValue) * valueToPixelsRatio);

        // Positions outside the track leave the previous layout in place.
        if(leftPos < trackView.getLeft() || rightPos > trackView.getRight()) {
            return;
        }

        rangeView.setLeft(leftPos);
        rangeView.setRight(rightPos);
        leftThumb.view.setLeft(leftPos - leftThumbOverflow);
        leftThumb.view.setRight(leftPos - leftThumbOverflow + leftThumbWidth);
        rightThumb.view.setLeft(rightPos - rightThumbOverflow);
        rightThumb.view.setRight(rightPos - rightThumbOverflow + rightThumbWidth);
        // The middle thumb is centred on its value, using the same origin and ratio as the end
        // thumbs.
        int mThumbPos = leftThumbOverflow + Math.round((mValue - minimumValue) * valueToPixelsRatio);
        mThumb.view.setLeft(mThumbPos - mThumbOverflow);
        mThumb.view.setRight(mThumbPos - mThumbOverflow + mThumbWidth);
    }

    @Override
    protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
        leftThumb.view.bringToFront();
        rightThumb.view.bringToFront();
        mThumb.view.bringToFront();
        layoutSubviews();
    }

    /**
     * The left value is limited to [min, mValue - minimumDistance] and the right value to [mValue
     * + minimumDistance, max], so the ends cannot cross the middle thumb. For example, with mValue
     * 50, left 45 and dix 10, left becomes 49 and 6 is returned.
     */
    public float handleGesture(boolean isLeft, float dix) {
        float val, output;
        if(isLeft) {
            val = leftValue + dix;

            if(val > mValue - minimumDistance) {
                val = mValue - minimumDistance;
            } else if(val < minimumValue) {
                val = minimumValue;
            }
            output = (leftValue + dix) - val;
            leftValue = val;
        } else {
            val = rightValue + dix;
            if(val < mValue + minimumDistance) {
                val = mValue + minimumDistance;
            } else if(val > maximumValue) {
                val = maximumValue;
            }
            output = (rightValue + dix) - val;
            rightValue = val;
        }
        layoutSubviews();
        return output;
    }

    /**
     * Keeps the default listener so it can be restored when null is passed.
     */
    SliderListener selfListener;
    /**
     * The default listener only handles the range callback: it sends l and r, and adds e only when
     * the change is final. The touch and middle callbacks do nothing.
     */
    private SliderListener listener = selfListener = new SliderListener() {
        @Override
        public void onThumbTouch(boolean touch, SliderView.THUMB_TYPE thumb) {
        }

        @Override
        public void onValueChange(int left, int right, boolean ended) {
            WritableMap mp = new WritableNativeMap();
            mp.putInt("l", left);
            mp.putInt("r", right);
            if (ended) {
                mp.putBoolean("e", ended);
            }
            // getId() is the view's React tag, which JS uses to route the event to this component.
            emitter.receiveEvent(getId(), "onRangeChange", mp);
        }

        @Override
        public void onValueChange(int middle, boolean ended) {
        }
    };

    public void setSliderListener(SliderListener listener) {
        this.listener = listener == null ? selfListener : listener;
    }

    public float getFullRange() {
        return maximumValue - minimumValue;
    }

    /**
     * Sets the middle value as given, without clamping it to the left and right values, then
     * redoes the layout. The middle thumb view must be present.
     */
    public void setMThumbOnTrack(int value) {
        mValue = value;
        layoutSubviews();
        mThumb.view.bringToFront();
    }

    /**
     * Callbacks for range changes, middle value changes and touch start or end.
     */
    public interface SliderListener {
        void onValueChange(int left, int right, boolean ended);
        void onValueChange(int middle, boolean ended);
        void onThumbTouch(boolean touch, SliderView.THUMB_TYPE mthumb);
    }
}
