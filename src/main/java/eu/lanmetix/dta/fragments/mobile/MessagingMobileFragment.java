/*
 * Shows the chat message list and a compose box. Messages are read through a CursorLoader whose
 * row limit grows in steps of ten each time "load more" is tapped. onViewCreated binds the views
 * and builds the adapter. onResume starts or restarts the loader and restores the saved draft.
 * onLoadFinished turns the cursor into messages and hands them to the adapter; the isPaging and
 * isDeleting flags, set before a reload, pick the swap mode. A long press starts selection mode
 * and shows the delete menu item, and deleting removes the selected messages through the messaging
 * module.
 */
package eu.lanmetix.dta.fragments.mobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.activities.mobile.MainMobileActivity;
import eu.lanmetix.dta.adapters.MessagesAdapter;
import eu.lanmetix.dta.database.MessageDataLayer;
import eu.lanmetix.dta.datatypes.Message;
import eu.lanmetix.dta.providers.MessageContract;
import eu.lanmetix.dta.utils.UiUtils;
import eu.lanmetix.dta.views.AnimatedImageView;

import java.util.List;

public class MessagingMobileFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

  private static final int MESSAGE_LOADER_ID = 100;
  private static final String TAG = "MessagingMobileFragment";
  /**
   * Sets the page size. It is both the first row limit and the amount each "load more" tap adds to
   * mMaxItemCount.
   */
  private static final int PAGING_ITEM_COUNT = 10;
  private MessagesAdapter mAdapter;
  /**
   * Holds the row limit put into the query URI. It only grows: paging adds ten, and onCreateLoader
   * raises it so every unread message is covered.
   */
  private int mMaxItemCount = PAGING_ITEM_COUNT;
  /**
   * Marks why the next load happens. Each of these two flags is set before a reload and reset in
   * onLoadFinished when it picks the matching swapMessages mode.
   */
  private boolean isPaging;
  private boolean isDeleting;
  private MenuItem mMenuDelete;
  /**
   * True when the activity was opened from the messaging notification. It is consumed by the first
   * load that is neither paging nor deleting.
   */
  private boolean mScrollToFirstUnreadMessage;

  @BindView(R.id.recyclerView)
  RecyclerView mRecyclerView;
  @BindView(R.id.compose_editText)
  EditText mEditText;
  @BindView(R.id.send_animatedImageView)
  AnimatedImageView mSendImageView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    Log.d(TAG, "Setting background for phone");
    View v = inflater.inflate(R.layout.fragment_messaging, container, false);
    v.setBackground(UiUtils.setCustomBackground(getActivity().getWindowManager(), getResources()));
    return v;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    ButterKnife.bind(this, view);

    setHasOptionsMenu(true);

    mAdapter = new MessagesAdapter(new MessagesAdapter.MessageOnClickListener() {
      @Override
      public boolean onLongClick(MessagesAdapter.MessagesViewHolder holder) {
        // Selection starts only with a long press on a message that is not pending, and only while
        // nothing is selected. Returning false otherwise leaves the long press unhandled.
        if (holder.status != Message.Status.PENDING.toInt() && mAdapter.getSelectedItemsIds().size() <= 0) {
          holder.setSelectedItem(true);
          showDeleteInBar(true);
          return true;
        }
        return false;
      }

      @Override
      public void onClick(MessagesAdapter.MessagesViewHolder holder) {

        // Taps toggle a message only while a selection exists. The emptiness check after a
        // deselect hides delete once the last selected message is tapped again.
        if (holder.status != Message.Status.PENDING.toInt() && mAdapter.getSelectedItemsIds().size() > 0) {
          if (mAdapter.getSelectedItemsIds().contains(holder.id)) {
            holder.setSelectedItem(false);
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
        // Raises the limit by ten, for example from 10 to 20, and restarts the loader so
        // onCreateLoader builds a query with the larger limit.
        isPaging = true;
        mMaxItemCount += PAGING_ITEM_COUNT;
        getLoaderManager().restartLoader(MESSAGE_LOADER_ID, null, MessagingMobileFragment.this);
      }
    }, getActivity());

    mScrollToFirstUnreadMessage = ((MainMobileActivity) getActivity()).startedFromMessagingTopBarNotification();

    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
    // Rows are sorted by time, so stacking from the end keeps the newest messages at the bottom,
    // as in a chat.
    linearLayoutManager.setStackFromEnd(true);
    mRecyclerView.setLayoutManager(linearLayoutManager);
    mRecyclerView.setAdapter(mAdapter);

    mRecyclerView.setHasFixedSize(true);
    //disable animation on item change
    mRecyclerView.getItemAnimator().setChangeDuration(0);


    initComposeLayout();
  }

  @Override
  public void onResume() {
    // The loader is created on the first resume. On later resumes it is restarted so the limit and
    // the unread count are read again.
    if (getLoaderManager().getLoader(MESSAGE_LOADER_ID) == null) {
      getLoaderManager().initLoader(MESSAGE_LOADER_ID, null, this);
    } else {
      getLoaderManager().restartLoader(MESSAGE_LOADER_ID, null, this);
    }
    super.onResume();

    mEditText.setText(DTAApplication.getInstance().getMessagingModule().getMessageDraft());
    // Puts the cursor after the restored draft text so typing continues at its end.
    mEditText.setSelection(mEditText.getText().length());
    ((MainMobileActivity) getActivity()).resetNotificationInformation();
  }

  private void initComposeLayout() {
    ViewCompat.setElevation(mEditText, 1);
    mEditText.addTextChangedListener(new TextWatcher() {

      private int mTextSize;

      @Override
      public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        mTextSize = charSequence.length();
      }

      @Override
      public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable editable) {
        int size = editable.length();
        // The send button changes state only when the text crosses between empty and non-empty.
        // Typing a first character (0 to 1) enables it and clearing the text (n to 0) disables it;
        // other edits leave it alone.
        if (size == 0 || (size > 0 && mTextSize == 0)) {
          mSendImageView.setEnabled(size != 0);
        }
        mTextSize = size;
        // The draft is saved on every edit, so clearing the field after sending also clears the
        // stored draft.
        DTAApplication.getInstance().getMessagingModule().setMessageDraft(editable.toString());
      }
    });
    mSendImageView.setEnabled(mEditText.getText() != null && mEditText.getText().length() != 0);
    mSendImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Sends the current text and empties the field. Through the watcher above, that also
        // disables the button and clears the draft.
        DTAApplication.getInstance().getMessagingModule().sendNewMessage(mEditText.getText().toString(), true);
        mEditText.setText("");
      }
    });
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_messages, menu);

    mMenuDelete = menu.findItem(R.id.action_delete);
    // Delete stays hidden until a selection exists. onPrepareOptionsMenu shows it again if the
    // menu is rebuilt during selection.
    mMenuDelete.setVisible(false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == R.id.action_delete) {
      // The count is read when the dialog opens, to pick the plural wording of the confirmation
      // text.
      final int countMessages = mAdapter.getSelectedItemsIds().size();
      new AlertDialog.Builder(getContext())
          .setTitle(getString(R.string.delete_message_title))
          .setMessage(getResources().getQuantityString(R.plurals.delete_message_text, countMessages, countMessages))
          .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              deleteMessages();
            }
          })
          .setNegativeButton(android.R.string.no, null)
          .show();

      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  private void deleteMessages() {
    long msgId;
    List<Long> deleteItems = mAdapter.getSelectedItemsIds();
    if (deleteItems.size() <= 0) {
      Log.e(TAG, "Tried to delete empty selecction");
      return;
    }

    // Set before deleting so the next finished load goes to the adapter in deletion mode instead
    // of the normal scroll handling.
    isDeleting = true;
    for (Long id : deleteItems) {
      msgId = id;
      DTAApplication.getInstance().getMessagingModule().deleteMessage(msgId);
    }
    mAdapter.clearSelectedItems();
    showDeleteInBar(false);
  }

  private void showDeleteInBar(boolean isVisible) {
    mMenuDelete.setVisible(isVisible);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    switch (id) {
      case MESSAGE_LOADER_ID:
        // When there are more unread messages than the limit, the limit becomes the smallest
        // multiple of ten that covers them all. For 25 unread: 25 + 10 = 35, then (34 / 10) * 10 =
        // 30. For 20 unread: 30, then (29 / 10) * 10 = 20.
        int onlyUnreadMsgs = DTAApplication.getInstance().getMessagingModule().getUnreadMessagesCount();
        if (onlyUnreadMsgs > mMaxItemCount) {
          onlyUnreadMsgs += PAGING_ITEM_COUNT;
          mMaxItemCount = ((onlyUnreadMsgs - 1) / PAGING_ITEM_COUNT) * PAGING_ITEM_COUNT;
        }

        // Queries with no selection, the current limit built into the URI, and rows ordered by
        // time.
        return new CursorLoader(
            getActivity(),
            MessageContract.MessageEntry.buildWithLimit(mMaxItemCount),
            MessageDataLayer.MESSAGE_COLUMNS,
            null,
            null,
            "time");
      default:
        return null;
    }
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    switch (loader.getId()) {
      case MESSAGE_LOADER_ID:
        List<Message> messages = DTAApplication.getInstance().getMessagingModule().getAllMessages(data);
        // A null list leaves the adapter and the flags unchanged.
        if (messages != null) {
          if (isPaging) {
            isPaging = false;
            mAdapter.swapMessages(messages, true, false, mMaxItemCount);
          } else if (isDeleting) {
            isDeleting = false;
            mAdapter.swapMessages(messages, false, true, mMaxItemCount);
          } else {
            // The bottom position is checked before swapping, while the visible positions still
            // match the old list.
            boolean shouldScroll = isScrollAtLastPosition();
            mAdapter.swapMessages(messages, false, false, mMaxItemCount);

            setMessagesListScroll(messages, shouldScroll);
          }
        }
        break;
    }
  }

  private void setMessagesListScroll(List<Message> messages, boolean shouldScroll) {
    // Scrolling to the first unread message happens once. After that, loads only follow new
    // messages when the user was already at the bottom.
    if (mScrollToFirstUnreadMessage) {
      mScrollToFirstUnreadMessage = false;
      long firstMsgId = mAdapter.getFirstMessageId();
      if (firstMsgId == -1) {
        //no unread messages
        return;
      }
      for (Message message : messages) {
        if (message.getId() == firstMsgId) {
          // Scrolls to the list index of the message whose id matches. If none matches, no scroll
          // happens.
          mRecyclerView.smoothScrollToPosition(messages.indexOf(message));
          return;
        }
      }
    } else if (shouldScroll) {
      mRecyclerView.smoothScrollToPosition(mAdapter.getItemCount());
    }
  }

  private boolean isScrollAtLastPosition() {
    int count = mAdapter.getItemCount();
    LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
    int position = layoutManager.findLastCompletelyVisibleItemPosition();
    // With an empty adapter, count - 1 is -1, which equals RecyclerView.NO_POSITION, so this also
    // returns true.
    if (position == count - 1) {
      return true;
    }

    return false;
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    switch (loader.getId()) {
      case MESSAGE_LOADER_ID:
        // Drops the list built from the old cursor once the loader resets.
        mAdapter.swapMessages(null, false, false, 0);
        break;
    }
  }

  /**
   * Returns false after leaving selection mode, which clears the selection, hides delete and
   * redraws the list. Returns true when there was no selection.
   */
  public boolean onBackPressed() {
    if (mAdapter != null && mAdapter.getSelectedItemsIds() != null && mAdapter.getSelectedItemsIds().size() > 0) {
      mAdapter.clearSelectedItems();
      showDeleteInBar(false);
      mAdapter.notifyDataSetChanged();
      return false;
    }

    return true;
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // Shows delete again when the menu is rebuilt while messages are still selected.
    if (mAdapter != null && mMenuDelete != null && mAdapter.getSelectedItemsIds().size() > 0) {
      mMenuDelete.setVisible(true);
    }
  }

  public void forceDataSetChange() {
    // Safe to call before onViewCreated, since the adapter may not exist yet.
    if (mAdapter != null) {
      mAdapter.notifyDataSetChanged();
    }
  }
}
