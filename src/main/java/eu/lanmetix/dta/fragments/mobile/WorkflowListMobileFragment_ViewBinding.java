/*
 * Connects a WorkflowListMobileFragment to its inflated view. The constructor stores the recycler
 * view and the floating reply button into the fragment's fields and routes clicks on the button to
 * createUnsolicitedReply, and unbind undoes each of these steps.
 */
package eu.lanmetix.dta.fragments.mobile;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import eu.lanmetix.dta.R;

public class WorkflowListMobileFragment_ViewBinding implements Unbinder {
  private WorkflowListMobileFragment target;

  private View unsolicitedReplyView;

  public WorkflowListMobileFragment_ViewBinding(final WorkflowListMobileFragment target,
      View source) {
    this.target = target;

    View view;
    // Required lookups throw if the id is missing from the layout or the view has another type, so
    // a layout mismatch shows up at bind time.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'mRecyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.unsolicited_reply, "field 'mUnsolicitedReply' and method 'createUnsolicitedReply'");
    target.mUnsolicitedReply = Utils.castView(view, R.id.unsolicited_reply, "field 'mUnsolicitedReply'", FloatingActionButton.class);
    unsolicitedReplyView = view;
    // The debouncing listener drops rapid repeat clicks, so a quick double tap starts the reply
    // selector once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.createUnsolicitedReply();
      }
    });
  }

  @Override
  public void unbind() {
    final WorkflowListMobileFragment target = this.target;
    // Clearing target first makes a second unbind fail with this exception instead of clearing
    // things twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mUnsolicitedReply = null;

    unsolicitedReplyView.setOnClickListener(null);
    unsolicitedReplyView = null;
  }
}
