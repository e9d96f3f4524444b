/* Stand-in for Samsung's Chord SDK (see ChordManager): hears what happens on one channel. */
package com.samsung.chord;

public interface IChordChannelListener {
	void onDataReceived(String fromNode, String fromChannel, String payloadType, byte[][] payload);

	void onNodeJoined(String fromNode, String fromChannel);

	void onNodeLeft(String fromNode, String fromChannel);

	/**
	 * ChordManager here never calls the file callbacks below; it raises only onDataReceived,
	 * onNodeJoined and onNodeLeft.
	 */
	void onFileChunkReceived(String fromNode, String fromChannel, String fileName, String hash, String fileType,
			String exchangeId, long fileSize, long offset);

	void onFileChunkSent(String toNode, String toChannel, String fileName, String hash, String fileType,
			String exchangeId, long fileSize, long offset, long chunkSize);

	void onFileFailed(String node, String channel, String fileName, String hash, String exchangeId, int reason);

	void onFileReceived(String fromNode, String fromChannel, String fileName, String hash, String fileType,
			String exchangeId, long fileSize, String tmpFilePath);

	void onFileSent(String toNode, String toChannel, String fileName, String hash, String fileType, String exchangeId);

	void onFileWillReceive(String fromNode, String fromChannel, String fileName, String hash, String fileType,
			String exchangeId, long fileSize);
}
