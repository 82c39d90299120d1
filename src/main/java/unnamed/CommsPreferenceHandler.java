/*
 * Applies the user's channel choice, GPRS or SMS, to the stored comms configuration and then
 * continues the action flow. onAttributes marks the choice through selectChannel, fills in SMS
 * addresses, and saves all four lists through storeCommsPreference. It then sends whatever action
 * the edited action map names: GPRS schedules action 24 with its test parameters, while SMS turns
 * a pending 24 into 3.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class CommsPreferenceHandler implements AttributesListener {

	public final void onAttributes(Hashtable currentHashTable, Hashtable userPreferences) {
		// The key is indirect: currentHashTable's "commsPreference" entry names the key to read
		// from userPreferences. The result must be non-null, because value.equals below would
		// throw a NullPointerException.
		final String value = (String) userPreferences.get(currentHashTable.get("commsPreference"));	
		
		final DataList commConfig = CommsConfig.loadCommsPreference();
		// The decoded lists are read by position: 0 preferences, 1 short codes, 2 send ports, 3
		// receive ports.
		final DataList configLists = CommsConfig.decodeCommsSettings(commConfig);
		final DataList preferences = configLists.getList(0);
		final DataList shortCodes = configLists.getList(1);
		final DataList sendPorts = configLists.getList(2);
		final DataList receivePorts = configLists.getList(3);
		
		selectChannel(preferences, value);
		if (value.equals("SMS")) {
			final String DEFAULT_SMS_SHORT_CODE = "55500000";
			final String DEFAULT_SMS_SEND_PORT = "";
			final String DEFAULT_SMS_RECEIVE_PORT = "5001";
			
			String smsShortCode = userPreferences.get("smsShortCode") != null ? (String) userPreferences.get("smsShortCode") : DEFAULT_SMS_SHORT_CODE;			
			// Slot 1 of each address list holds the SMS entry, and a missing user value falls back
			// to the default above.
			shortCodes.setElementAt(smsShortCode, 1);
	
			String smsSendPort = userPreferences.get("smsSendPort") != null ? (String) userPreferences.get("smsSendPort") : DEFAULT_SMS_SEND_PORT;			
			sendPorts.setElementAt(smsSendPort, 1);
	
			String smsReceivePort = userPreferences.get("smsReceivePort") != null ? (String) userPreferences.get("smsReceivePort") : DEFAULT_SMS_RECEIVE_PORT;
			receivePorts.setElementAt(smsReceivePort, 1);
			
			CommsConfig.setSmsAddresses(smsShortCode, smsSendPort, smsReceivePort);			
  		  
			// A pending GPRS check (action 24) is not wanted once SMS is chosen, so the flow is
			// redirected to action 3.
			if (currentHashTable.containsKey("NextActionId") && currentHashTable.get("NextActionId").equals(Integer.toString(24))) {
				currentHashTable.remove("NextActionId");
				currentHashTable.put("Screen Id", "create pin screen");
				currentHashTable.put("NextActionId", Integer.toString(3));
			}
		}
		
		storeCommsPreference(commConfig, preferences, shortCodes, sendPorts, receivePorts);
		if (value.equals("GPRS")) {
			
			currentHashTable.put("NextActionId", String.valueOf(24));
			
			Hashtable gprsTestParams = new Hashtable();
			Enumeration hashTableKeys = currentHashTable.keys();
			while (hashTableKeys.hasMoreElements()) {
				final String hashTableKey = (String) hashTableKeys.nextElement();
				if (hashTableKey.startsWith("gprsCheckUtilityParam_")) {
					// Keeps only the text after the first underscore, so "gprsCheckUtilityParam_x"
					// is stored as "x".
					gprsTestParams.put(hashTableKey.substring(hashTableKey.indexOf('_') + 1, hashTableKey.length()), currentHashTable.get(hashTableKey));
					currentHashTable.remove(hashTableKey);
				} 
			}
			AppConfig.copyMap(gprsTestParams, currentHashTable);
		} 

		if (currentHashTable.containsKey("NextActionId")) {	
			RequestSender.sendCommand(Integer.parseInt((String) currentHashTable.get("NextActionId")), currentHashTable);
		}
	}

	/**
	 * Encodes the four lists in the same index order onAttributes read them, wraps them with an
	 * empty table, and writes the encoded request into the configuration record.
	 */
	private static void storeCommsPreference(DataList commsConfig, DataList preferences, DataList shortCodes, DataList sendPorts, DataList receivePorts) {
		final DataList payload = new DataList(4);
		payload.addElement(TlvCodec.encode(preferences));
		payload.addElement(TlvCodec.encode(shortCodes));
		payload.addElement(TlvCodec.encode(sendPorts));
		payload.addElement(TlvCodec.encode(receivePorts));
		
		final DataList request = new DataList();
		request.addElement(payload);
		request.addElement(new Hashtable());
		commsConfig.setElementAt(new Integer(1), 2);
		commsConfig.getList(3).setElementAt(TlvCodec.encode(request), 0);
		AppConfig.storeRecord(commsConfig);
	}

	private static void selectChannel(DataList preferences, String selected) {
		final DataList options = preferences.getList(2);
		final DataList gprsOption = options.getList(0);
		final DataList smsOption = options.getList(1);
		
		// Any value other than the GPRS option's label selects SMS, which also drops the SMS
		// channel's server key, so later non-RSA SMS requests use the default key.
		if (gprsOption.getString(0).equals(selected)) {
			gprsOption.setElementAt(new Short((short) 1), 1);
			smsOption.setElementAt(new Short((short) 0), 1);
			CommsConfig.selectTransport("GPRS");
		} else {
			gprsOption.setElementAt(new Short((short) 0), 1);
			smsOption.setElementAt(new Short((short) 1), 1);
			CommsConfig.selectTransport("SMS");
			SmsChannel.getInstance().dropServerKey();
		}
	}
}
