/*
 * Fills the workflow screen header from an assignment: title, time, type, address, navigation icon
 * and a status icon chosen by job status. The constructors inflate the layout and bind the view
 * fields. initView then stores the assignment, fills the views and restores shared-element
 * transition names from saved state. setContent registers a one-shot layout listener that measures
 * sizes once the header is laid out. For an unread assignment, a delayed fade of the status icon
 * then starts a slide, a widen and a shrink animation that use those sizes.
 */
package eu.lanmetix.dta.views.macro;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import eu.lanmetix.aal.utils.DateUtils;
import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.datatypes.Assignment;
import eu.lanmetix.dta.datatypes.AssignmentUi;

import java.util.Date;
import java.util.TimeZone;

/**
 * This view represents the header of the workflow screen.
 */
public class WorkflowHeaderView extends RelativeLayout {

    public static final String TAG = "WorkflowHeaderView";

    /**
     * Both values are in milliseconds. The fade waits 500 ms and ends about 1000 ms after it
     * starts, and the follow-up animations each run 500 ms.
     */
    private static final int ANIMATION_LENGTH = 500;
    private static final int ANIMATION_OFFSET = 500;

    @BindView(R.id.title_textview)
    TextView mTitleView;
    @BindView(R.id.timestamp_textview)
    TextView mTimestampView;
    @BindView(R.id.subtitle_textview)
    TextView mSubtitleView;
    @BindView(R.id.location_textview)
    TextView mLocationView;
    @BindView(R.id.navigation_imageview)
    ImageView mNavigationView;
    @BindView(R.id.status_imageview)
    ImageView mStatusView;
    @BindView(R.id.location_status_layout)
    LinearLayout mLocationAndStatusLayout;

    /**
     * initView sets this field, and setContent and the animations read it, so initView must be
     * called before any of them.
     */
    private AssignmentUi mAssignmentUi;

    //These variables are used for the animation
    private int mOriginalHeaderHeight;
    /**
     * The one-shot layout listener fills these fields. mSlideWidth is the status icon's width, by
     * which the navigation icon slides and the location text widens. mSlideHeight is the bottom
     * row's height plus the small margin, by which the header shrinks.
     */
    private int mSlideHeight;
    private int mSlideWidth;

    public WorkflowHeaderView(Context context) {
        super(context);
        init();
    }

    public WorkflowHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WorkflowHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Initializes the view
     */
    private void init() {
        // The layout is inflated before binding, so the @BindView fields find the inflated
        // children.
        inflate(getContext(), R.layout.item_workflow_header, this);
        ButterKnife.bind(this);
    }

