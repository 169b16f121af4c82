/*
 * Parses one semicolon-separated push notification string into a kind, a timestamp and, for call
 * and conference kinds, a CallDetails with its participants. The constructor reads the numeric
 * kind from field 0 and the timestamp from field 1. It hands the whole field array to parseCall or
 * parseConf, which scan the key=value fields from index 2 on. Both parsers write the shared
 * organizer and callDetails fields, and parseConf also reads type, so type is set before either
 * parser runs.
 */
package com.welmedex.android.model;

import java.io.Serializable;
import java.net.URLDecoder;
import java.util.ArrayList;

import com.welmedex.android.model.ConferenceParticipant.CallStatus;

public class PushMessage implements Serializable {

	/**
	 * Keys of the key=value fields: call messages use o, cn, p, r and ch, conference messages use
	 * o, room, cn, r and num, and participant records use n, p, s, e, id, pin and uuid.
	 */
	private static final String CHANNEL_ID_ATTR_NAME = "ch";
	private static final String ORGANIZER_ATTR_NAME = "o";
	private static final String NUM_PARTICIPANTS_ATTR_NAME = "num";
	private static final String NAME_ATTR_NAME = "n";
	private static final String CALLNAME_ATTR_NAME = "cn";
	private static final String PHONE_ATTR_NAME = "p";
	private static final String EMAIL_ATTR_NAME = "e";
	private static final String PIN_ATTR_NAME = "pin";
	private static final String UUID_ATTR_NAME = "uuid";
	private static final String STATUS_ATTR_NAME = "s";
	private static final String FORBIDDEN_ATTR_NAME = "f";
	private static final String RECORDED_ATTR_NAME = "r";
	private static final String ID_ATTR_NAME = "id";
	private static final String STATUS_CONNECTING = "j";
	private static final String STATUS_CONNECTED = "c";
	private static final String STATUS_DISCONNECTED = "d";
	private static final String STATUS_CONNECTED_OPTIONAL = "a";
	
	private static final String ROOM_ATTR_NAME = "room";
	private static final long serialVersionUID = 1L;

	private PushType type = null;
	private String organizer = null;
	private long tmstamp = 0;
	private CallDetails callDetails = null;
	private String scheduledId = null;
	
	public enum PushType {
		START_CALL,
		CONNECTED_CALL,
		END_CALL,
		CONVERT_TO_CONF,
		STARTING_CONF,
		CONF_STATUS_CHANGE,
		STARTING_FREE_CONF,
		TRIAL_EXPIRED
	}
	
	/**
	 * Example: "5;42;o=100;cn=Weekly%20Sync" sets STARTING_CONF, fills the conference fields, then
	 * stores 42 as tmstamp. The string must hold at least a kind field and a timestamp field.
	 */
	public PushMessage(String msg) {
		
		String keypairs[] = msg.split(";");
		
		// Only a string made solely of semicolons splits to zero fields, since String.split drops
		// trailing empty strings.
		if(keypairs.length==0) return;
		
		int t = Integer.parseInt(keypairs[0]);
		
		// Kinds 4 and 8 carry no details, so callDetails stays null for them; an unlisted kind
		// leaves type null but still reads the timestamp.
		switch(t){
			case 1: type = PushType.START_CALL;
					parseCall(keypairs);
					break;
			case 2: type = PushType.CONNECTED_CALL;
					parseCall(keypairs);
					break;
			case 3: type = PushType.END_CALL;
					parseCall(keypairs);
					break;
			case 4: type = PushType.CONVERT_TO_CONF;
					break;
			case 5: type = PushType.STARTING_CONF;
					parseConf(keypairs);
					break;
			case 6: type = PushType.CONF_STATUS_CHANGE;
					parseConf(keypairs);
					break;
			case 7: type = PushType.STARTING_FREE_CONF;
					parseConf(keypairs);
					break;
			case 8: type = PushType.TRIAL_EXPIRED;
					break;
		}
		
		tmstamp = Long.parseLong(keypairs[1]);
		
	}
	
	/**
	 * Builds a two-party call from the organizer and the p= number, both marked CONNECTED. When a
	 * key repeats, its last value wins, and a cn= value that fails to decode leaves the name
	 * empty.
	 */
	private void parseCall(String[] keypairs){
		String name = "";
		boolean isRecording = false;
		ConferenceParticipant participant = null;
		String channelId = null;
		
		for(int i=2; i < keypairs.length; i++){
			String onepair[] = keypairs[i].split("=");
			
			if(onepair[0].equals(ORGANIZER_ATTR_NAME)){
				organizer = onepair[1];
			}
			if(onepair[0].equals(CALLNAME_ATTR_NAME)){
				try{
					name = URLDecoder.decode(onepair[1], "UTF-8");
				}catch(Exception ex){}
			}
			
			if(onepair[0].equals(PHONE_ATTR_NAME)){
				String destPhone = onepair[1];
				
				participant = new ConferenceParticipant();
				participant.setId(destPhone);
				participant.setPhone(new Phone(destPhone, ""));
				participant.setStatus(CallStatus.CONNECTED);
			}
			
			if(onepair[0].equals(RECORDED_ATTR_NAME)){
				isRecording = Boolean.parseBoolean(onepair[1]);
			}
			
			if(onepair[0].equals(CHANNEL_ID_ATTR_NAME)){
				channelId = onepair[1];
			}
			
		}
		
		// Built after the loop, so the organizer entry uses the last o= value seen and comes first
		// in the list; its phone gets the "primary" label while the other party's gets an empty
		// one.
		ConferenceParticipant org = new ConferenceParticipant();
		org.setId(organizer);
		org.setPhone(new Phone(organizer,"primary"));
		org.setStatus(CallStatus.CONNECTED);
		ArrayList<ConferenceParticipant> parts = new ArrayList<ConferenceParticipant>();
		parts.add(org);
		parts.add(participant);
		callDetails = new CallDetails(null, channelId, name, organizer, null, isRecording, parts);
	
	}
	
