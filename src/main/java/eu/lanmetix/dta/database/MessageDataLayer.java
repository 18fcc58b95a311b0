package eu.lanmetix.dta.database;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import eu.lanmetix.aal.qfvcomm.QfvCommConstants;
import eu.lanmetix.aal.qfvcomm.mt.IMtMessagingTextMessageBlock;
import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.datatypes.Message;
import eu.lanmetix.dta.providers.MessageContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the message table only through the content provider in MessageContract, never
 * through SQLite directly.
 */
public class MessageDataLayer
{
	/**
	 * Cursor positions that follow MESSAGE_COLUMNS order. createNewMessage depends on them, so
	 * changing the array or these constants means changing both.
	 */
	public static final int COLUMN_INDEX_ID = 0;
	public static final int COLUMN_INDEX_STATUS = 1;
	public static final int COLUMN_INDEX_PRIORITY = 2;
	public static final int COLUMN_INDEX_TIME = 3;
	public static final int COLUMN_INDEX_DATA = 4;
	public static final int COLUMN_INDEX_GUID = 5;
	private static final String TAG = "MessageDataLayer";

	public static final String[] MESSAGE_COLUMNS =
			{
					"_id", //
					"status", //
					"priority", //
					"time", //
					"data", //
					"guid" //
			};

	/**
	 * Constructor
	 */
	public MessageDataLayer()
	{

	}

	/**
	 * Method for inserting a new incoming message into the database
	 *
	 * @param incomingMessage the incoming api3 message that needs to be inserted into the SQLite db
	 * @return the id of the inserted row.
	 * 
	 */
	public long insertNewMessageInDataBase(IMtMessagingTextMessageBlock incomingMessage)
	{
		Uri messageUri = MessageContract.MessageEntry.CONTENT_URI;

		ContentValues values = new ContentValues();
		values.put("status", Message.Status.UNREAD.toInt());
		values.put("priority", incomingMessage.getPriority().toInt());
		values.put("data", incomingMessage.getText());
		values.put("time", incomingMessage.getTimestamp());


		// guid is stored only when a read receipt is requested. Otherwise the column stays null
		// and createNewMessage reads back null.
		if(incomingMessage.getRequiresReadReceipt())
		{
			values.put("guid", incomingMessage.getGuid());
		}

		// The returned URI ends in the new row id, which parseId reads below.
		Uri insertUri = DTAApplication.getInstance().getContentResolver().insert(messageUri, values);

		Log.d(TAG, "Inserted incoming message: " + insertUri);

		// return the db id of the just inserted message
		return ContentUris.parseId(insertUri);
	}

	/**
	 * Method for finding a Message using its id
	 *
	 * @param id id of the Message to search in the DB
	 */
	public Message findMessageInDataBaseById(long id)
	{
		Uri baseUri = Uri.parse(MessageContract.BASE_CONTENT_URI + "/messages/#");
		Uri urlWithQueryString = Uri.withAppendedPath(baseUri, String.valueOf(id));

		Message selectedMessage = null;  // this is the value returned when the id was not found

		// With a null projection the provider picks the columns, and createNewMessage reads them
		// by MESSAGE_COLUMNS position.
		Cursor cursor = DTAApplication.getInstance().getContentResolver().query(urlWithQueryString, null, null, null, null);
		if(cursor != null)
		{
			// Zero rows, or more than one, counts as not found and returns null.
			if(cursor.getCount() != 1)
			{
				Log.w(TAG, "Cannot find message with id " + id);
				cursor.close();
				return selectedMessage;
			}

			cursor.moveToFirst();
			selectedMessage = createNewMessage(cursor);
			cursor.close();
		}


		return selectedMessage;
	}

	/**
	 * Method for creating a Message object from data from the DB
	 *
	 * @param cursor Cursor object that holds the information from a record in the DB
	 * @return newMessage created Message object
	 */
	private Message createNewMessage(Cursor cursor)
	{
		Message newMessage = new Message();

		newMessage.setId(cursor.getLong(COLUMN_INDEX_ID)); //id of the record on db
		newMessage.setStatus(Message.Status.fromInt(cursor.getInt(COLUMN_INDEX_STATUS))); // status of the message

		int priorityCode = cursor.getInt(COLUMN_INDEX_PRIORITY);
		newMessage.setPriority(Message.Priority.fromQfvPriority(priorityCode));

		long timestamp = cursor.getLong(COLUMN_INDEX_TIME);
		newMessage.setTimestamp(timestamp);

		newMessage.setData(cursor.getString(COLUMN_INDEX_DATA));

		newMessage.setGuid(cursor.getString(COLUMN_INDEX_GUID));

		return newMessage;

	}


	/**
	 * Method that deletes a Message from the DB
	 *
	 * @param id id of the Message to delete on the DB
	 */
	public boolean deleteMessageFromDataBase(long id)
	{
		// get the message (if pending we will not delete it)
		Message message = findMessageInDataBaseById(id);
		// Only PENDING messages are protected. For an id that cannot be found, the delete is still
		// attempted and returns false if no row goes.
		if ((null != message) && (message.getStatus() == Message.Status.PENDING))
		{
			Log.w(TAG, "Cannot delete a pending message: " + id);
			return false;
		}

		Uri baseUri = Uri.parse(MessageContract.BASE_CONTENT_URI + "/messages/#");
		Uri urlWithQueryString = Uri.withAppendedPath(baseUri, String.valueOf(id));

		// delete the message (returns 1 if it was correctly deleted)
		if (DTAApplication.getInstance().getContentResolver().delete(urlWithQueryString, null, null) == 1)
		{
			Log.d(TAG, "message with id " + id + " deleted successfully");
			// return that it was deleted correctly
			return true;
		}
		else
		{
			Log.w(TAG, "cannot delete message with id " + id);
			// return that it was NOT deleted correctly
			return false;
		}
	}

