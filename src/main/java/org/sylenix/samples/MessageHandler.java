/*
 * Background thread that reads newline-terminated lines from a server on port 12012 and posts each
 * line, without its terminator, as a String in a Message to the Handler passed in. It stops when
 * the server closes the connection or an I/O error is thrown.
 */
package org.sylenix.samples;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.UnknownHostException;

class MessageHandler extends Thread {

	private Handler mainHandler;

	MessageHandler(Handler handler) {
		mainHandler = handler;
		Log.i("aa","thread created");
	}

	public void run() {
		// The socket, and with it its reader, is closed however the loop ends.
		try (Socket clientSocket = new Socket(System.getProperty("server.host", "203.0.113.10"), 12012)) {
			String data;
			BufferedReader messageIn = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
			while (true) {
				data = messageIn.readLine();
				if (data == null)
					break;
				// Message.obtain takes a Message from the shared pool instead of allocating a new
				// one.
				Message m=Message.obtain();
				m.obj=data;
				
				mainHandler.sendMessage(m);
				
				Log.i("child", data+"bu mesaj geldi");
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
