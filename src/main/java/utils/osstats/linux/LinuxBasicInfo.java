/*
 * Collects Linux hardware and boot details into the BasicInfo fields, and adds three BIOS strings
 * of its own. readBasicInfo runs a fixed sequence of sections: boot time, total memory, BIOS,
 * computer model, processors, memory modules and disks. Each section reads sysfs or /proc files,
 * or runs uptime, dmidecode or lsblk. Every section catches its own exceptions, so a failure
 * leaves only that section's fields unset and the rest still run. toMessage and loadFromMessage
 * write and read the BIOS strings after the superclass content, so both must keep the same order.
 */
package utils.osstats.linux;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import valriza.message.Message;

import utils.files.FileUtil;
import utils.osstats.types.BasicInfo;
import utils.osstats.types.DiskConfig;
import utils.osstats.types.MemoryConfig;
import utils.osstats.types.ProcessorConfig;
import utils.ostools.RunCommandGetOutput;
import utils.progtools.DataUtil;
import utils.string.CharStack;

public class LinuxBasicInfo extends BasicInfo {	
	
	/**
	 * BIOS strings from the sysfs DMI files or from dmidecode; each stays null if neither source
	 * yields a value.
	 */
	public String biosReleaseDate;
	public String biosVersion;
	public String biosVendor;
	
	/**
	 * Equivalent to LinuxBasicInfo(false, false): not fake and not memory-only.
	 */
	public LinuxBasicInfo() {
		this(false, false);
	}
	
	public LinuxBasicInfo(boolean fake, boolean memoryOnly) {
		super(fake, memoryOnly, true);
		
	}
	
	/**
	 * Passes false as the third superclass argument and then fills every field from the message
	 * instead.
	 */
	public LinuxBasicInfo(Message loadFromMessage) {
		super(false, false, false);
		loadFromMessage(loadFromMessage);
	}

	@Override
	protected byte loadFromMessage(Message m) {
		// The superclass fields come first in the message, so they must be consumed before the
		// three BIOS strings.
		byte version = super.loadFromMessage(m);
		biosReleaseDate = m.getNextString();
		biosVersion     = m.getNextString();
		biosVendor      = m.getNextString();
		
		return version;
	}
	
	@Override
	public Message toMessage() {
		Message m = super.toMessage();
		// Appended as release date, version, vendor; loadFromMessage reads back in exactly this
		// order.
		m.append(biosReleaseDate);
		m.append(biosVersion);
		m.append(biosVendor);
		
		return m;
	}
	
	/**
	 * Splits each line at the first splitChar, then trims the key and lower-cases it and trims the
	 * value; lines without the character, or starting with it, are skipped, and a repeated key
	 * keeps the last value. Example: "cpu MHz\t\t: 1800.000" gives key "cpu mhz" and value
	 * "1800.000".
	 */
	private static HashMap<String, String> splitIntoKeyValues(String source, char splitChar) {
		HashMap<String, String> result = new HashMap<>();
		
		String[] lines = source.split("\n");
		for(String line : lines) {
			if(line.length() > 0) {
				int split = line.indexOf(splitChar);
				if(split == -1 || split == 0) continue;
				String key = line.substring(0, split);
				String value = line.substring(split + 1);
				result.put(key.trim().toLowerCase(), value.trim());
			}
		}
		
		return result;
		
	}

