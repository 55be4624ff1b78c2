/*
 * Lets the user drag a view downwards and, on release, either finishes the activity or slides the
 * view back. The view's touch listener feeds each event to a velocity tracker and to a
 * GestureDetector. The detector's DragListener moves the view during scrolls and records flings.
 * On the last pointer up, the listener picks the outcome and animateEndDragging plays it, while
 * the shared isAnimating flag makes touches ignored until that animation stops.
 */
package fi.selbenix.booklibraryui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

public final class ActivityDragDismissHandler {
    private final Activity activity;
    private final View view;
    /**
     * True from animation start until it ends or is cancelled; while set, onTouch returns false
     * without feeding the tracker or detector.
     */
    private boolean isAnimating;
    private final int minimumFlingVelocity;
    private final GestureDetector gestureDetector;
    private final DragListener dragListener;

    public final class DragListener extends GestureDetector.SimpleOnGestureListener {
        private int viewHeight;
        private boolean didFling;

        /**
         * Captures the height at the start of each gesture for the half-height dismiss test and
         * clears the fling flag; returning true makes onTouch return true, so the view keeps
         * receiving the gesture.
         */
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            viewHeight = view.getHeight();
            didFling = false;
            return true;
        }

        @Override
        public boolean onFling(MotionEvent initialMotionEvent, MotionEvent motionEvent, float velocityX, float velocityY) {
            didFling = true;
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent initialMotionEvent, MotionEvent motionEvent, float distanceX, float distanceY) {
            if (initialMotionEvent == null) {
                return false;
            } else {
                // Offset is measured from the down position in screen coordinates, so it does not
                // shift as the view moves; a finger 300 px below its start gives a translation of
                // 300.
                view.setTranslationY(motionEvent.getRawY() - initialMotionEvent.getRawY());

                // Keep the view from being dragged above its starting position.
                if (view.getY() <= 0.0f) {
                    view.setTranslationY(0.0f);
                }

                return true;
            }
        }

        public final boolean getDidFling() {
            return didFling;
        }

        public final int getViewHeight() {
            return viewHeight;
        }
    }

    /**
     * Animates y from where the drag left it to the view's height (off the bottom) or back to 0
     * over 200 ms; the activity finishes only when the animation ends, not when it is cancelled.
     */
    private final void animateEndDragging(boolean finishActivity) {
        float endY = finishActivity ? view.getHeight() : 0.0f;

        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "y", view.getY(), endY);
        animator.setDuration(200L);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationCancel(Animator animator) {
                isAnimating = false;
            }

            @Override public void onAnimationEnd(Animator animator) {
                isAnimating = false;

                if (finishActivity) {
                    activity.finish();
                }
            }

            @Override public void onAnimationRepeat(Animator animator) {}

            @Override public void onAnimationStart(Animator animator) {}
        });

        isAnimating = true;
        animator.start();
    }

    public final class OnTouchListener implements View.OnTouchListener {
        private final VelocityTracker tracker = VelocityTracker.obtain();

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (isAnimating) {
                return false;
            }

            // The velocity tracker tells whether the view was flung downwards. 'didFling' records
            // whether DragListener#onFling was called. When the last pointer goes up, the view is
            // either dismissed or animated back to its starting position.
            MotionEvent eventCoordinatesInScreen = MotionEvent.obtain(motionEvent);
            // Raw coordinates are used because the view slides under the finger, so view-local
            // positions would lag the drag and distort the velocity.
            eventCoordinatesInScreen.setLocation(motionEvent.getRawX(), motionEvent.getRawY());
            tracker.addMovement(eventCoordinatesInScreen);
            eventCoordinatesInScreen.recycle();

            if (motionEvent.getAction() == MotionEvent.ACTION_UP && motionEvent.getPointerCount() == 1) {
                // Decided before the detector sees the up event; integer division halves the
                // height, so a 1000 px view dismisses once y exceeds 500.
                boolean finishActivity = ActivityDragDismissHandler.this.view.getY() > dragListener.getViewHeight() / 2;
                boolean didConsumeMotionEvent = gestureDetector.onTouchEvent(motionEvent);

                // A unit of 1000 gives pixels per second, with positive Y meaning downwards; the
                // tracker is cleared so the next gesture starts fresh.
                tracker.computeCurrentVelocity(1000);

                float yVelocity = tracker.getYVelocity();
                tracker.clear();

                // Needs both a detector fling and a downward speed above the density-scaled system
                // minimum, so a fast upward flick still springs back.
                boolean didFlingDown = dragListener.getDidFling() && yVelocity > minimumFlingVelocity;

                if (finishActivity || didFlingDown) {
                    animateEndDragging(true);
                } else {
                    animateEndDragging(false);
                }

                return didConsumeMotionEvent;
            } else {
                return gestureDetector.onTouchEvent(motionEvent);
            }
        }
    }

    public ActivityDragDismissHandler(Activity activity, View view) {
        this.activity = activity;
        this.view = view;

        dragListener = new DragListener();
        gestureDetector = new GestureDetector(activity, dragListener);

        ViewConfiguration configuration = ViewConfiguration.get(activity);
        minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();

        view.setOnTouchListener(new OnTouchListener());
        // With long press disabled, holding the finger still before dragging does not stop the
        // detector from reporting scrolls.
        gestureDetector.setIsLongpressEnabled(false);
    }
}
