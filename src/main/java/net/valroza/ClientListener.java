/*
 * Callbacks a socket client fires for connection events and received packets.
 */
package net.valroza;

public interface ClientListener {
	void onConnected();
	void onClosed();
	void onStopped();
	void onData(byte[] data);
}
