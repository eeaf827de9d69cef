/*
 * Collects per-source byte counts from addTransfer into shared counters under LOCK, and a
 * background thread turns them into CSV files. Every loggingFreq ms the thread swaps out the
 * per-interval counters and appends one time,in,out row per source to a CSV in the Processing
 * folder. After recordCount intervals it swaps out the running totals, moves non-empty CSVs into a
 * Snapshot folder under size-prefixed names, writes a summary CSV sorted by total bytes, and
 * prunes old snapshots. setLogFolder must run before setLogging(true), because the thread reads
 * logFolder outside any try block.
 */
package com.syrorio.nodelink.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import valriza.files.FileUtilJW;

import utils.progtools.counter.Counter;

public class BandwidthBreakdown {
	/**
	 * Prints each comm source change and the snapshot pruning steps.
	 */
	public static boolean BANDWIDTH_BREAKDOWN_VERBOSE = false;
	/**
	 * Prints every single transfer, which can be very chatty.
	 */
	public static boolean BANDWIDTH_BREAKDOWN_VERBOSE_TRANSFERS = false;
	/**
	 * When set, no per-interval CSVs or snapshot folders are written; only the summary files are
	 * produced.
	 */
	public static boolean BANDWIDTH_BREAKDOWN_SUMMARY_ONLY = false;
	
	/**
	 * Writers add under LOCK and the thread replaces the counter and map references under it, so
	 * each transfer lands wholly in either the old or the new counter.
	 */
	final static Object LOCK = new Object();
	/**
	 * Per-interval counts, replaced with fresh counters every loggingFreq ms.
	 */
	static Counter<String> transfersIn = new Counter<>();
	static Counter<String> transfersOut = new Counter<>();
	/**
	 * Old safe id to new safe id, used to rename files at snapshot time; namings maps a safe id to
	 * the full id string for the summary.
	 */
	static HashMap<String, String> mappings = new HashMap<>();
	
	/**
	 * Running totals since the last snapshot.
	 */
	static Counter<String> totalIn = new Counter<>();
	static Counter<String> totalOut = new Counter<>();
	static Counter<String> totalBoth = new Counter<>();
	
	static HashMap<String, String> namings = new HashMap<>();
	
	static File logFolder;
	static File tempFolder;
	
	static BandwidthLoggingThread thread;
	
	/**
	 * With the defaults, 1000 ms times 60 records means a snapshot covers about 60 s.
	 */
	static long loggingFreq = 1000;
	static int recordCount = 60;
	
	/**
	 * Processing holds the CSVs still being appended to until the next snapshot moves them.
	 */
	public static void setLogFolder(File folder) {
		logFolder = new File(folder, "BandwidthBreakdown");
		logFolder.mkdirs();

		tempFolder = new File(logFolder, "Processing");
		tempFolder.mkdirs();
	}
	
	public static void setLoggingFrequency(long ms) {
		loggingFreq = ms;
	}
	
	public static void setSnapshotCount(int nRecords) {
		recordCount = nRecords;
	}
	
	
	/**
	 * Turning off sets die and drops the reference at once, so addTransfer stops counting. The
	 * thread itself exits only after its current sleep and pass.
	 */
	public static void setLogging(boolean on) {
		if (!on) {
			if (thread != null) {
				try {
					thread.die = true;
				}catch(Exception x) {;}
			}
			thread = null;
			
			return;
		}

		if (thread == null) {
			try {
				// Leftover CSVs from an earlier run are deleted so they do not gain rows or count
				// toward the first snapshot.
				File[] files = tempFolder.listFiles();
				for (File file : files) {
					if (!file.getName().endsWith(".csv")) continue;
					if (!file.isFile()) continue;
					file.delete();
				}
				
			}catch(Exception x) {;}
			
			
			thread = new BandwidthLoggingThread();
			thread.start();
		}
	}
	
	/**
	 * Only recorded while logging. At snapshot time, files named by the old safe id are renamed
	 * under the new one. The summary shows the new source's full id for both ids.
	 */
	public static void commSourceChanged(CommunicationSource old, CommunicationSource source) {
		if (thread != null) {
			String oldstr = old.getSafeID();
			String newstr = source.getSafeID();
			
			if (oldstr.equals(newstr)) return; // no need to track
			
			if (BANDWIDTH_BREAKDOWN_VERBOSE) System.out.println("[BandwidthBreakdown] Comm source change from " + oldstr + " to " + newstr);
			
			synchronized(LOCK) {
				mappings.put(oldstr, newstr);
				namings.put(oldstr, source.getIdString());
				namings.put(newstr, source.getIdString());
			}
		}
	}
	
	public static boolean amLogging() {
		return thread != null;
	}
		
