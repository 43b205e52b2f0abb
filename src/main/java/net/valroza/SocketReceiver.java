/*
 * Reads length-prefixed packets from a socket's input stream and passes each complete packet to a
 * callback. Each packet has a 5-byte header whose bytes 3 and 4 give the total packet length,
 * header included. The loop runs on whichever thread calls start. The first exception, including
 * one caused by stop closing the stream, is reported once through onError and ends reading.
 */
package net.valroza;

import com.example.util.FileHelper;
import com.example.util.HexUtil;
import com.example.util.Logger;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * 用于SocketClient
 */
public class SocketReceiver {
	
	private boolean running = true;
	
	private ReceiveCallback callback = null;
	
	private InputStream input = null;
	
	/**
	 * Bounds the largest accepted packet, header included, at 4102 bytes.
	 */
	private byte[] buffer = new byte[4102];
	
	public SocketReceiver(Socket socket, ReceiveCallback callback) {
		super();
		this.callback = callback;
		if (socket != null && !socket.isClosed()) {
			try {
				this.input = socket.getInputStream();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void notifyError(Exception e){
		if (callback != null) {
			callback.onError(e);
		}
	}
	
	
	private void notifyData(byte[] data){
		if (callback != null ) {
			callback.onData(data);
		}
	}

	/**
	 * Reads until the buffer holds end bytes and returns end. If pos is already at or past end, it
	 * returns pos unchanged without reading.
	 */
	private int fill(int pos, int end) throws IOException {
		while (pos < end) {
			int n = input.read(buffer, pos, end - pos);
			if (n < 0) {
				throw new EOFException("stream closed after " + pos + " bytes");
			}
			pos += n;
		}
		return pos;
	}
	
	
	private void receiveLoop(){
		if(input == null){
			Logger.error("SocketRecvHelper", "SockRecvHelper....startRecvThread()....inputStream == null");
			notifyError(new IOException("SockRecvHelper....startRecvThread()....inputStream == null"));
			return;
		}
		while(running){
			try {
				//读前5位
				int pos = fill(0, 5);
				Logger.debug("SocketRecvHelper", "当前线程："+Thread.currentThread());

				//并获取当前包的字节数
				byte[] lengthBytes = new byte[] {
				        buffer[3],
						buffer[4]
				};
				// The two bytes are read big-endian: 0x00 0x0C gives 12, so after the 5-byte
				// header, 7 more bytes are read.
				int packetLength = Integer.parseInt(HexUtil.bytesToHex(lengthBytes),16);

				if (packetLength > buffer.length) {
					throw new IOException("packet length " + packetLength + " exceeds buffer size " + buffer.length);
				}

				//读剩余内容
				pos = fill(pos, packetLength);
				Logger.debug("SocketRecvHelper","循环完毕 : len = "+pos);
				byte [] allData = new byte[pos];
				for (int i = 0;i < pos ;i++){
					allData[i] = buffer[i];
				}
				//完整数据

				Logger.debug("SocketRecvHelper", "接收到的数据是:"+HexUtil.bytesToHex(allData));

				FileHelper.legacyHook("接收到的数据是:"+HexUtil.bytesToHex(allData));
				notifyData(allData);
			} catch (Exception e) {
				Logger.debug("SocketRecvHelper", "异常信息："+e.toString());
				notifyError(e);
				break;
			}
		}
	}
	

	/**
	 * Blocks the calling thread until the loop ends.
	 */
	public void start(){
		receiveLoop();
	}

	public void stop(){
		running = false;
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	

	public interface ReceiveCallback{
		void onError(Exception e);
		void onData(byte[] data);
	}
	


}
