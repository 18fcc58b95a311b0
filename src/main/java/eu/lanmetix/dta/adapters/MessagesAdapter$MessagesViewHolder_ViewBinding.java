/*
 * Connects the message row view holder's fields to child views of an inflated row and later clears
 * them. The constructor looks each view up by resource id in the source view. Every lookup except
 * the unread header is required, so a layout lacking one of those ids fails while binding. unbind
 * may be called only once per binding, because the second call throws.
 */
package eu.lanmetix.dta.adapters;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import eu.lanmetix.dta.R;

public class MessagesAdapter$MessagesViewHolder_ViewBinding implements Unbinder {
  private MessagesAdapter.MessagesViewHolder target;

  public MessagesAdapter$MessagesViewHolder_ViewBinding(MessagesAdapter.MessagesViewHolder target,
      View source) {
    this.target = target;

    target.row = Utils.findRequiredViewAsType(source, R.id.content_row, "field 'row'", FrameLayout.class);
    target.messageView = Utils.findRequiredViewAsType(source, R.id.message_layout, "field 'messageView'", FrameLayout.class);
    target.timestampView = Utils.findRequiredViewAsType(source, R.id.timestamp_textview, "field 'timestampView'", TextView.class);
    target.contentView = Utils.findRequiredViewAsType(source, R.id.content_textview, "field 'contentView'", TextView.class);
    target.dateMessagesHeader = Utils.findRequiredView(source, R.id.item_message_date_header, "field 'dateMessagesHeader'");
    target.dateHeaderView = Utils.findRequiredViewAsType(source, R.id.item_message_date_textView, "field 'dateHeaderView'", TextView.class);
    target.loadMoreMessagesHeader = Utils.findRequiredView(source, R.id.item_message_load_more_header, "field 'loadMoreMessagesHeader'");
    // Plain findViewById returns null when the inflated layout has no such view; the holder's
    // setUnreadMessagesHeaderVisibility checks for that null before using the field.
    target.unreadMessagesHeader = source.findViewById(R.id.item_message_unread_header);
  }

  @Override
  public void unbind() {
    MessagesAdapter.MessagesViewHolder target = this.target;
    // Clearing the stored target before nulling the fields is what makes a repeated unbind throw
    // "Bindings already cleared." instead of running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.row = null;
    target.messageView = null;
    target.timestampView = null;
    target.contentView = null;
    target.dateMessagesHeader = null;
    target.dateHeaderView = null;
    target.loadMoreMessagesHeader = null;
    target.unreadMessagesHeader = null;
  }
}
