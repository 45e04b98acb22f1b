/*
 * Shows the user's message threads in one list and, once a thread is picked, that thread's
 * messages with a reply box in a second list. onResume loads the threads into the shared threads
 * field through getThreads. A click on a thread stores it in selectedThread, swaps the thread
 * panel for the message views and calls updateMessages, which marks the thread read and fetches
 * its messages into the messages field. Both adapters read those fields directly, so each fetch
 * replaces the list and then notifies its adapter. A sent reply triggers another fetch, and a
 * failed send puts the typed text back.
 */
package com.teltedex.cestos2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.teltedex.cestos2.CestosManager;
import com.teltedex.cestos2.R;
import com.swarmconnect.SwarmMessage;
import com.swarmconnect.SwarmMessageThread;
import com.swarmconnect.SwarmUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MailMenu extends CestosBaseActivity {
	private Button send;
	private LinearLayout compose;
	private EditText input;
	private MessageAdapter messageAdapter;
	private ListView messageList;
	private ThreadAdapter threadAdapter;
	private ListView threadList;
	/**
	 * The thread whose messages are shown and that replies go to. It is null until a thread row is
	 * clicked, and while it is null the send handler does nothing.
	 */
	private SwarmMessageThread selectedThread = null;
	/**
	 * Replaced as a whole by each getThreads callback rather than changed in place; ThreadAdapter
	 * reads it on every call.
	 */
	private List<SwarmMessageThread> threads = new ArrayList<SwarmMessageThread>();
	private List<SwarmMessage> messages = new ArrayList<SwarmMessage>();
	/**
	 * Reset to false whenever a thread is opened or the screen resumes, so the next message load
	 * scrolls to the end once and later reloads leave the scroll position alone.
	 */
	private boolean haveScrolled;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mail);

		send = (Button) findViewById(R.id.send);
		send.setTypeface(typeface);
		
		((ImageButton) findViewById(R.id.friends)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), FriendsMenu.class));
				finish();
			}
		});
		((ImageButton) findViewById(R.id.search)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), SearchMenu.class));
				finish();
			}
		});
		((ImageButton) findViewById(R.id.chat_button)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), ChatMenu.class));
				finish();
			}
		});
		
		compose = (LinearLayout) findViewById(R.id.compose);

		messageAdapter = new MessageAdapter();
		messageList = (ListView) findViewById(R.id.messages);
		messageList.setAdapter(messageAdapter);

		threadAdapter = new ThreadAdapter();
		threadList = (ListView) findViewById(R.id.threads);
		threadList.setAdapter(threadAdapter);

		threadList.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
				if (position >= 0 && position <= threads.size()) {
					// The thread panel is hidden before the fetch starts, so the message list and
					// input are already showing when the messages arrive.
					hideCompose();

					selectedThread = threads.get(position);
					haveScrolled = false;

					updateMessages();
				}
			}
		});

		input = (EditText) findViewById(R.id.message_input);
		input.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				String text = input.getText().toString();
				// Keeps send disabled while the field is empty; deleting the last character
				// disables it again.
				if (text != null) {
					send.setEnabled(text.length() > 0);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		
		input.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Enter goes through the send button's click handler, so the same checks for empty
				// text and a selected thread apply, and the key is consumed.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					send.performClick();
					handled = true;
				}
				return handled;
			}
		});

		send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String message = input.getText().toString();
				if (message != null && message.length() > 0 && selectedThread != null) {
					// The field is cleared before the network call; the final copy in message is
					// what the failure callback restores.
					input.setText("");

					// Send the reply
					selectedThread.reply(message, new SwarmMessageThread.SentMessageCB() {
						public void sentMessage(boolean newThread, int threadId) {
							// Fetches the messages again so the reply just sent appears in the
							// list.
							updateMessages();
						}

						public void sendFailed() {
							// The reply goes back into the field, so it is not lost.
							runOnUiThread(new Runnable() {
								public void run() {
									input.setText(message);
								}
							});
						}
					});
				}
			}
		});
	}
	


	@Override
	public void onResume() {
		super.onResume();
		
		// Runs only when a user is set and connected; otherwise nothing is fetched and the panels
		// stay as they were.
		if (cm.user != null && cm.connected()) {
			// Resuming always returns to the thread panel with the message list, input and send
			// hidden, even though selectedThread keeps its value.
			showCompose();
			getThreads();
			
			haveScrolled = false;
		}
	}

	/**
	 * Refreshes both lists, posted to the UI thread so that callers on other threads can use it.
	 */
	public void reload() {
		runOnUiThread(new Runnable() {
			public void run() {
				getThreads();
				updateMessages();
			}
		});
	}

	private void showCompose() {
		compose.setVisibility(View.VISIBLE);
		messageList.setVisibility(View.GONE);
		input.setVisibility(View.GONE);
		send.setVisibility(View.GONE);
	}

	private void hideCompose() {
		compose.setVisibility(View.GONE);
		messageList.setVisibility(View.VISIBLE);
		input.setVisibility(View.VISIBLE);
		send.setVisibility(View.VISIBLE);

		input.requestFocus();

	}

	public void getThreads() {
		// Fetches all threads asynchronously; the callback swaps in the new list and redraws the
		// thread rows.
		SwarmMessageThread.getAllThreads(new SwarmMessageThread.GotThreadsCB() {
			public void gotThreads(List<SwarmMessageThread> threadList) {
				threads = threadList;
				threadAdapter.notifyDataSetChanged();
			}
		});
	}

	public void updateMessages() {
		if (selectedThread != null) {
			// The thread is marked read and setupMailButton is called before the message fetch
			// starts, not after it completes.
			selectedThread.markRead();
			setupMailButton();
			selectedThread.getMessages(new SwarmMessageThread.GotMessagesCB() {
				public void gotMessages(List<SwarmMessage> sMessageList) {
					// Redraws the thread rows, so the thread just marked read shows its new state.
					threadAdapter.notifyDataSetInvalidated();
					messages = sMessageList;
					messageAdapter.notifyDataSetChanged();
					// The scroll waits 300 ms so the list can lay out the new rows first. It
					// targets the index just past the last row (12 for 12 messages) to reach the
					// end, and runs only once per opened thread.
					messageList.postDelayed(new Runnable() {
						public void run() {
							if (!haveScrolled) {
								messageList.setSelection(messages.size());
								haveScrolled = true;
							}
						}
					}, 300);

				}
			});
		}
	}

	/**
	 * Builds one row per entry of threads. getItem and getItemId return placeholders, so the click
	 * listener looks threads up by position instead.
	 */
	private class ThreadAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return threads.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				row = View.inflate(getApplicationContext(), R.layout.user_mail_row, null);
			}

			if (position >= 0 && position <= threads.size()) {
				SwarmMessageThread thread = threads.get(position);
				SwarmUser other = thread.otherUser;

				// The exc image is visible only on threads whose viewed flag is false.
				if (thread.viewed) {
					((ImageView) row.findViewById(R.id.exc)).setVisibility(View.GONE);
				} else {
					((ImageView) row.findViewById(R.id.exc)).setVisibility(View.VISIBLE);
				}

				((TextView) row.findViewById(R.id.name)).setText(other.username);
			}

			return row;
		}
		
	}

	/**
	 * Builds one row per entry of messages, reusing convertView when the list offers one.
	 */
	private class MessageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				row = View.inflate(getApplicationContext(), R.layout.message_row, null);
			}
			
			if (position >= 0 && position < messages.size()) {
				SwarmMessage message = messages.get(position);
				// Compares userIds with cm.swarmUser. The user's own messages get a fully
				// transparent background (alpha 0x00), and others get a faint white tint (alpha
				// 0x22, about 13%).
				row.setBackgroundColor(message.from.userId == cm.swarmUser.userId ? 0x00ffffff : 0x22ffffff);
				
				((TextView) row.findViewById(R.id.name)).setText(message.from.username);
				((TextView) row.findViewById(R.id.message)).setText(CestosManager.cleanText(message.message));
				Date sent = message.getSentDate();
				// Formats as an abbreviated month, a two-digit day and a 12-hour time with an
				// AM/PM marker; a new formatter is built for each row.
				SimpleDateFormat format = new SimpleDateFormat("MMM dd, h:mma");
				((TextView) row.findViewById(R.id.date)).setText(format.format(sent));
			}
			
			return row;
		}
	}
}
