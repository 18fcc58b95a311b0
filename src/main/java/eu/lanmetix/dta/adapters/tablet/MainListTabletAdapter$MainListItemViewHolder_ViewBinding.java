/*
 * Fills the three view fields of a main-list row holder from its inflated layout and clears them
 * again on unbind. The constructor looks each view up by id and casts it to the widget type the
 * field declares, failing when a required id is absent.
 */
package eu.lanmetix.dta.adapters.tablet;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.lanmetix.dta.R;

public class MainListTabletAdapter$MainListItemViewHolder_ViewBinding implements Unbinder {
  private MainListTabletAdapter.MainListItemViewHolder target;

  public MainListTabletAdapter$MainListItemViewHolder_ViewBinding(
      MainListTabletAdapter.MainListItemViewHolder target, View source) {
    this.target = target;

    target.mContainer = Utils.findRequiredViewAsType(source, R.id.container, "field 'mContainer'", LinearLayout.class);
    target.mTitleView = Utils.findRequiredViewAsType(source, R.id.item_text, "field 'mTitleView'", TextView.class);
    target.mIconView = Utils.findRequiredViewAsType(source, R.id.item_icon, "field 'mIconView'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainListTabletAdapter.MainListItemViewHolder target = this.target;
    // The holder reference is dropped before the fields are nulled, so a second unbind call throws
    // here instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mContainer = null;
    target.mTitleView = null;
    target.mIconView = null;
  }
}
