/* Stand-in for Samsung's Chord SDK (see ChordManager): hears about the node's start and network. */
package com.samsung.chord;

public interface IChordManagerListener {
	int STARTED_BY_USER = 0;
	int STARTED_BY_RECONNECTION = 1;

	void onStarted(String name, int reason);

	void onNetworkDisconnected();

	void onError(int error);
}