	private void parseConf(String[] keypairs){
		
		callDetails = new CallDetails(null, null, "", "", null, false, new ArrayList<ConferenceParticipant>());
		
		for(int i=2; i < keypairs.length; i++){
			String onepair[] = keypairs[i].split("=");
			
			if(onepair[0].equals(ORGANIZER_ATTR_NAME)){
				organizer = onepair[1];
				callDetails.setSourcePhone(organizer);
			}
			if(onepair[0].equals(ROOM_ATTR_NAME)){
				try{
					callDetails.setRoomID(URLDecoder.decode(onepair[1], "UTF-8"));
				}catch(Exception ex){}
			}
			if(onepair[0].equals(CALLNAME_ATTR_NAME)){
				try{
					callDetails.setName(URLDecoder.decode(onepair[1], "UTF-8"));
				}catch(Exception ex){}
			}
			if(onepair[0].equals(RECORDED_ATTR_NAME)){
				callDetails.setIsRecordind(Boolean.parseBoolean(onepair[1]));
			}
			// num=N means the next N fields are participant records; for example num=2 at index 5
			// gives l = 8, so fields 6 and 7 are read as participants. The outer loop still visits
			// those fields afterward and matches their first key against the conference keys, so a
			// record must not begin with o, room, cn, r or num.
			if(onepair[0].equals(NUM_PARTICIPANTS_ATTR_NAME)){
				int numParticipants = Integer.parseInt(onepair[1]);
				int l = i+1+numParticipants;
				
				for(int j=i+1; j<l; j++){
					// Record fields are split on '|', escaped because split takes a regex; for
					// instance "n=Ann|p=200|s=c".
					String partTok[] = keypairs[j].split("\\|");
					ConferenceParticipant participant = new ConferenceParticipant();
					participant.setStatus(CallStatus.CONNECTING);
					for(int k=0;k<partTok.length;k++){
						
						String op[] = partTok[k].split("=");
						
						if(op[0].equals(NAME_ATTR_NAME)){
							try{
								participant.setName(URLDecoder.decode(op[1], "UTF-8"));
							}catch(Exception ex){}
						}
						if(op[0].equals(PHONE_ATTR_NAME)){
							
							try{
								participant.setPhone( new Phone(op[1],"primary"));
							}catch(Exception ex){
								participant.setPhone( new Phone("","empty"));
								}
						}

						if(op[0].equals(STATUS_ATTR_NAME)){
							String status = op[1].toLowerCase();
							
							if (status.equals(STATUS_CONNECTING))
								participant.setStatus(CallStatus.CONNECTING);
							else if (status.equals(STATUS_CONNECTED))
								participant.setStatus(CallStatus.CONNECTED);
							else if (status.equals(STATUS_CONNECTED_OPTIONAL))
								participant.setStatus(CallStatus.CONNECTED_OPTIONAL);
							else if (status.equals(STATUS_DISCONNECTED))
								participant.setStatus(CallStatus.DISCONNECTED);
						}
						
						if(op[0].equals(EMAIL_ATTR_NAME)){
							try{
								participant.setEmail(URLDecoder.decode(op[1], "UTF-8"));
							}catch(Exception ex){}
						}
						if(op[0].equals(ID_ATTR_NAME)){
							participant.setId(op[1]);
						}
						if(op[0].equals(PIN_ATTR_NAME)){
							participant.setPin(op[1]);
						}
						if(op[0].equals(UUID_ATTR_NAME)){
							participant.setUuid(op[1]);
						}
						
						// Every participant of a STARTING_CONF message is flagged as a host
						// callback, which relies on the constructor setting type before calling
						// parseConf.
						if(this.type == PushType.STARTING_CONF)
							participant.setIsHostCallback(true);
					}
					
					callDetails.getParticipants().add(participant);
				}
			}
			
		}
	}

	public PushType getType() {
		return type;
	}
	
	public String getOrganizer() {
		return organizer;
	}

	public long getTmstamp() {
		return tmstamp;
	}

	public CallDetails getCallDetails() {
		return callDetails;
	}

	public String getScheduledId() {
		return scheduledId;
	}

}
