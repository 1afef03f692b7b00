/*
 * Runs Wi-Fi Direct sessions as one shared instance. init registers a broadcast receiver and a
 * channel, then hands the manager and channel to service advertising on a host or to discovery
 * otherwise; framework callbacks for peers, group, connection info and this device then update the
 * peer list, pending list and connected-address list kept in fields. Incoming socket payloads are
 * tagged text such as "peer:…host:…port:…" or "command:…code:…order:…", parsed here and forwarded
 * to the Handler as Messages. Outgoing text, commands and files go through ConnectionManager to
 * the peer bound to a MAC address. init must run first, because the manager, channel, handler and
 * sender stay null until then.
 */
package com.lordedex.p2p;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.lordedex.screen.StoragePaths;
import com.lordedex.service.CallbackHandler;
import com.lordedex.utilities.FileUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

/*
 * this is a one stop shop for all things cross device related
 * 
 * we are using Peer when getOrAddPeer(), and WifiP2pDevice for all else
 */
public class P2pController implements
	WifiP2pManager.ChannelListener,
	WifiP2pManager.ConnectionInfoListener,
	WifiP2pManager.GroupInfoListener,
	WifiP2pManager.PeerListListener,
	P2pListener, CallbackHandler.Callback {
	
	/**
	 * Notifications sent to the Context given to init, which is cast to this interface without a
	 * check, so that context must implement it.
	 */
	public interface P2pCallback {
		public void onReceiveRequest();
		public void onCommandReceived(String command, String code, int order);
		public void onTransferFailed(String filename);
		public void onPeerListChanged(ArrayList<String> peers);
		public void onResultCode(int rc);
		public void onDeviceAddressChanged(String newAddress);
	}
	
	/**
	 * Header of a file transfer; toString yields "size:<n>name:<name>", the exact form
	 * readFileInfo parses back, e.g. size 2048 and name a.txt give "size:2048name:a.txt".
	 */
	private class FileInfo {
		long size;
		String name;
		public FileInfo(String filename) {
			// File.length() returns 0 for a missing path, so a bad filename produces a zero-size
			// header rather than an exception here.
			File f = new File(filename);
			size = f.length();
			name = f.getName();
		}
		public FileInfo(String name, long size) {
			this.name = name;
			this.size = size;
		}
		public long getSize() { return size; }
		public String getName() { return name; }
		public String toString() {
			return "size:" + Long.toString(size) + "name:" + name;
		}
	}
	
	// declare the instance of our singleton
	private static P2pController instance = new P2pController();
	/**
	 * Replaced in onChannelDisconnected and also held by P2pService or P2pDiscovery, which are
	 * given every new channel.
	 */
	private WifiP2pManager.Channel channel = null;
	private WifiP2pManager p2pManager = null;
	private boolean p2pEnabled = false;
	/**
	 * isHost chooses service advertising over discovery; isClient decides who connects in
	 * handlePeerDevice and how onConnectionInfoAvailable sets the owner fields.
	 */
	private boolean isHost, isClient;
	/**
	 * Stays null until onThisDeviceChanged runs; sendPeerInfo, readPeerList, createConfig and the
	 * owner branch of onConnectionInfoAvailable all dereference it.
	 */
	private WifiP2pDevice thisDevice = null;
	
	private ConnectionManager sender = null;
	private BroadcastReceiver receiver = null;
	private Context context;
	private Handler handler;
	/**
	 * Written only by onError; isConnected compares it with WIFI_P2P_STATE_ENABLED.
	 */
	private int groupState;
	/**
	 * handlePeerDevice ignores devices whose name lacks this prefix, and ensureDeviceName adds it
	 * to this device's own name.
	 */
	private String devicePrefix = "[Phone]";
	/**
	 * The device name captured on the first onThisDeviceChanged, with a doubled prefix collapsed;
	 * reapplyDeviceName restores it.
	 */
	private String deviceName = null;
	/**
	 * Name currently being applied; the failure listener in applyDeviceName compares against it so
	 * the retry without a space happens once.
	 */
	private String pendingDeviceName = null;
	
	private WifiP2pGroup group = null;
	private WifiP2pInfo connectionInfo = null;
	
	/**
	 * Shared connect configuration built by buildConnectConfig or createConfig; connectToPeer,
	 * connectWithConfig and the non-client path of handlePeerDevice read it and fail if neither
	 * has run yet.
	 */
	private WifiP2pConfig connectConfig;
	private boolean isGroupOwner;
	/**
	 * MAC address of the group owner, or this device's own when it owns the group; onEventData and
	 * onConnectionInfoAvailable add it to connectedAddresses.
	 */
	private String hostAddress;
	private boolean isSending = false;
	private boolean isReceiving = false;
	
	/**
	 * MAC addresses shown to the UI through onPeerListChanged; add does not check for duplicates
	 * and remove drops only the first match.
	 */
	private ArrayList<String> connectedAddresses = new ArrayList<String>();
	/**
	 * Known peers; a peer's host and port are the socket binding used by sendFileUri and
	 * sendCommandToPeer, and removeLostPeers sets host to "" to unbind.
	 */
	private ArrayList<Peer> peers = new ArrayList<Peer>();
	/**
	 * Addresses the user asked to connect to; onGroupInfoAvailable drops each one once it appears
	 * among the group's clients.
	 */
	ArrayList<String> pendingPeers = new ArrayList<String>();
	
	private SocketAddress remoteAddress;
	/**
	 * Framework action results are ignored; outcomes are observed through later broadcasts and
	 * callbacks instead.
	 */
	WifiP2pManager.ActionListener noOpListener = new WifiP2pManager.ActionListener() {
		
		@Override
		public void onSuccess() {
		}
		
		@Override
		public void onFailure(int reason) {
		}
	};
	
	WifiP2pManager.ActionListener connectListener = new WifiP2pManager.ActionListener() {
		
		@Override
		public void onSuccess() {
		}
		
		@Override
		public void onFailure(int reason) {
		}
	};
	
	WifiP2pManager.ActionListener cancelListener = new WifiP2pManager.ActionListener() {
		
		@Override
		public void onSuccess() {
		}
		
		@Override
		public void onFailure(int reason) {
		}
	};
	
	WifiP2pManager.ActionListener removeGroupListener = new WifiP2pManager.ActionListener() {
		
		@Override
		public void onSuccess() {
		}
		
		@Override
		public void onFailure(int reason) {
		}
	};
	
	/*
	 * status
	 */
	private long fileSize = 0;
	private long totalSendSize = 0;
	private String receivedFileName = "";
	private String sendFileName = "";
	private long receivedBytes = 0;
	private long sentBytes = 0;
	private int lastSentPercent = 0;
	private int lastRecvPercent = 0;
	
	/* 
	 * user confirmation on file transfer
	 */
	private boolean userConfirmed = false;
	/**
	 * confirmTransfer counts this down only when it is non-null, so a waiter must create it before
	 * the dialog answers.
	 */
	private CountDownLatch confirmLatch = null;
	
	private P2pController() {
	}
	
	/**
	 * Created eagerly, so every caller shares the same peer lists, progress counters and role
	 * flags.
	 */
	public static P2pController getInstance() {
		return instance;
	}
	
	
	/**
	 * Keeps the context, handler and role flags first, because the helpers and the receiver call
	 * back into this instance. The channel is created before the role helper gets it, and the
	 * receiver is registered last. The method always returns true.
	 */
	public boolean init(Context context, Handler handler, 
			boolean isClient, boolean isHost) {
		
		this.context = context;
		this.handler = handler;
		this.isClient = isClient;
		this.isHost = isHost;
		FileUtils.initStorage();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION); // p2p on/off state change
		filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION); // connection state change
		filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION); // discovery state has changed
		filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		
		p2pManager = (WifiP2pManager)this.context.getSystemService(Context.WIFI_P2P_SERVICE);
		// Passing the main looper makes the framework deliver listener callbacks on the UI thread,
		// which onReceiveRequest's dialog relies on.
		channel = initChannel(this.context, this.context.getMainLooper(),	this);
		if (this.isHost) {
			P2pService.getInstance().init(this, p2pManager, channel);
		} else {
			P2pDiscovery.getInstance().init(this, p2pManager, channel);
		}
		receiver = new P2pReceiver(this);
		this.context.registerReceiver(receiver, filter);
		
		sender = ConnectionManager.getInstance();
		
		return true;		
	}
	
	/**
	 * Order: stop receiving broadcasts, remove the group, stop advertising or discovery, close
	 * sockets, then restore the captured device name. A second call fails in unregisterReceiver
	 * because the receiver is already gone.
	 */
	public void shutdown() {
		context.unregisterReceiver(receiver);
		
		resetTransfer();
		if (isHost) {
			P2pService.getInstance().stopService();
		} else {
			P2pDiscovery.getInstance().stopDiscovery();
		}
		
		if (sender != null) {
			sender.stopAll();
		}
		reapplyDeviceName();
	}
	
	/**
	 * Reads exactly len bytes and parses "peer:<mac>host:<ip>port:<n>"; e.g.
	 * "peer:Xhost:Yport:8989" gives peer X, host Y, port 8989. Tags are located with indexOf and
	 * the asserts are active only when assertions are enabled. Only IOException is caught, so a
	 * non-numeric port throws NumberFormatException to the caller.
	 */
	@SuppressLint("Assert")
	public boolean readPeerInfo(InputStream in, int len) {
		
		try {
			// read all the bytes before processing
			byte[] txt = new byte[len];
			int bytesread = 0;
			int offset = 0;
			// A single read may return fewer bytes than asked, so the loop keeps reading until len
			// bytes arrive or the stream ends.
			while (offset < len) {
				bytesread = in.read(txt, offset, (len - offset));
				if (bytesread == -1) {
					break;
				} else {
					offset += bytesread;
				}
			}
			String s = new String(txt, 0, len);
			
			int peerIdx = s.indexOf("peer:");
			int hostIdx = s.indexOf("host:");
			int portIdx = s.indexOf("port:");
			if ((peerIdx != -1) && 
					(hostIdx != -1) &&
					(portIdx != -1)) {
				
				assert(peerIdx < hostIdx);
				assert(hostIdx < portIdx);
				
				// The +5 skips the five characters of "peer:" or "host:"; each value runs up to
				// the start of the next tag.
				String peer = s.substring(peerIdx + 5, hostIdx);
				String host = s.substring(hostIdx + 5, portIdx);
				int port = Integer.parseInt(s.substring(portIdx + 5, s.length()));
				
				Peer p = getOrAddPeer(peer, host, port);
				if (p != null) {
					notifyPeer(p);
				}
			}
			
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Same length-framed read as readPeerInfo, for "command:<c>code:<k>order:<n>". For example
	 * "command:Acode:Border:3" gives command A, code B, order 3, which are passed on as a Handler
	 * message with the keys command, code and order.
	 */
	@SuppressLint("Assert")
	public boolean readCommand(InputStream in, int len) {
		
		try {
			// read all the bytes before processing
			byte[] txt = new byte[len];
			int bytesread = 0;
			int offset = 0;
			while (offset < len) {
				bytesread = in.read(txt, offset, (len - offset));
				if (bytesread == -1) {
					break;
				} else {
					offset += bytesread;
				}
			}
			String s = new String(txt, 0, len);
			
			int commandIdx = s.indexOf("command:");
			int codeIdx = s.indexOf("code:");
			int orderIdx = s.indexOf("order:");
			if ((commandIdx != -1) && 
					(codeIdx != -1) &&
					(orderIdx != -1)) {
				
				assert(commandIdx < codeIdx);
				assert(codeIdx < orderIdx);
				
				// +8 and +6 are the lengths of "command:" and "order:"; "code:" is 5.
				String command = s.substring(commandIdx + 8, codeIdx);
				String code = s.substring(codeIdx + 5, orderIdx);
				int order = Integer.parseInt(s.substring(orderIdx + 6, s.length()));
				
				// pass the command onto the handler
				Message msg = new Message();
				msg.what = 110;
				Bundle adata = new Bundle();
				adata.putString("command", command);
				adata.putString("code", code);
				adata.putInt("order", order);
				msg.setData(adata);
				handler.sendMessage(msg);
			}
			
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Announces this device's MAC and the local address that AddressUtil picks for reaching host.
	 * The text goes to port 8988 but advertises 8989, which the receiver stores as this device's
	 * port for file sends.
	 */
	public void sendPeerInfo(String host) {
		String localHost = AddressUtil.getLocalAddress(host);
		String peerInfo = "peer:" + thisDevice.deviceAddress + "host:" + localHost + "port:" + 8989;
		sender.sendText(host, 8988, peerInfo);
	}
	
	/**
	 * Frame: one count byte, then per entry one length byte plus that many bytes in readPeerInfo's
	 * text form. in.read() gives 0–255, so entries are at most 255 bytes. Entries matching this
	 * device's MAC are skipped; the others are bound and reported together through sendPeerList.
	 */
	@SuppressLint("Assert")
	public boolean readPeerList(InputStream in, int readLen) {
		
		ArrayList<String> added = new ArrayList<String>();
		try {
			int peerCnt = in.read();
			for (int i = 0; i < peerCnt; i++) {
				int len = in.read();
				
				// read all the bytes before processing
				byte[] txt = new byte[len];
				int bytesread = 0;
				int offset = 0;
				while (offset < len) {
					bytesread = in.read(txt, offset, (len - offset));
					if (bytesread == -1) {
						break;
					} else {
						offset += bytesread;
					}
				}
				
				String s = new String(txt, 0, len);
				int peerIdx = s.indexOf("peer:");
				int hostIdx = s.indexOf("host:");
				int portIdx = s.indexOf("port:");
				if ((peerIdx != -1) && 
						(hostIdx != -1) &&
						(portIdx != -1)) {
					
					assert(peerIdx < hostIdx);
					assert(hostIdx < portIdx);
					
					String peer = s.substring(peerIdx + 5, hostIdx);
					String host = s.substring(hostIdx + 5, portIdx);
					int port = Integer.parseInt(s.substring(portIdx + 5, s.length()));
					
					// skip our own entry
					if (!thisDevice.deviceAddress.equalsIgnoreCase(peer)) {
						Peer p = getOrAddPeer(peer, host, port);
						added.add(p.getDevice().deviceAddress);
					} 
				}
			}
			
			sendPeerList(added);
			return true;
	
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Posts arg1 = count with keys macAddr0, macAddr1 and so on; two peers give arg1 2 and two
	 * keys. onEventData and onEventResult read the same key pattern.
	 */
	public void sendPeerList(ArrayList<String> peers) {
		
		Message msg = new Message();
		msg.what = 123;
		msg.arg1 = peers.size();
		
		Bundle aBundle = new Bundle();
		for (int i = 0; i < msg.arg1; i++) {
			aBundle.putString("macAddr" + Integer.toString(i), peers.get(i));
		}
		msg.setData(aBundle);
		handler.sendMessage(msg);
	}

	/**
	 * Looks the peer up by MAC without regard to case and always sends to port 8988, whatever port
	 * the peer advertised; returns false when no peer matches.
	 */
	public boolean sendCommandToPeer(String command, String macAddr, String code, int order) {
		for (Peer p : peers) {
			if (p.getDevice().deviceAddress.equalsIgnoreCase(macAddr)) {
				String host = p.getHost();
				
			    String txt = "command:" + command + "code:" + code + "order:" + Integer.toString(order);
				sender.sendMessage(host, 8988, txt);
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * readFully throws EOFException unless all len bytes arrive, and that is caught like other
	 * IOExceptions. The header is parsed as "size:<n>name:<name>", e.g. "size:2048name:a.txt", and
	 * reported to the Handler before being returned. Returns null on a missing tag or an
	 * IOException; a non-numeric size still throws NumberFormatException.
	 */
	@SuppressLint("Assert")
	public FileInfo readFileInfo(InputStream in, int len) {
		
		try {
			byte[] txt = new byte[len];
			new DataInputStream(in).readFully(txt, 0, len);
			
			String s = new String(txt, 0, len);
			int sizeIdx = s.indexOf("size:");
			int nameIdx = s.indexOf("name:");
			if ((sizeIdx != -1) && (nameIdx != -1)) {
				
				assert(sizeIdx < nameIdx);
				
				long size = Long.parseLong(s.substring(sizeIdx + 5, nameIdx));
				String name = s.substring(nameIdx + 5, s.length());
				FileInfo fileInfo = new FileInfo(name, size);
				
				// pass this onto UI to update it
				Message msg = new Message();
				msg.what = 109;
				Bundle adata= new Bundle();
				adata.putLong("recvFileSize", size);
				adata.putString("recvFileName", name);
				msg.setData(adata);
				handler.sendMessage(msg);
				
				return fileInfo;
			}
		} catch (IOException e) {
		}
		
		return null;
	}
	
	public void setFileSize(long s) {
		fileSize = s;
	}
	
	public void setReceivedFileName(String filename) {
		receivedFileName = filename;
	}
	
	public String getReceivedFileName() {
		return receivedFileName;
	}
	
	/**
	 * Clears the send counters before recording the new total and name, because resetSend zeroes
	 * totalSendSize and onMessage divides by it.
	 */
	public boolean sendFile(String filename, String macAddr) {
		isSending = true;
		resetSend();
		
		if (macAddr.equals(hostAddress)) {
			/* transfer to group owner */
		}
		
		FileInfo fileinfo = new FileInfo(filename);
		setTotalSendSize(fileinfo.getSize());
		
		setSendFileName(fileinfo.getName());
		Uri uri = Uri.fromFile(new File(filename));
		return sendFileUri(uri, fileinfo, macAddr);
	}
	
	/**
	 * The header sent is fileinfo.toString(), matching readFileInfo. The port is the peer's own:
	 * 8989 when bound from its peer info, 8988 when it is the group owner bound in
	 * onConnectionInfoAvailable. Returns false when no peer has that MAC.
	 */
	public boolean sendFileUri(Uri uri, FileInfo fileinfo, String macAddr) {
		
		boolean retVal = false;
		
		for (Peer p : peers) {
			if (p.getDevice().deviceAddress.equalsIgnoreCase(macAddr)) {
				String host = p.getHost();
				int port = p.getPort();
				sender.sendFile(host, port, uri, fileinfo.toString());
				retVal = true;
				break;
			}
		}
		
		return retVal;
	}
	
	/**
	 * Header and body come from the same stream, so the header must be consumed first. Result 0
	 * means saved and -1 means failed, with a null name when the header could not be read.
	 */
	public void receiveFileStream(InputStream in, int len) {
		
		FileInfo fileinfo = readFileInfo(in, len);
		if (fileinfo != null && saveFile(in, fileinfo)) {
			notifyRecvFile(fileinfo.getName(), 0);
		} else {
			/* failed to read the header or to save file */
			notifyRecvFile(fileinfo != null ? fileinfo.getName() : null, -1);
		}
	}
	
	public InputStream openFileStream(Uri uri) throws FileNotFoundException {
		return context.getContentResolver().openInputStream(uri);
	}
	
	/**
	 * new File(name).getName() keeps only the last path element, so a received name cannot place
	 * the file outside cachePath. FileOutputStream truncates an existing file of the same name.
	 * Returns false on any IOException, including the stream ending early.
	 */
	public boolean saveFile(InputStream in, FileInfo fileinfo) {
		
		boolean retVal = false;
		FileOutputStream fos = null;
		
		try {
			String filename = StoragePaths.cachePath + new File(fileinfo.getName()).getName();
			File file = new File(filename);		
			file.createNewFile();
			fos = new FileOutputStream(file);

			long totalLen = fileinfo.getSize();
			int bufSiz = 65536;
			
			// Whole 64 KiB chunks plus a remainder, e.g. size 150000 gives 2 chunks and 18928 left
			// over, so the loop reads 65536, 65536 and 18928 bytes. A size of 0 or an exact
			// multiple makes the last pass read nothing.
			int numChunks = (int)(totalLen / bufSiz);
			int lastChunkSize = (int) (totalLen - (long) numChunks * bufSiz);
			
			int bytesRead = 0, readOffset = 0;
			int groupShift = 0;
			byte[] buf = new byte[bufSiz];
			for (int i = 0; i <= numChunks; i++) {
				
				if (i == numChunks) {
					/* last chunk */
					bufSiz = lastChunkSize;
				}
				
				readOffset = 0;
				while (readOffset < bufSiz) {
					bytesRead = in.read(buf, readOffset, (bufSiz - readOffset));
					if (bytesRead == -1) {
						/* sender gone before the whole file arrived */
						throw new IOException("end of stream");
					} else {
						readOffset += bytesRead;
					}
				}
				
				/* write buffer to file */
				fos.write(buf, 0, readOffset);
				
				groupShift += bufSiz;
			}
			// The finally block closes again; closing a FileOutputStream a second time has no
			// effect.
			fos.close();
			retVal = true;
		} catch (IOException e) {
			e.printStackTrace();
			retVal = false;
		} finally {
			try {
				if (fos != null) fos.close();
			} catch (IOException e) {
			}
		}

		return retVal;
	}
	
	/**
	 * Only the first call captures a name: a doubled prefix is collapsed, e.g. "[Phone][Phone]Tab"
	 * or "[Phone] [Phone]Tab" becomes "[Phone]Tab", and ensureDeviceName then adds the prefix if
	 * it is missing. Every call stores the device and reports its address to the UI.
	 */
	@Override
	public void onThisDeviceChanged(WifiP2pDevice device) {
		
		/* keep the address for later retrieval */
		thisDevice = device;
		if (deviceName == null) {
			deviceName = thisDevice.deviceName;
			deviceName = deviceName.replace(devicePrefix + devicePrefix, devicePrefix);
			deviceName = deviceName.replace(devicePrefix + " " + devicePrefix, devicePrefix);
			ensureDeviceName();
		}
		
		/* notify activity that its address has changed */
		((P2pCallback) context).onDeviceAddressChanged(thisDevice.deviceAddress);
	}
	
	public boolean sendCommand(String command, String macAddress, String code, int order){
		return sendCommandToPeer(command, macAddress, code, order);
	}
	
	/**
	 * Needs p2pEnabled, set by onP2pStateChanged; otherwise a toast is shown and false returned.
	 * The role and config are stored before discovery or advertising starts, so peer callbacks
	 * that follow find connectConfig built.
	 */
	public boolean startConnection(boolean isGroupOwner, String hostAddress, String serviceArg) {
		boolean retVal = false;
		
		if (!p2pEnabled) {
			Toast.makeText(context, "Warning 001", Toast.LENGTH_SHORT).show();
		} else {
			this.isGroupOwner = isGroupOwner;
			this.hostAddress = hostAddress;
			buildConnectConfig();
			
			if (isHost) {
				P2pService.getInstance().startService(serviceArg);
			} else {
				P2pDiscovery.getInstance().startDiscovery();
			}
			retVal = true;
		}
		return retVal;
	}
	
	/**
	 * Removing the group ends the current Wi-Fi Direct connection, which in turn reaches
	 * onGroupChanged(false) when reported as lost.
	 */
	public void resetTransfer() {
		isSending = false;
		isReceiving = false;
		removeGroup();
	}
	
	public void removeGroup() {
		p2pManager.removeGroup(channel, removeGroupListener);
	}
	
	/**
	 * Drops all peers, pending addresses and cached group data, then reports the now empty
	 * connected list to the UI.
	 */
	public void clearPeers() {
		
		peers.clear();
		pendingPeers.clear();
		group = null;
		connectionInfo = null;
		connectedAddresses.clear();
		
		((P2pCallback) context).onPeerListChanged(connectedAddresses);
	}
	/*
	 * group and peer functionality 
	 */
	
	public boolean startGroupSession() {	
		
		// A host advertises with the argument "1". Otherwise discovery starts and this device's
		// name gets devicePrefix, the same prefix handlePeerDevice requires of peers.
		if (isHost) {
			
			P2pService.getInstance().startService("1");
			
		} else {
			
			/* start service discovery */
			P2pDiscovery.getInstance().startDiscovery();
			
			ensureDeviceName();
		}
		return true;
	}
	
	public void cancelConnect() {
		p2pManager.cancelConnect(channel, cancelListener);
	}
	
	/**
	 * Mirrors startGroupSession; a discovering device also gets back the name captured before the
	 * prefix was added.
	 */
	public void stopGroupSession() {
		if (isHost) {
			P2pService.getInstance().stopService();
		} else {
			P2pDiscovery.getInstance().stopDiscovery();
			
			reapplyDeviceName();
		}
	}
	

	/**
	 * Matches the address exactly and with case, unlike the other lookups here. A new peer gets a
	 * bare WifiP2pDevice with only the address set.
	 */
	private Peer getOrAddPeer(String peer, String host, int port) {
		
		for (Peer p: peers) {
			
			if (p.getDevice().deviceAddress.equals(peer)) {
				
				p.setHost(host);
				p.setPort(port);
				return p;
			}
		}
		
		WifiP2pDevice pd = new WifiP2pDevice();
		pd.deviceAddress = peer;
		
		Peer p = new Peer(pd);
		p.setHost(host);
		p.setPort(port);
		peers.add(p);
		return p;
	}
		
	/**
	 * Updates or adds the device, then decides whether to connect. Outside the client role it
	 * connects to a pending address once that device is AVAILABLE. In the client role it connects
	 * to the first AVAILABLE device while nothing is connected, using createConfig;
	 * connectWithConfig goes ahead only when that config has intent 15, i.e. when this device's
	 * address sorts higher.
	 */
	private void handlePeerDevice(WifiP2pDevice device) {
		
		/* filter out unqualified devices */
		if(!device.deviceName.startsWith(devicePrefix)){
			return;
		}
		
		boolean isKnownPeer = false;
		for (int i = 0; i < peers.size(); i++) {
			
			if (peers.get(i).getDevice().deviceAddress.equalsIgnoreCase(device.deviceAddress)) {
				
				isKnownPeer = true;

				/* avoid notifying no update */
				if (peers.get(i).getDevice().equals(device)) {
					return;
				}
				
				/* update the stored device */
				peers.get(i).setDevice(device);
			}
		}
		
		if (!isKnownPeer) { 
			peers.add(new Peer(device));
		}
		
		if(!isClient){
			for(String addr: pendingPeers){
				if(addr.equalsIgnoreCase(device.deviceAddress) && (device.status == WifiP2pDevice.AVAILABLE)){
					// This mutates the shared config, so connectConfig must already have been
					// built by startConnection.
					connectConfig.deviceAddress = addr;
					connectWithConfig(connectConfig);
					break;
				}
			}
			return;
		}
		
		//devices are not connected to anyone yet and we are in a client role
		if(!hasConnectedPeers() && (device.status == WifiP2pDevice.AVAILABLE)){
			/* connect to first available peer */
			createConfig(device.deviceAddress);
			connectWithConfig(connectConfig);
			
			((P2pCallback) context).onReceiveRequest();
		}
	}
	
	/**
	 * Case-insensitive, so the same MAC in a different case is not added twice.
	 */
	private void addPendingPeer(String addr){
		boolean foundPending = false;
		for(String sp: pendingPeers){
			if(sp.equalsIgnoreCase(addr)){
				foundPending = true;
			}
		}
		if(!foundPending){
			pendingPeers.add(addr);
		}	
	}
	
	/* 
	 * the client to use this method to pick a peer to communicate with
	 */
	public void connectToPeer(String macAddr) {
		
		// Requires connectConfig to exist. When the address is not yet a known peer, no connect
		// happens here; handlePeerDevice connects it later, outside the client role, once it is
		// found AVAILABLE.
		connectConfig.deviceAddress = macAddr;
		addPendingPeer(macAddr);

		for (Peer p : peers) {
			
			if (p.getDevice().deviceAddress.equalsIgnoreCase(connectConfig.deviceAddress)) {
				connectWithConfig(connectConfig);
				break;
			}
		}
	}
	
	
	/*
	 * build a push-button config without a target, group owner intent
	 * follows our role
	 */
	public void buildConnectConfig() {
		
		// Push-button WPS with no target; the intent is 15, the highest Wi-Fi Direct group-owner
		// intent, when this side should own the group, and 0, the lowest, otherwise.
		connectConfig = new WifiP2pConfig();
		connectConfig.wps.setup = WpsInfo.PBC;
		connectConfig.deviceAddress = null;
		
		if (isGroupOwner) {
			connectConfig.groupOwnerIntent = 15;
		} else {
			connectConfig.groupOwnerIntent = 0;
		}
	}
	
	/*
	 * only the side meant to become group owner initiates the connection
	 */
	public void connectWithConfig(WifiP2pConfig config) {
		
		// Tests the shared connectConfig rather than the argument; every caller here passes
		// connectConfig, so both are the same object.
		if(connectConfig.groupOwnerIntent == 15){
			p2pManager.connect(channel, config, connectListener);
		}
	}
	
	/* use underlying p2p to cancel a connection attempt */
	public void cancelConnectAttempt() {
		cancelConnect();
	}
	
	/*
	 * connection-related info 
	 */
	public boolean isConnected() {
		// True only when onError last stored WIFI_P2P_STATE_ENABLED.
		return (groupState == WifiP2pManager.WIFI_P2P_STATE_ENABLED);
	}
	
	public boolean hasConnectedPeers() {
		return (connectedAddresses.size() != 0);
	}
	
	public final String getGroupOwnerHost() {
		// Needs connectionInfo from onConnectionInfoAvailable; it returns the group owner's IP
		// address as text.
		return connectionInfo.groupOwnerAddress.getHostAddress();
	}
	
	public final boolean isGroupOwner() {
		return isGroupOwner;
	}
	
	/*
	 * notifiers to various components
	 */
	public void sendStatus(int status) {
		Message msg = new Message();
		msg.what = 100;
		msg.arg1 = status;
		handler.sendMessage(msg);
	}
	
	/**
	 * Same message shape as sendPeerList with a single entry under macAddr0.
	 */
	public void notifyPeer(Peer p) {
		Message msg = new Message();
		msg.what = 123;
		msg.arg1 = 1;
		Bundle adata= new Bundle();
		adata.putString("macAddr0", p.getDevice().deviceAddress);
		msg.setData(adata);
		handler.sendMessage(msg);
	}
	
	public void sendCancel(int result) {
		Message msg = new Message();
		msg.what = 106;
		msg.arg1 = result;
		handler.sendMessage(msg);
	}
	
	public void notifyRecvFile(String filename, int result) {
		Message msg = new Message();
		msg.what = 105;
		Bundle adata= new Bundle();
		adata.putString("recvFileName", filename);
		adata.putInt("result", result);
		msg.setData(adata);
		handler.sendMessage(msg);
	}
	
	public void sendConnectionStatus(int status) {
		Message msg = new Message();
		msg.what = 101;
		msg.arg1 = status;
		handler.sendMessage(msg);
	}
	
	public void sendTransferProgress(int sentPct, int recvPct) {
		Message msg = new Message();
		msg.what = 108;
		msg.arg1 = sentPct;
		msg.arg2 = recvPct;
		handler.sendMessage(msg);
	}
	
	public WifiP2pManager.Channel initChannel(Context context, Looper looper, WifiP2pManager.ChannelListener listener) {
		return p2pManager.initialize(context, looper, listener);
	}
	
	/**
	 * P2pListener implementation
	 */
	@Override
	public void onPeerFound(WifiP2pDevice dev) {
		handlePeerDevice(dev);
	}

	/**
	 * Shows the pending file's name, its size in whole KB (e.g. 1536000 bytes gives 1500KB) and
	 * the remote socket address. Both buttons go through confirmTransfer. The context must be able
	 * to host a dialog.
	 */
	public void onReceiveRequest() {
		
		/* pop dialog for user confirmation */
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);         
		builder.setTitle("Verify Receive File");
		builder.setMessage("NAME:" + getReceivedFileName() + "\n" +
							"SIZE:" + (fileSize/1024) + "KB" + "\n" +
							"FROM:" + getRemoteAddress());
		/* user confirmed acceptance */
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				confirmTransfer(true);
			}
		});
		
		/* user cancelled acceptance */
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	confirmTransfer(false);
            }
        });
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * len -1 clears the whole list; otherwise each listed address loses one occurrence. The UI is
	 * notified in both cases.
	 */
	@Override
	public void onEventResult(int len, Bundle aBundle) {
		
		if (len == -1) {

			// clear the array
			connectedAddresses.clear();
		} else {

			for (int i = 0; i < len; i++) {
				String peer = aBundle.getString("macAddr" + 
						Integer.toString(i));
				connectedAddresses.remove(peer);
			}
		}

		((P2pCallback) context).onPeerListChanged(connectedAddresses);
	}
	
	/**
	 * len 0 means the group owner itself connected, so hostAddress is added; otherwise each listed
	 * address is added.
	 */
	@Override
	public void onEventData(int len, Bundle aBundle) {
		
		if (len == 0) {
			connectedAddresses.add(hostAddress); 
		} else {

			for (int i = 0; i < len; i++) {
				String peer = aBundle.getString("macAddr" + 
						Integer.toString(i));

				connectedAddresses.add(peer);
			}
		}
		
		((P2pCallback) context).onPeerListChanged(connectedAddresses);
	}
	
	/**
	 * Reads the same keys that readCommand puts into its message and passes them to the UI.
	 */
	@Override
	public void onData(Bundle abundle) {

		String command = abundle.getString("command");
		String code = abundle.getString("code");
		int order = abundle.getInt("order");
		
		((P2pCallback) context).onCommandReceived(command, code, order);
	}

	/**
	 * arg1 and arg2 are byte increments sent and received. Percentages use long arithmetic, e.g.
	 * 32768 of 131072 gives 25. The last values advance only after a jump of more than 10 points,
	 * so 0 to 11 counts but 0 to 10 does not.
	 */
	@Override
	public void onMessage(Message msg) {
		int recvPct = 0;
		sentBytes += msg.arg1;
		receivedBytes += msg.arg2;
		
		int sentPct;
		if (totalSendSize != 0) {
			sentPct = (int) (sentBytes * 100 / totalSendSize);
		} else {
			sentPct = 0;
		}
		if (fileSize != 0) {
			recvPct = (int) (receivedBytes * 100 / fileSize);
		}
		
		/* only record progress in steps of more than 10 percent */
		if (sentPct - lastSentPercent > 10 || recvPct - lastRecvPercent > 10) {
			String progress = "sent:" + sentPct + "%, recv:" + recvPct + "%";
			lastSentPercent = sentPct;
			lastRecvPercent = recvPct;
		}
	}

	/**
	 * The peer list is requested again; the answer arrives in onPeersAvailable.
	 */
	@Override
	public void onDisconnected() {
		p2pManager.requestPeers(channel, this);
	}
	
	@Override
	public void onFileReceived(String filename, int result) {
		
		isReceiving = false;
		if(result == -1){
			((P2pCallback) context).onTransferFailed(filename);
		}
	}
	
	/**
	 * resetReceive blanks the name and size, so it has to run before the new values are stored.
	 */
	@Override
	public void onFileSizeReceived(String filename, Long size) {
		
		isReceiving = true;
		resetReceive();
		setReceivedFileName(filename);
		setFileSize(size);
	}
	
	@Override
	public void onP2pStateChanged(boolean enabled) {
		p2pEnabled = enabled;
	}

	@Override
	public void onError(int code) {
		groupState = code;
	}

	/**
	 * Status 106 always clears isSending; an arg of -1 reports the status code to the UI as a
	 * failure.
	 */
	@Override
	public void onStatus(int what, int arg) {
		switch (what) {
		case 106:
			//Lets force it for now
			isSending = false;
		}
		
		if(arg==-1){//Failure
 			((P2pCallback) context).onResultCode(what);
 		}
	}
	
	
	/*
	 * handle p2p here
	 */
	@Override
	public void onGroupChanged(boolean groupFormed) {
		
		// A formed group triggers asynchronous group info and connection info requests, answered
		// in onGroupInfoAvailable and onConnectionInfoAvailable. Servers on 8988 and 8989 start
		// only while nothing is connected, so repeat events do not start them again. A lost group
		// closes the connections and clears all peer state.
		if (groupFormed) {
			/* set up p2p stage */
			p2pManager.requestGroupInfo(channel, this);
			p2pManager.requestConnectionInfo(channel, this);
			
			if (!hasConnectedPeers()) {
				/* p2p connection established */
				sender.startServers(8988, 8989);
			}
		} else {
			if (sender != null) {
				sender.stopAll();	
			}
			
			clearPeers();
		}
		
	}
	
	public void setRemoteAddress(SocketAddress remoteAddr) {
		remoteAddress = remoteAddr;
	}
	
	public SocketAddress getRemoteAddress() {
		return remoteAddress;
	}
	
	public void reapplyDeviceName() {
		
		if (deviceName != null) {
			applyDeviceName(deviceName);	
		}
	}
	
	/**
	 * For example, deviceName "Tab" becomes "[Phone] Tab"; a name that already starts with the
	 * prefix is left as it is.
	 */
	public void ensureDeviceName() {
		
		/* this device is named when its info arrives, see onThisDeviceChanged */
		if (deviceName != null && !deviceName.startsWith(devicePrefix)) {
			pendingDeviceName = devicePrefix + " " + deviceName;
			applyDeviceName(pendingDeviceName);
		}
	}
	
	/*
	 * allowing UI to adjust device name, setDeviceName is hidden so it is
	 * invoked via reflection
	 */
	public void applyDeviceName(String newname) {
		
		// setDeviceName is looked up by its exact parameter types; any failure to find or invoke
		// it is printed and ignored. On a framework failure the spaced form is retried once
		// without the space, e.g. "[Phone] Tab" then "[Phone]Tab". The retried name no longer
		// equals the spaced form, so retrying stops there.
		try {
			Method m = p2pManager.getClass().getMethod( 
					"setDeviceName", 
					new Class[] { WifiP2pManager.Channel.class, 
					String.class, 
					WifiP2pManager.ActionListener.class } ); 

			m.invoke(p2pManager, channel, newname, new WifiP2pManager.ActionListener() { 
				@Override 
				public void onSuccess() { 
					
				} 

				@Override 
				public void onFailure(int reason) {
					
					/* retry once without the separating space */
					
					if ((devicePrefix + " " + deviceName).equals(pendingDeviceName)) {

						pendingDeviceName = devicePrefix + deviceName;
						applyDeviceName(pendingDeviceName);
					}
				} 
			});
		} catch (Exception e) { 
			e.printStackTrace();
		} 
	}

	/**
	 * First drops pending addresses that now appear as clients, and restarts the session when not
	 * connected and some remain pending. When fewer clients are listed than last time, the missing
	 * ones are unbound. The new info is stored last, so the next call compares against it.
	 */
	@Override
	public void onGroupInfoAvailable(WifiP2pGroup info) {
		if(info != null){
			
			Collection<WifiP2pDevice> clients = info.getClientList();
			
			/* previously pending clients are connected now */
			for(WifiP2pDevice dev: clients){
				for(String addr: pendingPeers){
					if(addr.equalsIgnoreCase(dev.deviceAddress)){
						// The break right after remove leaves the iteration before
						// ConcurrentModificationException could be thrown.
						pendingPeers.remove(addr);
						break;
					}
				}
			}	
			
			if(!isConnected() && (pendingPeers.size() > 0)){
				startGroupSession(); //Recycle
			}
			
			if(group!=null){
				Collection<WifiP2pDevice> previousDevices = group.getClientList();
				
				if(clients.size() < previousDevices.size()){

					//collect the clients that have left the group
					ArrayList<WifiP2pDevice> devsToRemove = new ArrayList<WifiP2pDevice>();
					for(WifiP2pDevice dev: previousDevices){
						boolean foundMatch = false;
						for(WifiP2pDevice newdev: clients){
							if(dev.deviceAddress.equals(newdev.deviceAddress)){
								foundMatch = true;
								break;
							}
						}
						if(!foundMatch){
							devsToRemove.add(dev);
						}
					}
					
					if(devsToRemove.size() != 0){
						removeLostPeers(devsToRemove);
					}
				}
			}
						
			group = info;
		}
	}
	
	/**
	 * Only peers with a host binding count as lost; they keep their entry but lose host and port.
	 * The UI is notified only when at least one address was removed.
	 */
	private void removeLostPeers(ArrayList<WifiP2pDevice> lostPeers){
		
		ArrayList<String> lostAddrs = new ArrayList<String>();
		
		for(WifiP2pDevice dev: lostPeers){

			for(Peer p: peers){
				if(dev.deviceAddress.equals(p.getDevice().deviceAddress)){
					
					//only peers with a host binding are removed
					if(!p.getHost().isEmpty()){
						
						/* remove bindings */
						p.setHost("");
						p.setPort(0);
						lostAddrs.add(dev.deviceAddress);
					}
				}
			}
		}
		
		if(lostAddrs.size() != 0){
			for(int x=0; x< lostAddrs.size(); x++){
				connectedAddresses.remove(lostAddrs.get(x));
			}
						
			((P2pCallback) context).onPeerListChanged(connectedAddresses);
		}
	}
	

	/**
	 * Every reported device goes through handlePeerDevice, the same path single discoveries take
	 * through onPeerFound.
	 */
	@Override
	public void onPeersAvailable(WifiP2pDeviceList p2pDevices) {
		
		final Collection<WifiP2pDevice> list = p2pDevices.getDeviceList();
		if (list.size() != 0) {
			for (WifiP2pDevice dev: list) {
				handlePeerDevice(dev);
			}
		}
	}
	
	/**
	 * Addresses are compared as strings, lexicographically and with case. With a remote "a…" and
	 * this device "b…" the remote sorts lower, so this side takes intent 15 and will be the one to
	 * connect.
	 */
	public void createConfig(String deviceAddress){
		
		connectConfig = new WifiP2pConfig();
		connectConfig.wps.setup = WpsInfo.PBC;
		
		/* 
		 * the device with the greater device address is given 
		 * group ownership, the other becomes group client 
		 */
		if (deviceAddress.compareTo(thisDevice.deviceAddress) < 0) {
			connectConfig.groupOwnerIntent = 15;
		}
		else {
			connectConfig.groupOwnerIntent = 0;
		}
		
		connectConfig.deviceAddress = deviceAddress;
	}

	/**
	 * When this side is a client, the owner's MAC comes from the last group info and may be stale
	 * if that has not arrived yet. After 100 ms this device's peer info is sent to the owner's IP.
	 * The owner is bound to that IP on port 8988 and its MAC added to the connected list. When
	 * this side owns the group, a client-role device records itself as host.
	 */
	@Override
	public void onConnectionInfoAvailable(WifiP2pInfo info) {
		this.connectionInfo = info;
		
		if (info.groupFormed && !info.isGroupOwner) {

			if(!isClient && isGroupOwner){
				//Standby incase
			}
			if (isClient) {
				isGroupOwner = false;
				
				if (group != null)
					hostAddress = group.getOwner().deviceAddress;
			}

			// This local holds the owner's IP and hides the hostAddress field, which holds a MAC;
			// in the rest of this branch "this.hostAddress" is the MAC.
			final String hostAddress = this.getGroupOwnerHost();
			// Runs on the Handler from init; sendPeerInfo needs thisDevice to be set by then.
			this.handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					sendPeerInfo(hostAddress);	
				}
			}, 100);
			
			Peer p = null;
			boolean isNewPeer = true;
			for (Peer peer : peers) {
				if (peer.getDevice().deviceAddress.equals(this.hostAddress)) {
					/* either update or init the host for connection */
					p = peer;
					isNewPeer = false;
					break;
				}
			}

			/* group owner not known yet, add it to peers here */
			if (isNewPeer && group!=null) {
				Peer peer = new Peer(group.getOwner());
				peers.add(peer);
				p = peer;
			}

			/* no binding while the owner is unknown (no group info yet) */
			if (p != null) {
				p.setHost(hostAddress);
				p.setPort(8988);
			}
			
			/* update connected list */
			connectedAddresses.add(this.hostAddress);
			((P2pCallback) context).onPeerListChanged(connectedAddresses);
 
		} else if (info.groupFormed && info.isGroupOwner) {

			if(!isClient && !isGroupOwner){
				//Standby incase
			}
			if(isClient){
				isGroupOwner = true;
				hostAddress = thisDevice.deviceAddress;
			}
		}
	}

	public void setSendFileName(String filename) {
		sendFileName = filename;
	}

	/**
	 * The answer is stored before the latch is released, so a waiter woken by countDown reads the
	 * final choice.
	 */
	public void confirmTransfer(boolean b) {
		userConfirmed = b;
		assert(confirmLatch != null);
		if (confirmLatch != null) {
			confirmLatch.countDown();
		}
	}

	public void resetReceiveProgress() {
		receivedBytes = 0;
		lastRecvPercent = 0;
	}
	
	public void resetSendProgress() {
		sentBytes = 0;
		lastSentPercent = 0;
	}
	
	/**
	 * Clears progress, name and size together so onMessage computes no percentage from an old
	 * fileSize.
	 */
	public void resetReceive() {
		resetReceiveProgress();
		receivedFileName = "";
		fileSize = 0;
	}
	
	public void resetSend() {
		resetSendProgress();
		sendFileName = "";
		totalSendSize = 0;
	}

	public void setTotalSendSize(long size) {
		this.totalSendSize = size;
	}
	
	/**
	 * The channel is rebuilt only while Wi-Fi Direct is enabled, and the new one is pushed to the
	 * role helper so both keep using the same channel.
	 */
	@Override
	public void onChannelDisconnected() {
		
		/* channel lost, re-initialize it */
		if (p2pEnabled) {
			Toast.makeText(context, "Warning 002", 
					Toast.LENGTH_SHORT).show();
			
			channel = initChannel(context,context.getMainLooper(), this);
			
			if (isHost) {
				P2pService.getInstance().setChannel(channel);
			} else {
				P2pDiscovery.getInstance().setChannel(channel);
			}
		}
	}
}
