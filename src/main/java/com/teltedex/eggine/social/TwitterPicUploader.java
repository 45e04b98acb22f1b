/*
 * Walks the user through posting a bitmap with a message. The constructor loads saved credentials
 * from the shared engine's preferences and opens either the credentials dialog or the message
 * dialog. The message dialog's Post button starts upload, which runs uploadPic on a background
 * thread behind a blocking progress spinner. uploadPic builds a multipart form body by hand
 * (username, password, optional message, PNG image), posts it, and maps the response text to one
 * of three status codes. Results are shown as toasts on the UI thread, and the context must be an
 * Activity because the result is posted with runOnUiThread.
 */
package com.teltedex.eggine.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.teltedex.eggine.Eggine;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a picture to Twitter using twitpic.com.
 */
public class TwitterPicUploader {
	/**
	 * Returned if the upload was a success.
	 */
	public static final int SUCCESS	= 0;
	/**
	 * Returned if the username/password is incorrect.
	 */
	public static final int INVALID_ACCOUNT = 1;
	/**
	 * Returned for any other error.
	 */
	public static final int OTHER_ERROR = 2;
	
    private static final String url = "http://twitpic.com/api/uploadAndPost"; 
    private static final String lineEnd = "\r\n"; 
    /**
     * Separates the multipart parts. The same value is also written out literally in the
     * Content-Type header and the closing delimiter, so all three must change together.
     */
    private static final String boundary = "----------V2ymHFg03ehbqgZCaKO6jy"; 
    
    private Context mContext;
    private Eggine egg;
    
    private Bitmap bmp = null;
    private String username = "";
    private String password = "";
    private String message = "";
    
    private ProgressDialog spinner = null;
    
    public TwitterPicUploader(Context context, Bitmap bmp, String defaultMessage) {    	
    	mContext = context;
    	egg = Eggine.getShared();
    	
    	// Created on the shared engine only if missing, so later users reuse the same preferences.
    	if (egg.mPrefs == null) {
    		egg.mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    	}
    	
    	this.bmp = bmp;
    	username = egg.mPrefs.getString("twitterUsername", "");
    	password = egg.mPrefs.getString("twitterPassword", "");
    	
    	if (defaultMessage != null) {
    		message = defaultMessage;
    	}
    	
    	// Empty saved credentials lead to asking for them first; otherwise it goes straight to the
    	// message.
    	if (username == null || password == null || username.length() == 0 || password.length() == 0) {
    		requestUsernamePassword();
    	} else {
    		getMessage();
    	}
    	
    }
    
