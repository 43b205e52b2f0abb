/*
 * Holds one TCP connection that connect opens on a new worker thread, which then runs the
 * receiver's blocking read loop for the life of the connection. Each packet the receiver reads
 * goes to the listener's onData. A receive error or a failed connect goes through
 * handleDisconnect, which tears down the receiver, sender and socket and then calls onClosed. A
 * send error goes through stop, which closes the same parts and calls onStopped. The connected
 * flag is shared between threads under this object's monitor.
 */
package net.valroza;

import android.os.Handler;
import android.os.Message;

import com.example.util.Logger;

import net.valroza.SocketReceiver.ReceiveCallback;
import net.valroza.SocketSender.SendCallback;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class SocketClient{

	private ClientListener listener = null;
	private Socket socket = null;
	private SendCallback sendCallback = null;
	private ReceiveCallback receiveCallback = null;
	private SocketSender sender = null;
	private SocketReceiver receiver = null;
	/**
	 * The worker that connects and then reads; only handleDisconnect sets it back to null, and
	 * connect refuses to start while it is set.
	 */
	private Thread thread = null;
	private boolean connected = false;

	private Handler handler;

	public SocketClient() {
		super();
		// Send failures arrive on the executor thread that ran the write.
		sendCallback = new SendCallback() {
			
			@Override
			public void onError(Exception e) {
				stop();
			}
			
			@Override
			public void onData(byte[] data) {

			}
		};
		
		// stop() closes the receiver's input, which makes a blocked read throw, so this path also
		// runs after stop and reports onClosed too.
		receiveCallback = new ReceiveCallback() {
			
			@Override
			public void onError(Exception e) {
				handleDisconnect();
			}
			
			@Override
			public void onData(byte[] data) {
				notifyData(data);
			}
		};
	}

	private void notifyData(byte[] data) {
		if (listener != null) {
			listener.onData(data);
		}
	}

	private void notifyClosed() {
		if (listener != null) {
			listener.onClosed();
		}
	}

	private void notifyConnected() {
		if(listener != null){
			listener.onConnected();
		}
	}
	
	public void setListener(ClientListener listener){
		this.listener = listener;
	}

	/**
	 * handler must not be null: the failure paths post to it.
	 */
	public void connect(final String host, final int port, Handler handler){
		// thread stays set from here until handleDisconnect, so a second call while an attempt is
		// pending does not open a second socket.
		if (isConnected() || thread != null) {
			Logger.debug("BRCHostSocketClient", "已经连接上了.....");
			return;
		}

		this.handler = handler;
		connected = false;
		Logger.debug("BRCHostSocketClient", "start()");
		thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// connect(remoteAddr) has no timeout, so this thread waits until the OS gives
					// up on an unreachable host.
					socket = new Socket();
					// instrument.host / instrument.port point a run at another instrument (the stand-in in stubs/)
					InetSocketAddress remoteAddr = new InetSocketAddress(System.getProperty("instrument.host", host), Integer.getInteger("instrument.port", port));
					socket.connect(remoteAddr);

					// Written under the monitor so that the synchronized isConnected sees it from
					// other threads.
					synchronized (SocketClient.this){
						connected = true;
					}
					sender = new SocketSender(socket, sendCallback);
					receiver = new SocketReceiver(socket, receiveCallback);
					// Fires once sender is set, so a command sent on connect (battery, device number) goes out.
					notifyConnected();
					// Blocks this worker in the read loop; it returns only after a receive error
					// has already run handleDisconnect.
					receiver.start();
				} catch (UnknownHostException e) {

					// Failure path: posts what = -1 with a text prompt to the caller's handler,
					// then handleDisconnect clears thread so that a later connect can retry.
					Message msg = new Message();
					msg.what = -1;
					msg.obj = "请检查网络是否连接的是指定wifi";
					SocketClient.this.handler.sendMessage(msg);

					handleDisconnect();
					e.printStackTrace();
				} catch (IOException e) {
					Message msg = new Message();
					msg.what = -1;
					msg.obj = "请检查网络是否连接的是指定wifi";
					SocketClient.this.handler.sendMessage(msg);
					e.printStackTrace();
					handleDisconnect();
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Drops data silently until the worker has created sender.
	 */
	public void send(byte[] data){
		if(sender != null){
			sender.send(data);
		}
	}
	
	synchronized public boolean isConnected(){
		return connected;
	}
	

	public void stop(){
		if(listener != null){
			System.out.println("stop...");
			close();
			listener.onStopped();
		}
	}
	
	/**
	 * Closing the receiver's input ends its blocking read with an error, which then runs
	 * handleDisconnect on the worker thread.
	 */
	public void close(){
		if (socket != null) {
			connected = false;

			if(receiver != null){
				receiver.stop();
			}
			
			if(sender != null){
				sender.close();
			}
			
			if(socket != null){
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Runs on the worker after a connect failure or a receive error. onClosed fires even when
	 * socket is already null, so each repeated call reports it again.
	 */
	public void handleDisconnect() {

		if (socket != null) {
			synchronized (SocketClient.this){
				connected = false;
			}

			if (thread != null) {
				thread = null;
			}
			if(receiver != null){
				receiver.stop();
			}
			if(sender != null){
				sender.close();
			}
			if(socket != null){
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}finally{
					// With socket null, later close or handleDisconnect calls skip the teardown.
					socket = null;
				}
			}

		}
		notifyClosed();

	}

}
