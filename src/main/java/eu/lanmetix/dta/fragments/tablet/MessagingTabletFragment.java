/*
 * Shows the message conversation on tablets, with paging, multi-select deletion and a compose
 * field. A CursorLoader reads messages from the message content URI, limited to mMaxItemCount rows
 * and ordered by the time column. onLoadFinished turns the cursor into a list and hands it to
 * MessagesAdapter in one of three modes, chosen by the isPaging and isDeleting flags that the
 * load-more handler and deleteMessages set before the data reloads. A long click starts selection
 * mode and shows the delete menu item; later taps toggle items, and a confirmed delete removes
 * them through the messaging module. The compose text is saved as a draft in the messaging module
 * and restored on each resume.
 */
package eu.lanmetix.dta.fragments.tablet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.appbar.AppBarLayout;

import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.activities.tablet.MainTabletActivity;
import eu.lanmetix.dta.adapters.MessagesAdapter;
import eu.lanmetix.dta.database.MessageDataLayer;
import eu.lanmetix.dta.datatypes.Message;
import eu.lanmetix.dta.providers.MessageContract;
import eu.lanmetix.dta.utils.UiUtils;
import eu.lanmetix.dta.views.AnimatedImageView;

import java.util.List;

public class MessagingTabletFragment extends BaseToolbarTabletFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = "MessagingTabletFragment";

    private static final int PAGING_ITEM_COUNT = 20;        // One page

    private static final int MESSAGE_LOADER_ID = 100;

    @BindView(R.id.compose_editText)
    EditText mEditText;
    @BindView(R.id.recyclerView)
    RecyclerView mRecyclerView;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.appbar)
    AppBarLayout mAppBarLayout;
    @BindView(R.id.send_animatedImageView)
    AnimatedImageView mSendImageView;

    private MessagesAdapter mAdapter;
    private MenuItem mMenuDelete;

    /**
     * Each flag is set just before a reload so that onLoadFinished knows which swap mode to use,
     * and it is reset once that mode has been used.
     */
    private boolean isPaging;
    private boolean isDeleting;
    /**
     * Set once per created view, so that only the first load scrolls to the first unread message.
     */
    private boolean mScrollToFirstUnreadMessage;
    /**
     * Row limit for the loader; it starts at one page, grows by PAGING_ITEM_COUNT on each
     * load-more tap, and onCreateLoader may raise it to cover all unread messages.
     */
    private int mMaxItemCount = PAGING_ITEM_COUNT;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Init loader for initial cursor
        Loader<Cursor> cursorLoader = getLoaderManager().getLoader(MESSAGE_LOADER_ID);
        // A loader that already exists, for example from an earlier view of this fragment, is
        // restarted so that onCreateLoader runs again with the current limit and the results reach
        // this view's adapter; otherwise a new loader is created.
        if (cursorLoader == null) {
            getLoaderManager().initLoader(MESSAGE_LOADER_ID, null, this);
        } else {
            getLoaderManager().restartLoader(MESSAGE_LOADER_ID, null, this);
        }

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "Setting background for tablet");
        View rootView = inflater.inflate(R.layout.fragment_messaging, container, false);
        rootView.setBackground(UiUtils.setCustomBackground(getActivity().getWindowManager(), getResources()));
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);

        // Init messages adapter
        mAdapter = new MessagesAdapter(new MessagesAdapter.MessageOnClickListener() {
            @Override
            public boolean onLongClick(MessagesAdapter.MessagesViewHolder holder) {
                // Selection mode starts only from a message that is not pending and only when
                // nothing is selected yet; returning true consumes the long click, and while a
                // selection exists long clicks return false.
                if (holder.status != Message.Status.PENDING.toInt() && mAdapter.getSelectedItemsIds().size() <= 0) {
                    holder.setSelectedItem(true);
                    showDeleteInBar(true);
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void onClick(MessagesAdapter.MessagesViewHolder holder) {
                // Taps do something only in selection mode, and pending messages cannot be
                // toggled.
                if (holder.status != Message.Status.PENDING.toInt() && mAdapter.getSelectedItemsIds().size() > 0) {
                    if (mAdapter.getSelectedItemsIds().contains(holder.id)) {
                        holder.setSelectedItem(false);
                        // The selected list is read again after deselecting; once it is empty the
                        // delete item hides and selection mode ends.
                        if (mAdapter.getSelectedItemsIds().size() == 0) {
                            showDeleteInBar(false);
                        }

                    } else {
                        holder.setSelectedItem(true);
                    }
                }
            }
        }, new MessagesAdapter.LoadMoreOnClickListener() {
            @Override
            public void onClick(MessagesAdapter.MessagesViewHolder holder) {
                // isPaging sends the next onLoadFinished to the paging swap, and the restart runs
                // onCreateLoader with a limit one page larger, for example 20 becoming 40.
                isPaging = true;
                mMaxItemCount += PAGING_ITEM_COUNT;
                getLoaderManager().restartLoader(MESSAGE_LOADER_ID, null, MessagingTabletFragment.this);
            }
        }, getActivity());

        // Reset on every view creation so that the first load after it scrolls to the first unread
        // message.
        mScrollToFirstUnreadMessage = true;

        // Setup recyclerview
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        // Items stack from the bottom of the view, so a short list rests next to the compose
        // field.
        linearLayoutManager.setStackFromEnd(true);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setHasFixedSize(true);
        // A zero change duration makes rebinding a row replace it at once, with no cross-fade.
        mRecyclerView.getItemAnimator().setChangeDuration(0);

        initComposeLayout();

        mToolbar.inflateMenu(R.menu.menu_messages);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int messageId = item.getItemId();
                switch (messageId) {
                    case R.id.action_delete:
                        // The count is taken when the menu item is tapped and is used both to pick
                        // the plural form and as the number in the text.
                        final int deletedItemsCount = mAdapter.getSelectedItemsIds().size();
                        new AlertDialog.Builder(getContext())
                                .setTitle(getString(R.string.delete_message_title))
                                .setMessage(getResources().getQuantityString(R.plurals.delete_message_text, deletedItemsCount, deletedItemsCount))
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteMessages();
                                    }
                                })
                                .setNegativeButton(android.R.string.no, null).show();
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        // Hidden until a long click selects a message.
        mMenuDelete = mToolbar.getMenu().findItem(R.id.action_delete);
        mMenuDelete.setVisible(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Setting the restored draft triggers the compose TextWatcher, which stores the text again
        // and updates the send button; the cursor is then moved to the end.
        String draftMessage = DTAApplication.getInstance().getMessagingModule().getMessageDraft();
        mEditText.setText(draftMessage);
        mEditText.setSelection(mEditText.getText().length());
        ((MainTabletActivity) getActivity()).resetNotificationInformation();
    }

    private void initComposeLayout() {
        ViewCompat.setElevation(mEditText, 1f);
        mEditText.addTextChangedListener(new TextWatcher() {
            // Length before each edit, compared with the length afterwards to detect a change
            // between empty and non-empty.
            private int mTextSize;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                mTextSize = s.length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                int size = s.length();

                // The send button changes only when the text becomes empty or goes from empty to
                // non-empty; for example, typing "a" into an empty field enables it, deleting the
                // last character disables it, and edits between non-empty lengths leave it as it
                // is.
                if (size == 0 || (size > 0 && mTextSize == 0)) {
                    mSendImageView.setEnabled(size != 0);
                }

                mTextSize = size;
                // Every edit, including the clear after sending, overwrites the stored draft.
                DTAApplication.getInstance().getMessagingModule().setMessageDraft(s.toString());
            }
        });
        // Sets the starting state from whatever text the field already holds, before the watcher
        // has seen any edit.
        mSendImageView.setEnabled(mEditText.getText() != null && !(mEditText.getText().length() == 0));
        mSendImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DTAApplication.getInstance().getMessagingModule().sendNewMessage(mEditText.getText().toString(), true);
                // Clearing the field triggers the watcher, which disables the send button and
                // stores an empty draft.
                mEditText.setText("");
            }
        });
    }

    private void deleteMessages() {
        List<Long> selectedMessages = mAdapter.getSelectedItemsIds();
        // An empty selection is logged and returns without setting isDeleting.
        if (selectedMessages.size() <= 0) {
            Log.e(TAG, "Tried to delete empty selecction");
            return;
        }
        // Set before the deletes so that the reload after them takes the deleting branch of
        // onLoadFinished.
        isDeleting = true;
        for (long id : selectedMessages) {
            DTAApplication.getInstance().getMessagingModule().deleteMessage(id);
        }
        // The selection is cleared and the delete item hidden at once, without waiting for the
        // reload.
        mAdapter.clearSelectedItems();
        showDeleteInBar(false);
    }

    private void showDeleteInBar(boolean isVisible) {
        mMenuDelete.setVisible(isVisible);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> cursorLoader = null;
        // Any other loader id gets null.
        if (id == MESSAGE_LOADER_ID) {
            int unreadMessages = DTAApplication.getInstance().getMessagingModule().getUnreadMessagesCount();
            // When unread messages exceed the limit, the limit becomes the smallest multiple of
            // PAGING_ITEM_COUNT that covers them: with 45 unread and a limit of 20, 45 + 20 = 65,
            // then (64 / 20) * 20 = 60; with exactly 40 unread, 60 becomes (59 / 20) * 20 = 40.
            if (unreadMessages > mMaxItemCount) {
                mMaxItemCount = unreadMessages + PAGING_ITEM_COUNT;
                mMaxItemCount = ((mMaxItemCount - 1) / PAGING_ITEM_COUNT) * PAGING_ITEM_COUNT;
            }

            cursorLoader = new CursorLoader(getActivity(),
                    MessageContract.MessageEntry.buildWithLimit(mMaxItemCount),
                    MessageDataLayer.MESSAGE_COLUMNS,
                    null,
                    null,
                    "time");
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == MESSAGE_LOADER_ID) {
            List<Message> messages = DTAApplication.getInstance().getMessagingModule().getAllMessages(cursor);
            // A null list leaves the adapter as it is and does not touch the flags.
            if (messages == null) {
                return;
            }

            // Paging is checked before deleting, and only the flag of the branch taken is reset.
            if (isPaging) {
                isPaging = false;
                mAdapter.swapMessages(messages, true, false, mMaxItemCount);
            } else if (isDeleting) {
                isDeleting = false;
                mAdapter.swapMessages(messages, false, true, mMaxItemCount);
            } else {
                // Scroll down to last element when new message is received
                // and close to last element
                boolean isScrollAtLastPosition = isScrollAtLastPosition();
                // The scroll position is read before the swap, because the swap changes the item
                // count.
                mAdapter.swapMessages(messages, false, false, mMaxItemCount);
                setMessagesListScroll(messages, isScrollAtLastPosition);
            }

        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Drop references to the old cursor data
        if (loader.getId() == MESSAGE_LOADER_ID) {
            // An empty list with limit 0 makes the adapter drop rows from the old cursor.
            mAdapter.swapMessages(null, false, false, 0);
        }
    }

    private void setMessagesListScroll(List<Message> messageList, boolean isScrollAtLastPosition) {

        if (mScrollToFirstUnreadMessage) {
            mScrollToFirstUnreadMessage = false;

            // For the first time, scroll to the first unread message.
            long messageId = mAdapter.getFirstMessageId();
            // -1 means the adapter has no message to scroll to; the first-time flag is already
            // cleared, so later loads do not try again.
            if (messageId == -1) {
                return;
            }
            for (Message message : messageList) {
                if (message.getId() == messageId) {
                    // Scrolls to the index in the new list of the message whose id matches.
                    mRecyclerView.smoothScrollToPosition(messageList.indexOf(message));
                    return;
                }
            }
        } else if (isScrollAtLastPosition) {
            // Later loads follow new messages only if the user was already at the bottom, so
            // someone reading older messages keeps their place.
            mRecyclerView.smoothScrollToPosition(mAdapter.getItemCount());
        }
    }

    private boolean isScrollAtLastPosition() {
        int totalItems = mAdapter.getItemCount();
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        // Only a fully visible last row counts, so a half-shown last message gives false.
        int lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();

        // Return true if list is at last item; or if adapter is empty
        return lastVisibleItemPosition == totalItems - 1;
    }

    public boolean onBackPressed() {
        // During selection mode the back press clears the selection and returns false; it returns
        // true when there is nothing to clear.
        if (mAdapter != null && mAdapter.getSelectedItemsIds() != null && mAdapter.getSelectedItemsIds().size() > 0) {
            mAdapter.clearSelectedItems();
            showDeleteInBar(false);
            mAdapter.notifyDataSetChanged();
            return false;
        }
        return true;
    }

    @Override
    protected Toolbar getToolbar() {
        return mToolbar;
    }
}
