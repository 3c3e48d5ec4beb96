/*
 * Manages connection points keyed by short ids and moves packets between callers and those points
 * through two worker tasks. setSink must run first: it stores the sink and registers SendHandler
 * and PackageHandler on a DrawQueue. sendPacket queues outgoing messages (code 3000 is sent at
 * once), and receivePacket queues incoming ones. sendData frames each message with a two-byte
 * length and splits payloads over 65531 bytes into numbered fragments, which PackageHandler joins
 * again before passing them to the sink. Each of the five ReentrantLocks guards one shared
 * structure: send queue, receive queue, fragment list, connection map or session list.
 */
package com.wh2007.network.tcp;

import android.text.TextUtils;

import com.bumptech.glide.q.g;
import com.wh2007.base.draw.DrawQueue;
import com.wh2007.conf.room.SessionController;
import com.wh2007.network.packet.DataPacket;
import com.wh2007.network.packet.MessagePacket;
import com.wh2007.network.packet.PacketHeader;
import com.wh2007.network.contract.NetworkContractA;
import com.wh2007.network.contract.NetworkContractB;
import com.wh2007.network.contract.NetworkContractC;
import com.wh2007.network.contract.NetworkContractD;
import com.wh2007.open.handler.ProtocolBuffer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Socket 相关管理类 <br>
 * 负责socket点的创建、维护和删除
 * 
 * */

@SuppressWarnings("unused")
public class NetNioTcpMgr implements NetworkContractB, NetworkContractC {

	/**
	 * Reserved id (short -1) that is never handed out: allocatePoint returns null while its result
	 * still equals it, and disconnect ignores it.
	 */
	private static final short KERNEL_INVALID_NAVI = (short) 0xFFFF;

	/**
	 * Set by setSink and cleared by stop; postTask and removeTask do nothing useful while it is
	 * null.
	 */
	private DrawQueue threadPool;

	private SendHandler sendTask;
	/**
	 * receive task's thread reference
	 * */
	private PackageHandler recvTask;
	/**
	 * receive task's thread name
	 * */
	private String recvThreadName;

	/**
	 * Name returned by DrawQueue.addTask for sendTask, kept so stop can remove that exact task.
	 */
	private String sendThreadName;

	/** next point id */
	private long nextId = kSessionIDMin;
	/** point min id */
	private static final long kSessionIDMin = 0;

	/**
	 * Partly reassembled fragment sets, matched by id; guarded by packetLock.
	 */
	private LinkedList<DataPacket> pendingPackets = new LinkedList<DataPacket>();
	/** send msg queue */
	private LinkedList<MessagePacket> sendQueue = new LinkedList<MessagePacket>();
	/** receive msg queue */
	private LinkedList<MessagePacket> recvQueue = new LinkedList<MessagePacket>();

	/**
	 * Live points by id; guarded by connectionLock, and every lookup also goes through that lock.
	 */
	private Map<Short, NetNioPoint> connections = new HashMap<Short, NetNioPoint>();

	/**
	 * Entries are matched on their code field; the callbacks below update flag, length, timestamp,
	 * version and checksum under sessionLock.
	 */
	private ArrayList<PacketHeader> sessions;
	/**
	 * callback ref
	 * */
	private NetworkContractD sink = null;
	/**
	 * send data thread named locker
	 * */
	private ReentrantLock sendLock = new ReentrantLock();
	/**
	 * receive data thread named locker
	 * */
	private ReentrantLock recvLock = new ReentrantLock();

	/**
	 * Guards pendingPackets during fragment reassembly.
	 */
	private ReentrantLock packetLock = new ReentrantLock();

	/**
	 * Guards connections; held only briefly, so sendData can look up and then close a point in
	 * separate steps.
	 */
	private ReentrantLock connectionLock = new ReentrantLock();

	/**
	 * Guards sessions; held while sendData runs inside the session loops.
	 */
	private ReentrantLock sessionLock = new ReentrantLock();

	public NetNioTcpMgr() {
		sessions = new ArrayList<PacketHeader>();
	}

	@Override
	public synchronized NetworkContractA createPoint() {
		// Synchronized so two callers cannot both read the same nextId and claim one id.
		return allocatePoint();
	}

