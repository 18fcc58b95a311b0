/*
 * Connects a WorkflowDetailTabletFragment to its inflated layout. The constructor finds eight
 * views in source, stores them in the fragment's fields, and hooks the reply and delete buttons to
 * replyToWorkflow and deleteWorkflow. unbind reverses this by nulling the same fields and
 * detaching both click listeners. It may run only once per instance.
 */
package eu.lanmetix.dta.fragments.tablet;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.Space;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import eu.lanmetix.dta.R;
import eu.lanmetix.dta.views.macro.MacroDetailView;
import eu.lanmetix.dta.views.macro.WorkflowHeaderView;

public class WorkflowDetailTabletFragment_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and nulled by unbind. A null value means the bindings have already been
   * cleared.
   */
  private WorkflowDetailTabletFragment target;

  /**
   * Kept only so unbind can remove the reply button's click listener; the next field does the same
   * for the delete button.
   */
  private View view2131296443;

  private View view2131296444;

  @UiThread
  public WorkflowDetailTabletFragment_ViewBinding(final WorkflowDetailTabletFragment target,
      View source) {
    this.target = target;

    View view;
    // ButterKnife's findRequiredViewAsType throws IllegalStateException when the id is missing
    // from source or the view has another type. The quoted string names the field in that error
    // message.
    target.mHeader = Utils.findRequiredViewAsType(source, R.id.workflow_header, "field 'mHeader'", WorkflowHeaderView.class);
    target.mDetails = Utils.findRequiredViewAsType(source, R.id.workflow_details, "field 'mDetails'", MacroDetailView.class);
    view = Utils.findRequiredView(source, R.id.workflow_reply, "field 'mReply' and method 'replyToWorkflow'");
    target.mReply = Utils.castView(view, R.id.workflow_reply, "field 'mReply'", FloatingActionButton.class);
    view2131296443 = view;
    // DebouncingOnClickListener turns off a flag shared by all such listeners and turns it back on
    // in a message posted to the main thread. A quick double tap therefore calls replyToWorkflow
    // only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.replyToWorkflow();
      }
    });
    target.mEmptyMargin = Utils.findRequiredViewAsType(source, R.id.empty_margin, "field 'mEmptyMargin'", Space.class);
    view = Utils.findRequiredView(source, R.id.workflow_delete, "field 'mDelete' and method 'deleteWorkflow'");
    target.mDelete = Utils.castView(view, R.id.workflow_delete, "field 'mDelete'", FloatingActionButton.class);
    view2131296444 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.deleteWorkflow();
      }
    });
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mContainer = Utils.findRequiredViewAsType(source, R.id.container_detail, "field 'mContainer'", FrameLayout.class);
    target.mScrollView = Utils.findRequiredViewAsType(source, R.id.scrollview_detail, "field 'mScrollView'", ScrollView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    WorkflowDetailTabletFragment target = this.target;
    // A second call fails here rather than writing nulls into a fragment that is no longer bound.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mHeader = null;
    target.mDetails = null;
    target.mReply = null;
    target.mEmptyMargin = null;
    target.mDelete = null;
    target.mToolbar = null;
    target.mContainer = null;
    target.mScrollView = null;

    // The anonymous listeners hold target, so removing them stops clicks from reaching the
    // fragment after unbind.
    view2131296443.setOnClickListener(null);
    view2131296443 = null;
    view2131296444.setOnClickListener(null);
    view2131296444 = null;
  }
}
