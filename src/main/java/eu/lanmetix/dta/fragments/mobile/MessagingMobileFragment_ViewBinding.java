/*
 * Binds the fragment's three view fields to the inflated layout and clears them on unbind. A
 * missing or wrongly typed view fails in the constructor with a message naming the field. Because
 * target is cleared on the first unbind, a second call throws IllegalStateException.
 */
package eu.lanmetix.dta.fragments.mobile;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.lanmetix.dta.R;
import eu.lanmetix.dta.views.AnimatedImageView;

public class MessagingMobileFragment_ViewBinding implements Unbinder {
  private MessagingMobileFragment target;

  public MessagingMobileFragment_ViewBinding(MessagingMobileFragment target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'mRecyclerView'", RecyclerView.class);
    target.mEditText = Utils.findRequiredViewAsType(source, R.id.compose_editText, "field 'mEditText'", EditText.class);
    target.mSendImageView = Utils.findRequiredViewAsType(source, R.id.send_animatedImageView, "field 'mSendImageView'", AnimatedImageView.class);
  }

  @Override
  public void unbind() {
    MessagingMobileFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mEditText = null;
    target.mSendImageView = null;
  }
}
