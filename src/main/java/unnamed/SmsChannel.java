/*
 * Sends requests to a server as SMS text parts and reassembles the binary SMS replies that carry
 * the same correlation id. A request is TLV-encoded, optionally encrypted, given a 14-byte header
 * by frame, Base64-encoded and split by splitIntoSms, after which doExecute blocks in
 * awaitResponse. Replies arrive on threads started from notifyIncomingMessage, and run hands
 * matching chunks to awaitResponse one at a time through the responseReceived flag guarded by
 * lock. storeChunk joins the chunks into payload, and decodeResponse decrypts and decodes them,
 * switching to a server-issued key when a version 1 reply carries one.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public final class SmsChannel extends Transport implements MessageListener, Runnable {

	private MessageConnection connection = null;
    /**
     * Milliseconds given to lock.wait for each chunk in awaitResponse; 3,000,000 ms is 50 minutes.
     */
    public static long waitTimeout = Integer.parseInt("3000000");
    public static int maxSmsLength = Integer.parseInt("136");
    /**
     * True while a received chunk in payload waits for awaitResponse to take it; run will not
     * overwrite payload until the flag is cleared.
     */
    private boolean responseReceived = false;
    private Object lock = new Object();
    private byte[][] chunks;
    private boolean allChunksReceived = false;
    private int chunkCount = 0, totalChunkLength = 0;
    /**
     * Holds the latest received chunk and, once storeChunk has every part, the joined reply.
     */
    private byte[] payload;
    private String pendingError;
    private int sequenceNo; 
    public static SmsChannel instance;
	public static String serviceCode = "23";
    private byte[] sessionKey; 
    private boolean useRsa, bypassSecurity; 

    private SmsChannel() {
    }
    
    /**
     * If the listen address cannot be opened, it is registered for push delivery and the call
     * still fails with 254, asking for a restart. A failed registration fails with its own message
     * instead.
     */
    private void openConnection() {
    	try {
    		connection = (MessageConnection) Connector.open(AppConfig.smsListenAddress);
    		connection.setMessageListener(this);
    	} catch (IOException e) {
   	    	try {
   	    		PushRegistry.registerConnection(AppConfig.smsListenAddress, "com.velviria.ow.ri.ui.OWMIDlet", "*");
   	    	} catch (ClassNotFoundException e1) {   	    		
   	    		throw new ServiceException(254, e1.getMessage(), 1);
   	    	} catch (IOException e1) {
   	    		throw new ServiceException(254, e1.getMessage(), 1);
   	    	}	    	
   	    	throw new ServiceException(254, "There seems to be a problem with SMS communication. Proper update has been done. Please re-start the phone for changes to take effect and then proceed.", 1);
    	} catch (SecurityException e) {
			throw new ServiceException(262, "Please allow the application to make connection. Note: You will have to restart the application to try again.", 1);
		}
    } 

    public final void notifyIncomingMessage(MessageConnection con) { // called by the MessageListener
        new Thread(this).start();
    }
     
    public final void run() {
		try {
			synchronized (lock) {
				while (responseReceived) // the requester has not taken the last chunk yet
					lock.wait();
				payload = ((BinaryMessage) connection.receive()).getPayloadData(); 
				byte seq = payload[2]; 
				
				// Byte 2 of a chunk carries the correlation id. A chunk for another id is not
				// flagged, so it never wakes awaitResponse, and the next message overwrites it.
				if (seq == currentCorrelationId()) {
					responseReceived = true;
					lock.notifyAll(); }			}
		} catch (IOException e) {
			// A failed receive wakes the requester without setting responseReceived, and
			// awaitResponse reports that as a timeout (256).
			payload = null;
			pendingError = null; 
			synchronized (lock) { lock.notifyAll(); }
		} catch (InterruptedException e) {
			//ignore
		}
    }
    
    public final DataList doExecute(Hashtable actionMap, DataList params) {
    	try {
	        applyOptions(actionMap);
	        resetChunks();        
	        if (connection == null)
	        	openConnection();
	         
	        sequenceNo = Integer.parseInt((String) actionMap.get("SequenceNo"));	        
	        final byte[] rawMessage = buildPayload((String) actionMap.get("Service Id"), params);
	        sendSms(AppConfig.smsServerAddress, rawMessage);
	        awaitResponse();
	        return decodeResponse(payload);
    	} catch (ServiceException e) {
    		// Only severity 3, raised by storeChunk for a null chunk, is retried; every other
    		// failure propagates.
    		if (e.severity == 3)
    			return retry(actionMap, params, e);
    		throw e;
    	} 
    }
    
    /**
     * Sends without opening the listen connection or waiting for a reply, then pauses for
     * "sleepAfterDispatchFor" milliseconds. A missing or non-numeric value makes Long.parseLong
     * throw, which is reported as a ServiceException.
     */
    public final void dispatchRequest(Hashtable actionMap, DataList params) {
    	applyOptions(actionMap);
        resetChunks();        
        AppConfig.checkAbort();
        
        sequenceNo = Integer.parseInt((String) actionMap.get("SequenceNo"));
        final byte[] rawMessage = buildPayload((String) actionMap.get("Service Id"), params);
        sendSms(AppConfig.smsServerAddress, rawMessage); 
        
		try {
			Thread.sleep(Long.parseLong((String) actionMap.get("sleepAfterDispatchFor")));
		} catch (NumberFormatException e) {
			throw new ServiceException(e.getMessage());
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        
        AppConfig.checkAbort();
     }
    
	private void applyOptions(Hashtable actionMap) {
		// Only the presence of these keys counts, not their values. Clearing sessionKey keeps an
		// earlier request's key out of decodeResponse.
		useRsa = actionMap.containsKey("useRSA");
		bypassSecurity = actionMap.containsKey("bypassSecurity");
		sessionKey = null;
	}
	
	private byte[] buildPayload(String serviceId, DataList params) {
		byte[] data;		
		AppConfig.checkAbort();
        
        if (useRsa && !bypassSecurity) {
        	// The new 16-byte session key travels as the last parameter under RSA, and
        	// decodeResponse decrypts the reply with it when no server key is in use.
        	generateSessionKey();
            params.addElement(sessionKey);
        }
        
        data = TlvCodec.encode(params);
        if (!bypassSecurity)
        	data = encryptPayload(data);
       
        // map the service id onto the one-byte code carried in the SMS header
        int code = Integer.parseInt(serviceId);
        // For example, 150 becomes 126, 1020 becomes 50 and 30 becomes 99, while exactly 1000
        // takes the last branch; frame keeps only the low byte.
        if (code >= 101 && code < 1000)
        	code -= 24;
        else if (code > 1000)
        	code -= 970;
        else
        	code += 69;
        
		return frame(sequenceNo, data, code);
	}

	private byte[] encryptPayload(byte[] data) {
		if (useRsa)
			return CryptoUtil.rsaEncrypt(data);
		// Without RSA, the server key is used once decodeResponse has installed one; otherwise the
		// default key is used.
		return serverKeyInUse ? CryptoUtil.aesEncrypt(data, serverKey) : CryptoUtil.aesEncrypt(data, defaultKey());
	}
	
    private void generateSessionKey() {
		sessionKey = CryptoUtil.randomBytes(16);
	}

	private static byte[] defaultKey() {
        final byte[] key = new byte[16];
        // Returns a fresh copy of the first 16 bytes of the session token; a shorter token makes
        // arraycopy throw.
        System.arraycopy(CryptoUtil.sessionToken, 0, key, 0, key.length);
        return key;
    }
   	
    private void awaitResponse() { 
        synchronized (lock) {
        	do {
        		try {
        			if (!responseReceived) // the reply may have come before the wait
        				lock.wait(waitTimeout);
            		AppConfig.checkAbort();
				} catch (InterruptedException e) {
					//ignore
				}
            	// If the flag is still unset after the wait, either the timeout ran out or run
            	// failed to receive.
            	if (!responseReceived || (payload == null && pendingError == null))
            	    throw new ServiceException(256, "SMS Connection Timed Out", 2);
            	final byte seq = payload[2]; 
            	// A chunk for an older id is dropped here, and the loop waits for the next one.
            	if (seq == currentCorrelationId())
            		storeChunk(payload);
            	responseReceived = false;
            	lock.notifyAll(); // lets the next chunk in
        	} while (!allChunksReceived);
        	// Resetting leaves payload alone, so it still holds the joined reply that doExecute
        	// decodes.
        	resetChunks();
        }
    }    

    private DataList decodeResponse(byte[] data) {
        byte[] tlvBlob = null;
        // Header integers are little-endian: the version sits at bytes 1-4 and the status at bytes
        // 7-10.
        final int statusCode = readIntAt(data, 7);
        int version;

        if ((version = readIntAt(data, 1)) == 1) { // version 1 carries a 32-byte encrypted key after the 14-byte header
			serverKey = new byte[32];
			System.arraycopy(data, 14, serverKey, 0, serverKey.length);
			 
			try {
				// The server key arrives encrypted with the default key, and failing to decrypt it
				// is reported as a changed key.
				serverKey = CryptoUtil.aesDecrypt(serverKey, defaultKey()); 
			} catch (ServiceException e) {
				throw new ServiceException("Your authentication key has been changed. Please contact customer support for assistance.");
			}
			tlvBlob = new byte[data.length - 14 - 32];
			System.arraycopy(data, 46, tlvBlob, 0, tlvBlob.length);
         } else { 
             // body follows the 14-byte header
             tlvBlob = new byte[data.length - 14];
             System.arraycopy(data, 14, tlvBlob, 0, tlvBlob.length);
         }

         // The status is checked before decryption, so an error body is read as plain text. A
         // version 1 key is already in serverKey at this point.
         if (statusCode != 0)
            throw new ServiceException(statusCode, new String(tlvBlob), severityOf(statusCode));

         if (!bypassSecurity) {
        	 if (serverKeyInUse)
        		 tlvBlob = CryptoUtil.aesDecrypt(tlvBlob, serverKey);
   	         else {
	        	 if (sessionKey != null) {
		        	 tlvBlob = CryptoUtil.aesDecrypt(tlvBlob, sessionKey);
		        	 sessionKey = null;
		         } else 
		        	 tlvBlob = CryptoUtil.aesDecrypt(tlvBlob, defaultKey());
        	 }
        	 
	         // The switch happens after decryption: a reply that delivers the server key is itself
	         // decrypted with the session or default key, and only later requests use the server
	         // key.
	         if (serverKey != null) {
				 clearSessionToken();
				 serverKeyInUse = true;
	         }
         }
         
         ProfileUploader.instance.handleResponse(null);
         return TlvCodec.decode(tlvBlob);
     }
 
    private byte[] frame(int sequence, byte[] body, int serviceType) { // 14-byte header followed by the body
         byte[] framed = new byte[14 + body.length];
         short majorVersion = (short) AppConfig.platformVersion;         
         // Header layout: bytes 3-4 hold the platform version big-endian, 5 the service code, 6
         // the sequence low byte, 7 zero, 8 the app version digits, 9 serviceCode and 11 the
         // correlation id; the rest stay zero.
         framed[3] = (byte) ((majorVersion & 0xff00) >> 8);
         framed[4] = (byte) (majorVersion & 0xff); 
         
		 char majorDigit = AppConfig.midletVersion.charAt(0);
		 char minorDigit = AppConfig.midletVersion.charAt(2);
		 // Characters 0 and 2 of the version string are joined as a two-digit number, so both must
		 // be digits and the number must fit in a byte.
		 framed[8] = Byte.parseByte(String.valueOf(majorDigit) + String.valueOf(minorDigit));
		 
		 framed[9] = Byte.parseByte(serviceCode);
         framed[5] = (byte) serviceType;
         framed[6] = (byte) sequence;
         framed[7] = 0;
         
         // Storing the next id here is what lets run and awaitResponse match replies, since both
         // compare against the stored id.
         framed[11] = nextCorrelationId();
         System.arraycopy(body, 0, framed, 14, body.length);
         return framed;
    }
    

    private byte[] sendSms(String shortCode, byte[] data) {
    	MessageConnection con = null;
    	try {
			DataList messages = splitIntoSms(data, maxSmsLength);
			// Clearing the flag under the lock releases a listener thread that is still waiting
			// with an unconsumed older reply.
			synchronized (lock) { payload = null; responseReceived = false; lock.notifyAll(); } // drops what is left of an earlier reply
			
			con = (MessageConnection) Connector.open(shortCode);
			for (int i = 0; i < messages.size(); i++) {
	        	TextMessage message = (TextMessage) con.newMessage(MessageConnection.TEXT_MESSAGE);
	        	message.setAddress(shortCode);
	        	message.setPayloadText("1--x" + messages.getString(i));
	        	con.send(message);
	        }
		} catch (SecurityException e) {
			throw new ServiceException(262, "Please allow the application to make connection. Note: You will have to restart the application to try again.", 1);
		} catch (ConnectionNotFoundException e) {
			throw new ServiceException(256, "SMS Communication Error", 2);
		} catch (IOException e) {
			throw new ServiceException(254, "SMS Communication Error", 2);
		} finally {
    		try {
    			if (con != null) { con.close();	}
    		} catch (Exception e) {
    			//ignore
    		}
    		// Runs in finally, so it happens whether sending succeeds or fails.
    		AppConfig.ready = true;
    	}
		return null; 
	}

	private static int readIntAt(byte[] data, int offset) {
		// Each byte is masked to unsigned before the sum, so bytes 01 00 00 00 read as 1.
		return ((int) data[offset + 3] << 24 & 0xff000000) + ((int) data[offset + 2] << 16 & 0x00ff0000) + ((int) data[offset + 1] << 8 & 0x0000ff00) + ((int) data[offset] & 0x000000ff);
	}
	
	private byte nextCorrelationId() {
        long current = currentCorrelationId();
        // Ids cycle from 0 to 127 so they fit a signed byte: 126 gives 127, and 127 wraps to 0.
        final long next = current >= 127 ? 0 : ++current;
        final DataList coded = new DataList();
        coded.addLong(next);
        RecordStoreManager.replaceRecords("corr_id", 1000, coded);
        return (byte) next;
    }

	private static byte currentCorrelationId() {
        return (byte) AppConfig.getStoredLong("corr_id", (short) 1000);
    }

	private static DataList splitIntoSms(byte[] payload, int maxLength) {
        final DataList sms = new DataList();
        byte partIndex = 0;
        final byte correlationId = payload[11];
        String encoded = CryptoUtil.toBase64(payload);
        // Ten characters per message are reserved for the trailer, so with 136 each part holds 126
        // Base64 characters. A 300-character string gives 300/126 = 2, plus 1 for the remainder:
        // parts of 126, 126 and 48.
        maxLength = maxLength - 10;
        final int numMessages = encoded.length() / maxLength + (encoded.length() % maxLength == 0 ? 0 : 1);

        if (numMessages > 127)
            throw new ServiceException(258, "SMS Request Is Too Large");

        String part;
        do {
            if (encoded.length() >= maxLength)
                part = encoded.substring(0, maxLength);
            else
                part = encoded;
            encoded = encoded.substring(part.length());
            // The trailer holds the correlation id, the part count and a zero-based part index,
            // separated by spaces.
            part = part + " " + correlationId + " " + numMessages + " " + partIndex++;
            sms.addElement(part);
        } while (encoded.length() > 0);

        return sms;
    }

	private void storeChunk(byte[] data) {
		if (data == null)
			throw new ServiceException(256, "Error in receiving SMS", 3);
		
		// Chunk header: byte 0 is the total number of chunks, byte 1 the one-based index, byte 2
		// the correlation id. The array is sized from the first chunk that arrives.
		final byte totalChunks = data[0];
		if (chunks == null)
			chunks = new byte[totalChunks][];
		if (chunks[data[1] - 1] != null) // the network sent this chunk again
			return;
		chunks[data[1] - 1] = data;
		chunkCount ++;
		totalChunkLength += (data.length - 3); //discount header
		if (chunkCount == totalChunks) { //didn't compare index as SMS can come out of order.
			payload = new byte[totalChunkLength];
			int offset = 0;
			// Joins chunks in index order, not arrival order: if chunk 2 and then chunk 1 arrive,
			// each 100 bytes long, payload gets 194 bytes with chunk 1's body first.
			for (int i = 0; i < chunks.length; i++) {
				final byte[] chunk = chunks[i];
				final int writeLength = chunk.length - 3;
				System.arraycopy(chunk, 3, payload, offset, writeLength);
				offset += writeLength;
			}
			allChunksReceived = true;
		}
	}
	
	private void resetChunks() {
 		chunkCount = 0;
 		chunks = null;
 		totalChunkLength = 0;
 		allChunksReceived = false;
 	} 
 
	public final int getType() {
		return 4;
	}
	
	public final void dropServerKey() {
		// Later non-RSA requests fall back to the default key until a version 1 reply installs a
		// new server key.
		serverKeyInUse = false;
		serverKey = null;
	} 
	
	public final boolean usesServerKey() {
		return serverKeyInUse;
	}
	public static SmsChannel getInstance() {
		if (instance == null)
			instance = new SmsChannel();
		return instance;
	}

	public final void onStop() {
		// Wakes both waiters: awaitResponse rechecks and calls checkAbort, and run rechecks its
		// flag.
		synchronized(lock) { lock.notifyAll(); }
	}
}
