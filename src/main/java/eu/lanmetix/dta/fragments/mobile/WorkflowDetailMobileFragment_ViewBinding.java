/*
 * Wires the views of the phone workflow detail layout into the fragment's fields and sends
 * reply-button clicks to replyToWorkflow. The constructor needs a source view whose layout
 * contains all three ids. The reply button is kept so that unbind can remove its listener later.
 */
package eu.lanmetix.dta.fragments.mobile;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import eu.lanmetix.dta.R;
import eu.lanmetix.dta.views.macro.MacroDetailView;
import eu.lanmetix.dta.views.macro.WorkflowHeaderView;

/**
 * Binds the phone detail's header, details and reply button, and the reply button's click.
 * unbind() reverses this and may run only once.
 */
public class WorkflowDetailMobileFragment_ViewBinding implements Unbinder {
  private WorkflowDetailMobileFragment target;

  /**
   * Held only so that unbind can remove the click listener from the reply button.
   */
  private View view2131296443;

  @UiThread
  public WorkflowDetailMobileFragment_ViewBinding(final WorkflowDetailMobileFragment target,
      View source) {
    this.target = target;

    View view;
    // If the id is missing or has another type, this throws, and the error message names the given
    // field.
    target.mHeader = Utils.findRequiredViewAsType(source, R.id.workflow_header, "field 'mHeader'", WorkflowHeaderView.class);
    target.mDetails = Utils.findRequiredViewAsType(source, R.id.workflow_details, "field 'mDetails'", MacroDetailView.class);
    // The reply button is looked up once and used both for the field and for the click listener.
    view = Utils.findRequiredView(source, R.id.workflow_reply, "field 'mReply' and method 'replyToWorkflow'");
    target.mReply = Utils.castView(view, R.id.workflow_reply, "field 'mReply'", FloatingActionButton.class);
    view2131296443 = view;
    // The debouncing listener makes a quick double tap call replyToWorkflow only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.replyToWorkflow();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    WorkflowDetailMobileFragment target = this.target;
    // A second unbind fails here, because the first one nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mHeader = null;
    target.mDetails = null;
    target.mReply = null;

    // The anonymous listener holds the fragment, so removing it lets the button stop referencing
    // the fragment.
    view2131296443.setOnClickListener(null);
    view2131296443 = null;
  }
}
