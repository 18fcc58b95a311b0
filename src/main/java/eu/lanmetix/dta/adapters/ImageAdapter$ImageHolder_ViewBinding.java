/*
 * Fills and clears the image and title fields of an ImageAdapter.ImageHolder from the cell's root
 * view; both lookups are required, so binding fails if either id is missing.
 */
package eu.lanmetix.dta.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.lanmetix.dta.R;

public class ImageAdapter$ImageHolder_ViewBinding implements Unbinder {
  private ImageAdapter.ImageHolder target;

  @UiThread
  public ImageAdapter$ImageHolder_ViewBinding(ImageAdapter.ImageHolder target, View source) {
    this.target = target;

    target.mImage = Utils.findRequiredViewAsType(source, R.id.image_preview, "field 'mImage'", ImageView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ImageAdapter.ImageHolder target = this.target;
    // Clearing target before the fields makes a second unbind throw instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImage = null;
    target.mTitle = null;
  }
}