	public void stop() {
		try {
			// Ids are copied out first because closePoint removes entries from the map, which
			// would break an iterator still walking it.
			ArrayList<Short> closeDatas = new ArrayList<Short>();
			connectionLock.lock();
			try {
				Iterator<Entry<Short, NetNioPoint>> iter = connections
						.entrySet().iterator();
				while (iter.hasNext()) {
					Entry<Short, NetNioPoint> entry = (Entry<Short, NetNioPoint>) iter
							.next();
					closeDatas.add((Short) entry.getKey());
				}
			} finally {
				connectionLock.unlock();
			}

			for (Short code : closeDatas) {
				// force is false, so a point whose getRefCount stays nonzero remains in the map.
				closePoint(code, false);
			}
			
			if (null != threadPool) {
				if (!TextUtils.isEmpty(sendThreadName)) {
					threadPool.removeTask(sendThreadName, sendTask);
				}
				if (!TextUtils.isEmpty(recvThreadName)) {
					threadPool.removeTask(recvThreadName, recvTask);
				}
				threadPool.clearTasks();
				threadPool = null;
			}
			pendingPackets.clear();
		} catch (Exception e) {
			g.b("NetNioTcpMgr", "Stop Exception.");
		}
	}

	@Override
	public void setSink(NetworkContractD sink) {
		// Set before the worker tasks start so later socket use prefers IPv4 addresses.
		System.setProperty("java.net.preferIPv6Addresses", "false");
		if (null == sink)
			throw new NullPointerException("INetNioTcpSink can't be null !");
		else
			this.sink = (NetworkContractD) sink;
		try {
			threadPool = new DrawQueue();
			sendTask = new SendHandler();
			recvTask = new PackageHandler();
			// Both tasks get the PRI_DOUBLE_ priority, the same one postTask uses for levels 0 and
			// 3.
			sendThreadName = threadPool.addTask(sendTask, "PRI_DOUBLE_");
			recvThreadName = threadPool.addTask(recvTask, "PRI_DOUBLE_");
		} catch (Exception e) {
			g.b("NetNioTcpMgr", "Create Thread Exception.");
		}
	}
	
	@Override
	public void clearQueues() {
		sendLock.lock();
		try {
			if (null != sendQueue) {
				sendQueue.clear();
			}
		} finally {
			sendLock.unlock();
		}

		recvLock.lock();
		try {
			if (null != recvQueue) {
				recvQueue.clear();
			}
		} finally {
			recvLock.unlock();
		}
	}

	@Override
	public int sendPacket(short who, short code, byte[] data, int len,
			boolean needcompress) {
		// Code 3000 skips the queue and is framed and sent on the caller's thread; every other
		// code waits for SendHandler.
		if (3000 == code) {
			sendData(who, code, data, len);
		} else {

			MessagePacket packet = new MessagePacket();
			packet.compressed = needcompress;
			// Field mapping: kind holds the command code and code holds the point id, which is the
			// order SendHandler passes them to sendData.
			packet.kind = code;
			packet.payload = data;
			packet.code = who;
			packet.size = len;

			sendLock.lock();
			try {
				sendQueue.add(packet);
			} finally {
				sendLock.unlock();
			}
		}
		// Always returns 0, even when sendData later finds no point for the id.
		return 0;
	}

	@Override
	public int receivePacket(int handleResult, byte[] data, int dataLen,
			short protocolIndex, short errorCode, int len) {
		MessagePacket packet = new MessagePacket();
		// The first 4 bytes of data are skipped and the payload is len - 2 bytes; for len 12,
		// data[4..13] becomes a 10-byte payload.
		packet.payload = new byte[len - 2];
		packet.code = protocolIndex;
		packet.kind = errorCode;
		packet.size = len - 2;
		System.arraycopy(data, 4, packet.payload, 0, packet.size);

		recvLock.lock();
		try {
			recvQueue.add(packet);
		} finally {
			recvLock.unlock();
		}
		return 0;
	}

