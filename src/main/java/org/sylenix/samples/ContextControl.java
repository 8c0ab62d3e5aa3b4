/*
 * Background thread that connects to a server on port 12011, reads its stream three characters at
 * a time and posts each chunk as a String in a Message to the Handler passed in. Because run
 * blocks on socket reads, the thread should be started rather than run on the main thread.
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

class ContextControl extends Thread{
	private Handler mainHandler;

	ContextControl(Handler handler){
		mainHandler=handler;
	}

	public void run() {
		String data;
		Log.i(this.getName(),"context control da created");
		// The socket, and with it its reader, is closed however the loop ends.
		try (Socket clientSocket = new Socket(System.getProperty("server.host", "203.0.113.10"), 12011)) {
			BufferedReader contextIn = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
			while (true) {
				int b1 = contextIn.read();
				int b2 = contextIn.read();
				int b3 = contextIn.read();
				// stop once the server has closed the connection
				if (b1 < 0 || b2 < 0 || b3 < 0)
					break;
				// If the stream ends partway through a chunk, the leftover characters are
				// discarded, because the check above breaks out first.
				data = new String(new char[] {(char) b1, (char) b2, (char) b3});
				
				Message m=Message.obtain();
				m.obj=data; 
				
				mainHandler.sendMessage(m);
			
				Log.i("context", data+"bu değerler geldi");
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