	/** transferIn=true, transferOut=false */
	public static void addTransfer(CommunicationSource source, long bytes, boolean transferIn) {
		if (bytes < 0) return;
		
		if (!amLogging()) return;
		
		if (source == null) return;
		
		synchronized(LOCK) {
			String id = source.getSafeID();
			
			if (BANDWIDTH_BREAKDOWN_VERBOSE_TRANSFERS) {
				System.out.println("[BandwidthBreakdown] Transfer - " + source.getSafeID() + " " + (transferIn ? "<<" : ">>") + " " + bytes);
			}
			
			if (transferIn) {
				transfersIn.add(id, bytes);
				// The zero add lets the opposite counter see the id as well. The summary reads in
				// and out values for every key of totalBoth.
				transfersOut.add(id, 0);
				
				totalIn.add(id, bytes);
				totalOut.add(id, 0);
				totalBoth.add(id, bytes);
				
			}else {
				transfersOut.add(id, bytes);
				transfersIn.add(id, 0);
				
				totalIn.add(id, 0);
				totalOut.add(id, bytes);
				totalBoth.add(id, bytes);
			}
			
		}
	}
	
	static class BandwidthLoggingThread extends Thread {
		
		/**
		 * Intervals counted since the last snapshot.
		 */
		long entries = 0;
		
		volatile boolean die = false;
		
