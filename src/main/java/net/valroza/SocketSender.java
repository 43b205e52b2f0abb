/*
 * Writes outgoing byte arrays to a socket's output stream on a shared thread pool and reports each
 * outcome through a callback. send returns at once, so onData and onError run on a pool thread
 * rather than on the caller's thread.
 */
package net.valroza;

import com.example.util.FileHelper;
import com.example.util.FormatUtil;
import com.example.util.HexUtil;
import com.example.util.Logger;
import com.example.util.ThreadPoolHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * 用于SocketClient
 */
public class SocketSender {

	/**
	 * Stays null if the socket was already closed or getOutputStream failed; each send then
	 * reports an IOException.
	 */
	private OutputStream output = null;

	private SendCallback callback = null;

	public SocketSender(Socket socket, SendCallback callback) {
		super();
		this.callback = callback;
		if (socket != null && !socket.isClosed()) {
			try {
				this.output = socket.getOutputStream();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void notifyError(Exception e) {
		if (callback != null) {
			callback.onError(e);
		}
	}

	private void notifyData(byte[] data) {
		if (callback != null) {
			callback.onData(data);
		}
	}

	public void close() {
		if (output != null) {
			try {
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void send(final byte[] data) {
		ThreadPoolHelper.executor.execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					if(output == null){
						Logger.error("SocketSendHelper", "SocketSendHelper......send.....outputStream == null");
						notifyError(new IOException("SocketSendHelper......send.....outputStream == null"));
						return;
					}
					output.write(data);
					output.flush();
					// Fires only after write and flush both succeed.
					notifyData(data);
					String sendData = "发送出去的数据："+FormatUtil.toSpacedHex(HexUtil.bytesToHex(data));

					Logger.debug("SocketSendHelper", sendData);
					FileHelper.legacyHook(sendData);
				}  catch (IOException e) {
					notifyError(e);
				}
			}
		});
	}

	public interface SendCallback {
		void onError(Exception e);

		void onData(byte[] data);
	}

}
