/*
 * Stand-in for Samsung's Chord SDK, which can't be had here: an in-process network. Every started
 * ChordManager in the process is a node, so two activities in one run are two phones. Every event
 * reaches its listener later, on the looper given by setHandleEventLooper, never inside the call that
 * caused it; a node that has left a channel by then no longer hears from it.
 */
package com.samsung.chord;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

public class ChordManager {
	public static final int INTERFACE_TYPE_WIFI = 0;
	public static final int INTERFACE_TYPE_WIFIP2P = 1;
	public static final int INTERFACE_TYPE_WIFIAP = 2;

	public interface INetworkListener {
		void onConnected(int interfaceType);

		void onDisconnected(int interfaceType);
	}

	private static final Map<Context, ChordManager> managers = new WeakHashMap<Context, ChordManager>();
	/** channel name -> node name -> that node's membership */
	private static final Map<String, Map<String, Channel>> channels = new HashMap<String, Map<String, Channel>>();
	private static int nodeCount;

	private final Context context;
	private final String name = "Node" + (++nodeCount);
	private Handler eventHandler = new Handler(Looper.getMainLooper());

	private ChordManager(Context context) {
		this.context = context;
	}

	public static ChordManager getInstance(Context context) {
		return managers.computeIfAbsent(context, ChordManager::new);
	}

	public String getName() {
		return name;
	}

	public void setTempDirectory(String tempDirectory) {
	}

	public void setHandleEventLooper(Looper looper) {
		eventHandler = new Handler(looper);
	}

	public void setNetworkListener(INetworkListener networkListener) {
	}

	/** Wi-Fi while the device reports it enabled, otherwise none. */
	public List<Integer> getAvailableInterfaceTypes() {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifi.isWifiEnabled() ? Collections.singletonList(INTERFACE_TYPE_WIFI) : Collections.<Integer>emptyList();
	}

	public int start(int interfaceType, IChordManagerListener listener) {
		eventHandler.post(() -> listener.onStarted(name, IChordManagerListener.STARTED_BY_USER));
		return 0;
	}

	public void stop() {
		for (String channelName : new ArrayList<String>(channels.keySet()))
			leaveChannel(channelName);
	}

	public IChordChannel joinChannel(String channelName, IChordChannelListener listener) {
		Map<String, Channel> nodes = channels.computeIfAbsent(channelName, key -> new LinkedHashMap<String, Channel>());
		Channel joined = new Channel(channelName, listener);
		nodes.put(name, joined);
		for (Channel other : nodes.values()) {
			if (other != joined) {
				String otherName = other.nodeName();
				joined.post(l -> l.onNodeJoined(otherName, channelName));
				other.post(l -> l.onNodeJoined(name, channelName));
			}
		}
		return joined;
	}

	public void leaveChannel(String channelName) {
		Map<String, Channel> nodes = channels.get(channelName);
		if (nodes == null || nodes.remove(name) == null)
			return;
		for (Channel other : nodes.values())
			other.post(l -> l.onNodeLeft(name, channelName));
	}

	/** This node's membership of one channel. */
	private class Channel implements IChordChannel {
		private final String channelName;
		private final IChordChannelListener listener;

		Channel(String channelName, IChordChannelListener listener) {
			this.channelName = channelName;
			this.listener = listener;
		}

		String nodeName() {
			return name;
		}

		boolean isJoined() {
			Map<String, Channel> nodes = channels.get(channelName);
			return nodes != null && nodes.get(name) == this;
		}

		/** Hands the event to this node's looper; it is dropped if the node has left the channel by then. */
		void post(Consumer<IChordChannelListener> event) {
			eventHandler.post(() -> {
				if (isJoined())
					event.accept(listener);
			});
		}

		@Override
		public String getName() {
			return channelName;
		}

		@Override
		public boolean sendData(String toNode, String payloadType, byte[][] payload) {
			Channel to = isJoined() ? channels.get(channelName).get(toNode) : null;
			if (to == null)
				return false;
			byte[][] copy = null;
			if (payload != null) {
				copy = new byte[payload.length][];
				for (int i = 0; i < payload.length; i++)
					copy[i] = payload[i] == null ? null : payload[i].clone();
			}
			byte[][] sent = copy;
			to.post(l -> l.onDataReceived(name, channelName, payloadType, sent));
			return true;
		}

		@Override
		public boolean sendDataToAll(String payloadType, byte[][] payload) {
			if (!isJoined())
				return false;
			for (String node : channels.get(channelName).keySet())
				if (!node.equals(name))
					sendData(node, payloadType, payload);
			return true;
		}
	}
}
