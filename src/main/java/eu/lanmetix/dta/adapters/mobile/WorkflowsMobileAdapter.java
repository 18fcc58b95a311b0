/*
 * Shows assignments as workflow rows grouped under day headers, and opens a detail screen when a
 * row is tapped. setAssignments swaps in the list and redraws. onBindViewHolder fills the title,
 * time, subtitle, address and status icon, then sets a click handler. The handler builds a
 * WorkflowDetailMobileFragment and replaces workflow_container through the host fragment's
 * manager. On Lollipop and later, setTransitionAnimation adds shared-element transitions whose
 * names carry the row position and are passed to the detail fragment in its arguments.
 */
package eu.lanmetix.dta.adapters.mobile;

import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.transition.TransitionInflater;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import eu.lanmetix.aal.utils.DateUtils;
import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.datatypes.Assignment;
import eu.lanmetix.dta.datatypes.AssignmentUi;
import eu.lanmetix.dta.fragments.mobile.WorkflowDetailMobileFragment;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class WorkflowsMobileAdapter extends RecyclerView.Adapter<WorkflowsMobileAdapter.WorkflowsViewHolder> {

	private static final String TAG = WorkflowsMobileAdapter.class.getSimpleName();

	/**
	 * Null until setAssignments is called; getItemCount reports 0 meanwhile. Package-private, so
	 * same-package code can read it.
	 */
	List<AssignmentUi> mAssignments;
	/**
	 * The host fragment: its manager performs the replace and it receives the exit and return
	 * transitions.
	 */
	private final Fragment mFragment;

	public WorkflowsMobileAdapter(Fragment fragment) {
		mFragment = fragment;
	}

	@NonNull
	@Override
	public WorkflowsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_workflow, parent, false);
		return new WorkflowsViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final @NonNull WorkflowsViewHolder holder, final int position) {
		final AssignmentUi assignment = mAssignments.get(position);
		final long mId = assignment.getAssignment().getId();

		holder.mId = mId;
		// Holders are recycled, so the header is hidden first. Without this, a row reusing a
		// holder that once showed a header would keep it.
		holder.mDateMessagesHeader.setVisibility(View.GONE);

		// One time value drives both the day grouping and the timestamp text.
		long sortTime = assignment.getHeaderTime();
		// A header shows on the first row and wherever the day differs from the previous row's
		// day. For example, rows at 23:50 and 00:10 on the next day give the second row its own
		// header. indexOf matches by equals, so it returns the first equal entry.
		if (mAssignments.indexOf(assignment) == 0) {
			holder.mDateHeaderView.setText(DateUtils.getTodayOrDateTimeFormat(DTAApplication.getInstance(), sortTime));
			holder.mDateMessagesHeader.setVisibility(View.VISIBLE);
		} else if (!DateUtils.areDatesSameDay(sortTime, mAssignments.get(mAssignments.indexOf(assignment) - 1).getHeaderTime())) {
			holder.mDateHeaderView.setText(DateUtils.getTodayOrDateTimeFormat(DTAApplication.getInstance(), sortTime));
			holder.mDateMessagesHeader.setVisibility(View.VISIBLE);
		}

		// The title falls back from job name, to macro name, to an empty string; null and empty
		// count the same.
		String title = "";
		if (assignment.getJobName() != null && !assignment.getJobName().isEmpty()) {
			title = assignment.getJobName();
		} else if (assignment.getMacroName() != null && !assignment.getMacroName().isEmpty()) {
			title = assignment.getMacroName();
		}
		holder.mTitleView.setText(title);

		// Hour and minute are formatted in UTC, in 12- or 24-hour style per the device setting.
		String formattedTime = DateUtils.getFormattedStringFromDateAsHourMinute(new Date(sortTime),
				DateFormat.is24HourFormat(DTAApplication.getInstance()), TimeZone.getTimeZone("UTC"));
		holder.mTimestampView.setText(formattedTime);

		// Reset to visible for recycled holders, then hidden when the type is null or empty.
		holder.mSubtitleView.setVisibility(View.VISIBLE);
		if (assignment.getType() != null && !assignment.getType().isEmpty()) {
			holder.mSubtitleView.setText(assignment.getType());
		} else {
			holder.mSubtitleView.setVisibility(View.GONE);
		}

		holder.mLocationView.setText(assignment.getAddress());
		// Reset to visible here. Only the READ status hides it again, when the address is null or
		// blank.
		holder.mLocationAndStatusLayout.setVisibility(View.VISIBLE);

		// UNREAD, UPDATED and FINISHED each get an icon. READ clears the icon. Any other status
		// leaves the image view untouched.
		if (assignment.getJobStatus() == Assignment.JobStatus.UNREAD) {
			holder.mStatusView.setImageDrawable(ContextCompat.getDrawable(DTAApplication.getInstance(), R.drawable.ic_assignment_new));
		} else if (assignment.getJobStatus() == Assignment.JobStatus.READ) {
			holder.mStatusView.setImageDrawable(null);
			if (assignment.getAddress() == null || assignment.getAddress().trim().isEmpty()) {
				holder.mLocationAndStatusLayout.setVisibility(View.GONE);
			}
		} else if (assignment.getJobStatus() == Assignment.JobStatus.UPDATED) {
			holder.mStatusView.setImageDrawable(ContextCompat.getDrawable(DTAApplication.getInstance(), R.drawable.ic_assignment_progress));
		} else if (assignment.getJobStatus() == Assignment.JobStatus.FINISHED) {
			holder.mStatusView.setImageDrawable(ContextCompat.getDrawable(DTAApplication.getInstance(), R.drawable.ic_assignment_done));
		}


		holder.mContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A new detail fragment is created on each tap and carries the AssignmentUi
				// captured at bind time.
				WorkflowDetailMobileFragment workflowDetailMobileFragment = new WorkflowDetailMobileFragment();
				workflowDetailMobileFragment.setAssignmentUi(assignment);

				// Before Lollipop, a plain replace runs with the open transition. The back stack
				// entry lets Back return to the list.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					setTransitionAnimation(workflowDetailMobileFragment, holder, position);
				} else {
					mFragment.getFragmentManager().beginTransaction()
							.replace(R.id.workflow_container, workflowDetailMobileFragment)
							.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
							.addToBackStack(null)
							.commit();
				}
			}
		});
	}

	/**
	 * Gives the host a fade exit and a header_transition shared-element return, and the detail
	 * fragment a fade enter and a header_transition shared-element enter. It names five row views
	 * as a base string plus position (position 3 gives base + "3"), stores each name in the
	 * arguments under its base string so the detail fragment can reuse it, then commits the
	 * replace with those shared elements.
	 */
	private void setTransitionAnimation(WorkflowDetailMobileFragment workflowDetailMobileFragment,
	                                    final @NonNull WorkflowsViewHolder holder, final int position) {
		// The caller already checks this; the inner check keeps the Lollipop-only APIs guarded if
		// the method is called from elsewhere.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mFragment.setSharedElementReturnTransition(TransitionInflater.from(
					mFragment.getActivity()).inflateTransition(R.transition.header_transition));

			mFragment.setExitTransition(TransitionInflater.from(
					mFragment.getActivity()).inflateTransition(android.R.transition.fade));

			workflowDetailMobileFragment.setSharedElementEnterTransition(TransitionInflater.from(
					mFragment.getActivity()).inflateTransition(R.transition.header_transition));

			workflowDetailMobileFragment.setEnterTransition(TransitionInflater.from(
					mFragment.getActivity()).inflateTransition(android.R.transition.fade));


			// Appending the position keeps the names distinct between rows, which shared-element
			// matching needs.
			String titleTransitionName = mFragment.getString(R.string.workflow_title_transition) + position;
			holder.mTitleView.setTransitionName(titleTransitionName);
			String timestampTransitionName = mFragment.getString(R.string.workflow_timestamp_transition) + position;
			holder.mTimestampView.setTransitionName(timestampTransitionName);
			String subtitleTransitionName = mFragment.getString(R.string.workflow_subtitle_transition) + position;
			holder.mSubtitleView.setTransitionName(subtitleTransitionName);
			String addressTransitionName = mFragment.getString(R.string.workflow_address_transition) + position;
			holder.mLocationView.setTransitionName(addressTransitionName);
			String statusTransitionName = mFragment.getString(R.string.workflow_statusview_transition) + position;
			holder.mStatusView.setTransitionName(statusTransitionName);

			// The keys are the unsuffixed resource strings, so the receiver looks them up without
			// knowing the position.
			Bundle extra = new Bundle();
			extra.putString(mFragment.getString(R.string.workflow_title_transition), titleTransitionName);
			extra.putString(mFragment.getString(R.string.workflow_timestamp_transition), timestampTransitionName);
			extra.putString(mFragment.getString(R.string.workflow_subtitle_transition), subtitleTransitionName);
			extra.putString(mFragment.getString(R.string.workflow_address_transition), addressTransitionName);
			extra.putString(mFragment.getString(R.string.workflow_statusview_transition), statusTransitionName);

			workflowDetailMobileFragment.setArguments(extra);

			// Adding to the back stack lets Back pop the detail and play the shared-element return
			// transition.
			mFragment.getFragmentManager().beginTransaction()
					.replace(R.id.workflow_container, workflowDetailMobileFragment)
					.addToBackStack(null)
					.addSharedElement(holder.mTitleView, holder.mTitleView.getTransitionName())
					.addSharedElement(holder.mTimestampView, holder.mTimestampView.getTransitionName())
					.addSharedElement(holder.mSubtitleView, holder.mSubtitleView.getTransitionName())
					.addSharedElement(holder.mLocationView, holder.mLocationView.getTransitionName())
					.addSharedElement(holder.mStatusView, holder.mStatusView.getTransitionName())
					.commit();
		}
	}

	@Override
	public int getItemCount() {
		// Zero before any list is set.
		return mAssignments == null ? 0 : mAssignments.size();
	}

	/**
	 * Stores the reference as given and redraws every row. Day headers depend on neighbouring
	 * rows, so a full refresh keeps them consistent.
	 */
	public void setAssignments(List<AssignmentUi> assignments) {
		mAssignments = assignments;
		notifyDataSetChanged();
	}

	/**
	 * An inner class tied to the adapter. Its fields are package-private so the binding class can
	 * assign them.
	 */
	public class WorkflowsViewHolder extends RecyclerView.ViewHolder {
		@BindView(R.id.title_textview)
		TextView mTitleView;
		@BindView(R.id.timestamp_textview)
		TextView mTimestampView;
		@BindView(R.id.subtitle_textview)
		TextView mSubtitleView;
		@BindView(R.id.location_textview)
		TextView mLocationView;
		@BindView(R.id.status_imageview)
		ImageView mStatusView;
		@BindView(R.id.item_message_date_header)
		View mDateMessagesHeader;
		@BindView(R.id.item_message_date_textView)
		TextView mDateHeaderView;
		@BindView(R.id.location_status_layout)
		LinearLayout mLocationAndStatusLayout;
		@BindView(R.id.workflow_header)
		LinearLayout mContainer;
		/**
		 * Id of the bound assignment, set on every bind.
		 */
		long mId;

		public WorkflowsViewHolder(View view) {
			super(view);
			ButterKnife.bind(this, view);
		}
	}
}
