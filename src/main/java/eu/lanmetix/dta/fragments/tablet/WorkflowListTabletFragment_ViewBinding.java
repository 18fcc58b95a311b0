/*
 * Connects a WorkflowListTabletFragment to its layout. The constructor stores the RecyclerView,
 * toolbar and two buttons in the fragment and sends button clicks to openUnsolicitedReplies and
 * onOpenScannerApplication. unbind clears those fields and both listeners, and it may be called
 * only once.
 */
package eu.lanmetix.dta.fragments.tablet;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import eu.lanmetix.dta.R;

public class WorkflowListTabletFragment_ViewBinding implements Unbinder {
  /**
   * A null value means unbind has already run.
   */
  private WorkflowListTabletFragment target;

  /**
   * Kept only so unbind can detach the unsolicited-replies button's listener; the next field does
   * the same for the scanner button.
   */
  private View view2131296359;

  private View view2131296358;

  @UiThread
  public WorkflowListTabletFragment_ViewBinding(final WorkflowListTabletFragment target,
      View source) {
    this.target = target;

    View view;
    // A missing id or a view of the wrong type throws IllegalStateException, and the quoted text
    // names the field in the error message.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'mRecyclerView'", RecyclerView.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    view = Utils.findRequiredView(source, R.id.button_unsolicited_replies, "field 'mButtonUnsolicitedReplies' and method 'openUnsolicitedReplies'");
    target.mButtonUnsolicitedReplies = Utils.castView(view, R.id.button_unsolicited_replies, "field 'mButtonUnsolicitedReplies'", AppCompatButton.class);
    view2131296359 = view;
    // DebouncingOnClickListener ignores further clicks until a message posted to the main thread
    // re-enables them, so a double tap opens the reply selector once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openUnsolicitedReplies();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_scanner, "field 'mButtonScanner' and method 'onOpenScannerApplication'");
    target.mButtonScanner = Utils.castView(view, R.id.button_scanner, "field 'mButtonScanner'", AppCompatButton.class);
    view2131296358 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOpenScannerApplication();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    WorkflowListTabletFragment target = this.target;
    // A second unbind fails fast instead of nulling the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mToolbar = null;
    target.mButtonUnsolicitedReplies = null;
    target.mButtonScanner = null;

    // Removing the listeners stops clicks from calling into the fragment after it has been
    // unbound.
    view2131296359.setOnClickListener(null);
    view2131296359 = null;
    view2131296358.setOnClickListener(null);
    view2131296358 = null;
  }
}