	@Override
	public int handleStatus(int index, short code) {
		int result = 0;
		short errCode = 0;
		// Stays 0xFF when no point exists, which falls into the last branch and yields -5536.
		char status = 0xFF;

		NetworkContractA point = getPoint(code);
		if (null != point) {
			NetNioPoint nwpt = (NetNioPoint) point;
			try {
				status = nwpt.getState();
				errCode = nwpt.getErrorCode();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The point is closed after its state and error code are read, so the branches below
			// work on copied values.
			closePoint(code, false);
		}

		if (0xFD == status) {
			sessionLock.lock();
			try {
				for (int i = 0; i < sessions.size(); i++) {
					PacketHeader session = sessions.get(i);
					// Only sessions with this code whose length field is 4 (the value onConnected
					// sets) get their version bumped and a 1024-byte zeroed cmd 5 packet sent.
					if (session.code == code && 0x00000004 == session.length) {
						session.version++;
						sendData(code, (short) 0x0005, new byte[1024], 1024);
					}
				}
			} finally {
				sessionLock.unlock();
			}
		} else if (0x05 == status || 0x03 == status || 0x04 == status) {
			// Statuses 0x05, 0x03 and 0x04 reach the sink only when the point reported error code
			// 0.
			if(errCode == 0) {
				((SessionController)sink).notifyStatus(code, status, errCode);
			}else {
				result = -5536;
			}
		} else {
			result = -5536;
		}

		return result;
	}

	@Override
	public int connect(int index, InetSocketAddress socketAddress, short code) {

		NetworkContractA point = getPoint(code);
		if (null != point) {
			NetNioPoint nwpt = (NetNioPoint) point;
			try {
				nwpt.getState();
			} catch (Exception e) {
				e.printStackTrace();
			}
			closePoint(code, false);
		}

		int result = 0;

		// A nonzero index reports a result for an existing attempt; index 0 starts a new
		// connection through the sink.
		if (0 != index) {
			try {
				if (null != point) {
					NetNioPoint nwpt = (NetNioPoint) point;
					// The point reference was taken before the close above, so its state can still
					// be read here.
					if (0xFD == nwpt.getState()) {
						markDisconnected(code);
						closePoint(code, false);
						return result;
					}
				}

				try {
					if (null == sink) {
						// With no sink this path returns -5536, while the index 0 path returns 0.
						result = -5536;
					} else {
						SessionController session = (SessionController) sink;
						result = session.dispatchResult(code, index);
					}
				} catch (Exception e) {
					e.printStackTrace();
					result = -4516;
				}
				closePoint(code, false);
			} catch (Exception e) {
				e.printStackTrace();
				result = -4516;
			}
		} else {
			try {
				if (null == sink)
					return result;
				
				SessionController session = (SessionController) sink;
				result = session.connect(code, socketAddress);
			} catch (Exception e) {
				e.printStackTrace();
				result = -4516;
			}
		}

		return result;
	}

	public int disconnect(int handleResult, short code) {

		int result = -5536;

		// For the reserved id nothing is done and -5536 is returned.
		if (KERNEL_INVALID_NAVI != code) {
			if (null != sink)
				result = ((SessionController) sink).completeRequest(code, handleResult);

			char status = 0xFF;
			NetworkContractA point = getPoint(code);
			if (null != point) {
				NetNioPoint nwpt = (NetNioPoint) point;
				try {
					status = nwpt.getState();
				} catch (Exception e) {
					e.printStackTrace();
				}
				closePoint(code, false);
			}
			if (0xFD == status) {
				sessionLock.lock();
				try {
					for (int i = 0; i < sessions.size(); i++) {
						PacketHeader session = sessions.get(i);
						if (session.code == code) {
							session.flag = false;
							session.length = 0x00000005;
						}
					}
				} finally {
					sessionLock.unlock();
				}
				result = 0;
			}

			// Called a second time even if the close above already removed the point; closePoint
			// returns early for ids no longer in the map.
			closePoint(code, false);
		}

		return result;
	}

	@Override
	public void removeTask(String name, Runnable command) {
		if (null == threadPool)
			return;

		threadPool.removeTask(name, command);
	}

	@Override
	public int onConnected(short who, InetSocketAddress socketAddr) {
		
		sessionLock.lock();
		try {
			// Every session with this code is marked live: flag true, length 4, a fresh timestamp,
			// version incremented, and a 1024-byte zeroed cmd 5 packet sent.
			for (int i = 0; i < sessions.size(); i++) {
				PacketHeader session = (PacketHeader) sessions.get(i);
				if (session.code == who) {
					session.flag = true;
					session.length = 0x00000004;
					session.timestamp = System.currentTimeMillis();
					session.version++;
					sendData(who, (short) 0x0005, new byte[1024], 1024);
				}
			}
		} finally {
			sessionLock.unlock();
		}

		return 0;
	}

	@Override
	public int markDisconnected(short who) {
		
		// Resets matching sessions to flag false and length 5, the same change disconnect makes
		// for state 0xFD.
		sessionLock.lock();
		try {
			for (int i = 0; i < sessions.size(); i++) {
				PacketHeader session = (PacketHeader) sessions.get(i);
				if (session.code == who) {
					session.flag = false;
					session.length = 0x00000005;
				}
			}
		} finally {
			sessionLock.unlock();
		}

		return 0;
	}

	@Override
	public int notifyCode(int index, short you) {
		((SessionController)sink).notifyCode(index, you);
		return 0;
	}

	@Override
	public int onAck(short who, short code, byte[] data, int len) {
		
		// Only code 6 is counted: checksum goes up once per matching session whose length is 4.
		if (6 == code) {
			sessionLock.lock();
			try {
				for (int i = 0; i < sessions.size(); i++) {
					PacketHeader session = (PacketHeader) sessions.get(i);
					if (session.code == who && 0x000000004 == session.length) {
						session.checksum++;
					}
				}
			} finally {
				sessionLock.unlock();
			}
		}

		return 0;
	}

	@Override
	public String postTask(Runnable r, char level) {

		if (threadPool == null) {
			g.b("NetNioTcpMgr", "onOpen failed !");
			return null;
		}

		String priority = null;
		// Level 0 or 3 maps to PRI_DOUBLE_, 1 to PRI_SINGLE_, and any other value to PRI_NORMAL_.
		switch (level) {
		case 0:
			priority = "PRI_DOUBLE_";
			break;
		case 1:
			priority = "PRI_SINGLE_";
			break;
		case 3:
			priority = "PRI_DOUBLE_";
			break;
		default:
			priority = "PRI_NORMAL_";
			break;
		}
		return threadPool.addTask(r, priority);
	}

	private NetNioPoint allocatePoint() {

		short code = KERNEL_INVALID_NAVI;
		boolean flag = true;

		connectionLock.lock();
		try {
			if (connections.size() == -3) {
				flag = false;
			}
		} finally {
			connectionLock.unlock();
		}

		if (flag) {
			do {
				// Ids 0 and 0xFFFF are skipped by restarting at 1; ids already in use are stepped
				// over one at a time.
				if (kSessionIDMin == (short) nextId || KERNEL_INVALID_NAVI == (short) nextId) {
					nextId = kSessionIDMin + 1;
				}

				boolean exists = false;

				connectionLock.lock();
				try {
					exists = connections.containsKey((short) nextId);
				} finally {
					connectionLock.unlock();
				}

				if (exists) {
					nextId++;
				} else {
					// Claims the free id and advances nextId; for example nextId 1 with id 1 free
					// gives code 1 and leaves nextId at 2.
					code = (short) (nextId++);
					break;
				}

			} while (KERNEL_INVALID_NAVI != (short) nextId);
		}

		if (KERNEL_INVALID_NAVI == code)
			return null;

		try {
			// Clears any stale entry under this id before the new point is stored.
			closePoint(code, false);

			NetNioPoint avivo = new NetNioPoint(this);
			avivo.touch();

			avivo.setId(code);

			connectionLock.lock();
			try {
				connections.put(code, avivo);
			} catch (Exception e) {
				return null;
			} finally {
				connectionLock.unlock();
			}

			return avivo;

		} catch (Exception e) {
			g.b("Exception", "New NetNioPoint Exception");
		}
		return null;
	}

	public void closePoint(short id, boolean force) {
		NetworkContractA point = null;

		connectionLock.lock();
		try {
			if (!connections.containsKey(id))
				return;

			point = connections.get(id);
			if (null == point) {
				connections.remove(id);
				return;
			}

			NetNioPoint avivo = (NetNioPoint) point;

			// retain is called before the count check, and the point is released and removed only
			// when getRefCount is 0 or force is set.
			avivo.retain();

			if (avivo.getRefCount() != 0 && !force)
				return;

			avivo.release();
			connections.remove(id);
		} finally {
			connectionLock.unlock();
		}
	}

	public NetworkContractA getPoint(short id) {
		NetworkContractA point = null;

		connectionLock.lock();
		try {
			if (!connections.containsKey(id))
				return null;
			point = connections.get(id);

			if (null == point) {
				connections.remove(id);
				return null;
			}

			NetNioPoint avivo = (NetNioPoint) point;

			// Each lookup calls touch on the point, the same call allocatePoint makes on a new
			// point.
			avivo.touch();

		} finally {
			connectionLock.unlock();
		}

		return point;
	}

	private int sendData(short code, short cmd, byte[] data, int size) {

		boolean exists = false;

		connectionLock.lock();
		try {
			exists = connections.containsKey(code);
		} finally {
			connectionLock.unlock();
		}

		if (!exists) {
			return -5536;
		}

		// Single frame: a length short, a two-byte cmd field, then the data, with the length
		// counting everything after itself; size 10 gives a 14-byte buffer and a length field of
		// 12.
		if (size <= 65531) {
			byte[] sendData = new byte[4 + size];
			ProtocolBuffer writer = new ProtocolBuffer(sendData, sendData.length, false);

			writer.writeShort((short) 0);
			writer.writeBytes(g.b(cmd), 2);
			if (size > 0)
				writer.writeBytes(data, size);

			ProtocolBuffer.writeShortAt(sendData, 0, (short) (writer.getPosition() - 2));

			int len = writer.getPosition();

			NetworkContractA point = getPoint(code);
			if (null != point) {
				NetNioPoint avivo = (NetNioPoint) point;
				try {
					avivo.sendBytes(cmd, sendData, len, true);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The point is closed after each send attempt, whether sendBytes succeeded or
					// threw.
					closePoint(code, false);
				}
			} else {
				closePoint(code, false);
			}
		} else {
			// Fragments carry 65521 bytes each, so size 100000 gives (100000 + 65520) / 65521 = 2
			// fragments of 65521 and 34479 bytes.
			int packageNum = (size + 65531 - 1 - 10) / (65531 - 10);

			// The fragment count is written into a single byte, so more than 255 fragments are
			// refused with -5491.
			if (packageNum > 0xFF) {
				g.b("NetNioTcpMgr", "send error(cmd = " + cmd
						+ ", len = " + size + ") Out of Range!");
				return -5491;
			}

			// Four random bytes form an id that ties the fragments of one message together on the
			// receiving side.
			int packageId = (int) (Math.random() * 0x100) << 24
					| (int) (Math.random() * 0x100) << 16
					| (int) (Math.random() * 0x100) << 8
					| (int) (Math.random() * 0x100);

			for (int i = 0; i < packageNum; i++) {
				int len = 0;
				if (i != packageNum - 1) {
					len = (65531 - 10);
				} else {
					len = size - i * (65531 - 10);
				}

				byte[] sendData = new byte[128 + len];
				ProtocolBuffer writer = new ProtocolBuffer(sendData, sendData.length, false);

				// Fragment header: length, kind 0x00FE, package id, two-byte cmd field, fragment
				// count and index, which is 12 bytes in all; the length field for a full fragment
				// is 12 + 65521 - 2 = 65531.
				writer.writeShort((short) 0);
				writer.writeShort((short) 0x00FE);
				writer.writeInt(packageId);
				writer.writeBytes(g.b(cmd), 2);
				writer.writeByte((byte) packageNum);
				writer.writeByte((byte) i);
				System.arraycopy(data, i * (65531 - 10), sendData, writer.getPosition(), len);
				ProtocolBuffer.writeShortAt(sendData, 0, (short) (writer.getPosition() + len - 2));

				int blen = writer.getPosition() + len;
				NetworkContractA point = getPoint(code);
				if (null != point) {
					NetNioPoint avivo = (NetNioPoint) point;
					try {
						avivo.sendBytes(cmd, sendData, blen, true);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						closePoint(code, false);
					}
				} else {
					closePoint(code, false);
				}
			}

		}

		return 0;
	}

	class SendHandler implements Runnable {
		@Override
		public void run() {
			MessagePacket sendPacket = null;

			try {
				sendLock.lock();
				try {
					// Each run takes at most one packet; an empty queue just returns.
					if (sendQueue.size() > 0)
						sendPacket = (MessagePacket) sendQueue.removeFirst();
				} finally {
					sendLock.unlock();
				}
				if (sendPacket == null)
					return;

				sendData(sendPacket.code, sendPacket.kind,
						sendPacket.payload, sendPacket.size);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Takes received packets off the queue, joins split packets
	 * and hands them to the sink (onPacketReceived).
	 * */
	class PackageHandler implements Runnable {
		@Override
		public void run() {
			MessagePacket packet = null;
			ProtocolBuffer reader = null;

			try {
				recvLock.lock();
				try {
					if (recvQueue.size() > 0)
						packet = (MessagePacket) recvQueue.removeFirst();
				} finally {
					recvLock.unlock();
				}
				if (packet == null)
					return;
				
				try {
					// Kind 0x00FE marks a fragment, the value sendData writes in the second short
					// of each fragment header.
					if (0x00FE == packet.kind) {
						reader = new ProtocolBuffer(packet.payload, packet.size, true);

						// Reads the 8-byte fragment header: package id, cmd field ii, fragment
						// count nn and fragment index ll.
						int id = reader.readInt();
						short ii = reader.readShort();
						byte nn = reader.readByte();
						byte ll = reader.readByte();

						int fragmentLen = packet.size - reader.getPosition();
						// Rejects a fragment whose index is outside 0 to nn - 1, or whose data is
						// larger than one fragment slot or runs past the payload.
						if (nn <= 0 || ll < 0 || ll >= nn || fragmentLen < 0
								|| fragmentLen > (65531 - 10)
								|| reader.getPosition() + fragmentLen > packet.payload.length) {
							g.b("NetNioTcpMgr", "invalid fragment cmd = " + ii);
							return;
						}

						boolean placer = false;

						packetLock.lock();
						try {
							for (DataPacket plac : pendingPackets) {
								if (null != plac && plac.id == id) {
									// A fragment is accepted only if type and count match and its
									// index is exactly one past the last stored index, so
									// fragments must arrive in order.
									if (plac.type == ii && plac.status == nn && plac.flags + 1 == ll
											&& null != plac.payload
											&& ll * (65531 - 10) + fragmentLen <= plac.payload.length) {
										plac.flags = ll;
										// COPY ARRAY
										System.arraycopy(packet.payload, reader.getPosition(),
												plac.payload, plac.flags * (65531 - 10),
												packet.size - reader.getPosition());

										// IF PACKET IS FULL
										if (plac.flags == plac.status - 1) {
											if (sink != null)
												((SessionController) sink).onPacketReceived(packet.code,
														ii, plac.payload, (int) ((plac.status - 1)
																* (65531 - 10) + packet.size)
																- reader.getPosition());
											pendingPackets.remove(plac);
										}
										placer = true;
										break;
									}

									// A mismatched or out-of-order fragment drops the whole
									// pending set for that id; that fragment is then stored only
									// if its index is 0.
									pendingPackets.remove(plac);
									break;
								}
							}

							// A new pending set is started only by index 0, so a set whose first
							// fragment is missing is never assembled.
							if (!placer && ll == 0) {
								DataPacket buffer = new DataPacket();

								buffer.id = id;
								buffer.type = ii;
								buffer.status = nn;
								buffer.flags = ll;
								// Sized for nn full slots plus spare room, so every later copy at
								// index * 65521 fits inside the buffer.
								buffer.payload = new byte[nn * (65535 - 4) + 128];

								// COPY ARRAY
								System.arraycopy(packet.payload, reader.getPosition(),
										buffer.payload, 0, (int) (packet.size - reader.getPosition()));

								pendingPackets.add(buffer);
							}
						} finally {
							packetLock.unlock();
						}

						return;
					}

					// Non-fragment packets are dropped when no sink is set, since there is nowhere
					// to deliver them.
					if (sink == null)
						return;

					((SessionController) sink).onPacketReceived(packet.code,
							packet.kind, packet.payload, packet.size);

					return;

				} catch (Exception e) {
					e.printStackTrace();
					g.b("NetNioTcpMgr", "PackageHandlerThread exception cmd = "
							+ packet.kind);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