    /**
     * Initializes the view with all relevant information
     * @param assignment whose information has to be shown in this view
     * @param savedInstanceState holding the transition names of the header views
     * @param launchNavigation onClickListener to launch navigationApp
     */
    public void initView(AssignmentUi assignment, Bundle savedInstanceState, OnClickListener launchNavigation) {
        mAssignmentUi = assignment;
        setContent(launchNavigation);

        // Transition names are restored only when saved state exists and the device is on Lollipop
        // or later, where setTransitionName is available. The bundle keys are the resource
        // strings, and a missing key gives a null name.
        if (savedInstanceState != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mTitleView.setTransitionName(savedInstanceState.getString(getResources().getString(R.string.workflow_title_transition)));
                mTimestampView.setTransitionName(savedInstanceState.getString(getResources().getString(R.string.workflow_timestamp_transition)));
                mSubtitleView.setTransitionName(savedInstanceState.getString(getResources().getString(R.string.workflow_subtitle_transition)));
                mLocationView.setTransitionName(savedInstanceState.getString(getResources().getString(R.string.workflow_address_transition)));
                mStatusView.setTransitionName(savedInstanceState.getString(getResources().getString(R.string.workflow_statusview_transition)));
            }
        }
    }

    private void setContent(OnClickListener launchNavigation) {
        // The header is reset first because the view may be filled more than once; otherwise a
        // view hidden for one assignment would stay GONE for the next.
        resetHeader();

        // The title falls back from job name to macro name to empty text. Null and "" both count
        // as missing.
        mTitleView.setText((mAssignmentUi.getJobName() != null && !mAssignmentUi.getJobName().isEmpty())
                ? mAssignmentUi.getJobName()
                : (mAssignmentUi.getMacroName() != null && !mAssignmentUi.getMacroName().isEmpty())
                ? mAssignmentUi.getMacroName() : "");

        // The header time is shown as hour and minute in UTC, in 12- or 24-hour style following
        // the device setting.
        long millis = mAssignmentUi.getHeaderTime();
        mTimestampView.setText(DateUtils.getFormattedStringFromDateAsHourMinute(
            new Date(millis),
                DateFormat.is24HourFormat(DTAApplication.getInstance()),
                TimeZone.getTimeZone("UTC")));

        // The type is not trimmed, so a type of " " is still shown.
        if (mAssignmentUi.getType() != null && !mAssignmentUi.getType().isEmpty()) {
            mSubtitleView.setText(mAssignmentUi.getType());
        } else {
            mSubtitleView.setVisibility(GONE);
        }

        // The address is trimmed before the check, so a whitespace-only address hides the location
        // view.
        if (mAssignmentUi.getAddress() != null && !mAssignmentUi.getAddress().trim().isEmpty()) {
            mLocationView.setText(mAssignmentUi.getAddress());
        } else {
            mLocationView.setVisibility(GONE);
        }

        mNavigationView.setOnClickListener(launchNavigation);

        // The click listener is set even when the icon is then hidden because there is no
        // position.
        if (mAssignmentUi.getPosition() == null) {
            mNavigationView.setVisibility(GONE);
        }

        //Set different images for different job states
        if (mAssignmentUi.getJobStatus() == Assignment.JobStatus.UNREAD) {
            // For UNREAD, the new-assignment icon is shown and then faded out after the delay. The
            // end of the fade starts the shrink, slide and widen steps.
            mStatusView.setImageDrawable(ContextCompat.getDrawable(DTAApplication.getInstance(), R.drawable.ic_assignment_new));
            mStatusView.startAnimation(getFadeOutAnimation());
        } else if (mAssignmentUi.getJobStatus() == Assignment.JobStatus.READ) {
            mStatusView.setVisibility(GONE);
            // When neither the address nor the navigation icon is shown, the whole bottom row is
            // dropped.
            if (mLocationView.getVisibility() == GONE && mNavigationView.getVisibility() == GONE) {
                // the address and navigation are not visible.
                mLocationAndStatusLayout.setVisibility(GONE);
            }
        } else if (mAssignmentUi.getJobStatus() == Assignment.JobStatus.UPDATED) {
            mStatusView.setImageDrawable(ContextCompat.getDrawable(DTAApplication.getInstance(), R.drawable.ic_assignment_progress));
        } else if (mAssignmentUi.getJobStatus() == Assignment.JobStatus.FINISHED) {
            // Any other status, including null, keeps the new-assignment icon set in resetHeader,
            // without any fade.
            mStatusView.setImageDrawable(ContextCompat.getDrawable(DTAApplication.getInstance(), R.drawable.ic_assignment_done));
        }

        // Sizes can be read only after layout, so the listener records them on the next layout
        // pass for the animations to use.
        getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
    }

    /**
     * The listener removes itself on its first call, so the sizes are taken once per setContent.
     * Before API 16 only removeGlobalOnLayoutListener exists.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if(Build.VERSION.SDK_INT < 16){
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            //Save the current height
            mOriginalHeaderHeight = getHeight();

            //The slide width for the navigation view and status view
            mSlideWidth = mStatusView.getWidth();

            //For the header, we need to animate the bottom row so that it is invisible.
            mSlideHeight = mLocationAndStatusLayout.getHeight() + (int) getResources().getDimension(R.dimen.item_workflow_margin_small);
        }
    };

    /**
     * Makes all the information in the header visible again and restores the original layout size.
     */
    private void resetHeader() {
        //make sure all the information is visible
        mTitleView.setVisibility(View.VISIBLE);
        mTimestampView.setVisibility(View.VISIBLE);
        mSubtitleView.setVisibility(View.VISIBLE);
        mLocationView.setVisibility(View.VISIBLE);
        mNavigationView.setVisibility(View.VISIBLE);
        // The icon is reset to the new-assignment drawable so a reused view doesn't keep the
        // previous status icon.
        mStatusView.setImageDrawable(ContextCompat.getDrawable(DTAApplication.getInstance(), R.drawable.ic_assignment_new));
        mStatusView.setVisibility(View.VISIBLE);
        mLocationAndStatusLayout.setVisibility(View.VISIBLE);

        //make sure the layout has the original height
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Fades out the status icon and then moves the navigation icon and eventually expands the location view.
     */
    private AlphaAnimation getFadeOutAnimation() {
        // The icon fades from fully visible to fully transparent.
        AlphaAnimation anim = new AlphaAnimation(1f, 0f);
        anim.setDuration(ANIMATION_LENGTH);
        anim.setStartOffset(ANIMATION_OFFSET);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // The icon is made INVISIBLE rather than GONE, so it keeps its space while the
                // navigation icon slides. The slide's end later makes it GONE.
                mStatusView.clearAnimation();
                mStatusView.setVisibility(View.INVISIBLE);
                // All three steps start together, and each checks visibility itself, so only the
                // ones that apply actually animate.
                shrinkHeaderAnimation();
                slideNavigationToRightAnimation();
                expandViewToRightAnimation(mLocationView);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        return anim;
    }

    /**
     * This method is responsible for sliding the navigation icon so that it replaces the status icon
     */
    private void slideNavigationToRightAnimation() {
        if (mNavigationView.getVisibility() == VISIBLE) {
            // The icon moves right by the measured status icon width, for example 48 px.
            TranslateAnimation slideAnimation = new TranslateAnimation(0, mSlideWidth, 0, 0);
            slideAnimation.setDuration(ANIMATION_LENGTH);
            slideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Clearing the translation and removing the status icon's space happen
                    // together at the end of the slide.
                    mNavigationView.clearAnimation();
                    mStatusView.setVisibility(GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            mNavigationView.startAnimation(slideAnimation);
        }
    }

    /**
     * This method is responsible for shrinking the header layout so that it is the correct size.
     */
    private void shrinkHeaderAnimation() {
        // The header shrinks only when the address and navigation are both hidden. For example, a
        // 200 px header with a 48 px row and an 8 px margin animates from 200 to 144.
        if (mLocationView.getVisibility() == GONE && mNavigationView.getVisibility() == GONE) {
            ValueAnimator animator = ValueAnimator.ofInt(mOriginalHeaderHeight, mOriginalHeaderHeight - mSlideHeight);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int val = (int) valueAnimator.getAnimatedValue();
                    // Each frame writes the height into the existing layout params. resetHeader
                    // later replaces them, which restores wrap_content.
                    ViewGroup.LayoutParams layoutParams = getLayoutParams();
                    layoutParams.height = val;
                    setLayoutParams(layoutParams);
                }
            });
            animator.setDuration(ANIMATION_LENGTH);
            animator.start();
        }
    }

    /**
     * This method is responsible for expanding the correct location view so the location is visible.
     * @param view to expand
     */
    private void expandViewToRightAnimation(final View view) {
        if (view.getVisibility() == VISIBLE) {
            // The width is read when the animation starts and grows by mSlideWidth; for example,
            // 300 px becomes 348 px with a 48 px status icon.
            final int originalWidth = view.getWidth();
            ValueAnimator animator = ValueAnimator.ofInt(originalWidth, originalWidth + mSlideWidth);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int val = (int) valueAnimator.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    layoutParams.width = val;
                    view.setLayoutParams(layoutParams);
                }
            });
            animator.setDuration(ANIMATION_LENGTH);
            animator.start();
        }
    }

}
