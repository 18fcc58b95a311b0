/*
 * Connects the fragment's bound fields and its cancel click to views found in the inflated layout,
 * and undoes this on unbind. The findRequired calls fail when an id is missing from the layout.
 * unbind may run only once: a second call finds target null and throws.
 */
package eu.lanmetix.dta.fragments.tablet;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import eu.lanmetix.dta.R;

public class WorkflowReplySelectorTabletFragment_ViewBinding implements Unbinder {
  private WorkflowReplySelectorTabletFragment target;

  /**
   * Kept so that unbind can detach the click listener from the cancel view.
   */
  private View view7f09010b;

  public WorkflowReplySelectorTabletFragment_ViewBinding(final WorkflowReplySelectorTabletFragment target,
      View source) {
    this.target = target;

    View view;
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view_workflow_replies, "field 'mRecyclerView'", RecyclerView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.replies_title, "field 'mTitle'", TextView.class);
    target.mSubTitle = Utils.findRequiredViewAsType(source, R.id.reply_subtitle, "field 'mSubTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.replies_cancel, "method 'finishActivity'");
    view7f09010b = view;
    // The debouncing listener drops a repeated click that arrives before the previous one has been
    // handled, so a double tap does not run finishActivity twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.finishActivity();
      }
    });
  }

  @Override
  public void unbind() {
    WorkflowReplySelectorTabletFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first marks the binding as used for the check above.
    this.target = null;

    target.mRecyclerView = null;
    target.mTitle = null;
    target.mSubTitle = null;

    view7f09010b.setOnClickListener(null);
    view7f09010b = null;
  }
}