		public void run() {
			this.setName("BandwidthBreakdown");
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
			
			while(!die) {
				if (!logFolder.exists()) logFolder.mkdirs();
				if (!tempFolder.exists()) tempFolder.mkdirs();
				
				// Sleeps first, so the first rows appear one interval after start.
				try {Thread.sleep(loggingFreq);} catch(Exception x) {;}
				
				try {
					
					Counter<String> dataIn;
					Counter<String> dataOut;
					
					synchronized(LOCK) {
						// save off the real maps
						dataIn = transfersIn;
						dataOut = transfersOut;
						
						// create new maps
						transfersIn = new Counter<>();
						transfersOut = new Counter<>();
					}
					entries++;
					
					// write out the data to indiv files
					if (!BANDWIDTH_BREAKDOWN_SUMMARY_ONLY) {
						
						dataIn.sortByKey(true);
						dataOut.sortByKey(true);
						
						
						// Keys come from dataIn alone, which is enough because addTransfer touches
						// both counters for every id.
						ArrayList<String> keys = dataIn.getSortedKeys();
						
						String now = sdf.format(new Date());
						
						
						// Every existing CSV starts in toUpdate. Any file with no traffic this
						// interval still gets a zero row, so each file has one row per interval.
						File[] files = tempFolder.listFiles();
						HashMap<String, String> toUpdate = new HashMap<>();
						for (File file : files) {
							try {
								String fname = file.getName();
								if (!fname.endsWith(".csv")) continue;
								toUpdate.put(fname, fname);
							}catch(Exception x) {x.printStackTrace();;}
						}
						
						
						
						for (String key : keys) {
							try {
								File file = new File(tempFolder, key + ".csv");
								String fname = file.getName();
								toUpdate.remove(fname);
								
								Double in = dataIn.get(key);
								Double out = dataOut.get(key);
								
								// Counter values print as doubles, e.g. now,1500.0,0.0.
								appendToFile(now + "," + ((in != null) ? in : "0") + "," + ((out != null) ? out : "0"), file);
							}catch(Exception x) {x.printStackTrace();}
						}
						
						
						String[] fnames = toUpdate.keySet().toArray(new String[0]);
						for (String fname : fnames) {
							try {
								File file = new File(tempFolder, fname);
								appendToFile(now + ",0,0", file);
							}catch(Exception x) {x.printStackTrace();}
						}
						
					}
					
					// check for snapshot
					if (entries >= recordCount) {
						entries = 0;
						
						HashMap<String, String> sourceMappings;
						HashMap<String, String> sourceNamings;
						Counter<String> snapshotIn;
						Counter<String> snapshotOut;
						Counter<String> snapshotBoth;
						
						// Totals, mappings and namings are swapped together, so changes made from
						// now on go into the next snapshot.
						synchronized(LOCK) {
							sourceMappings = mappings;
							mappings = new HashMap<>();
							
							sourceNamings = namings;
							namings = new HashMap<>();
							
							
							snapshotIn = totalIn;
							snapshotOut = totalOut;
							snapshotBoth = totalBoth;
							totalIn = new Counter<>();
							totalOut = new Counter<>();
							totalBoth = new Counter<>();
						}
						
						try {
							
							
							// The yyyy-MM-dd-HH-mm-ss stamp makes snapshot names sort
							// chronologically as strings, and pruning relies on that.
							String snapName = "Snapshot-" + sdf.format(new Date());
							
							// move the files and rename
							if (!BANDWIDTH_BREAKDOWN_SUMMARY_ONLY) {
								File[] files = tempFolder.listFiles();
								File snapFolder = new File(logFolder, snapName);
								snapFolder.mkdirs();
								
								System.out.println("[BandwidthBreakdown] Building snapshot in " + snapFolder);
								
								for (File file : files) {
									try {
										String fname = file.getName();
										if (!file.isFile()) continue;
										if (!fname.endsWith(".csv")) continue;
										
										long total = 0;
										
										// Sums in and out over all rows; the header and any line
										// that fails to parse are skipped.
										String[] fdata = FileUtilJW.readFileAsStringUTF8(file).split("\n");
										for (String line : fdata) {
											try {
												String lcline = line.toLowerCase();
												String[] cols = line.split(",");
												if (lcline.startsWith("date")) continue;
												
												total += Double.parseDouble(cols[1]) + Double.parseDouble(cols[2]);
											}catch(Exception x) {;}
										}
										
										
										
										// Long division gives whole kB, padded with '_' to six
										// characters. For example, 123456 bytes gives 123, then
										// ___123, then ___123kB_id.csv.
										String bytes = total/1000 + "";
										while(bytes.length() < 6) bytes = "_" + bytes;

										if (total > 0) {
											// fileToId strips .csv; only one level of mapping is
											// applied.
											String fileId = fileToId(fname);
											String mapTo = sourceMappings.get(fileId);
											if (mapTo == null) mapTo = fileId; // if no mapping, then just use the fileId
											
											file.renameTo(new File(snapFolder, bytes + "kB_" + mapTo + ".csv"));
										}else {
											file.delete(); // throw out empties
										}
										
										
									}catch(Exception x) {System.out.println("[BandwidthBreakdown] Error - " + x);}
								}
								
								if (snapFolder.list() == null || snapFolder.list().length == 0) {
									snapFolder.delete(); // remove if nothing in it
								}
							}
							
							// cleanup the temp folder so for now no carry forward
							File[] files = tempFolder.listFiles();
							for (File file : files) file.delete();
							
							
							
							// create summary
							File snapSummary = new File(logFolder, snapName + "-summary.csv");
							// The summary is written even in summary-only mode.
							PrintStream pout = new PrintStream(snapSummary);
							
							snapshotBoth.sortByValue(false);
							
							ArrayList<String> sources = snapshotBoth.getSortedKeys();
							
							// The header shows the snapshot span, e.g. 1000*60/1000 = 60sec.
							pout.println("Source (" + (loggingFreq*recordCount/1000) + "sec),Bytes Total,Bytes In,Bytes Out");
							for (String source : sources) {
								String name = sourceNamings.get(source);
								if (name == null) name = source;
								long total = snapshotBoth.get(source).longValue();
								long in = snapshotIn.get(source).longValue();
								long out = snapshotOut.get(source).longValue();
								
								pout.println(name + "," + total + "," + in + "," + out);
							}
							
							pout.close();
							
							
							
						}catch(Exception x) {x.printStackTrace();}						
						
					}
					
					// ongoing cleanup (keep only the last 20 "Snapshot-" entries, summaries included)
					try {
						File[] snapFolders = logFolder.listFiles();
						ArrayList<String> snaps = new ArrayList<>();
						
						for (File file : snapFolders) {
							if (file.getName().startsWith("Snapshot-")) snaps.add(file.getName());
						}
						
						if (BANDWIDTH_BREAKDOWN_VERBOSE) System.out.println("[BandwidthBreakdown] Clearing old snapshots (" + snaps.size() + " / " + snapFolders.length + ")");
						
						Collections.sort(snaps);
						// Ascending name order puts the oldest first, so entries are removed from
						// the front.
						while(snaps.size() > 20) {
							String fname = snaps.remove(0);
							if (BANDWIDTH_BREAKDOWN_VERBOSE) System.out.println("[BandwidthBreakdown] Deleting snapshot " + fname);
							File todelete = new File(logFolder, fname);
							delete(todelete);
						}
						
					}catch(Exception x) {x.printStackTrace();}
					
				}catch(Exception x) {
					x.printStackTrace();
				}
				
			}
		}
	}
	
	/**
	 * Recursive, so snapshot folders are emptied before being deleted.
	 */
	private static void delete(File f) {
		if (f.isFile()) {
			f.delete();
		}else {
			File[] files = f.listFiles();
			
			for (File file : files) {
				delete(file);
			}
			
			f.delete();
		}
	}
	
	
	
	/**
	 * Cuts the last four characters, the .csv suffix.
	 */
	private static String fileToId(String fname) {
		return fname.substring(0, fname.length() - 4);
	}
	
	
	/**
	 * Opens in append mode and closes on every call.
	 */
	private static void appendToFile(String line, File file) {
		if (BANDWIDTH_BREAKDOWN_SUMMARY_ONLY) return;
		
		try(PrintStream pout = new PrintStream(new BufferedOutputStream(new FileOutputStream(file, true)));){ //open to append...
			
			// Append mode does not truncate, so a length of zero means a new file, which gets the
			// header first.
			if (file.length() == 0) {
				pout.println("Date,Bytes In,Bytes Out");
			}
			
			pout.println(line);
			
		}catch(Exception x) {x.printStackTrace();}
	}
}
