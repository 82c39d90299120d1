/*
 * Holds one queued login message between calls. queueLogin builds it, only when the transport does
 * not use a server key, with a session token derived from the PIN and the existing IV;
 * onBeforeSend appends it to the next outgoing packet and clears it. onAfterSend drops
 * HomeScreenHandler's parked request after a command 1200 packet or a null packet, then re-enables
 * the timer.
 */
package unnamed;

/**
 * <pre>
 * Queues a login request to be sent with the next packet.
 * </pre>
 */
public final class ServiceRequest extends ProfileUploader 
{
    private static DataList pendingMessage = null;
    
	public final void onBeforeSend(DataList packet) 
	{
		if (pendingMessage != null)
		{
			packet.addElement(pendingMessage);
			pendingMessage = null;
		}
	}
    
    public static void queueLogin(String pin) 
    {
    	Transport t = Transport.getInstance();
    	
        if (t.usesServerKey() == false) 
        {	
        	// Prepare logon request
        	byte[] message = pin.getBytes();
        	// Passing false reuses the IV already held in CryptoUtil, so one must have been
        	// generated earlier.
        	CryptoUtil.sessionToken = CryptoUtil.hashWithIv(message, false);
        	
        	pendingMessage = new DataList();	        	
        	pendingMessage.addLong(0);
        	pendingMessage.addLong(AppConfig.userId);
        	pendingMessage.addInt(1200);
        	pendingMessage.addElement("");
        	
        	DataList be = new DataList();
        	be.addElement(new byte[0]);
        	
        	pendingMessage.addElement(TlvCodec.encode(be));
        	pendingMessage.addInt(1);
        }
    }
        
	
	public final void onAfterSend(DataList packet) 
	{
		if(packet != null)
		{
			int cmd = packet.getInt(3);
			
			if(cmd == 1200)
			{						
				DataList dl = TlvCodec.decode(packet.getBytes(5));
				
				// Clears the parameters kept from before login
				dl.getBytes(0);
				HomeScreenHandler.pendingParams = null;				
			}
		}
		else
		{
			HomeScreenHandler.pendingParams = null;
		}	
		AppConfig.setTimerEnabled(true);
	}
}
