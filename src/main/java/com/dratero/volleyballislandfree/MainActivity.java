/*
 * Bridges the Unity game to the Chord library for local two-player matches, and also hosts ad
 * lifecycle calls and store and website links. startChord picks a network interface, allocates the
 * sync buffers and starts Chord; once started, the public channel is joined. On the public
 * channel, peers exchange names, match requests and replies as numbered payload types. An accepted
 * match moves both peers to a shared private channel, where they carry character choice, per-frame
 * float sync and game-set results. Incoming events are turned into Unity messages. Game state
 * lives in fields shared by the listener and the Unity-called methods; stopMultiplayerGame and
 * stopChord tear it down.
 */
package com.dratero.volleyballislandfree;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.WindowManager;

import com.samsung.chord.ChordManager;
import com.samsung.chord.IChordChannel;
import com.samsung.chord.IChordChannelListener;
import com.samsung.chord.IChordManagerListener;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class MainActivity extends UnityPlayerActivity {
	
	//Chord channel name constants
	private static final String PUBLIC_CHANNEL = "VolleyballIslandPublicChannel";
	/**
	 * Private channel names are this prefix plus the accepting peer's Chord name, so both peers
	 * can build the same name.
	 */
	private static final String PRIVATE_CHANNEL_PREFIX = "VolleyballIslandPrivateChannel_";
	
	//Chord payload type constants
	private static final int NETWORK_PROTOCOL_VER = 3;
	private static final int FIND_PLAYERS = 1;
	private static final int PLAYER_NAME = 2;
	private static final int REQUEST_MATCH = 3;
	private static final int REQUEST_ACCEPTED = 4;
	private static final int REQUEST_DENIED = 5;
	private static final int SET_GAME_CHARACTER = 6;
	private static final int SYNC = 7;
	private static final int GAME_SET_OVER_SYNC = 8;
	private static final int NETWORK_PROTOCOL_MISMATCH = 10;
	/**
	 * Number of floats in one sync packet, which is 12 × 4 = 48 bytes on the wire.
	 */
	private static final int SYNC_ITEM_NUM = 12;
	
	//chord objects
	private IChordChannel publicChannel;
    private IChordChannel privateChannel;
    
  //Main player name and opponent player and node names
	private String playerName;
	private String opponentPlayerName;
	/**
	 * Non-null while a match request is pending or a match is running; most public-channel
	 * handlers use it to tell "busy" from "free".
	 */
	private String opponentNodeName;
	
	//Main player character, opponent character, and player number (1-based)
	private int characterType;
	private int opponentCharacterType;
	/**
	 * Set to 1 or 2 during matching, then flipped once both characters are known. Because both
	 * peers flip, their numbers stay different.
	 */
	private int playerNumber;

	// flag which indicates if we are currently showing a message box
	private boolean showingMessageBox;
    
    //Actual sync index 
    Handler handler = new Handler();
	/**
	 * Starts at -1 and goes up by one per received SYNC packet. It is reset to -1 when a game
	 * starts, so a caller can compare values to detect fresh data.
	 */
	private volatile int syncTime = -1;
    
    //player name and node name list
  	private Map<String, String> playerAndNodeList = new HashMap<String, String>();
  	private ChordManager chordManager = null;
  	
  	//sync buffers
    private float[] syncToSend;
    private byte[][] syncPayload;
    private FloatBuffer syncFloatBuffer;
    /**
     * Null until startChord allocates it; until then, SYNC packets are ignored.
     */
    private volatile float[] syncReceived;

    //listener to handle chord messages
    private IChordChannelListener channelListener = new IChordChannelListener() {
        // Every payload type is a decimal string; a type that doesn't parse is dropped.
        // Public-channel and private-channel types are handled in separate switches.
        @Override public void onDataReceived(String fromNode, String fromChannel, String payloadType,
                 byte[][] payload) {
           
            int type;
        	
            try{
            	type = Integer.parseInt(payloadType);
            }
            catch(NumberFormatException exc){
            	return;
            }
            
            if(PUBLIC_CHANNEL.equals(fromChannel)){
            	switch(type){
            	//find players request
            	case FIND_PLAYERS:
	            	// Replies to a discovery broadcast only when not in a match and no message box
	            	// is open.
	            	if(privateChannel == null && !showingMessageBox)
	            		sendPlayerName(fromNode);
	            	break;
            	//found players reply
            	case PLAYER_NAME:
	            	if(privateChannel == null && hasBytes(payload, 0, 0)){
		            	String pName = null;
		            	try {
							pName = new String(payload[0],"UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
		            	
		            	if(pName!=null && pName.length()>0){
		            		// Unity hears each name only once; the map is still updated, so a
		            		// later request goes to the most recent node for that name.
		            		if(!playerAndNodeList.containsKey(pName))
		            			UnityPlayer.UnitySendMessage("Main", "OnPlayerNameReceived", pName);
		            		
		            		playerAndNodeList.put(pName, fromNode);
		            	}
	            	}
	            	break;
            	//player clicks to play with another player
            	case REQUEST_MATCH:
            		// A request must carry a name in part 0 and a version byte in part 1; anything
            		// missing or a different version gets a mismatch reply.
            		if(!hasBytes(payload, 0, 0) || !hasBytes(payload, 1, 1) || (payload[1][0] != NETWORK_PROTOCOL_VER)){
            			publicChannel.sendData(fromNode, Integer.toString(NETWORK_PROTOCOL_MISMATCH),null);
            			break;
            		}
            		if(opponentNodeName == null && !showingMessageBox){
		            	String pName = null;
		            	try {
		            		pName = new String(payload[0],"UTF-8");
		            	} 
		            	catch (UnsupportedEncodingException e) {
		            		e.printStackTrace();
		            	}
		            	opponentPlayerName = pName;
		            	opponentNodeName = fromNode;
		            	
		            	characterType = -1;
		            	opponentCharacterType = -1;
		                
		            	//random pick player number 1 or 2.  opponent will be the other.
		            	Random rand = new Random();
		            	// nextInt(2) gives 0 or 1, so the local number is 1 or 2 and the requester
		            	// gets the other. Example: 2 here sends 1.
		            	playerNumber = rand.nextInt(2) + 1;
		            	int opponentPlayerNumber = (playerNumber == 1) ? 2 : 1;

		            	//1 byte payload with the opponent's player number
		            	byte[][] matchMsg = new byte[1][];
		            	matchMsg[0] = new byte[1];
		            	matchMsg[0][0] = (byte)opponentPlayerNumber;
		                
		            	//join private
		            	privateChannel = chordManager.joinChannel(PRIVATE_CHANNEL_PREFIX + chordManager.getName(), channelListener);
		            	publicChannel.sendData(fromNode, Integer.toString(REQUEST_ACCEPTED), matchMsg);
            		}
            		else{
            			publicChannel.sendData(fromNode, Integer.toString(REQUEST_DENIED), null);
            		}
	                break;
            	//opponent accepted
            	case REQUEST_ACCEPTED:
            		// Accepted only from the node that was asked, or when nothing is pending, and
            		// only with at least one byte holding the number chosen for this side.
            		if((opponentNodeName == null || opponentNodeName.equals(fromNode)) && hasBytes(payload, 0, 1)){
	            		characterType = -1;
		            	opponentCharacterType = -1;
		            	//the opponent will decide number 1 or 2, pick the other
		            	playerNumber = payload[0][0];
		            	opponentNodeName = fromNode;
		            	// The requester builds the channel name from the accepter's node name.
		            	privateChannel =chordManager.joinChannel(PRIVATE_CHANNEL_PREFIX + opponentNodeName, channelListener);
            		}
            		break;
            	//opponent denied
            	case REQUEST_DENIED:
            		// Denial and mismatch clear the pending request and notify Unity only if one
            		// was pending.
            		if(opponentNodeName != null){
	            		opponentNodeName = null;
	            		opponentPlayerName = null;
	            		UnityPlayer.UnitySendMessage("Main", "OnRequestDenied", "");
            		}
            		break;
            	//network protocol mismatch
            	case NETWORK_PROTOCOL_MISMATCH:
            		if(opponentNodeName != null){
	            		opponentNodeName = null;
	            		opponentPlayerName = null;
	            		UnityPlayer.UnitySendMessage("Main", "OnNetworkProtocolMismatch", "");
            		}
            		break;
            	}
            }
            else{
            	switch(type){
            	//use may choose character then change character several times before start
            	case SET_GAME_CHARACTER:
            		if(!hasBytes(payload, 0, 1))
            			break;
            		opponentCharacterType = payload[0][0];
            		
            		// When the opponent's choice completes the pair, the game starts here;
            		// setGameCharacter does the same when the local choice comes last.
            		if(characterType != -1 && opponentCharacterType != -1){
            			playerNumber = (playerNumber == 1) ? 2 : 1;
	            		syncTime = -1;
	    				UnityPlayer.UnitySendMessage("Main", "OnSetPlayerNumber", Integer.toString(playerNumber));
	    				UnityPlayer.UnitySendMessage("Main", "OnStartMultiPlay", Integer.toString(opponentCharacterType));
            		}
            		
            		break;
            	//synchronize character and ball positions
            	case SYNC:
            	    // A packet must hold at least 12 × 4 = 48 bytes. Both sides wrap plain
            	    // ByteBuffers, so both use big-endian float order.
            	    if(syncReceived == null || !hasBytes(payload, 0, syncReceived.length * Float.BYTES))
            	    	break;
            	    ByteBuffer.wrap(payload[0]).asFloatBuffer().get(syncReceived);
            	    syncTime++;
            	    
            		break;
            	case GAME_SET_OVER_SYNC:
            		if(hasBytes(payload, 0, 1))
            			UnityPlayer.UnitySendMessage("Ball", "OnGameSetOverSync", Integer.toString(payload[0][0]));
            		break;
            	}
            }
        }

		@Override
		public void onNodeJoined(String fromNode, String fromChannel) {
			// A new public-channel node is sent our name straight away. A node joining the private
			// channel means the opponent has arrived, so the public channel is left and character
			// selection starts.
			if(PUBLIC_CHANNEL.equals(fromChannel)){
				sendPlayerName(fromNode);
			}
			else{
				if(publicChannel != null){
					chordManager.leaveChannel(publicChannel.getName());
					publicChannel = null;
				}
				UnityPlayer.UnitySendMessage("Main", "OnStartMultiplayerCharacterSelection", opponentPlayerName);
			}
		}

		@Override
		public void onNodeLeft(String fromNode, String fromChannel) {
			// Losing the private-channel peer ends the game, rejoins the public channel and tells
			// Unity the opponent left.
			if(!PUBLIC_CHANNEL.equals(fromChannel))
				stopMultiplayerGame(false);
		}

		@Override
		public void onFileChunkReceived(String fromNode, String fromChannel, String fileName, String hash, String fileType,
				String exchangeId, long fileSize, long offset) {
		}

		@Override
		public void onFileChunkSent(String toNode, String toChannel, String fileName, String hash, String fileType,
				String exchangeId, long fileSize, long offset, long chunkSize) {
		}

		@Override
		public void onFileFailed(String node, String channel, String fileName, String hash, String exchangeId, int reason) {
		}

		@Override
		public void onFileReceived(String fromNode, String fromChannel, String fileName, String hash, String fileType,
				String exchangeId, long fileSize, String tmpFilePath) {
			
		}

		@Override
		public void onFileSent(String toNode, String toChannel, String fileName, String hash, String fileType, String exchangeId) {
		}

		@Override
		public void onFileWillReceive(String fromNode, String fromChannel, String fileName, String hash, String fileType,
				String exchangeId, long fileSize) {
		}
    };
	
    
    /**
     * True when part index exists and holds at least minLength bytes. Example: hasBytes(p, 0, 0)
     * only needs p[0] to exist; hasBytes(p, 0, 1) also needs one byte.
     */
    private static boolean hasBytes(byte[][] payload, int index, int minLength) {
    	return payload != null && payload.length > index && payload[index] != null && payload[index].length >= minLength;
    }
    
    @Override 
    protected void onCreate(Bundle icicle) { 
        super.onCreate(icicle); 

        // keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    @Override
	protected void onResume() {
		super.onResume();

		// Ads are resumed after the Unity activity has resumed, and paused before it pauses.
		AdActivity ad = AdActivity.instance();
		if(ad!=null){
			ad.onResume();
		}
	}
    
    @Override
    protected void onPause() {
    	AdActivity ad = AdActivity.instance();
		if(ad!=null){
			ad.onPause();
		}
    	
    	super.onPause();
    }

    @Override
	protected void onDestroy() {
    	AdActivity ad = AdActivity.instance();
		if(ad!=null){
			ad.onDestroy();
		}
    	
		super.onDestroy();
	}

    public void openWebsite() {
        try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://gamestudio.example")));
        } catch(Exception e) {
        }
    }

    /**
     * If starting the store link throws, for example because no app handles that scheme, the same
     * product page is opened in a browser.
     */
    public void buyFullVersion() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.fullversion")));
    	} catch(Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://gamestudio.example/VolleyballIsland")));
        }
    	
    }

    public boolean isChordCompatible(){
    	// Requires the manufacturer name, lowercased with Locale.US, to contain the checked text,
    	// and an API level of at least ICE_CREAM_SANDWICH.
    	return android.os.Build.MANUFACTURER.toLowerCase(Locale.US).indexOf("samsung")!=-1 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
    
    public void setPlayerName(String name){
    	playerName = name;
    }
    
    /**
     * Only when the public channel is up and nothing is pending. Sends the local name and the
     * protocol version, and records the opponent as pending only if the send succeeded.
     * setPlayerName must have been called first, since getBytes is called on the name.
     */
    public boolean requestMatch(String name){
    	boolean result = false;
    	if(publicChannel!=null && opponentNodeName==null && opponentPlayerName==null){
    		String nodeName = playerAndNodeList.get(name);
    		byte[][] msg = {null,null};
			try {
				msg[0] = playerName.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			msg[1] = new byte[1];
    		msg[1][0] = NETWORK_PROTOCOL_VER;
    		
    		if(publicChannel.sendData(nodeName, Integer.toString(REQUEST_MATCH), msg)){
    			opponentNodeName = nodeName;
    			opponentPlayerName = name;
    			result = true;
    		}
    	}

    	return result;
    }
    
    /**
     * Clears the pending request locally only; no message goes to the other node.
     */
    public void stopRequestMatch(){
    	opponentNodeName = null;
    	opponentPlayerName = null;
    }
    
    public void setGameCharacter(int value){
    	this.characterType = value;
    	if(privateChannel != null){
	    	byte[][] msg = new byte[1][];
	    	msg[0] = new byte[1];
	    	msg[0][0] = (byte)characterType;
	        privateChannel.sendData(opponentNodeName, Integer.toString(SET_GAME_CHARACTER), msg);
    	}
    	
    	// If the opponent had already chosen, the local choice completes the pair and the game
    	// starts, as in the SET_GAME_CHARACTER handler.
    	if(characterType != -1 && opponentCharacterType != -1){
			playerNumber = (playerNumber == 1) ? 2 : 1;
    		syncTime = -1;
			UnityPlayer.UnitySendMessage("Main", "OnSetPlayerNumber", Integer.toString(playerNumber));
			UnityPlayer.UnitySendMessage("Main", "OnStartMultiPlay", Integer.toString(opponentCharacterType));
		}
		
    }
    
    public int getSyncTime(){
    	return this.syncTime;
    }

    /**
     * Reads a float from the latest packet; index must be 0 to 11, and startChord must have
     * allocated the buffer.
     */
    public float getSync(int index){
    	return syncReceived[index];
    }
    
    public void sendPlayerSync(float playerX, float playerY, float oppPositionX, float oppPositionY) {
    	if(privateChannel != null){
	    	syncToSend[0] = playerX;
	    	syncToSend[1] = playerY;
	    	syncToSend[2] = oppPositionX;
	    	syncToSend[3] = oppPositionY;
	    	// Only slots 0 to 4 are written; slots 5 to 11 keep whatever the last full sync put
	    	// there.
	    	syncToSend[4] = 0;
	    	// clear() resets the position to 0. Without it, the second put would run past the
	    	// 12-float buffer and throw.
	    	syncFloatBuffer.clear();
	    	syncFloatBuffer.put(syncToSend);
            privateChannel.sendData(opponentNodeName, Integer.toString(SYNC), syncPayload);
    	}
    }
    
    public void sendPlayerAndBallSync(float playerX, float playerY, float playerSpeedX, float playerSpeedY,
    		float oppPositionX, float oppPositionY, float oppSpeedX, float oppSpeedY,
    		float ballRotationX, float ballRotationY, float ballRotationZ, float ballScore) {
    	if(privateChannel != null){
	    	syncToSend[0] = playerX;
	    	syncToSend[1] = playerY;
	    	syncToSend[2] = playerSpeedX;
	    	syncToSend[3] = playerSpeedY;
	    	syncToSend[4] = oppPositionX;
	    	syncToSend[5] = oppPositionY;
	    	syncToSend[6] = oppSpeedX;
	    	syncToSend[7] = oppSpeedY;
	    	syncToSend[8] = ballRotationX;
	    	syncToSend[9] = ballRotationY;
	    	syncToSend[10] = ballRotationZ;
	    	syncToSend[11] = ballScore;
	    	syncFloatBuffer.clear();
	    	syncFloatBuffer.put(syncToSend);
            privateChannel.sendData(opponentNodeName, Integer.toString(SYNC), syncPayload);
    	}
    }
    
    public void sendGameSetOverSync(int opponentNumber) {
    	if(privateChannel != null){
	    	byte[][] msg = new byte[1][];
	    	msg[0] = new byte[1];
	    	msg[0][0] = (byte)opponentNumber;
	        privateChannel.sendData(opponentNodeName, Integer.toString(GAME_SET_OVER_SYNC), msg);
    	}
    }
    
    public void resetMultiplayerCharacterType(){
    	characterType = -1;
    	opponentCharacterType = -1;
    }
    
    public void showingMessageBox(boolean value){
    	showingMessageBox = value;
    }
    
    /**
     * Returns to matchmaking: rejoins the public channel if it was left, leaves the private one,
     * and forgets the opponent. Unity is told only when the other side ended the game.
     */
    public void stopMultiplayerGame(boolean localFinish){
    	if(publicChannel == null){
    		publicChannel = chordManager.joinChannel(PUBLIC_CHANNEL, channelListener);
    	}
    	
    	if(privateChannel != null){
    		chordManager.leaveChannel(privateChannel.getName());
    		privateChannel = null;
    	}
    	
    	opponentPlayerName = null;
		opponentNodeName = null;
		
		if(!localFinish){
			UnityPlayer.UnitySendMessage("Main", "OnOpponentLeft", "");
		}
    }
    
    public int startChord() {
    	chordManager = ChordManager.getInstance(this);

    	// Requires startChord to run before any channel method that uses chordManager.
    	chordManager.setTempDirectory(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Chord");
        chordManager.setHandleEventLooper(this.getMainLooper());
        
        chordManager.setNetworkListener(new ChordManager.INetworkListener() {
                @Override
                public void onConnected(int interfaceType) {
                }

                @Override
                public void onDisconnected(int interfaceType) {
                }
        });
        
        // preference: Wi-Fi Direct, then Wi-Fi, then the phone's own Wi-Fi hotspot
        int interfaceType=-1;
        List<Integer> interfaceTypes = chordManager.getAvailableInterfaceTypes();
        for (final Integer value : interfaceTypes) {
            switch (value) {
            case ChordManager.INTERFACE_TYPE_WIFI:
                if (interfaceType==-1 || interfaceType==ChordManager.INTERFACE_TYPE_WIFIAP)
                    interfaceType = value;
                break;
            case ChordManager.INTERFACE_TYPE_WIFIAP:
                if (interfaceType==-1)
                    interfaceType = value;
                break;
            case ChordManager.INTERFACE_TYPE_WIFIP2P:
                interfaceType = value;
                break;
            }
        }
        
        if(interfaceType == -1){
        	// Returns 4 without starting when no supported interface is available.
        	return 4;
        }
    	
        // Buffers are allocated once and reused across restarts; syncFloatBuffer writes straight
        // into the single payload array that is sent.
        if(syncToSend == null){
    		syncToSend = new float[SYNC_ITEM_NUM];
    		syncPayload = new byte[1][];
    		syncReceived = new float[SYNC_ITEM_NUM];

    		syncPayload[0] = new byte[SYNC_ITEM_NUM * Float.BYTES];
    		syncFloatBuffer = ByteBuffer.wrap(syncPayload[0]).asFloatBuffer();
        }

        // The returned status comes from start. Disconnection and errors tear everything down
        // through stopChord and notify Unity.
        int status = chordManager.start(interfaceType, new IChordManagerListener() {
                @Override
                public void onStarted(String name, int reason) {
                	// A start after a reconnection does not join the public channel.
                	if(reason != STARTED_BY_RECONNECTION){
                		if(publicChannel == null)
                			publicChannel = chordManager.joinChannel(PUBLIC_CHANNEL, channelListener);
                	}
                }

                @Override
                public void onNetworkDisconnected() {
                	stopChord(true);
                }

				@Override
				public void onError(int error) {
					stopChord(true);
				}
    	    });
    	
        return status;
    }
    
    /**
     * Clears the opponent, leaves both channels, then stops and drops the manager; a later
     * startChord fetches it again.
     */
    public void stopChord(boolean notifyUnity){
    	opponentPlayerName = null;
		opponentNodeName = null;
    	if(chordManager != null){
    		if(privateChannel != null){
        		chordManager.leaveChannel(privateChannel.getName());
        		privateChannel = null;
        	}
    		
    		if(publicChannel != null){
        		chordManager.leaveChannel(publicChannel.getName());
        		publicChannel = null;
        	}
    		chordManager.stop();
    		chordManager = null;
    	}
    	if(notifyUnity)
    		UnityPlayer.UnitySendMessage("Main", "OnNetworkError", "");
    }
    
    public boolean sendPlayerName(String node){
    	boolean result = false;
		if(publicChannel != null){
			byte[][] msg = new byte[1][];
			try {
				msg[0] = playerName.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			result = publicChannel.sendData(node, Integer.toString(PLAYER_NAME), msg);
		}
	    return result;
    }
	
	/**
	 * Clears the known names and asks every public-channel node to reply with PLAYER_NAME; the
	 * result is always false.
	 */
	public boolean refreshPlayerList(){
       	playerAndNodeList.clear();
    	
    	if(publicChannel != null){
    		publicChannel.sendDataToAll(Integer.toString(FIND_PLAYERS), null);
    	}
		return false;
    }
}
