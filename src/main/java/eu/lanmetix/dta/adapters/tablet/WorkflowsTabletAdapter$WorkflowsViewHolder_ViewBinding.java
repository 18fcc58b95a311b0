/*
 * Looks up seven views of a workflow row by resource id and stores them in the holder's fields,
 * then sets those fields back to null on unbind. The constructor fills the fields. Unbind can
 * succeed only once: it nulls the stored target, so a second call finds no target and throws
 * IllegalStateException.
 */
package eu.lanmetix.dta.adapters.tablet;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.lanmetix.dta.R;

public class WorkflowsTabletAdapter$WorkflowsViewHolder_ViewBinding implements Unbinder {
  /**
   * Holder whose fields this object fills. Unbind sets it to null, and that null is how a repeated
   * unbind is detected.
   */
  private WorkflowsTabletAdapter.WorkflowsViewHolder target;

  public WorkflowsTabletAdapter$WorkflowsViewHolder_ViewBinding(WorkflowsTabletAdapter.WorkflowsViewHolder target,
      View source) {
    this.target = target;

    // The quoted text names the field in the error raised when the id is missing from the row or
    // the view has a different type, so a layout change fails here instead of later.
    target.mTitleView = Utils.findRequiredViewAsType(source, R.id.title_textview, "field 'mTitleView'", TextView.class);
    target.mTimestampView = Utils.findRequiredViewAsType(source, R.id.timestamp_textview, "field 'mTimestampView'", TextView.class);
    target.mSubtitleView = Utils.findRequiredViewAsType(source, R.id.subtitle_textview, "field 'mSubtitleView'", TextView.class);
    target.mLocationView = Utils.findRequiredViewAsType(source, R.id.location_textview, "field 'mLocationView'", TextView.class);
    target.mStatusView = Utils.findRequiredViewAsType(source, R.id.status_imageview, "field 'mStatusView'", ImageView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'mProgressBar'", ProgressBar.class);
    target.mContainer = Utils.findRequiredViewAsType(source, R.id.workflow_header, "field 'mContainer'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    WorkflowsTabletAdapter.WorkflowsViewHolder target = this.target;
    // The field is read into a local before it is cleared, so the holder's fields can still be
    // nulled after this object lets go of it.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleView = null;
    target.mTimestampView = null;
    target.mSubtitleView = null;
    target.mLocationView = null;
    target.mStatusView = null;
    target.mProgressBar = null;
    target.mContainer = null;
  }
}
