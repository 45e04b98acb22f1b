/*
 * Holds one player's connection with their player data and frames traffic as a two-byte big-endian
 * length followed by a gzip-compressed body. handleRead gathers the header and then the body
 * across as many non-blocking reads as needed, checks the size, inflates under a cap and hands the
 * result to the thread pool. sendMessage compresses and frames into outgoingBuffer, which
 * handleWrite drains at once or after the socket is passed to the shared sender. close shuts the
 * channel, tells the handler once and removes the client from ServerUserManager.
 */
package com.teltedex.cestos2server;

import com.teltedex.cestos2.conf.ServerConf;
import com.teltedex.cestos2.utils.ServerUserManager;
import com.teltedex.connection.ConnectionHandler;
import com.teltedex.packets.Packet;
import com.teltedex.packets.PacketDisconnect;
import com.teltedex.packets.Payload;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;

public class CestosClient extends PlayerData {
 
	private static final int HEADER_LENGTH = 2;
	/**
	 * Cap on an inflated body, 0x100000 bytes or 1 MiB; larger bodies end the connection.
	 */
	private static final int MAX_UNZIPPED = 0x100000;
	
	private ReentrantLock inLock = new ReentrantLock();
	/**
	 * Bodies waiting for their handler, oldest first; each HandlePacketTask adds one when created
	 * and takes one when run.
	 */
	private final LinkedList<byte[]> inbox = new LinkedList<byte[]>();
	public boolean isDead = false;
	public boolean rematch = false;
	public int pingCounter = 0;
	/**
	 * Chat send times, newest first, which ChatRoom uses to rate-limit messages.
	 */
	public LinkedList<Long> spamList = new LinkedList<Long>();
	public static CServer sender = CServer.shared;	
	
	public long lastData = 0;
	public SocketChannel sc = null;
	public ConnectionHandler handler = null;
		
	private int headerNeeded = HEADER_LENGTH;
	private int dataNeeded = 0;
	private ByteBuffer header = ByteBuffer.allocate(HEADER_LENGTH);
	private ByteBuffer data = ByteBuffer.allocate(ServerConf.MAX_PACKET);
	private LinkedList<ByteBuffer> outgoingBuffer = new LinkedList<ByteBuffer>();
	
	public CestosClient(SocketChannel sc) {
		this.sc = sc;
		headerNeeded = HEADER_LENGTH;
		dataNeeded = 0;
		header.clear();
		data.clear();
		lastData = System.currentTimeMillis();
	}
	
	/**
	 * Writes queued buffers in order and stops at the first one the socket takes only partly,
	 * leaving its remainder at the head for the next call; returns true once the queue is empty.
	 */
	public boolean handleWrite() throws IOException
	{
		try {
			synchronized (outgoingBuffer) {
				while (!outgoingBuffer.isEmpty()) {
					final ByteBuffer buf = outgoingBuffer.peek();
					sc.write(buf);
				
					if (buf.remaining() > 0) {
						break;
					}
				
					outgoingBuffer.remove(0);
				}
			}
		} catch (IOException e) {
			close(e);
			throw e;
		}
	
		return outgoingBuffer.isEmpty();
	}
	
	public int read(final ByteBuffer dst) throws IOException
    {
        final int num = sc.read(dst);
        if (num == -1) {
            throw new IOException("End of Stream");
	    }
        return num;
    }
	
