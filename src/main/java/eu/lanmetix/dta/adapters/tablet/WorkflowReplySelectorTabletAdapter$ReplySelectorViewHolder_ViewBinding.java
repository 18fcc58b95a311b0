/*
 * Fills the button and container fields of a reply-selector row holder from its inflated layout
 * and clears them on unbind. Each view is looked up by id and cast to the declared widget type,
 * failing when a required id is absent.
 */
package eu.lanmetix.dta.adapters.tablet;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.lanmetix.dta.R;

public class WorkflowReplySelectorTabletAdapter$ReplySelectorViewHolder_ViewBinding implements Unbinder {
  private WorkflowReplySelectorTabletAdapter.ReplySelectorViewHolder target;

  public WorkflowReplySelectorTabletAdapter$ReplySelectorViewHolder_ViewBinding(
      WorkflowReplySelectorTabletAdapter.ReplySelectorViewHolder target, View source) {
    this.target = target;

    target.mText = Utils.findRequiredViewAsType(source, R.id.item_reply_button, "field 'mText'", Button.class);
    target.mContainer = Utils.findRequiredViewAsType(source, R.id.reply_selector_container_tablet, "field 'mContainer'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    WorkflowReplySelectorTabletAdapter.ReplySelectorViewHolder target = this.target;
    // Clearing the reference first makes a repeated unbind throw rather than silently null the
    // fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mText = null;
    target.mContainer = null;
  }
}