	/**
	 * Method for querying the DB for a message using its id in order to get the status of the Message
	 *
	 * @param id the id of the Message to find in the DB
	 * @return the status of the Message that we are looking for
	 */
	public Message.Status getMessageStatusFromDataBase(long id)
	{
		Uri baseUri = Uri.parse(MessageContract.BASE_CONTENT_URI + "/messages/#");
		Uri urlWithQueryString = Uri.withAppendedPath(baseUri, String.valueOf(id));

		Cursor cursor = DTAApplication.getInstance().getContentResolver().query(urlWithQueryString, null, null, null, null, null);

		// UNKNOWN is returned when the provider gives no cursor or the id does not match exactly
		// one row.
		Message.Status status = Message.Status.UNKNOWN;

		if(cursor != null)
		{
			if(cursor.getCount() != 1)
			{
				Log.w(TAG, "Cannot find message with id " + id);
				cursor.close();
				return status;
			}

			cursor.moveToFirst();

			status = Message.Status.fromInt(cursor.getInt(COLUMN_INDEX_STATUS));

			cursor.close();
		}

		return status;
	}


	/**
	 * Method for updating a Message's status in the DB
	 *
	 * @param newStatus new status of the Message
	 * @param id        id of the Message to update
	 */
	public boolean updateMessageStatusInDataBase(long id, Message.Status newStatus)
	{
		Uri baseUri = Uri.parse(MessageContract.BASE_CONTENT_URI + "/messages/#");
		Uri urlWithQueryString = Uri.withAppendedPath(baseUri, String.valueOf(id));

		ContentValues values = new ContentValues();
		values.put("status", newStatus.toInt());

		// True only when exactly one row changed. An unknown id updates 0 rows and gives false.
		int rows = DTAApplication.getInstance().getContentResolver().update(urlWithQueryString, values, null, new String[]{});

		// if the update was performed correctly...
		return rows == 1;
	}

	/**
	 * Method that returns the data of the unread messages, oldest first.
	 *
	 * @param incoming true to get the high priority messages, false to get the rest
	 * @return array of Strings with the data of each message
	 */
	public String[] getDataFromUnreadMessages(boolean incoming)
	{
		ArrayList<String> messageDataList = new ArrayList<>();

		// launch the query so we can iterate
		Uri baseUri = MessageContract.MessageEntry.CONTENT_URI;
		String[] projection = {"data"};
		// selection - ? - priority
		String selection = incoming ? "status = ? AND priority = ?" : "status = ? AND priority != ?";
		String[] selectionArgs = {
				String.valueOf(Message.Status.UNREAD.toInt()),
				String.valueOf(QfvCommConstants.Priority.HIGH.toInt()) };
		Cursor cursor = DTAApplication.getInstance()
				.getContentResolver()
				.query(baseUri, projection, selection, selectionArgs, "time  ASC");
		if (cursor != null)
		{
			// On an empty cursor moveToFirst leaves isAfterLast true, so the loop does not run.
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				String data = cursor.getString(cursor.getColumnIndex("data"));
				// Null or empty data is skipped, so the array can be shorter than the number of
				// unread rows.
				if (!TextUtils.isEmpty(data))
				{
					messageDataList.add(data);
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
		return messageDataList.toArray(new String[messageDataList.size()]);
	}

	/**
	 * Method that returns the number of unread messages.
	 */
	public int getUnreadMessagesCount()
	{
		int unreadMessagesCounter = 0;

		Uri baseUri = MessageContract.MessageEntry.CONTENT_URI;
		// The projection goes to the provider as an expression, and the single result row holds
		// the count in column 0.
		String[] projection = { "count(*) AS count" };
		String selection = "status = ?";
		String[] selectionArgs = { String.valueOf(Message.Status.UNREAD.toInt()) };

		Cursor cursor = DTAApplication.getInstance().getContentResolver().query(baseUri, projection, selection, selectionArgs, null);
		if (cursor != null)
		{
			cursor.moveToFirst();
			unreadMessagesCounter = cursor.getInt(0/*column*/);
			cursor.close();
		}

		// Stays 0 when the provider returns no cursor.
		return unreadMessagesCounter;
	}

	/**
	 * Builds messages from a cursor whose columns follow MESSAGE_COLUMNS order. The caller keeps
	 * the cursor, which is left open, and null gives an empty list.
	 */
	public List<Message> getAllMessagesFromDataBase(Cursor cursor)
	{
		List<Message> messageList = new ArrayList<>();

		if (cursor != null)
		{
			// Rewinding reads every row even if the caller already moved the cursor.
			cursor.moveToPosition(-1);
			while (cursor.moveToNext())
			{
				Message newMessage = createNewMessage(cursor);

				messageList.add(newMessage);
			}
		}
		else
		{
			Log.d(TAG, "Message table empty.");
		}
		return messageList;
	}

}
