package com.meltelio.android.onavoid.gui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.meltelio.android.common.utils.SizeFormatter;
import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.gui.activity.PeriodStatsWithHeader;

/**
 * This class encapsulates the animations needed for overview screen.
 */
public class OverviewAnimator {
    private final AnimationEndListener mAnimationEndListener;
    private final double mSavingRatio;
    private final long mAmountSaved;
    private final long mAmountUsed;
    private final SizeFormatter mSizeFormatter;
    private final Context mContext;
    private final int mHalfDistanceBetweenBars;
    private final View mView;

    // Text views
    private TextView mAmountSavedText;
    private TextView mAmountUsedText;

    // Rectangles
    private View mSavedRectangle;
    private View mUsedRectangle;

    // Circles and their radius
    private int mCirclesRadius;
    private View mUsedMovingCircle;
    private View mSavingsHeaderAnimationContainer;
    private View mUsedStaticCircle;
    private View mSavedStaticCircle;
    private View mSavedMovingCircle;

    /**
     * Only stores inputs. Views are looked up later in animateBarsAndText, so view must hold the
     * header layout by then.
     */
    public OverviewAnimator(Context context, SizeFormatter sizeFormatter, View view,
                            PeriodStatsWithHeader periodStatsWithHeader, double savingRatio,
                            AnimationEndListener animationEndListener) {
        mContext = context;
        mSizeFormatter = sizeFormatter;
        mView = view;
        mSavingRatio = savingRatio;
        mAmountSaved = periodStatsWithHeader.mTotalStatsForRange.bytesSaved;
        mAmountUsed = periodStatsWithHeader.mTotalStatsForRange.bytesUsed;
        mAnimationEndListener = animationEndListener;
        mHalfDistanceBetweenBars = (int)(context.getResources().getDimension(R.dimen.overview_half_distance_between_bars));
    }

