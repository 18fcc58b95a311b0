package eu.lanmetix.dta.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import eu.lanmetix.dta.utils.Actions;
import eu.lanmetix.dta.utils.Constants;

/**
 * Reads the unread messages of the notification's read-aloud action with the device's text to
 * speech engine, oldest first.
 */
public class ReadMessageBroadcastReceiver extends BroadcastReceiver
{

	private static final String TAG = "ReadMessageBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (Actions.ACTION_TTS_READ_MESSAGE.equals(intent.getAction()))
		{
			String[] messages = intent.getStringArrayExtra(Constants.EXTRA_UNREAD_MESSAGES);
			if (messages == null || messages.length == 0)
			{
				Log.w(TAG, "No messages to read");
				return;
			}
			new MessageReader(context.getApplicationContext(), messages);
		}
	}

	/**
	 * The engine starts asynchronously, so the messages are queued once it is ready. The listener
	 * keeps the engine, which is shut down after the last message.
	 */
	private static class MessageReader extends UtteranceProgressListener implements TextToSpeech.OnInitListener
	{
		private final String[] mMessages;
		private final TextToSpeech mTextToSpeech;

		MessageReader(Context context, String[] messages)
		{
			mMessages = messages;
			mTextToSpeech = new TextToSpeech(context, this);
		}

		@Override
		public void onInit(int status)
		{
			if (status != TextToSpeech.SUCCESS)
			{
				Log.e(TAG, "Text to speech not available: " + status);
				// Without an engine the failure comes from within the constructor, before
				// mTextToSpeech is set.
				if (mTextToSpeech != null)
				{
					mTextToSpeech.shutdown();
				}
				return;
			}
			mTextToSpeech.setOnUtteranceProgressListener(this);
			// The utterance id is the message's index, so onDone knows the last one.
			for (int i = 0; i < mMessages.length; i++)
			{
				mTextToSpeech.speak(mMessages[i], TextToSpeech.QUEUE_ADD, null, String.valueOf(i));
			}
		}

		@Override
		public void onStart(String utteranceId)
		{
		}

		@Override
		public void onDone(String utteranceId)
		{
			if (String.valueOf(mMessages.length - 1).equals(utteranceId))
			{
				mTextToSpeech.shutdown();
			}
		}

		@Override
		public void onError(String utteranceId)
		{
			Log.e(TAG, "Error reading message " + utteranceId);
			onDone(utteranceId);
		}
	}

}
