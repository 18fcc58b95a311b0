/*
 * Copies the header's child views into WorkflowHeaderView's fields by resource id, and unbind
 * clears them again. Each lookup uses Utils.findRequiredViewAsType, which fails with the quoted
 * field name when a view is missing or of another type. ButterKnife.bind in WorkflowHeaderView
 * reaches this class by its name.
 */
package eu.lanmetix.dta.views.macro;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.lanmetix.dta.R;

public class WorkflowHeaderView_ViewBinding implements Unbinder {
    private WorkflowHeaderView target;

    public WorkflowHeaderView_ViewBinding(WorkflowHeaderView target) {
        // With one argument, the target view itself is searched for its children.
        this(target, target);
    }

    public WorkflowHeaderView_ViewBinding(WorkflowHeaderView target, View source) {
        this.target = target;

        target.mTitleView = Utils.findRequiredViewAsType(source, R.id.title_textview, "field 'mTitleView'", TextView.class);
        target.mTimestampView = Utils.findRequiredViewAsType(source, R.id.timestamp_textview, "field 'mTimestampView'", TextView.class);
        target.mSubtitleView = Utils.findRequiredViewAsType(source, R.id.subtitle_textview, "field 'mSubtitleView'", TextView.class);
        target.mLocationView = Utils.findRequiredViewAsType(source, R.id.location_textview, "field 'mLocationView'", TextView.class);
        target.mNavigationView = Utils.findRequiredViewAsType(source, R.id.navigation_imageview, "field 'mNavigationView'", ImageView.class);
        target.mStatusView = Utils.findRequiredViewAsType(source, R.id.status_imageview, "field 'mStatusView'", ImageView.class);
        target.mLocationAndStatusLayout = Utils.findRequiredViewAsType(source, R.id.location_status_layout, "field 'mLocationAndStatusLayout'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        WorkflowHeaderView target = this.target;
        // A second unbind throws, because the first one set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // target is cleared before the fields, so any later call sees the bindings as already
        // released.
        this.target = null;

        target.mTitleView = null;
        target.mTimestampView = null;
        target.mSubtitleView = null;
        target.mLocationView = null;
        target.mNavigationView = null;
        target.mStatusView = null;
        target.mLocationAndStatusLayout = null;
    }
}
