/*
 * Connects a WorkflowReplySelectorMobileFragment to its inflated view. The recycler view and both
 * title views go into the fragment's fields, while the cancel view, which has no field, only gets
 * a click listener that calls finishActivity. unbind clears those fields and removes the listener.
 */
package eu.lanmetix.dta.fragments.mobile;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import eu.lanmetix.dta.R;

public class WorkflowReplySelectorMobileFragment_ViewBinding implements Unbinder {
  private WorkflowReplySelectorMobileFragment target;

  private View repliesCancelView;

  public WorkflowReplySelectorMobileFragment_ViewBinding(
      final WorkflowReplySelectorMobileFragment target, View source) {
    this.target = target;

    View view;
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view_workflow_replies, "field 'mRecyclerView'", RecyclerView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.replies_title, "field 'mTitle'", TextView.class);
    target.mSubTitle = Utils.findRequiredViewAsType(source, R.id.reply_subtitle, "field 'mSubTitle'", TextView.class);
    // The cancel view is kept here because the fragment holds no reference to it, and unbind needs
    // it to remove the listener.
    view = Utils.findRequiredView(source, R.id.replies_cancel, "method 'finishActivity'");
    repliesCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.finishActivity();
      }
    });
  }

  @Override
  public void unbind() {
    final WorkflowReplySelectorMobileFragment target = this.target;
    // Because target is nulled on the first unbind, a second call throws this exception.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mTitle = null;
    target.mSubTitle = null;

    repliesCancelView.setOnClickListener(null);
    repliesCancelView = null;
  }
}
