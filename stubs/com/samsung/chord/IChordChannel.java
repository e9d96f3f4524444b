/* Stand-in for Samsung's Chord SDK (see ChordManager): a channel this node has joined. */
package com.samsung.chord;

public interface IChordChannel {
	String getName();

	boolean sendData(String toNode, String payloadType, byte[][] payload);

	boolean sendDataToAll(String payloadType, byte[][] payload);
}
