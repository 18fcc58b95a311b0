/*
 * Looks up five views in the inflated layout and stores each in a field of the fragment, then
 * clears those fields again in unbind. The constructor needs the layout already inflated into
 * source, because each lookup is required and throws when its id is absent or the view has another
 * class.
 */
package eu.lanmetix.dta.fragments.tablet;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.appbar.AppBarLayout;

import eu.lanmetix.dta.R;
import eu.lanmetix.dta.views.AnimatedImageView;

/**
 * Binds MessagingTabletFragment's five views. unbind() nulls them and may run only once.
 */
public class MessagingTabletFragment_ViewBinding implements Unbinder {
  /**
   * Kept only so unbind can reach the fragment's fields; it turns null on the first unbind, which
   * is what the repeat check tests.
   */
  private MessagingTabletFragment target;

  @UiThread
  public MessagingTabletFragment_ViewBinding(MessagingTabletFragment target, View source) {
    this.target = target;

    // The quoted text names the field in the exception thrown when this view is missing or of the
    // wrong class.
    target.mEditText = Utils.findRequiredViewAsType(source, R.id.compose_editText, "field 'mEditText'", EditText.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'mRecyclerView'", RecyclerView.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mAppBarLayout = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'mAppBarLayout'", AppBarLayout.class);
    target.mSendImageView = Utils.findRequiredViewAsType(source, R.id.send_animatedImageView, "field 'mSendImageView'", AnimatedImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MessagingTabletFragment target = this.target;
    // target is cleared on the first call, so a second unbind() throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEditText = null;
    target.mRecyclerView = null;
    target.mToolbar = null;
    target.mAppBarLayout = null;
    target.mSendImageView = null;
  }
}
