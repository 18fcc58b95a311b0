/*
 * Shows assignment rows in a RecyclerView. Each row has a title, a UTC timestamp, a type, an
 * address and a status icon coloured by job status. Tapping an unselected row makes it both
 * selected and loading, rebinds every row and tells the listener; the caller later hides the
 * spinner with removeProgressBar. No rows exist until setAssignments is called. A status icon that
 * is invisible when its row is bound can fade and spin in, staggered by position. This stops once
 * a tap turns it off or the number of plays reaches the limit from setMaxPositionForAnimation.
 */
package eu.lanmetix.dta.adapters.tablet;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import eu.lanmetix.aal.utils.DateUtils;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.datatypes.Assignment;
import eu.lanmetix.dta.datatypes.AssignmentUi;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class WorkflowsTabletAdapter extends RecyclerView.Adapter<WorkflowsTabletAdapter.WorkflowsViewHolder> {

    private final static String TAG = WorkflowsTabletAdapter.class.getSimpleName();

    private final Context mContext;
    private final OnWorkflowItemClickListener mOnWorkflowItemClickListener;
    /**
     * While true, status icons that are hidden at bind time get a delayed fade-and-spin. A tap
     * clears it, and so does reaching mMaxPositionForAnimation plays.
     */
    private boolean mForceAnimation;
    /**
     * One value serves as both the highest position that may animate and the total number of plays
     * allowed. MAX_VALUE puts no practical limit on either.
     */
    private int mMaxPositionForAnimation   = Integer.MAX_VALUE;
    private int mNrOfAnimationsPlayed      = 0;
    /**
     * Id of the row that shows the progress bar; -1 means no row does.
     */
    private long mIdOfAssignmentBeingLoaded = -1;
    /**
     * Id of the highlighted row; resetSelectedId sets it to -1.
     */
    private long mSelectedId;
    /**
     * Null until setAssignments runs; getItemCount reports 0 while it is null.
     */
    List<AssignmentUi> mAssignments;

    public WorkflowsTabletAdapter(Context context, OnWorkflowItemClickListener onWorkflowItemClickListener, boolean forceAnimation) {
        mContext                = context;
        mOnWorkflowItemClickListener = onWorkflowItemClickListener;
        mForceAnimation         = forceAnimation;
        // The adapter starts with no row selected.
        resetSelectedId();
    }

    public interface OnWorkflowItemClickListener {

        /**
         * The position given is the adapter position captured when the tapped row was last bound.
         */
        void onClick(int position, Assignment assignment);
    }

    /**
     * Scans the list in order and returns the index of the first assignment with this id. Returns
     * -1 if the list is null or nothing matches. For example, ids [7, 3, 9] and id 3 give 1.
     */
    public int getPositionForAssignment(long id) {
        if (mAssignments != null) {
            for (AssignmentUi assignmentUi : mAssignments) {
                long idToTag = assignmentUi.getAssignment().getId();
                if (idToTag == id) {
                    return mAssignments.indexOf(assignmentUi);
                }
            }
        }
        return -1;
    }

    public void resetSelectedId() {
        mSelectedId = -1L;
    }

    @Override
    public WorkflowsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches each row view itself.
        return new WorkflowsViewHolder(layoutInflater.inflate(R.layout.item_workflow, parent, false));
    }

    @Override
    public void onBindViewHolder(final WorkflowsViewHolder holder, final int position) {
        final AssignmentUi ui = mAssignments.get(position);
        // The job name wins, then the macro name, otherwise the title is empty. A null or empty
        // job name with macro "M1" gives "M1".
        String title = "";
        if (ui.getJobName() == null || ui.getJobName().isEmpty()) {
            if (ui.getMacroName() == null || ui.getMacroName().isEmpty())
                title = "";
            else
                title = ui.getMacroName();
        }
        else {
            title = ui.getJobName();
        }
        holder.mTitleView.setText(title);
        // Header time is read as epoch milliseconds and formatted in UTC, not in the device zone.
        holder.mTimestampView.setText(DateUtils.getFormattedStringFromDateAsDateAndHourMinute(new Date(ui.getHeaderTime()), TimeZone.getTimeZone("UTC")));
        // Visibility is reset first because a recycled holder may have hidden the subtitle for an
        // earlier row.
        holder.mSubtitleView.setVisibility(View.VISIBLE);
        if (ui.getType() == null || ui.getType().isEmpty()) {
            holder.mSubtitleView.setVisibility(View.GONE);
        }
        else {
            holder.mSubtitleView.setText(ui.getType());
        }
        holder.mLocationView.setText(ui.getAddress());

        // A loading row blanks its icon image and shows the spinner. setIcon is false so the
        // status colour still applies without replacing the blank image.
        if (ui.getAssignment().getId() == mIdOfAssignmentBeingLoaded)  {
            holder.mStatusView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_empty));
            holder.mProgressBar.setVisibility(View.VISIBLE);
            setCorrectIconAndBackground(holder, ui.getJobStatus(), false);
        }
        else {
            holder.mProgressBar.setVisibility(View.INVISIBLE);
            setCorrectIconAndBackground(holder, ui.getJobStatus(), true);
        }

        // Both branches set every colour and the selected state explicitly, because a recycled
        // holder may still carry the other row's look.
        if (ui.getAssignment().getId() == mSelectedId) {
            holder.mContainer.setSelected(true);
            holder.mTitleView.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(mContext, android.R.color.white)));
            holder.mSubtitleView.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(mContext, android.R.color.white)));
            holder.mLocationView.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(mContext, android.R.color.white)));
            holder.mTimestampView.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(mContext, android.R.color.white)));
        }
        else {
            holder.mContainer.setSelected(false);
            holder.mTitleView.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(mContext, android.R.color.black)));
            holder.mSubtitleView.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(mContext, R.color.text_workflow_secondary)));
            holder.mLocationView.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(mContext, R.color.text_workflow_secondary)));
            holder.mTimestampView.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(mContext, R.color.text_workflow_secondary)));
        }

        // A new listener is made on each bind and captures this row's ui and position.
        holder.mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the already selected row does nothing. Otherwise animation is switched
                // off, the row becomes selected and loading, and a full rebind draws the highlight
                // and spinner before the listener is told.
                if (ui.getAssignment().getId() != mSelectedId) {
                    mForceAnimation = false;
                    mSelectedId = ui.getAssignment().getId();
                    mIdOfAssignmentBeingLoaded = mSelectedId;
                    notifyDataSetChanged();
                    mOnWorkflowItemClickListener.onClick(position, ui.getAssignment());
                }
            }
        });

        // animate icon
        if (holder.mStatusView.getVisibility() == View.INVISIBLE) {
            // The position test, the play count and the flag must all pass. The start is delayed
            // by position * 50 ms, so position 4 waits 200 ms and icons appear one after another
            // down the list.
            if (position <= mMaxPositionForAnimation && mNrOfAnimationsPlayed < mMaxPositionForAnimation && mForceAnimation) {
                // Posting to the main looper keeps the view changes on the UI thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Animation fadeIn = new AlphaAnimation(0, 1);
                        fadeIn.setInterpolator(new DecelerateInterpolator());
                        fadeIn.setDuration(100);
                        fadeIn.setAnimationListener(new Animation.AnimationListener() {
                            @Override public void onAnimationStart(Animation animation) {
                                // The icon is made visible only when the animation starts, so it
                                // appears from hidden, not before the delay ends.
                                holder.mStatusView.setVisibility(View.VISIBLE);
                            }
                            @Override public void onAnimationEnd(Animation animation) {
                                // Plays are counted as each one ends. With a limit of 5, the fifth
                                // end clears the flag and later binds show icons at once.
                                mNrOfAnimationsPlayed++;
                                if (mNrOfAnimationsPlayed == mMaxPositionForAnimation)
                                    mForceAnimation = false;
                            }
                            @Override public void onAnimationRepeat(Animation animation) {
                            }
                        });

                        // One full turn about the icon's centre lasting 150 ms, while the fade
                        // lasts 100 ms.
                        RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        anim.setInterpolator(new LinearInterpolator());
                        anim.setDuration(150); // Duration of animation

                        // Set up animation
                        AnimationSet animSet = new AnimationSet(false);
                        // AnimationSet(false) lets each animation keep its own interpolator.
                        animSet.addAnimation(fadeIn);
                        animSet.addAnimation(anim);
                        // Apply animation to the ImageView
                        holder.mStatusView.startAnimation(animSet);
                    }
                }, position * 50);

            }
            else {
                // Without animation the icon is shown immediately.
                holder.mStatusView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * UNREAD maps to the yellow circle with the "new" icon, UPDATED to blue with "progress", and
     * FINISHED to green with "done". Any other status, including null, gets grey with an empty
     * icon. With setIcon false only the background changes.
     */
    private void setCorrectIconAndBackground(WorkflowsViewHolder holder, Assignment.JobStatus jobStatus, boolean setIcon){
            if (jobStatus == Assignment.JobStatus.UNREAD) {
                if (setIcon)
                    holder.mStatusView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_new_white));
                holder.mStatusView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.circle_drawable_yellow));
            } else if (jobStatus == Assignment.JobStatus.UPDATED) {
                if (setIcon)
                    holder.mStatusView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_progress_white));
                holder.mStatusView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.circle_drawable_blue));
            } else if (jobStatus == Assignment.JobStatus.FINISHED) {
                if (setIcon)
                    holder.mStatusView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_done_white));
                holder.mStatusView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.circle_drawable_green));
            } else {
                if (setIcon)
                    holder.mStatusView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_empty));
                holder.mStatusView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.circle_drawable_grey));
            }
    }

    @Override
    public int getItemCount() {
        return mAssignments == null ? 0 : mAssignments.size();
    }

    /**
     * Rebinds every row. The selected and loading ids are kept, so an assignment still in the new
     * list stays highlighted.
     */
    public void setAssignments(List<AssignmentUi> assignments) {
        mAssignments = assignments;
        notifyDataSetChanged();
    }

    /**
     * Only affects binds that happen after the call.
     */
    public void setMaxPositionForAnimation(int maxPosition){
        mMaxPositionForAnimation = maxPosition;
    }

    /**
     * Clearing the loading id and rebinding hides the spinner and restores the status icon image
     * on that row.
     */
    public void removeProgressBar() {
        mIdOfAssignmentBeingLoaded = -1L;
        notifyDataSetChanged();
    }

    /**
     * Fields are not private so that the binding class can assign them.
     */
    public class WorkflowsViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.workflow_header)
        LinearLayout mContainer;
        @BindView(R.id.title_textview)
        TextView    mTitleView;
        @BindView(R.id.timestamp_textview)
        TextView    mTimestampView;
        @BindView(R.id.subtitle_textview)
        TextView    mSubtitleView;
        @BindView(R.id.location_textview)
        TextView    mLocationView;
        @BindView(R.id.status_imageview)
        ImageView   mStatusView;
        @BindView(R.id.progress_bar)
        ProgressBar mProgressBar;

        public WorkflowsViewHolder(View v) {
            super(v);
            // Fills the fields from v. Any missing view throws here, so every row layout must
            // contain all seven ids.
            ButterKnife.bind(this, v);
        }

    }
}