	public boolean handleRead() {
 		lastData = System.currentTimeMillis();
	 	try {
		 	// Reads accumulate across calls: headerNeeded and dataNeeded count down by whatever
		 	// each non-blocking read returns, which may be 0.
		 	if (headerNeeded > 0) {
				// read packet header
				headerNeeded -= read(header);
				if (headerNeeded == 0) { // done reading packet header
					// get message size
					byte[] packetHeader = header.array();
					// Big-endian length: bytes 0x01 and 0x2C give 300; it must lie between 1 and
					// MAX_PACKET.
					dataNeeded = ((packetHeader[0] & 0xff) << 8)
							| (packetHeader[1] & 0xff);
					if (dataNeeded <= 0 || dataNeeded > ServerConf.MAX_PACKET) {                       
						throw new IOException("Bad Packet Size");
					}

					// start for data
					data.clear();
					// The limit stops the read at this packet's end, so bytes of the next packet
					// stay in the socket.
					data.limit(dataNeeded);
				}
				return true;
            }
			if (dataNeeded > 0) {
				// get the packet content
				dataNeeded -= read(data);

				if (dataNeeded == 0) { // all data received
					data.flip(); // prepare for reading

					// copy data to byte[] array
					final byte[] packet = new byte[data.remaining()];
					data.get(packet);
									
					// A body starting with byte 1 is taken as a disconnect notice; a gzip stream
					// starts with 0x1f, so ordinary packets never match.
					if ((packet[0] & 0xff) == 1) {
						throw new IOException("Client sent Disconnect Packet");
					}
					
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					try {
						// Copying at most MAX_UNZIPPED + 1 bytes is enough to tell an oversized
						// body from one that fits without inflating all of it.
						IOUtils.copyLarge(new GZIPInputStream(new ByteArrayInputStream(packet)), out, 0, MAX_UNZIPPED + 1);
					} catch (IOException e) {
						throw new IOException("Bad Packet", e);
					}						
					if (out.size() > MAX_UNZIPPED) {
						throw new IOException("Packet Too Large");
					}
					// handle message
					ThreadPool.execute(new HandlePacketTask(out.toByteArray()));
					// start on new header
					headerNeeded = HEADER_LENGTH;
					header.clear();
				}
				return true;
			}
 		} catch (IOException e) {
			close(e);
		}
 		
		return false;
	}
	
	public void sendPacket(final Payload msg) {
		sendPacket(msg.getPayload());
	}

	public void sendPacket(final byte[] msg) {
		sendMessage(msg, false);
	}
	
	/**
	 * Header and body are queued in one synchronized step so two senders cannot interleave their
	 * frames. With immediate set the bytes are written on this thread and errors are ignored.
	 */
	public void sendMessage(final byte[] uncompressed, final boolean immediate) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		GZIPOutputStream gzipOutputStream = null;
		try {
			gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
			gzipOutputStream.write(uncompressed);
			gzipOutputStream.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		final byte[] msg = byteArrayOutputStream.toByteArray();	
		final byte[] header = new byte[] { (byte) (msg.length >> 8),
								(byte) msg.length };								
		synchronized (outgoingBuffer) {
			outgoingBuffer.addLast(ByteBuffer.wrap(header));
			outgoingBuffer.addLast(ByteBuffer.wrap(msg));
		}
		
		if (immediate) {
			try {
				handleWrite();
			} catch (IOException e) {
				//ignore
			}		
		} else {
			sender.addPendingSend(sc);
		}
	}
		
	public void disconnect(String reason)
	{
	    try
	    {
	    	// Sent immediately rather than through the sender because the channel is closed right
	    	// after.
	    	Packet p = new PacketDisconnect(0, (reason == null ? "Unknown Reason" : reason));
	     	sendMessage(p.getPayload(), true);
	    } catch (final Exception e) {}

	    close(new Throwable(reason));
	}
	
	public void close(Throwable cause)
	{
	    try
	    {
	        sc.close();
	    } catch (final IOException e) {}

	    // Clearing handler after the call means a second close does not report the loss again, and
	    // any HandlePacketTask still queued skips its packet.
	    if (handler != null) {
    		handler.connectionLost(this, cause);
    		handler = null;
	    }
	    
	    ServerUserManager.remove(this);
	}
	
	public String toString() {
		String s = super.toString();
		long idle = (System.currentTimeMillis() - lastData) / 1000;
		return s + "    CC id: " + id + ", username: " + username + ", idle: " + idle + ", SC: " + sc.toString();
	}
	
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj != null) {
			CestosClient other = (CestosClient)obj;
			if (id == other.id && swarm_id == other.swarm_id) {
				result = true;
			}
		}
		return result;
	}

	private class HandlePacketTask implements Runnable {
        
		public HandlePacketTask(byte[] msg) {
			synchronized (inbox) {
				inbox.add(msg);
			}
		}
		
		@Override
        public void run() {	
			// inLock lets only one task of this client handle a packet at a time.
			inLock.lock();
			// Each task handles the oldest waiting packet, so the pool's threads keep the order
			// in which the client sent them.
			byte[] msg;
			synchronized (inbox) {
				msg = inbox.poll();
			}
			if (handler != null) {
				try {
					handler.handleMessage(CestosClient.this, msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
            inLock.unlock();
        }
	}

	public static final Comparator USERNAME_ORDER =
		new Comparator() {
			public int compare(Object a, Object b) {
				CestosClient client1 = (CestosClient) a;
				CestosClient client2 = (CestosClient) b;

				return client1.username.compareTo(client2.username);
			}
	};
	
}
