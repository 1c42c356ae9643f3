/*
 * Shows a stack of OverlayView pages, one at a time, inside a container held by a frame. pushView
 * and popView move through the stack with horizontal slide animations, while show and hide animate
 * the frame and switch its visibility. Container changes are posted to a Handler, and views
 * sliding out are removed only when their animation ends. After every stack change the breadcrumb
 * row is rebuilt, and a registered listener is told when the frame is shown or finishes hiding.
 */
package com.ixvatro.common.ui.controllers;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.ui.views.OverlayView;

import java.util.ArrayList;

public class OverlayController {
    public interface OverlayControllerListener {
        void onOverlayShowing(OverlayController oc);

        void onOverlayHidden(OverlayController oc);
    }

    private Animation showOverlayAnimation;
    private Animation hideOverlayAnimation;

    private Animation rightInAnimation;
    private Animation rightOutAnimation;
    private Animation leftInAnimation;
    private Animation leftOutAnimation;

    private final LinearLayout overlayFrame;
    private final RelativeLayout overlayContainer;
    private final Context context;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the controller.
     */
    private final Handler handler;
    private boolean justHiddenByClickingOutside;
    /**
     * End action of the hide in progress, if any. pushView runs it early so that a push during a
     * hide animation first finishes the hide.
     */
    private Runnable pendingHide = null;
    private final ArrayList<OverlayView> viewStack = new ArrayList<OverlayView>();
    private OverlayControllerListener listener = null;
    private LinearLayout overlayBreadcrumbs;

    public OverlayController(Context context, LinearLayout overlayFrame, RelativeLayout overlayContainer) {
        this(context, overlayFrame, overlayContainer, true);
    }

