/*
 * Wires the reply selector's click handling. The constructor finds the required
 * workflow_reply_selector_container view in the given root, which defaults to the window's decor
 * view, and routes its debounced clicks to finishActivity. unbind detaches that listener and drops
 * both references.
 */
package eu.lanmetix.dta.activities.tablet;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import eu.lanmetix.dta.R;

public class WorkflowReplySelectorTabletActivity_ViewBinding implements Unbinder {
  private WorkflowReplySelectorTabletActivity target;

  private View view7f090180;

  public WorkflowReplySelectorTabletActivity_ViewBinding(WorkflowReplySelectorTabletActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public WorkflowReplySelectorTabletActivity_ViewBinding(final WorkflowReplySelectorTabletActivity target,
      View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.workflow_reply_selector_container, "method 'finishActivity'");
    view7f090180 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.finishActivity();
      }
    });
  }

  @Override
  public void unbind() {
    // Because target is nulled on the first call, a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view7f090180.setOnClickListener(null);
    view7f090180 = null;
  }
}
