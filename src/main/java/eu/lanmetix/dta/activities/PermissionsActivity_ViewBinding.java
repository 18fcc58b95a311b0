/*
 * Binds PermissionsActivity's permission list and its Next button to requestRequiredPermissions,
 * and undoes both in unbind, which may run only once.
 */
package eu.lanmetix.dta.activities;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import eu.lanmetix.dta.R;

public class PermissionsActivity_ViewBinding implements Unbinder {
  private PermissionsActivity target;

  private View nextButtonView;

  @UiThread
  public PermissionsActivity_ViewBinding(PermissionsActivity target) {
    // Searches the window's decor view for the ids.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PermissionsActivity_ViewBinding(final PermissionsActivity target, View source) {
    this.target = target;

    // Also checks that the view is a LinearLayout, and otherwise fails with the field name in the
    // message.
    target.mPermissionList = Utils.findRequiredViewAsType(source, R.id.permissionList, "field 'mPermissionList'", LinearLayout.class);
    nextButtonView = Utils.findRequiredView(source, R.id.next, "method 'requestRequiredPermissions'");
    // Debouncing drops repeated clicks in quick succession, so one tap does not request
    // permissions twice.
    nextButtonView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.requestRequiredPermissions();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    PermissionsActivity target = this.target;
    // target is cleared on the first call, so a second unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPermissionList = null;

    nextButtonView.setOnClickListener(null);
    nextButtonView = null;
  }
}
