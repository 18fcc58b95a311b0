/*
 * Binds InstallScannerAppActivity's fragment field and its root click handler, and undoes both in
 * unbind, which may run only once.
 */
package eu.lanmetix.dta.activities;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import eu.lanmetix.dta.R;

public class InstallScannerAppActivity_ViewBinding implements Unbinder {
  private InstallScannerAppActivity target;

  private View activityRootView;

  @UiThread
  public InstallScannerAppActivity_ViewBinding(InstallScannerAppActivity target) {
    // Uses the window's decor view as the root to search for the ids.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public InstallScannerAppActivity_ViewBinding(final InstallScannerAppActivity target, View source) {
    this.target = target;

    // findRequiredView throws an exception naming the field if the id is absent from the layout.
    target.mFragment = Utils.findRequiredView(source, R.id.fragment_install_scanner, "field 'mFragment'");
    activityRootView = Utils.findRequiredView(source, R.id.activity_root, "method 'finishActivity'");
    // The debouncing listener drops repeated clicks that arrive in quick succession.
    activityRootView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.finishActivity();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    InstallScannerAppActivity target = this.target;
    // target is cleared below on the first call, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mFragment = null;

    activityRootView.setOnClickListener(null);
    activityRootView = null;
  }
}