	@Override
	protected void readBasicInfo() {
		
		// PROCESS UPTIME
		
		try {
			// Any exception here, including an empty output array, falls through to reading
			// /proc/uptime.
			String output = RunCommandGetOutput.runCommandGetOutput(new String[] {"uptime"})[0];
			lastBootTimeUTC = parseUptimeOutputAsUTC(output);
		} catch(Exception e1) {
			try {
				// The first field of /proc/uptime is seconds since boot; e.g. "12345.67 ..."
				// truncates to 12345, which is subtracted from the current UTC time.
				String uptimeInSeconds = FileUtil.readFileAsStringUTF8(new File("/proc/uptime")).split("\\s+")[0];
				Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				cal.add(Calendar.SECOND, -Double.valueOf(uptimeInSeconds).intValue());
				lastBootTimeUTC = cal.getTimeInMillis();
			} catch(Exception e2) {
				// Reached only when both sources fail; lastBootTimeUTC then keeps its previous
				// value.
				System.out.println("[LinuxBasicInfo] could not determine the uptime of the system");
				e1.printStackTrace();
				e2.printStackTrace();
			}
		}
		
		// Total memory is also read during a full read, not only on the memory-only path.
		readBasicMemoryOnly(); // Read basic memory information
		
		// GET BIOS INFORMATION
		
		try {
		
			File biosDateFile = new File("/sys/devices/virtual/dmi/id/bios_date");
			File biosVersionFile = new File("/sys/devices/virtual/dmi/id/bios_version");
			File biosVendorFile = new File("/sys/devices/virtual/dmi/id/bios_vendor");
			// The sysfs files are used only if all three exist; otherwise everything comes from
			// dmidecode.
			if(biosDateFile.exists() && biosVersionFile.exists() && biosVendorFile.exists()) {
				biosReleaseDate = FileUtil.readFileAsString_NoBuffer(biosDateFile);
				biosVendor      = FileUtil.readFileAsString_NoBuffer(biosVendorFile);
				biosVersion     = FileUtil.readFileAsString_NoBuffer(biosVersionFile);
				
			} else {
				// Some of the files above are missing, fall back on dmidecode:
				RunCommandGetOutput.CommandResponse response = RunCommandGetOutput.runCommand(new String[] {"dmidecode", "-t", "bios"});
				if(response != null && response.error==null) {
					// The labels are looked up one after another on the same stack, and each
					// popLine takes the rest of the line after its label.
					CharStack stack = new CharStack(response.stdout);
					
					stack.popUntil("Vendor:");
					biosVendor = stack.popLine(true).trim();
					
					stack.popUntil("Version:");
					biosVersion = stack.popLine(true).trim();
					
					stack.popUntil("Release Date:");
					biosReleaseDate = stack.popLine(true).trim();

				}
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// GET COMPUTER MODEL INFORMATION
		
		try {
			
			File productNameFile = new File("/sys/devices/virtual/dmi/id/product_name");
			File productVersionFile = new File("/sys/devices/virtual/dmi/id/product_version");
			File productVendorFile = new File("/sys/devices/virtual/dmi/id/sys_vendor");
			File productSerialFile = new File("/sys/devices/virtual/dmi/id/product_serial");
			// All four files must exist for this branch. The serial is read in its own try, so an
			// IOException on it loses only the serial and keeps the trimmed model fields.
			if(productNameFile.exists() && productVersionFile.exists() && productVendorFile.exists() && productSerialFile.exists()) {
				computerModelName = FileUtil.readFileAsString_NoBuffer(productNameFile);
				computerModelManufacturer = FileUtil.readFileAsString_NoBuffer(productVendorFile);
				computerModelIdentifier = FileUtil.readFileAsString_NoBuffer(productVersionFile);
				if(computerModelName != null) computerModelName = computerModelName.trim();
				if(computerModelManufacturer != null) computerModelManufacturer = computerModelManufacturer.trim();
				if(computerModelIdentifier != null) computerModelIdentifier = computerModelIdentifier.trim();
				
				try {
					serial = FileUtil.readFileAsString_NoBuffer(productSerialFile);
					if(serial != null) {
						serial = serial.trim();
					}
				} catch(IOException e) {
					System.out.println("[LinuxBasicInfo] Unable to retrieve serial number as " + productSerialFile + " could not be read (" + e.getMessage() + ")");
				}
			} else {
				// Example:
				//
				// Handle 0x0003, DMI type 1, 27 bytes
				// System Information
				// 	Manufacturer: To Be Filled By O.E.M.
				// 	Product Name: To Be Filled By O.E.M.
				// 	Version: To Be Filled By O.E.M.
				// 	Serial Number: To Be Filled By O.E.M.
				
				RunCommandGetOutput.CommandResponse response = RunCommandGetOutput.runCommand(new String[] {"dmidecode", "-t", "system"});
				if(response != null && response.error==null) {
					CharStack stack = new CharStack(response.stdout);
					
					stack.popUntil("Manufacturer:");
					computerModelManufacturer = stack.popLine(true).trim();

					stack.popUntil("Product Name:");
					computerModelName = stack.popLine(true).trim();
					
					stack.popUntil("Version:");
					computerModelIdentifier = stack.popLine(true).trim();
					
					stack.popUntil("Serial Number:");
					serial = stack.popLine(true).trim();

				}
			}
		
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// PROCESSOR INFORMATION
		
		ArrayList<ProcessorConfig> processorList = new ArrayList<ProcessorConfig>();
		File cpuFile = new File("/proc/cpuinfo");
		try {
			
			String cpuInfo = FileUtil.readFileAsString_NoBuffer(cpuFile);
			// Splitting on the "processor :" headers leaves the text before the first header at
			// index 0, so the loop starts at 1 with one block per logical CPU.
			String[] processorBlocks = cpuInfo.split("processor\\s+:");
			for(int i = 1; i < processorBlocks.length; i++) {
				String processorBlock = processorBlocks[i];
				HashMap<String, String> keyValues = splitIntoKeyValues(processorBlock, ':');
				ProcessorConfig processorConfig = new ProcessorConfig();
				processorConfig.processorName = keyValues.get("model name");
				String mhz = keyValues.get("cpu mhz");
				if(mhz != null) {
					try {
						// Passes the MHz text with a multiplier of 1000^2 = 1,000,000; unparsable
						// text only logs and leaves the speed unset.
						processorConfig.processorSpeedHz = getAsHertz(mhz, (long)Math.pow(1000, 2));
					} catch(NumberFormatException e) {
						System.out.println("[LinuxBasicInfo] Unable to parse processor speed: " + mhz);
					}
				}
				String cores = keyValues.get("cpu cores");
				if(cores != null) {
					// A NumberFormatException here is not caught locally; the outer catch then
					// ends the whole processor section before processorConfig is assigned.
					processorConfig.coreCount = Integer.parseInt(cores);
				}
				String flags = keyValues.get("flags");
				// Requires a space on both sides, so a flag that merely contains "lm", such as
				// "lahf_lm", does not count.
				processorConfig.is64bit = flags != null && flags.contains(" lm ");
				
				processorList.add(processorConfig);
				
				// Final processor, grab the serial number (Raspberry Pi)
		
				if(i == processorBlocks.length - 1) {
					if(serial == null || serial.length() == 0) {
						serial = keyValues.get("serial");
					}
					if(computerModelIdentifier == null || computerModelIdentifier.length()==0) {
						computerModelIdentifier = keyValues.get("revision");
					}
					if(computerModelName == null || computerModelName.length()==0) {
						// Tries the Model line first, then the revision lookup; the manufacturer
						// is set only if one of them gives a name.
						computerModelName = keyValues.get("model");
						if(computerModelName == null) {
							computerModelName = getRaspberryPiNameFrom(keyValues.get("revision"));
						}
						if(computerModelName != null) {
							computerModelManufacturer = "Raspberry Pi Foundation";
						}
					}					
				}
			}
						
			// Assigned only after all blocks parse, so an exception keeps the previous array.
			processorConfig = processorList.toArray(new ProcessorConfig[0]);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// MEMORY INFORMATION
		
		try {
			
			ArrayList<MemoryConfig> memoryList = new ArrayList<>();
			
			RunCommandGetOutput.CommandResponse response = RunCommandGetOutput.runCommand(new String[] {"dmidecode", "-t", "memory"});
			if(response != null && response.error==null) {
				// Index 0 holds the text before the first "Memory Device" header and is skipped.
				String[] result = response.stdout.split("Memory Device");
				
				for(int i = 1; i < result.length; ++i) {
					MemoryConfig config = new MemoryConfig();
					CharStack stack = new CharStack(result[i]);
					boolean done = false;
					String totalWidth = null;
					String dataWidth = null;
					// done marks an empty slot or an unparsable size; such modules are not added
					// to the list.
					while(!stack.isEmpty() && !done) {
						String line = stack.popLine(true);
						int colonIndex = line.indexOf(':');
						if(colonIndex != -1) {
							String key = line.substring(0, colonIndex).trim();
							String value = line.substring(colonIndex+1).trim();
							
							switch(key) {
							case "Size":
								if(value.length() == 0 || value.equalsIgnoreCase("unknown") || value.equalsIgnoreCase("no module installed")) {
									done = true;
									// With done set, continue ends the while loop at once.
									continue;
								}
								try {
									config.capacityBytes = getAsBytes(value);
								} catch(NumberFormatException e) {
									done = true;
								}
								break;
							case "Form Factor":
								config.type = value;
								break;
							case "Speed":
								try {
									config.speedHz = getAsHertz(value);
								} catch(NumberFormatException e) {
									System.out.println("[LinuxBasicInfo] Unable to parse memory speed: " + value);
								}
								break;
							case "Manufacturer":
								config.manufacturer = value;
								break;
							case "Total Width":
								totalWidth = value;
								// Evaluated when Total Width is seen, and Data Width counts only
								// if it came earlier in the block. For example, 72 bits against 64
								// bits gives true. Each module overwrites the shared eccMemory, so
								// the last Total Width line decides.
								eccMemory = (totalWidth != null && dataWidth != null && !totalWidth.equals(dataWidth));
								break;
							case "Data Width":
								dataWidth = value;
								break;
							case "Locator":
								// Searches the whole dmidecode output, not just this block, for
								// the socket whose designation equals the locator, then takes the
								// text after the next "Error Status:" as the status.
								CharStack tempStack = new CharStack(response.stdout);
								tempStack.popUntil("Socket Designation: " + value);
								tempStack.popUntil("Error Status:");
								tempStack.popWhitespace();
								config.status = tempStack.popText(true);
								break;
							}
						}
					}
					
					if(!done) {
						memoryList.add(config);
					}
					
				}
			}
			
			if(memoryList.size()==0) {
				// Can't read DMI information, the output of this command is not used yet:
				response = RunCommandGetOutput.runCommand(new String[] {"dmidecode", "--type", "memory"});
				
			}
			
			// May be an empty array when dmidecode fails or lists no usable modules.
			memoryConfig = memoryList.toArray(new MemoryConfig[0]);
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// DISK CONFIGURATION
		
		try {
			
			// --nodeps lists whole devices only, -O asks for every column and -P prints
			// KEY="value" pairs, one device per line.
			RunCommandGetOutput.CommandResponse response = RunCommandGetOutput.runCommand(new String[] {"lsblk", "--nodeps", "-O", "-P"});
			
			if(response != null && response.error == null) {
				
				ArrayList<DiskConfig> diskList = new ArrayList<>();
				// Output format:
				//
				// NAME="sda" MAJ:MIN="8:0" RM="0" SIZE="465.8G" RO="0" TYPE="disk" MOUNTPOINT="" OWNER="root" GROUP="disk" MODE="brw-rw----" ALIGNMENT="0" MIN-IO="512" OPT-IO="0" PHY-SEC="512" LOG-SEC="512" ROTA="1" SCHED="deadline" RQ-SIZE="128" RA="128" WSAME="0" RAND="1" PKNAME="" HCTL="3:0:0:0" TRAN="sata" SUBSYSTEMS="block:scsi:pci" REV="0000" VENDOR="ATA     " MODEL="EXAMPLE-MODEL" SERIAL="EXAMPLE-SERIAL" WWN="0x0000000000000000"
				
				String[] lines = response.stdout.split("\n");
				for(String line : lines) {
					CharStack stack = new CharStack(line);
					HashMap<String, String> map = new HashMap<>();
					// Each pair is read as the key up to '=', then a skip to the opening quote,
					// then the value up to the closing quote; e.g. NAME="sda" maps NAME to sda.
					while(!stack.isEmpty()) {
						stack.popWhitespace();
						String key = stack.popUntil('=', true);
						stack.popUntil('"', false);
						String value = stack.popUntil('"', true);
						
						map.put(key, value);
					}
					
					DiskConfig config = new DiskConfig();
					config.serialNumber = map.get("NAME");
					// SIZE is human-readable text such as "465.8G", converted by
					// DataUtil.parseCapacity.
					config.capacityBytes = DataUtil.parseCapacity(map.get("SIZE"));
					config.protocol = map.get("TRAN");
					config.disk = map.get("NAME");
					
					try {
						// ROTA 1 means HDD and any other number means SSD; a missing or
						// non-numeric value throws, is swallowed, and leaves type unset.
						if(Integer.parseInt(map.get("ROTA"))==1) {
							config.type = "HDD";
						} else {
							config.type = "SSD";
						}
					} catch(Throwable t) {
						
					}
					
					diskList.add(config);
				}
				
				// diskConfig is replaced only when lsblk ran without error.
				diskConfig = diskList.toArray(new DiskConfig[0]);
				
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	}	

	@Override
	protected void readBasicMemoryOnly() {
		try {
			// Expects MemTotal as the first entry: the label is popped, then the whitespace, then
			// the number in kB. For example, 16384256 becomes 16384256 * 1024 = 16777478144 bytes,
			// and the long multiplier keeps the product from overflowing int.
			String response = FileUtil.readFileAsString_NoBuffer(new File("/proc/meminfo"));
			CharStack stack = new CharStack(response);
			stack.popText(false);
			stack.popWhitespace();
			memoryTotalBytes = stack.popInteger()*1024L;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps only the last four characters, so "a02082" becomes "2082" and returns "Pi 3B Rev 1.2".
	 * Codes that match nothing return null.
	 */
	private static String getRaspberryPiNameFrom(String revision) {
		
		if(revision == null) return null;
		
		// Sometimes the revision has more information on the start of the revision code that needs to be ignored.
		if(revision.length()>4) {
			revision = revision.substring(revision.length()-4);
		}
		
		if(revision.equalsIgnoreCase("0002")) {
			return "Pi B Rev 1.0, 256 MB";
		}
		if(revision.equalsIgnoreCase("0003")) {
			return "Pi B Rev 1.0, 256 MB";
		}
		if(revision.equalsIgnoreCase("0004")) {
			return "Pi B Rev 2.0, 256 MB";
		}
		if(revision.equalsIgnoreCase("0005")) {
			return "Pi B Rev 2.0, 256 MB";
		}
		if(revision.equalsIgnoreCase("0006")) {
			return "Pi B Rev 2.0, 256 MB";
		}
		if(revision.equalsIgnoreCase("0007")) {
			return "Pi A";
		}
		if(revision.equalsIgnoreCase("0008")) {
			return "Pi A";
		}
		if(revision.equalsIgnoreCase("0009")) {
			return "Pi A";
		}
		if(revision.equalsIgnoreCase("000d")) {
			return "Pi B Rev 2.0, 512 MB";
		}
		if(revision.equalsIgnoreCase("000e")) {
			return "Pi B Rev 2.0, 512 MB";
		}
		if(revision.equalsIgnoreCase("000f")) {
			return "Pi B Rev 2.0, 512 MB";
		}
		if(revision.equalsIgnoreCase("0010")) {
			return "Pi B+";
		}
		if(revision.equalsIgnoreCase("0012")) {
			return "Pi A+";
		}

		if(revision.equalsIgnoreCase("0013")) {
			return "Pi B+";
		}
		
		if(revision.equalsIgnoreCase("0015")) {
			return "Pi A+";
		}
		
		// Pi Zero
		if(revision.equalsIgnoreCase("0092")) {
			return "Pi Zero Rev 1.2";
		}
		if(revision.equalsIgnoreCase("0093")) {
			return "Pi Zero Rev 1.3";
		}
		// Pi 2B
		if(revision.equalsIgnoreCase("1040")) {
			return "Pi 2B Rev 1.0";
		}
		if(revision.equalsIgnoreCase("1041")) {
			return "Pi 2B Rev 1.1";
		}
		// Pi 3B
		if(revision.equalsIgnoreCase("2082")) {
			return "Pi 3B Rev 1.2";
		}
		// Pi 3B+
		if(revision.equalsIgnoreCase("20d3")) {
			return "Pi 3B+ Rev 1.3";
		}
		// Pi 4B
		if(revision.equalsIgnoreCase("3111") || revision.equalsIgnoreCase("3112")) {
			return "Pi 4";
		}
		// Pi 400
		if(revision.equalsIgnoreCase("3130")) {
			return "Pi 400";
		}
		// Unknown revisions: fall back on the revision prefix
		if(revision.startsWith("10")) {
			return "Pi 2B";
		}
		if(revision.startsWith("20")) {
			return "Pi 3B";
		}
		if(revision.startsWith("31")) {
			return "Pi 4";
		}
		
		return null;
	}

}
