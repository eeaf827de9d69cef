/*
 * Records one journaled filesystem change and serialises it to a Message in the order type, file,
 * clock, event number and remote flag, followed by the source file only for type 3.
 */
package com.syrorio.shelp.mdupload.fs.journal;

import com.syrorio.shelp.mdupload.fs.GFile;
import com.syrorio.shelp.mdupload.fs.GenericFS;

import valriza.message.Message;

public class FSEvent {
	public int type;
	public GFile file;
	public long clock;				//when the change happened
	public long eventNum;
	public boolean remote = false;
	
	public GFile src;
	
	@SuppressWarnings("unused")
	private FSEvent(){}
	public FSEvent(int type, GFile file, long clock){
		this.type = type;
		this.file = file;
		this.clock = clock;
	}
	
	public String getEventName(){
		// Codes 0 to 3 map to names; any other code reads as unknown.
		if (type==0)return "FSAddEvent";
		if (type==1)return "FSChangeEvent";
		if (type==2)return "FSDeleteEvent";
		if (type==3)return "FSMoveEvent";
		return "FSUnknownEvent";
	}
	public String toString(){
		// FSEventComparator orders events by this exact text.
		return "E" + clock + ": (" + eventNum + ") " + getEventName() + " " + file;
	}
	
	public Message toMessage(GenericFS remoteFS){
		Message m = new Message();
		m.append(type);
		m.append(file.toMessage(remoteFS));
		m.append(clock);
		m.append(eventNum);
		m.append(remote);
		// move events also carry their source
		if (type==3)
			m.append(src.toMessage(remoteFS));
		return m;
	}
}
