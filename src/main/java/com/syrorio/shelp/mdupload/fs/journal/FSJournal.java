package com.syrorio.shelp.mdupload.fs.journal;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.mdupload.fs.FSConstants;
import com.syrorio.shelp.mdupload.fs.GFile;
import com.syrorio.shelp.mdupload.fs.LocalFS;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import utils.files.FileUtil;
import utils.progtools.clock.TimingClock;
import utils.progtools.threads.KillableRepeatAction;
import utils.progtools.threads.ThreadManager;

/**
 * The journal will journal its tracked dirs at the given millisecond timing inteval (it uses a delay time) 
 */
public class FSJournal {
	public static final ThreadManager threadManager = new ThreadManager("FSJournal",1,10,TimeUnit.SECONDS);

	LocalFS fs;
	
	long logicalClock = 0;
	long listStart = 0;
	
	final Object allEvents_LOCK = new Object();
	ArrayList<FSEvent> allEvents = new ArrayList<FSEvent>();
	ArrayList<FSEvent> sliceEvents = new ArrayList<FSEvent>();
	HashMap<String,GFile> latest = new HashMap<String,GFile>();
	FSJournalListener listener;
	File[] track;

	JournalingThread journaler;

	public FSJournal(LocalFS fs, File track){
		this(fs,new File[]{track});
	}
	public FSJournal(LocalFS fs, File[] track){
		this.fs = fs;
		this.track = track;
		journaler = new JournalingThread();
	}
	
	long lastSlept=-1;
	void initSpeed(){
		lastSlept = System.currentTimeMillis();
	}
	void checkSpeed(){
		long t = TimingClock.currentTimeMillis();
		final long diff = t-lastSlept;
		// pause after being active for too long
		if (diff > FSConstants.JOURNAL_ACTIVE_MS){
			try {
				Thread.sleep(FSConstants.JOURNAL_INACTIVE_MS);
			} catch (Exception e) {
				
			}
			initSpeed();
		}
	}
	
	long getNextLogicalClock(){
		return logicalClock++;
	}
	/**
	 * Clock value for an event on the given file
	 * @param file
	 * @return
	 */
	long getNextClock(GFile file){
		//track directory creation by current time
		if (file.dir)
			return System.currentTimeMillis();
		
		//track file creations / modifications by the last modified date
		return file.lastmodified;
	}
	
	void journal(File f){
		checkSpeed();
		try {
			if (FileUtil.isSymlink(f)){
				if (CentralDebugging.FS_JOURNALING_VERBOSE)System.out.println("[FSJournal] ignoring symlink " + f);
				//Symlinks are ignored
			}else{
				if (CentralDebugging.FS_JOURNALING_VERBOSE)System.out.println("[FSJournal] journaling " + f);
				GFile gf = LocalFS.getFile(f);
	
				GFile lf = latest.get(gf.path());
				//it is a new file, add event
				if (lf == null){					//file is new
					sliceEvents.add(new FSEvent(0,gf,getNextClock(gf)));
					latest.put(gf.path(), gf);
				}
				if (gf.dir) {
					File[] children = new File(gf.path()).listFiles();
					if (children != null)
						for (File file:children)
							journal(file);
				}
				else if (lf != null){
					//the file has just been modified essentially
					if (gf.lastmodified != lf.lastmodified) {
						sliceEvents.add(new FSEvent(1,gf,getNextClock(gf)));
						latest.put(gf.path(), gf);
					}
					//otherwise nothing has happened - any child directories are taken care of already above
				}
			}
		}catch (IOException x){
			x.printStackTrace();
		}
	}
	/**
	 * Journal deletes
	 */
	void journalDeletes(){
		for (Object o:latest.values().toArray()){
			checkSpeed();
			GFile gf = (GFile)o;
			if (CentralDebugging.FS_JOURNALING_VERBOSE)System.out.println("[FSJournal] journaling deletion of " + gf.path());
			if (!new File(gf.path()).exists()){
				sliceEvents.add(new FSEvent(2,gf,getNextClock(gf)));
				latest.remove(gf.path());
			}
		}
	}
	
	/**
	 * This prevents unnecessary change events from happening when a new event is created
	 * @param file
	 */
	public void notifyFileCreated(GFile file){
		try{
			GFile gf = LocalFS.getFile(new File(file.path()));
			latest.put(gf.path(), gf);
		}catch (IOException x){
			x.printStackTrace();
		}
	}
	public void notifyFileDeleted(GFile gfile){
		latest.remove(gfile.path());
	}
	
	public List<FSEvent> getEvents(long latestKnownEvent){
		ArrayList<FSEvent> slice = new ArrayList<FSEvent>();
		
		//get the events past eventnum to the end 
		synchronized(allEvents_LOCK){
			int start = allEvents.size();
			for (int j = allEvents.size()-1;j>=0;j--){
				FSEvent fe = allEvents.get(j);
				if (latestKnownEvent >= fe.eventNum)
					break;				//we have reached a point where it is known
				start = j;
			}
		
			for (int i = start;i<allEvents.size();i++)
				slice.add(allEvents.get(i));
		}
		
		return slice;
	}
	
	public void stopJournaling(){
		journaler.die();
	}
	
	class JournalingThread extends KillableRepeatAction {
		public JournalingThread(){
			super(0,FSConstants.JOURNAL_SCAN_SLEEP,TimeUnit.MILLISECONDS,threadManager);

			initSpeed();
			start();
		}
		@Override
		public void action() {
			//clear each times
			sliceEvents.clear();
			if (CentralDebugging.FS_JOURNALING_VERBOSE)System.out.println("[FSJournal] journaling roots");
			//journal the crawled directories
			for (File file:track){
				journal(file);
			}
			if (CentralDebugging.FS_JOURNALING_VERBOSE)System.out.println("[FSJournal] journaling deletes");
			journalDeletes();
			
			if (CentralDebugging.FS_JOURNALING_CHANGES){
				System.out.println("[FSJournal] printing changes");
				for (FSEvent event:sliceEvents)
					System.out.println(event);
			}
			
			//order the list
			sliceEvents.sort(new FSEventComparator());
			//add to the final events list
			for (FSEvent fe:sliceEvents)
				fe.eventNum = getNextLogicalClock();
			synchronized(allEvents_LOCK){
				allEvents.addAll(sliceEvents);
			}
			
			if (sliceEvents.size() > 0)
				if (listener != null)
					listener.newEventsReady();
			
			if (CentralDebugging.FS_JOURNALING_VERBOSE)System.out.println("[FSJournal] sleeping");
		}
	}
}
