/*
 * Attaches the workflow row holder's nine view fields to views found by id in the row, and
 * detaches them again. Eight are typed lookups that fail on a missing view or a wrong type. The
 * date header is fetched as a plain View, so only its presence is required. unbind nulls every
 * field, and calling it a second time throws IllegalStateException.
 */
package eu.lanmetix.dta.adapters.mobile;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.lanmetix.dta.R;

public class WorkflowsMobileAdapter$WorkflowsViewHolder_ViewBinding implements Unbinder {
	private WorkflowsMobileAdapter.WorkflowsViewHolder target;

	public WorkflowsMobileAdapter$WorkflowsViewHolder_ViewBinding(WorkflowsMobileAdapter.WorkflowsViewHolder target, View source) {
		this.target = target;

		target.mTitleView = Utils.findRequiredViewAsType(source, R.id.title_textview, "field 'mTitleView'", TextView.class);
		target.mTimestampView = Utils.findRequiredViewAsType(source, R.id.timestamp_textview, "field 'mTimestampView'", TextView.class);
		target.mSubtitleView = Utils.findRequiredViewAsType(source, R.id.subtitle_textview, "field 'mSubtitleView'", TextView.class);
		target.mLocationView = Utils.findRequiredViewAsType(source, R.id.location_textview, "field 'mLocationView'", TextView.class);
		target.mStatusView = Utils.findRequiredViewAsType(source, R.id.status_imageview, "field 'mStatusView'", ImageView.class);
		// Untyped lookup: the header may be any View subclass.
		target.mDateMessagesHeader = Utils.findRequiredView(source, R.id.item_message_date_header, "field 'mDateMessagesHeader'");
		target.mDateHeaderView = Utils.findRequiredViewAsType(source, R.id.item_message_date_textView, "field 'mDateHeaderView'", TextView.class);
		target.mLocationAndStatusLayout = Utils.findRequiredViewAsType(source, R.id.location_status_layout, "field 'mLocationAndStatusLayout'", LinearLayout.class);
		target.mContainer = Utils.findRequiredViewAsType(source, R.id.workflow_header, "field 'mContainer'", LinearLayout.class);
	}

	@Override
	public void unbind() {
		WorkflowsMobileAdapter.WorkflowsViewHolder target = this.target;
		// The target is cleared right after this check, so this guard turns a repeated unbind into
		// an exception instead of a silent no-op.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mTitleView = null;
		target.mTimestampView = null;
		target.mSubtitleView = null;
		target.mLocationView = null;
		target.mStatusView = null;
		target.mDateMessagesHeader = null;
		target.mDateHeaderView = null;
		target.mLocationAndStatusLayout = null;
		target.mContainer = null;
	}
}
