/*
 * Wires the selector activity's container view to its finishActivity method through a debouncing
 * click listener. With no source given, the view is looked up in the window's decor view. unbind
 * removes the listener and throws if called again.
 */
package eu.lanmetix.dta.activities.mobile;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import eu.lanmetix.dta.R;

public class WorkflowReplySelectorMobileActivity_ViewBinding implements Unbinder {
  private WorkflowReplySelectorMobileActivity target;

  private View view7f090180;

  public WorkflowReplySelectorMobileActivity_ViewBinding(WorkflowReplySelectorMobileActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public WorkflowReplySelectorMobileActivity_ViewBinding(final WorkflowReplySelectorMobileActivity target,
      View source) {
    this.target = target;

    View view;
    // Throws when the container id is missing; the text names the bound method in the error
    // message.
    view = Utils.findRequiredView(source, R.id.workflow_reply_selector_container, "method 'finishActivity'");
    view7f090180 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.finishActivity();
      }
    });
  }

  @Override
  public void unbind() {
    WorkflowReplySelectorMobileActivity target = this.target;
    // The target is nulled on the first call, so a repeated unbind throws instead of touching a
    // cleared view.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    view7f090180.setOnClickListener(null);
    view7f090180 = null;
  }
}