    private void requestUsernamePassword() {
    	AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
		ad.setTitle("Twitter Username/Password");
		
		final EditText usernameEntry = new EditText(mContext);
		usernameEntry.setText(username);
		usernameEntry.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		usernameEntry.setHint("Username");
		usernameEntry.setSingleLine(true);
		
		final EditText passwordEntry = new EditText(mContext);
		passwordEntry.setText(password);
		passwordEntry.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		passwordEntry.setHint("Password");
		passwordEntry.setSingleLine(true);
		
		LinearLayout ll = new LinearLayout(mContext);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.addView(usernameEntry);
		ll.addView(passwordEntry);
		
		ad.setView(ll);
		ad.setPositiveButton("Save", new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				username = usernameEntry.getText().toString();
		    	password = passwordEntry.getText().toString();
		    	
		    	// Saved before getMessage, so later uploaders start with these values.
		    	SharedPreferences.Editor editor = egg.mPrefs.edit();
		    	editor.putString("twitterUsername", username);
		    	editor.putString("twitterPassword", password);
		    	editor.commit();
		    	
		    	getMessage();
			}
		});
		
		// Cancel, with a null listener, just closes the dialog; nothing is saved and no upload
		// starts.
		ad.setNegativeButton("Cancel", null);
		ad.show();
    }
    
    private void getMessage() {
    	AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
		ad.setTitle("Post to Twitter");
		
		final EditText messageEntry = new EditText(mContext);
		messageEntry.setText(message);
		
		ad.setView(messageEntry);
		ad.setPositiveButton("Post!", new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				message = messageEntry.getText().toString();
				upload();
			}
		});
		ad.setNegativeButton("Cancel", null);
		ad.show();
    }
    
    private void upload() {
    	spinner = new ProgressDialog(mContext);
    	spinner.setTitle("Please wait");
        spinner.setMessage("Uploading to Twitter...");
        // Not cancelable, so the user waits until the upload thread cancels it.
        spinner.setCancelable(false);
        spinner.setIndeterminate(true);
        spinner.show();
        
    	Thread t = new Thread() {
			public void run() {
				
				// The network work runs off the UI thread; only the toasts and dialogs go back to
				// it.
				final int status = uploadPic();
		        spinner.cancel();
		        
		        ((Activity)mContext).runOnUiThread(new Runnable() {
		        	
		        	@Override
		        	public void run() {
				        if (status == SUCCESS) {
				        	Toast.makeText(mContext, "Successfully posted!", Toast.LENGTH_SHORT).show();
				        } else if (status == INVALID_ACCOUNT) {
				        	Toast.makeText(mContext, "Incorrect username/password.", Toast.LENGTH_SHORT).show();
				        	// A bad account reopens the credentials dialog, prefilled with the
				        	// rejected values, and saving leads back to the message dialog.
				        	requestUsernamePassword();
				        } else {
				        	Toast.makeText(mContext, "Unable to post, try again later.", Toast.LENGTH_SHORT).show();
				        }
		        	}
		        });
			}
		};
		t.start();
    }
    /**
     * Uploads the image and message to Twitter using twitpic.com.
     *
     * @return The status code returned as defined by INTEGERs inside this class.
     */
    public int uploadPic() {
		// Each field part is a boundary line, a header line, a blank line, the value and a line
		// end. For example, the first part becomes --boundary, the username header, an empty line,
		// then the username.
		StringBuffer buffer = new StringBuffer("--").append(boundary).append(lineEnd);
		buffer.append("Content-Disposition: form-data; name=\"username\"" + lineEnd).append(lineEnd)
			.append(username).append(lineEnd).append("--").append(boundary).append(lineEnd);
		buffer.append("Content-Disposition: form-data; name=\"password\"" + lineEnd).append(lineEnd)
			.append(password).append(lineEnd).append("--").append(boundary).append(lineEnd);
		// An empty message leaves out the message part entirely.
		if (message.length() > 0) {
	    	buffer.append("Content-Disposition: form-data; name=\"message\"" + lineEnd).append(lineEnd)
	    		.append(message).append(lineEnd).append("--").append(boundary).append(lineEnd);
		}
    	// The media part's headers end with a blank line; the PNG bytes are streamed after it and
    	// are not held in this string.
    	buffer.append("Content-Disposition: form-data; name=\"media\"; filename=\"avatar.png\"" + lineEnd)
			.append("Content-Type: image/png\r\n\r\n");

		String boundaryMessage = buffer.toString();
		HttpURLConnection conn = null;
		try {
			// The closing delimiter is a line end, two dashes, the boundary, two dashes and a line
			// end.
			String endBoundary = lineEnd + "--" + "----------" + "V2ymHFg03ehbqgZCaKO6jy" + "--" + lineEnd;
			
	    	conn = (HttpURLConnection)new URL(url).openConnection();
	    	conn.setDoInput(true);
	    	conn.setDoOutput(true);
	    	conn.setUseCaches(false);
	    	conn.setRequestMethod("POST");
	    	conn.setRequestProperty("Connection", "Keep-Alive");
	    	conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "----------" + "V2ymHFg03ehbqgZCaKO6jy");
	    	DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			
		    // The order is fixed: header text, then the PNG bytes written straight into the
		    // stream, then the closing delimiter.
		    dos.write(boundaryMessage.getBytes());
		    bmp.compress(Bitmap.CompressFormat.PNG, 100, dos);
		    dos.write(endBoundary.getBytes());
		    dos.flush();
		    // The reply is read byte by byte into chars, which fits single-byte text.
		    InputStream is = conn.getInputStream();

		    StringBuffer sb = new StringBuffer();
		    int ch;
		    
		    while ((ch = is.read()) != -1) {
		        sb.append((char)ch);
		    }
		    
		    String s = sb.toString();
		    Log.i("Response", s);
		    dos.close();
		    
	    	// The result is judged by the reply text alone. status="ok" wins, code 1001 means a
	    	// bad account, and anything else is a general error.
	    	if (s.contains("status=\"ok\"")) {
		    	return SUCCESS;
		    } else if (s.contains("code=\"1001\"")){
		    	return INVALID_ACCOUNT;
		    } else {
		    	return OTHER_ERROR;
		    }
		} catch (Exception e) { 
			e.printStackTrace();

		} finally {
			// Closes the connection's streams and socket, also after an exception.
			if (conn != null) conn.disconnect();
		}
		return OTHER_ERROR;
    }
}