    public OverlayController(Context context, LinearLayout overlayFrame, LinearLayout overlayBreadcrumbs,
                             RelativeLayout overlayContainer, boolean hideWhenClickedOutsideOverlay) {
        this.context = context;
        this.handler = new Handler();
        this.overlayFrame = overlayFrame;
        if (hideWhenClickedOutsideOverlay) {
            // A click on the frame outside the container hides it but keeps the stack, and records
            // that for isJustHiddenByClickingOutside; show resets the flag.
            overlayFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hide(false);
                    justHiddenByClickingOutside = true;
                }
            });
        }
        this.overlayBreadcrumbs = overlayBreadcrumbs;
        this.overlayContainer = overlayContainer;
        // Consumes clicks inside the container so they never reach the frame's hide listener.
        overlayContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // blocker for container, so the content will
                // not react to an onclick outside of it!
            }
        });

        this.initDefaultAnimations();

    }

    public OverlayController(Context context, LinearLayout overlayFrame, RelativeLayout overlayContainer, boolean hideWhenClickedOutsideOverlay) {
        this(context, overlayFrame, null, overlayContainer, hideWhenClickedOutsideOverlay);
    }

    private void addView(final OverlayView view) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                view.onComingToFront();
                // Clears the container first, so once the post runs only this view is attached.
                overlayContainer.removeAllViews();
                overlayContainer.addView(view);
                overlayFrame.postInvalidate();
            }
        });
    }

    protected void animate(View view, Animation anim, final Runnable onEnd) {
        if (onEnd != null) {
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    onEnd.run();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
        }
        view.startAnimation(anim);
    }

    public void clearStack() {
        if (hasViews()) {
            // Only the top view is told it is going to the background; the frame's visibility is
            // left unchanged.
            final OverlayView view = viewStack.get(viewStack.size() - 1);
            view.onGoingInBackground();
            viewStack.clear();
            overlayContainer.removeAllViews();
            overlayFrame.postInvalidate();
        }
        updateBreadcrump();
    }

    /**
     * Pops the view if it is on top, otherwise only removes it from the container.
     */
    public void detachView(OverlayView view) {
        if (viewStack.size() == 0) return;

        OverlayView topView = viewStack.get(viewStack.size() - 1);
        if (topView == view) {
            this.popView();
        } else {
            removeView(view);
        }
        updateBreadcrump();
    }

    @SuppressWarnings("unused")
    public OverlayControllerListener getListener() {
        return listener;
    }

    public boolean hasViews() {
        return viewStack.size() > 0;
    }

    public void hide(final boolean removeAllViews) {

        if (overlayFrame.getVisibility() == View.VISIBLE) {
            if (viewStack.size() > 0) {
                final OverlayView view = viewStack.get(viewStack.size() - 1);
                view.onGoingInBackground();
            }

            pendingHide = new Runnable() {
                @Override
                public void run() {
                    // Guard against stale runs. A newer hide replaces pendingHide, and pushView
                    // sets it to null after running it early, so the later animation-end call then
                    // returns at once.
                    if (pendingHide != this) return;
                    pendingHide = null;
                    overlayFrame.setVisibility(View.GONE);
                    if (removeAllViews) {
                        overlayContainer.removeAllViews();
                        viewStack.clear();
                    }

                    if (listener != null) {
                        listener.onOverlayHidden(OverlayController.this);
                    }
                }
            };
            animate(overlayFrame, hideOverlayAnimation, pendingHide);
        } else {
            // If the frame is already hidden, nothing is animated and the listener is not called.
            if (removeAllViews) {
                overlayContainer.removeAllViews();
                viewStack.clear();
            }
        }

        updateBreadcrump();
    }

    private void updateBreadcrump() {
        if (overlayBreadcrumbs == null) return;

        overlayBreadcrumbs.removeAllViews();
        // Breadcrumbs appear only with two or more stacked views. Each crumb pops back to its
        // view, and a ">>" follows every crumb except the last; views without a crumb view get no
        // separator.
        if (viewStack.size() > 1) {
            for (int i = 0; i < viewStack.size(); i++) {
                final OverlayView ov = viewStack.get(i);

                View v = ov.getBreadcrumbView();
                if (v != null) {
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            popViewStackTo(ov);
                        }
                    });
                    overlayBreadcrumbs.addView(v);
                    if (i < viewStack.size() - 1) {
                        TextView tv = new TextView(context);
                        tv.setTextColor(Color.LTGRAY);
                        tv.setText(">>");
                        overlayBreadcrumbs.addView(tv);
                    }
                }
            }
            overlayBreadcrumbs.setVisibility(View.VISIBLE);
            overlayBreadcrumbs.requestLayout();
        } else {
            overlayBreadcrumbs.setVisibility(View.GONE);
        }
    }

    private void popViewStackTo(OverlayView ov) {
        // ov must be in the stack. Otherwise popping empties it and get(-1) throws
        // IndexOutOfBoundsException.
        while (viewStack.get(viewStack.size() - 1) != ov) {
            this.popView();
        }
        updateBreadcrump();
    }

    protected void initDefaultAnimations() {
        showOverlayAnimation = AnimationUtils.loadAnimation(context, R.anim.down_in_animation);
        hideOverlayAnimation = AnimationUtils.loadAnimation(context, R.anim.up_out_animation);

        rightInAnimation = AnimationUtils.loadAnimation(context, R.anim.right_in_animation);
        rightOutAnimation = AnimationUtils.loadAnimation(context, R.anim.right_out_animation);
        leftInAnimation = AnimationUtils.loadAnimation(context, R.anim.left_in_animation);
        leftOutAnimation = AnimationUtils.loadAnimation(context, R.anim.left_out_animation);
    }

    public boolean isShowing() {
        return overlayFrame.getVisibility() == View.VISIBLE;
    }

    public boolean isJustHiddenByClickingOutside() {
        return justHiddenByClickingOutside;
    }

    public ArrayList<OverlayView> getViewStack() {
        return viewStack;
    }

    public OverlayView popView() {

        OverlayView oldView = null;
        if (viewStack.size() > 0) {
            oldView = viewStack.remove(viewStack.size() - 1);
        }

        // With a view left, the removed one slides out to the right and is detached afterwards,
        // while the new top is reattached and slides in from the left. With none left, the overlay
        // hides and is cleared. Returns null when the stack was already empty.
        if (viewStack.size() > 0) {
            final OverlayView view = viewStack.get(viewStack.size() - 1);
            if (oldView != null) {
                final OverlayView removedView = oldView;
                animate(oldView, rightOutAnimation, new Runnable() {
                    @Override
                    public void run() {
                        removeView(removedView);
                    }
                });

            }
            this.addView(view);
            animate(view, leftInAnimation, null);
        } else {
            hide(true);
        }

        updateBreadcrump();
        return oldView;
    }

    public void pushView(OverlayView view) {
        pushView(view, false);
    }

    public void pushView(final OverlayView view, boolean clearPreviousViews) {
        if (pendingHide != null) {
            pendingHide.run();
        }
        // show does nothing while the stack is empty. A push onto an empty, hidden stack therefore
        // becomes visible through the isShowing check further down, after the view has been added.
        if (overlayFrame.getVisibility() == View.GONE) {
            this.show();
        }

        if (clearPreviousViews) {
            // Only the list is cleared; addView's removeAllViews takes the old views out of the
            // container.
            viewStack.clear();
        }

        viewStack.add(view);

        this.addView(view);

        // The new view slides in from the right while the one below slides out to the left and is
        // detached when that animation ends.
        if (viewStack.size() > 1) {
            animate(view, rightInAnimation, null);
            final OverlayView previous = viewStack.get(viewStack.size() - 2);
            animate(previous, leftOutAnimation, new Runnable() {
                @Override
                public void run() {
                    removeView(previous);
                }
            });
        } else {
            if (!isShowing()) {
                this.show();
            }
        }
        updateBreadcrump();
    }

    public void replaceTopView(OverlayView view) {
        if (viewStack.size() > 0) {
            // The old top is dropped from the list without animation or onGoingInBackground. It
            // leaves the container when pushView's addView clears it.
            viewStack.remove(viewStack.size() - 1);
        }
        this.pushView(view);
    }

    public void refreshView() {
        OverlayView currentView = null;
        if (viewStack.size() > 0) {
            currentView = viewStack.get(viewStack.size() - 1);
        }
        if (currentView != null) currentView.onComingToFront();
        updateBreadcrump();
    }

    private void removeView(final OverlayView view) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                view.onGoingInBackground();
                overlayContainer.removeView(view);
                overlayFrame.postInvalidate();
            }
        });
    }

    public void setAnimations(int showOverlayAnimationId, int hideOverlayAnimationId) {
        // Replaces only the frame's show and hide animations; the slide animations stay as loaded
        // by initDefaultAnimations.
        showOverlayAnimation = AnimationUtils.loadAnimation(context,
                showOverlayAnimationId);
        hideOverlayAnimation = AnimationUtils.loadAnimation(context,
                hideOverlayAnimationId);
    }

    public void setListener(OverlayControllerListener listener) {
        this.listener = listener;
    }

    public void show() {
        if (viewStack.size() > 0) {
            // Has no effect with an empty stack apart from refreshing the breadcrumbs.
            overlayFrame.startAnimation(showOverlayAnimation);
            overlayFrame.setVisibility(View.VISIBLE);

            if (viewStack.size() > 0) {
                final OverlayView view = viewStack.get(viewStack.size() - 1);
                view.onComingToFront();
            }

            if (listener != null) {
                listener.onOverlayShowing(this);
            }
            justHiddenByClickingOutside = false;
        }
        updateBreadcrump();
    }

}