    /**
     * Animates a few different things:
     * First part:
     *  Set used background rectangle to be seen
     *  Move used moving circle to where it should be
     *  Expand used rectangle to it's final size
     * Second part:
     *  Set saved background rectangle and saved static and moving circles to be seen
     *  Set saved amount text to be seen after the used amount finished counting up
     *  Set the amount text:
     *   The used text counts down from the total to the used amount
     *   The saved text counts up from zero to the saved amount
     *  Animate everything to be like in the real header:
     *   Set the saved background rectangle and saved moving circle's progress value
     *   Move the used moving circle and resize its background rectangle to handle the saved part
     *   The second part takes 2000 milliseconds * the saving ratio
     */
    public void animateBarsAndText(final int totalWidth) {
        // If the savings are 0, no animation is needed
        if (mSavingRatio == 0.0) {
            return;
        }

        // Must run first, since every later step reads the views it looks up.
        initViews();

        setInitialColorsAndVisibilityForAnimatedElements();

        // Initialize circles radius
        mCirclesRadius = mUsedMovingCircle.getWidth();

        // This seperates the part for the used items from the saved part in the animation
        final int usedAnimationWidth = totalWidth - mCirclesRadius * 2;

        // Used Rectangle
        final int usedRectInitialWidth = mUsedRectangle.getWidth();
        // mCirclesRadius holds the circle's full width, and two of them are reserved: totalWidth
        // 600 and width 40 leave 520. This is integer division, so a 100 px rectangle gives 5, and
        // a zero-width rectangle throws. The views must already be laid out.
        final int usedRectExpansionRatio = usedAnimationWidth / usedRectInitialWidth;
        // The circle travels 520 - 100 = 420 px, to the right end of the expanded rectangle. Both
        // animations start after 500 ms and last 1000 ms, matching the used text count-up started
        // below.
        TranslateAnimation usedMovingCircleAnimation = createTranslateAnimation(0, usedAnimationWidth - usedRectInitialWidth, 1000);
        usedMovingCircleAnimation.setStartOffset(500);
        final ScaleAnimation horizontalExpandScaleAnimation = createScaleAnimation(1, usedRectExpansionRatio, false, 1000);
        // Bring the used rectangle to view here so it won't be displayed until the first part of the animation
        mUsedRectangle.setVisibility(View.VISIBLE);

        horizontalExpandScaleAnimation.setStartOffset(500);
        horizontalExpandScaleAnimation.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Bring additional views that we need in second part of the animation
                mSavedStaticCircle.setVisibility(View.VISIBLE);
                mSavedMovingCircle.setVisibility(View.VISIBLE);
                mSavedRectangle.setVisibility(View.VISIBLE);

                // Bring the saved text view to the view and animate said progress in from zero
                mAmountSavedText.setVisibility(View.VISIBLE);
                animateSavings(
                        totalWidth, usedAnimationWidth - usedRectInitialWidth, mSavingsHeaderAnimationContainer, usedRectExpansionRatio, usedRectInitialWidth);
                // Both texts run for 2000 ms times the saving ratio; a ratio of 0.25 gives 500 ms.
                animateAmountText(mAmountUsedText, mAmountSaved + mAmountUsed, mAmountUsed,
                        (long)(mSavingRatio * 2000), R.string.overview_header_used_text, 0);
                animateAmountText(mAmountSavedText, 0, mAmountSaved, (long)(mSavingRatio * 2000),
                        R.string.overview_header_saved_text, 0);
            }
        });

        // Start the used part animations - bring the circle into view and expand the blue rectangle.
        mUsedMovingCircle.startAnimation(usedMovingCircleAnimation);
        mUsedRectangle.startAnimation(horizontalExpandScaleAnimation);
        animateAmountText(mAmountUsedText, 0, mAmountUsed + mAmountSaved, 1000,
                R.string.overview_header_used_text, 500);
    }

    /**
     * Second part of the animation. Will animate said width of saved and use and the respective
     * amount texts to be as they were calculated.
     */
    private void animateSavings(final int totalWidth, final int movingCircleLeftMostPositioning, final View container, float largestExpansion, final float originalRectWidth) {
        // Example: totalWidth 600, ratio 0.25, circle width 40 and half gap 5 give savingsInPixels
        // 150. The used translation is then 600 - 150 - 40 - 5 = 405, and the saved translation is
        // -(150 - 40 - 5) = -105, moving the saved circle left.
        final int savingsInPixels = (int)Math.ceil(totalWidth * mSavingRatio);
        final int finalUsedTranslation = totalWidth - savingsInPixels - mCirclesRadius - mHalfDistanceBetweenBars;
        final int finalSavedTranslation = -(savingsInPixels - mCirclesRadius - mHalfDistanceBetweenBars);
        final long duration = (long)(2000 * mSavingRatio);
        // First the blue rectangle and circle move back and shrink to the used width
        final TranslateAnimation usedMoverAnimation = createTranslateAnimation(movingCircleLeftMostPositioning, finalUsedTranslation, duration);
        usedMoverAnimation.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Once the used circle is in place, the animation container can be hidden
                container.setVisibility(View.INVISIBLE);

                // Propagate other end of animation listener events
                if (mAnimationEndListener != null) {
                    mAnimationEndListener.onAnimationEnd(animation);
                }
            }
        });
        // Starts from the scale where phase one ended, so the bar shrinks without a jump. With a
        // 100 px rectangle it ends at 405 / 100 = 4.05.
        final ScaleAnimation usedScaleDownAnimation = createScaleAnimation(largestExpansion, (totalWidth - savingsInPixels - mCirclesRadius - mHalfDistanceBetweenBars) / originalRectWidth, false, duration);

        mUsedMovingCircle.startAnimation(usedMoverAnimation);
        mUsedRectangle.startAnimation(usedScaleDownAnimation);

        final TranslateAnimation savedMoverAnimation = createTranslateAnimation(0, finalSavedTranslation, duration);
        // The saved bar must reach 150 - 40 - 5 = 105 px, expressed as a factor of its laid-out
        // width.
        final float finalXScale = (savingsInPixels - mCirclesRadius - mHalfDistanceBetweenBars) / (float)(mSavedRectangle.getWidth());
        // Passing true pivots at the right edge, so the saved bar grows leftward.
        final ScaleAnimation savedEnlargeAnimation = createScaleAnimation(1, finalXScale, true, duration);

        mSavedMovingCircle.startAnimation(savedMoverAnimation);
        mSavedRectangle.startAnimation(savedEnlargeAnimation);
    }

    /**
     * ValueAnimator needs API 11, so this must not be reached on older platforms.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void animateAmountText(final TextView textView, final long startAmount, final long targetAmount, long timeLength, final int textResourceId, int startDelay) {
        final long finalResolution;
        // Steps in MiB when the change is at least 1 MiB, otherwise in KiB, which keeps the step
        // count small.
        if (Math.abs(targetAmount - startAmount) >= 1024 * 1024) {
            finalResolution = 1024 * 1024;
        } else {
            finalResolution = 1024;
        }
        final boolean countUp = targetAmount > startAmount;
        // Example: 0 to 5,242,880 bytes steps in MiB with diff 5 from 0. Going from 8 MiB down to
        // 6 MiB gives diff 2 from 8.
        final int diff = (int)(Math.abs(targetAmount - startAmount) / finalResolution);
        final int startAmountMb = (int)(startAmount / finalResolution);
        // Create a regular animation value
        ValueAnimator valueAnimator = new ValueAnimator();
        // Only the end value is given. The evaluator below ignores startValue and applies the
        // scaled diff to startAmountMb itself.
        valueAnimator.setObjectValues(diff);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int currentValue = (Integer)(animation.getAnimatedValue());
                String value = mSizeFormatter.formatRoundingUp(currentValue * finalResolution);
                textView.setText(String.format(mContext.getString(textResourceId), value));
            }
        });

        // Counts up from or down from the start amount by the animated fraction of the difference
        valueAnimator.setEvaluator(new TypeEvaluator<Integer>() {
            @Override
            public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
                // Math.round of a float yields an int, so fraction 0.5 of diff 5 gives 3 steps.
                return countUp ? (startAmountMb + Math.round((endValue * fraction))) : startAmountMb - Math.round(endValue * fraction);
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Intermediate values are truncated to whole steps, so the exact target is written
                // once the count ends.
                textView.setText(String.format(mContext.getString(textResourceId), mSizeFormatter.formatRoundingUp(targetAmount)));
            }
        });
        valueAnimator.setDuration(timeLength);
        valueAnimator.setStartDelay(startDelay);
        valueAnimator.start();
    }

    private void setInitialColorsAndVisibilityForAnimatedElements() {
        GradientDrawable gradient = (GradientDrawable)mSavedRectangle.getBackground();
        gradient.setColor(mContext.getResources().getColor(R.color.green_8));
        mSavingsHeaderAnimationContainer.setVisibility(View.VISIBLE);
        // The saved text stays hidden until phase two shows it.
        mAmountSavedText.setVisibility(View.INVISIBLE);

        gradient = (GradientDrawable)mSavedMovingCircle.getBackground();
        gradient.setColor(mContext.getResources().getColor(R.color.green_8));
        gradient = (GradientDrawable)mSavedStaticCircle.getBackground();
        gradient.setColor(mContext.getResources().getColor(R.color.green_8));

        gradient = (GradientDrawable)mUsedMovingCircle.getBackground();
        gradient.setColor(mContext.getResources().getColor(R.color.blue_2));
        gradient = (GradientDrawable)mUsedStaticCircle.getBackground();
        gradient.setColor(mContext.getResources().getColor(R.color.blue_2));
        gradient = (GradientDrawable)mUsedRectangle.getBackground();
        gradient.setColor(mContext.getResources().getColor(R.color.blue_2));
    }

    private void initViews() {
        mSavedRectangle = mView.findViewById(R.id.overview_list_header_saved_rect_for_animation);
        mSavingsHeaderAnimationContainer = mView.findViewById(R.id.overview_list_header_animation_container);
        mAmountSavedText = (TextView)mView.findViewById(R.id.overview_list_header_amount_saved_text);
        mAmountUsedText = (TextView)mView.findViewById(R.id.overview_list_header_amount_used_text);
        mSavedMovingCircle = mView.findViewById(R.id.overview_list_header_saved_circle_for_animation_moving);
        mSavedStaticCircle = mView.findViewById(R.id.overview_list_header_saved_circle_for_animation_static);
        // The used circle and rectangle are children of the animation container and are found
        // through it; the rest are found in the whole view.
        mUsedMovingCircle = mSavingsHeaderAnimationContainer.findViewById(R.id.overview_list_header_used_circle_for_animation_moving);
        mUsedStaticCircle = mView.findViewById(R.id.overview_list_header_used_circle_for_animation_static);
        mUsedRectangle = mSavingsHeaderAnimationContainer.findViewById(R.id.overview_list_header_used_rect_for_animation);
    }

    private static ScaleAnimation createScaleAnimation(float xFrom, float xTo, boolean scaleFromLeftEdge, long duration) {
        // Only X scales; Y stays 1 and the pivot is vertically centred. Pivot X is the left edge
        // unless scaleFromLeftEdge is true, which puts it at the right edge.
        ScaleAnimation scaleAnimation = new ScaleAnimation(xFrom, xTo, 1, 1,
                Animation.RELATIVE_TO_SELF, scaleFromLeftEdge ? 1.0f : 0, Animation.RELATIVE_TO_SELF, 0.5f);
        // Keeps the end state, so bars hold their size between phases and after the last one.
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setDuration(duration);
        scaleAnimation.setInterpolator(new DecelerateInterpolator());
        return scaleAnimation;
    }

    private static TranslateAnimation createTranslateAnimation(float startingPoint, float finalPoint, long duration) {
        TranslateAnimation translateAnimation = new TranslateAnimation(startingPoint, finalPoint, 0, 0);
        translateAnimation.setFillAfter(true);
        translateAnimation.setDuration(duration);
        translateAnimation.setInterpolator(new DecelerateInterpolator());
        return translateAnimation;
    }

    /**
     * Helper class just to overcome the methods we are not interested in
     */
    public abstract static class AnimationEndListener implements Animation.AnimationListener {
        /**
         * Start and repeat are final no-ops; subclasses supply only onAnimationEnd.
         */
        @Override
        public final void onAnimationStart(Animation animation) {
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public abstract void onAnimationEnd(Animation animation);
    }
}
