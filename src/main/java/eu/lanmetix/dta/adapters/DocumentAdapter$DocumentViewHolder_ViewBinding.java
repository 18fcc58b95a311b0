/*
 * Copies the views of one document grid cell into the fields of a
 * DocumentAdapter.DocumentViewHolder and clears them again on unbind. The constructor looks each
 * view up by id under the given root view, and unbind may run only once.
 */
package eu.lanmetix.dta.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.lanmetix.dta.R;

public class DocumentAdapter$DocumentViewHolder_ViewBinding implements Unbinder {
  private DocumentAdapter.DocumentViewHolder target;

  @UiThread
  public DocumentAdapter$DocumentViewHolder_ViewBinding(DocumentAdapter.DocumentViewHolder target,
      View source) {
    this.target = target;

    // Container and time are required, so a missing id or a wrong view type fails here; image and
    // selection icon are optional and stay null when absent.
    target.mContainer = Utils.findRequiredViewAsType(source, R.id.container, "field 'mContainer'", RelativeLayout.class);
    target.mImage = Utils.findOptionalViewAsType(source, R.id.image_preview, "field 'mImage'", ImageView.class);
    target.mTime = Utils.findRequiredViewAsType(source, R.id.time, "field 'mTime'", TextView.class);
    target.mSelectedIcon = Utils.findOptionalViewAsType(source, R.id.selected_icon, "field 'mSelectedIcon'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DocumentAdapter.DocumentViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mContainer = null;
    target.mImage = null;
    target.mTime = null;
    target.mSelectedIcon = null;
  }
}
