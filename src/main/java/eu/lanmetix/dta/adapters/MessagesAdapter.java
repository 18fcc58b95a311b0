/*
 * Feeds a RecyclerView with a chat-style message list, choosing an incoming, high-priority
 * incoming or outgoing row layout from each message's status and priority. swapMessages replaces
 * the backing list, picks which change notifications to send and decides whether a "load more"
 * header is shown. onBindViewHolder then fills each row with day separators, an unread marker on
 * the remembered first unread message, and timestamp text that depends on status. Row and header
 * clicks go to the two listener interfaces given to the constructor. Holders add and remove
 * message ids in a selection list owned by the adapter, and binding an unread incoming row marks
 * that message as read.
 */
package eu.lanmetix.dta.adapters;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import eu.lanmetix.aal.utils.DateUtils;
import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.activities.mobile.MainMobileActivity;
import eu.lanmetix.dta.activities.tablet.MainTabletActivity;
import eu.lanmetix.dta.datatypes.Message;
import eu.lanmetix.dta.notification.DTANotificationManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.annotation.Nullable;

public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.MessagesViewHolder> {

    private static final String TAG = "MessagesAdapter";
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder to pick a
     * layout.
     */
    private static final int TYPE_INCOMING_NORMAL = 100;
    private static final int TYPE_INCOMING_HIGH = 101;
    private static final int TYPE_OUTGOING = 200;
    private static final Object mLock = new Object();
    /**
     * -1 means no unread message has been recorded yet. swapMessages sets this only while it is
     * still -1, so the unread header stays on the same message across later swaps.
     */
    private long mFirstNewMessageId = -1;

    /**
     * Kept as an inner class so holders can reach the adapter's listeners and its selection list
     * directly.
     */
    public class MessagesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        @BindView(R.id.content_row) public FrameLayout row;
        @BindView(R.id.message_layout) public FrameLayout messageView;
        @BindView(R.id.timestamp_textview) public TextView timestampView;
        @BindView(R.id.content_textview) TextView contentView;
        @BindView(R.id.item_message_date_header) View dateMessagesHeader;
        @BindView(R.id.item_message_date_textView) TextView dateHeaderView;
        @BindView(R.id.item_message_load_more_header) View loadMoreMessagesHeader;

        @Nullable
        @BindView(R.id.item_message_unread_header) View unreadMessagesHeader;

        /**
         * Copied from the message at each bind; click callbacks and the selection list rely on
         * these values rather than on the adapter position.
         */
        public long id;
        public int status;

        /**
         * Both the whole row and the load-more header send clicks to this holder, and onClick
         * tells them apart by the view that was clicked.
         */
        public MessagesViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
            view.setOnLongClickListener(this);
            view.setOnClickListener(this);
            loadMoreMessagesHeader.setOnClickListener(this);
        }

        public void setUnreadMessagesHeaderVisibility(int visibility) {
            if(unreadMessagesHeader != null) {
                unreadMessagesHeader.setVisibility(visibility);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // The listener's return value goes back to the view, so returning true consumes the
            // long press.
            return mOnLongClickListener.onLongClick(this);
        }

        @Override
        public void onClick(View v) {
            if (v == loadMoreMessagesHeader) {
                mOnLoadMoreClickListener.onClick(this);
            } else {
                mOnLongClickListener.onClick(this);
            }
        }

        /**
         * The contains check keeps ids unique in the list. On deselect, the long id is boxed and
         * matched by value through List.remove(Object), not treated as an index.
         */
        public void setSelectedItem(boolean selected) {
            if (selected) {
                if (!mSelectedItems.contains(id)) {
                    mSelectedItems.add(id);
                }
            } else {
                mSelectedItems.remove(id);
            }
            updateSelectedColor(selected, true);
        }

        /**
         * Starts from the row's current background colour and treats a missing or non-colour
         * background as 0 (transparent), logging the cast failure. Unselected rows target 0.
         * Example: selecting a transparent row fades from 0 to colorMessageDelete, while a row
         * already at its target colour returns early.
         */
        private void updateSelectedColor(boolean isNewSelectedState, boolean animate) {
            int oldColor = 0;
            int newColor;
            try {
                ColorDrawable background = (ColorDrawable) row.getBackground();
                if (background != null) {
                    oldColor = background.getColor();
                }
            } catch (ClassCastException e) {
                Log.e(TAG,"updateSelectedColor: " + e.toString());
            }

            if (isNewSelectedState) {
                newColor = ContextCompat.getColor(row.getContext(), R.color.colorMessageDelete);
            } else {
                newColor = 0;
            }
            if (oldColor == newColor) {
                return;
            }
            if (animate) {
                // ArgbEvaluator interpolates each colour channel separately, so the fade passes
                // through real intermediate colours.
                ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), oldColor, newColor);
                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        row.setBackgroundColor((Integer) animator.getAnimatedValue());
                    }
                });
                colorAnimation.start();
            } else {
                row.setBackgroundColor(newColor);
            }
        }
    }

    public interface MessageOnClickListener {
        void onClick(MessagesAdapter.MessagesViewHolder holder);

        boolean onLongClick(MessagesAdapter.MessagesViewHolder holder);
    }

    private final List<Long> mSelectedItems;

    private final MessageOnClickListener mOnLongClickListener;

    public interface LoadMoreOnClickListener {
        void onClick(MessagesAdapter.MessagesViewHolder holder);
    }

    private final LoadMoreOnClickListener mOnLoadMoreClickListener;

    private List<Message> mMessages;
    private final Activity mParentActivity;
    private boolean mAreThereMoreMessages;
    private boolean mIsMilitaryHourFormat;

    /**
     * mMessages stays null until the first swapMessages, so getItemCount reports 0 and nothing is
     * bound before then.
     */
    public MessagesAdapter(MessageOnClickListener onLongClickListener, LoadMoreOnClickListener onLoadMoreClickListener, Activity parentActivity) {
        mOnLongClickListener = onLongClickListener;
        mOnLoadMoreClickListener = onLoadMoreClickListener;
        this.mSelectedItems = new ArrayList<>();
        this.mParentActivity = parentActivity;
    }

    /**
     * SENT, PENDING and FAILED count as outgoing regardless of priority. Any other status uses
     * priority, so an unread HIGH-priority message yields 101.
     */
    @Override
    public int getItemViewType(int position) {
        Message message = mMessages.get(position);
        int status = message.getStatus().toInt();

        if(status == Message.Status.SENT.toInt() || status == Message.Status.PENDING.toInt() || status == Message.Status.FAILED.toInt()) {
            return TYPE_OUTGOING;
        }

        if(message.getPriority().toInt() == Message.Priority.HIGH.toInt()) {
            return TYPE_INCOMING_HIGH;
        } else {
            return TYPE_INCOMING_NORMAL;
        }
    }

    @Override
    public MessagesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;
        switch (viewType) {
            case TYPE_INCOMING_NORMAL:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_in, parent, false);
                break;
            case TYPE_INCOMING_HIGH:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_in_priority, parent, false);
                break;
            case TYPE_OUTGOING:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_out, parent, false);
                break;
            // An unknown view type falls back to the normal incoming layout.
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_in, parent, false);
        }
        return new MessagesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MessagesViewHolder holder, final int position) {
        Message message = mMessages.get(position);

        // Bind elements from db
        holder.contentView.setText(message.getData());
        holder.id = message.getId();
        holder.status = message.getStatus().toInt();

        // No animation here, so recycled rows switch straight to their selection colour while
        // scrolling.
        holder.updateSelectedColor(mSelectedItems.contains(holder.id), false);
        // Set header 'load more' visibility
        holder.loadMoreMessagesHeader.setVisibility(position == 0 && mAreThereMoreMessages ? View.VISIBLE : View.GONE);
        holder.setUnreadMessagesHeaderVisibility(holder.id == mFirstNewMessageId ? View.VISIBLE : View.GONE);

        // Set date header visibility
        holder.dateMessagesHeader.setVisibility(View.GONE);
        long messageTimestampUnix = DateUtils.convertUtpTimeToUnixTimestamp(message.getTimestamp());

        // At position 0, get(-1) throws IndexOutOfBoundsException, and the catch shows the header,
        // so the first row always carries a date. Any later row shows one only when its day
        // differs from the row above.
        try {
            long previousMessageTimestamp = DateUtils.convertUtpTimeToUnixTimestamp(mMessages.get(position - 1).getTimestamp());
            if (!DateUtils.areDatesSameDay(messageTimestampUnix, previousMessageTimestamp)) {
                holder.dateHeaderView.setText(DateUtils.getTodayOrDateTimeFormat(DTAApplication.getInstance(), messageTimestampUnix));
                holder.dateMessagesHeader.setVisibility(View.VISIBLE);
            }
        } catch(IndexOutOfBoundsException ex) {
            holder.dateHeaderView.setText(DateUtils.getTodayOrDateTimeFormat(DTAApplication.getInstance(), messageTimestampUnix));
            holder.dateMessagesHeader.setVisibility(View.VISIBLE);
        }

        // Outgoing rows also forward clicks and long clicks on the message bubble to the same
        // listener as the row.
        if (getItemViewType(position) == TYPE_OUTGOING) {
            holder.messageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnLongClickListener.onClick(holder);
                }
            });
            holder.messageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return mOnLongClickListener.onLongClick(holder);
                }
            });
        }

        // For failed outgoing rows, the bubble click listener set above is replaced. With no
        // selection, a tap offers to resend the message; during selection, a tap acts like a
        // normal row click.
        if(holder.status == Message.Status.PENDING.toInt()) {
            holder.timestampView.setText(R.string.pending);
        } else if(holder.status == Message.Status.FAILED.toInt()) {
            if (getItemViewType(position) == TYPE_OUTGOING) {
                holder.timestampView.setText(R.string.general_failed);
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getSelectedItemsIds().size() == 0) {
                            DTANotificationManager.getInstance().getMessageNotificationManager().showResendMessageConfirmationDialog(mParentActivity, holder.id);
                        } else {
                            mOnLongClickListener.onClick(holder);
                        }
                    }
                };
                holder.messageView.setOnClickListener(clickListener);
            }
        } else {
            // Every other status shows the hour and minute in the default time zone, using the
            // 24-hour setting read at the last swap.
            Date messageTimestamp = new Date(messageTimestampUnix);
            holder.timestampView.setText(DateUtils.getFormattedStringFromDateAsHourMinute(messageTimestamp, mIsMilitaryHourFormat, TimeZone.getDefault()));
        }

        int id = (int) message.getId();
        String guid = message.getGuid();

        // On tablets an unread incoming message is marked read as soon as it is bound; on mobile
        // this happens only while the messaging tab is showing.
        if (mParentActivity instanceof MainMobileActivity) {
            if (holder.getItemViewType() != TYPE_OUTGOING && holder.status == Message.Status.UNREAD.toInt() && ((MainMobileActivity) mParentActivity).isShowingMessagingTab()) {
                DTAApplication.getInstance().getMessagingModule().markMessageAsRead(id, guid);
            }
        } else if (mParentActivity instanceof MainTabletActivity) {

            if (holder.getItemViewType() != TYPE_OUTGOING && holder.status == Message.Status.UNREAD.toInt() ) {
                DTAApplication.getInstance().getMessagingModule().markMessageAsRead(id, guid);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Before the first swap the list is null, so the count is 0.
        return mMessages == null ? 0 : mMessages.size();
    }

    /**
     * Handles three cases: paging in older messages at the front, a refresh after deleting, and a
     * fresh load. In the paging and delete branches a non-null messages list is required.
     */
    public void swapMessages(List<Message> messages, boolean isLoadingMoreData, boolean isDeletingMessage, int pageSize) {
        // Re-read on every swap so bound timestamps follow the device's current 24-hour setting.
        mIsMilitaryHourFormat = DateFormat.is24HourFormat(DTAApplication.getInstance());
        int oldSize;
        Log.d(TAG, "Swapping messages");
        // Paging needs an existing list; when none exists yet, even a load-more request falls
        // through to the fresh-load branch.
        if(isLoadingMoreData && mMessages != null) {
            mAreThereMoreMessages = true;
            oldSize = mMessages.size();
            // Older messages are prepended, so the size difference is the number of inserted rows.
            // Example: 20 rows growing to 35 inserts rows 0–14 and changes row 15, the former
            // first row, so it rebinds without the load-more header and recomputes its date
            // header.
            int listSizeDelta = messages.size() - oldSize;
            mMessages = messages;
            if (listSizeDelta > 0) {
                this.notifyItemRangeInserted(0, listSizeDelta);
                this.notifyItemChanged(listSizeDelta);
                if(mMessages.size() < pageSize) {
                    mAreThereMoreMessages = false;
                }
                Log.v(TAG, "PAGING: There are more messages now");
            } else {
                Log.v(TAG,"PAGING: There are no new messages");
                mAreThereMoreMessages = false;
                this.notifyItemChanged(0);
            }
        } else  if(isDeletingMessage && mMessages != null){
            Log.v(TAG,"DELETING: There are no new messages");
            mMessages = messages;
            notifyDataSetChanged();
        } else {
            Log.v(TAG,"NOT PAGING OR DELETING");
            mAreThereMoreMessages = true;
            mMessages = messages;
            // A fresh load assumes more pages unless the list is null or shorter than a page; for
            // example, 12 messages with pageSize 20 hides the load-more header.
            if (mMessages == null || mMessages.size() < pageSize) {
                mAreThereMoreMessages = false;
            }
            notifyDataSetChanged();
        }

        // Scans in list order and records the first unread message found, only when none has been
        // recorded yet.
        if(mFirstNewMessageId == -1 && mMessages != null) {
            for (Message m : mMessages) {
                if(m.getStatus().toInt() == Message.Status.UNREAD.toInt()) {
                    mFirstNewMessageId = m.getId();
                    break;
                }
            }
        }
    }

    /**
     * Returns the adapter's own list, so callers that change it change the selection the rows use.
     */
    public List<Long> getSelectedItemsIds() {
        return mSelectedItems;
    }

    /**
     * No change notification is sent, so visible rows keep their highlight until they are bound
     * again.
     */
    public void clearSelectedItems() {
        mSelectedItems.clear();
    }

    /**
     * Returns the recorded first unread message id, or -1 when none has been found.
     */
    public long getFirstMessageId() { return mFirstNewMessageId; }
}
