/*
 * Gathers macOS hardware facts (firmware versions, processors, memory slots, volumes, drive
 * serials, uptime and 64-bit support) by running sysctl, uptime and system_profiler and parsing
 * their output, and carries the three extra fields through a Message after the base class's
 * fields. readBasicInfo submits one Runnable reader per source to a thread pool, and each reader
 * writes straight into this object's inherited or own fields, so they share its state. Processor
 * entries are built once the hardware reader has finished, then the method waits up to a minute
 * for the rest before shutting the pool down.
 */
package utils.osstats.osx;

import java.util.ArrayList;

import valriza.message.Message;

import utils.osstats.MacOSStats;
import utils.osstats.types.BasicInfo;
import utils.osstats.types.DiskConfig;
import utils.osstats.types.MemoryConfig;
import utils.osstats.types.ProcessorConfig;
import utils.ostools.RunCommandGetOutput;
import utils.progtools.OnDemandThreadPool;
import utils.serialize.plist.plist.PListArray;
import utils.serialize.plist.plist.PListDict;
import utils.serialize.plist.plist.PListException;
import utils.serialize.plist.plist.PListParser;

public class OSXBasicInfo extends BasicInfo {
	public String bootROMVersion, SMCVersion;
	public boolean upgradeableMemory;

	public OSXBasicInfo() {
		this(false, false);
	}

	/**
	 * When fake is true, the three subclass fields get fixed sample values; otherwise they stay
	 * unset until a reader or loadFromMessage fills them.
	 */
	public OSXBasicInfo(boolean fake, boolean memoryOnly) {
		super(fake, memoryOnly, true);

		if (fake) {
			bootROMVersion = "MBP121.0167.B16";
			SMCVersion = "2.28f7";
			upgradeableMemory = false;
		}
	}

	public OSXBasicInfo(Message m) {
		super(false, false, false);
		loadFromMessage(m);
	}

	@Override
	protected byte loadFromMessage(Message m) {
		// Reads in the same order toMessage appends: base fields first, then boot ROM version, SMC
		// version and the upgradeable flag, so changing either method means changing both; the
		// version byte from the base class is passed back unchanged.
		byte version = super.loadFromMessage(m);

		bootROMVersion = m.getNextString();
		SMCVersion = m.getNextString();
		upgradeableMemory = m.getNextBoolean();

		return version;
	}

	@Override
	public Message toMessage() {
		Message m = super.toMessage();

		m.append(bootROMVersion);
		m.append(SMCVersion);
		m.append(upgradeableMemory);

		return m;
	}

	@Override
	public String toString() {
		String str = super.toString();

		str += "[OSX] ECC Memory: " + eccMemory + "\n";
		str += "[OSX] Boot ROM Version: " + bootROMVersion + "\n";
		str += "[OSX] SMC Version (system): " + SMCVersion + "\n";

		return str;
	}

	/**
	 * run sets complete in a finally block, so a reader whose doWork throws still releases its
	 * waiter, and the exception is only printed. The flag is written and tested under the same
	 * LOCK, so a caller arriving after completion returns at once instead of waiting for a notify
	 * that already happened. An interrupt during the wait also returns, with the reader's fields
	 * possibly still at their defaults.
	 */
	protected abstract class AsyncInfoReader implements Runnable {
		private boolean complete = false;
		private final Object LOCK = new Object();

		@Override
		public void run() {
			try {
				doWork();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				synchronized (LOCK) {
					complete = true;
					LOCK.notify();
				}
			}
		}

		protected abstract void doWork() throws Exception;

		protected void blockUntilFinished() {
			synchronized (LOCK) {
				if (!complete) {
					try {
						LOCK.wait();
					} catch (InterruptedException ex) {
					}
				}
			}
		}
	}

	protected class ArchitectureDetector extends AsyncInfoReader {
		private boolean is64bit = false;

		protected ArchitectureDetector() {
		}

		public void doWork() {
			RunCommandGetOutput.CommandResponse commandResponse = RunCommandGetOutput
					.runCommand(new String[] { MacOSStats.getCommand("sysctl"), "hw.cpu64bit_capable" });

			if (commandResponse != null && commandResponse.stdout != null) {
				// Only an exact match of the trimmed output counts as 64-bit; a null response or
				// any other text leaves the flag false.
				is64bit = commandResponse.stdout.trim().equals("hw.cpu64bit_capable: 1");
			}
		}

		public boolean is64bit() {
			blockUntilFinished();
			return is64bit;
		}
	}

	protected class BasicMemoryDetector extends AsyncInfoReader {
		protected BasicMemoryDetector() {
		}

		public void doWork() {
			// Runs the sysctl memory-total query on a pool thread alongside the other readers.
			readBasicMemoryOnly();
		}
	}

	protected class UptimeDetector extends AsyncInfoReader {
		protected UptimeDetector() {
		}

		public void doWork() {
			// Only the first element of the returned array is handed to the uptime parser, and the
			// result is written straight into the shared lastBootTimeUTC.
			String output = RunCommandGetOutput.runCommandGetOutput(new String[] { MacOSStats.getCommand("uptime") })[0];

			lastBootTimeUTC = BasicInfo.parseUptimeOutputAsUTC(output);
		}
	}

	protected abstract class SystemProfilerDetector extends AsyncInfoReader {
		private final String dataToGet;

		public SystemProfilerDetector(String dataToGet) {
			this.dataToGet = dataToGet;
		}

		public abstract void parse(PListDict dict) throws PListException;

		public void doWork() throws Exception {
			String output = RunCommandGetOutput.runCommandGetOutput(
					new String[] { MacOSStats.getCommand("system_profiler"), "-xml", dataToGet })[0];

			// The XML root is expected to be an array whose first dict holds the requested data
			// type; a ClassCastException or parse error here is caught and printed by run.
			PListArray array = (PListArray) PListParser.parse(output);

			PListDict dict = array.getPListDict(0);

			parse(dict);
		}
	}

	private class HardwareDetector extends SystemProfilerDetector {
		String processorName = null;
		long processorSpeedHz = 0;
		int processorCount = 0;
		int coreCount = 0;

		public HardwareDetector() {
			super("SPHardwareDataType");
		}

		@Override
		public void parse(PListDict hardwareDict) throws PListException {
			// The first dict of _items holds every hardware key read below; each read falls back
			// to its default when the key is absent or has the wrong type.
			PListDict items = hardwareDict.getPListArray("_items").getPListDict(0);

			if (items != null) {
				SMCVersion = safeGetAsString(items, "SMC_version_system", null);

				bootROMVersion = safeGetAsString(items, "boot_rom_version", null);
				serial = safeGetAsString(items, "serial_number", null);
				computerModelName = safeGetAsString(items, "machine_name", null);

				processorName = safeGetAsString(items, "chip_type", null);
				computerModelIdentifier = safeGetAsString(items, "machine_model", null);

				processorCount = (int) safeGetAsInt(items, "packages", 1);

				// number_processors is tried first as an integer. If that throws, the string form
				// is used: the text after its first space is parsed, so a value like "a 4" gives 4
				// cores, and the package count is forced to 1.
				try {
					coreCount = (int) items.getInt("number_processors", 0);
				} catch (Throwable t) {
					String procString = safeGetAsString(items, "number_processors", "");

					if (procString.length() > 0) {
						int space = procString.indexOf(' ');

						if (space != -1) {
							procString = procString.substring(space + 1);
						}

						coreCount = (int) safeParseLong(procString);

						processorCount = 1;
					}
				}

				try {
					// A speed that fails to parse is logged and leaves processorSpeedHz at 0.
					processorSpeedHz = getAsHertz(safeGetAsString(items, "current_processor_speed", null));
				} catch (NumberFormatException ex) {
					System.out.println("[OSXBasicInfo] Unable to parse processor speed: "
							+ safeGetAsString(items, "current_processor_speed", null));
				}

				// chip_type takes precedence; cpu_type is read only when it is missing.
				if (processorName == null) {
					processorName = safeGetAsString(items, "cpu_type", null);
				}
			}
		}
	}

	private class MemoryDetector extends SystemProfilerDetector {
		public MemoryDetector() {
			super("SPMemoryDataType");
		}

		@Override
		public void parse(PListDict memoryDict) throws PListException {
			ArrayList<MemoryConfig> memoryConfigs = new ArrayList<MemoryConfig>();

			PListDict items = memoryDict.getPListArray("_items").getPListDict(0);

			if (items != null) {
				// Both flags default to true: ECC is off only for the exact string ecc_disabled,
				// and memory is non-upgradeable only for "no" in any case, so a missing key counts
				// as true.
				eccMemory = !(safeGetAsString(items, "global_ecc_state", "").equals("ecc_disabled"));
				upgradeableMemory = !(safeGetAsString(items, "is_memory_upgradeable", "")
						.equalsIgnoreCase("no"));

				PListArray memoryDicts = items.getPListArray("_items");

				if (memoryDicts != null) {
					for (int i = 0; i < memoryDicts.size(); i++) {
						PListDict slotDict = memoryDicts.getPListDict(i);

						MemoryConfig memory = new MemoryConfig();

						String manufacturer = safeGetAsString(slotDict, "dimm_manufacturer", null);

						// Slots with no manufacturer or marked empty are skipped, so memoryConfig
						// lists only populated slots.
						if (manufacturer != null && !manufacturer.equalsIgnoreCase("empty")) {

							try {
								memory.capacityBytes = getAsBytes(
										safeGetAsString(slotDict, "dimm_size", null));
							} catch (NumberFormatException ex) {
								System.out.println("[OSXBasicInfo] Unable to parse DIMM size: "
										+ safeGetAsString(slotDict, "dimm_size", null));
							}
							memory.manufacturer = safeGetAsString(slotDict, "dimm_manufacturer", null);

							try {
								memory.speedHz = getAsHertz(
										safeGetAsString(slotDict, "dimm_speed", null));
							} catch (NumberFormatException ex) {
								System.out.println("[OSXBasicInfo] Unable to parse DIMM speed: "
										+ safeGetAsString(slotDict, "dimm_speed", null));
							}
							memory.status = safeGetAsString(slotDict, "dimm_status", null);
							memory.type = safeGetAsString(slotDict, "dimm_type", null);

							if (memory.status != null) {
								// Normalize the status to upper case
								memory.status = memory.status.toUpperCase();
							}

							memoryConfigs.add(memory);
						}
					}
				} else {
					// No per-slot entries, read the total as a single entry
					MemoryConfig memory = new MemoryConfig();

					// With no per-slot array, the total is read from the SPMemoryDataType key of
					// the first item; a parse failure is logged and the single entry keeps its
					// default capacity.
					try {
						memory.capacityBytes = getAsBytes(
								safeGetAsString(items, "SPMemoryDataType", null));
					} catch (NumberFormatException ex) {
						System.out.println("[OSXBasicInfo] Unable to parse memory size: "
								+ safeGetAsString(items, "SPMemoryDataType", null));
					}
					memory.type = safeGetAsString(items, "dimm_type", null);

					memoryConfigs.add(memory);
				}
			}

			// memoryConfig is always replaced, becoming an empty array rather than null when
			// _items yields nothing.
			memoryConfig = memoryConfigs.toArray(new MemoryConfig[0]);
		}
	}

	private class StorageDetector extends SystemProfilerDetector {
		public StorageDetector() {
			super("SPStorageDataType");
		}

		@Override
		public void parse(PListDict storageDict) throws PListException {
			ArrayList<DiskConfig> diskResults = new ArrayList<DiskConfig>();

			// Each _items entry is one volume; physical_drive details are optional, and volumes
			// without them keep null device fields.
			PListArray items = storageDict.getPListArray("_items");

			if (items != null) {
				for (int i = 0; i < items.size(); i++) {
					PListDict diskDict = items.getPListDict(i);

					PListDict physicalDiskDict = diskDict.getPListDict("physical_drive");

					DiskConfig config = new DiskConfig();

					config.disk = safeGetAsString(diskDict, "bsd_name", null);
					// A missing or unreadable size leaves capacity at 0.
					config.capacityBytes = safeGetAsInt(diskDict, "size_in_bytes", 0);

					if (physicalDiskDict != null) {
						config.deviceName = safeGetAsString(physicalDiskDict, "device_name", null);
						config.internal = safeGetAsString(physicalDiskDict, "is_internal_disk", "")
								.equalsIgnoreCase("yes");

						config.mediaName = safeGetAsString(physicalDiskDict, "media_name", null);
						config.type = safeGetAsString(physicalDiskDict, "medium_type", null);
						config.protocol = safeGetAsString(physicalDiskDict, "protocol", null);
					}

					diskResults.add(config);
				}
			}

			// Like memoryConfig, diskConfig ends up an empty array rather than null when no
			// volumes are listed.
			diskConfig = diskResults.toArray(new DiskConfig[0]);
		}
	}

	private class SATADetector extends SystemProfilerDetector {
		public SATADetector() {
			super("SPSerialATADataType");
		}

		@Override
		public void parse(PListDict sataDict) throws PListException {
			// The data is nested two levels: each top-level entry has its own _items array of
			// attached devices, and each device with a model name is matched below.
			PListArray items = sataDict.getPListArray("_items");

			if (items != null) {
				for (int i = 0; i < items.size(); i++) {
					PListDict dict = items.getPListDict(i);

					if (dict != null) {
						PListArray subItems = dict.getPListArray("_items");

						if (subItems != null) {
							for (int j = 0; j < subItems.size(); j++) {
								PListDict subDict = subItems.getPListDict(j);

								if (subDict != null) {
									String deviceName = safeGetAsString(subDict, "device_model", null);

									if (deviceName != null) {
										String serial = safeGetAsString(subDict, "device_serial", null);

										// Matching is by trimmed, case-insensitive device name
										// against diskConfig as StorageDetector left it, so every
										// volume on the same physical drive gets the same serial.
										for (DiskConfig config : diskConfig) {
											if (config != null && config.deviceName != null
													&& config.deviceName.trim()
															.equalsIgnoreCase(deviceName.trim())) {
												config.serialNumber = serial;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	protected void readBasicInfo() {
		OnDemandThreadPool odtp = new OnDemandThreadPool("OSXBasicInfo", 8, 100, 5);

		HardwareDetector hardwareDetector = new HardwareDetector();
		ArchitectureDetector architectureDetector = new ArchitectureDetector();

		odtp.runAsync(hardwareDetector);
		odtp.runAsync(architectureDetector);

		odtp.runAsync(new BasicMemoryDetector());

		odtp.runAsync(new UptimeDetector());

		odtp.runAsync(new MemoryDetector());

		odtp.runAsync(new StorageDetector());
		odtp.runAsync(new SATADetector());

		computerModelManufacturer = "Apple Inc.";

		// Only the hardware reader is awaited before building processors; is64bit below blocks
		// separately on the architecture reader.
		hardwareDetector.blockUntilFinished();

		// Without a processor name no entries are created and processorConfig becomes an empty
		// array.
		if (hardwareDetector.processorName == null) {
			hardwareDetector.processorCount = 0;
		}

		processorConfig = new ProcessorConfig[hardwareDetector.processorCount];

		// Cores are handed out by dividing what remains by the processors still to fill,
		// decrementing the detector's coreCount as it goes. For 3 packages and 8 cores: 8/3 gives
		// 2 (6 left), 6/2 gives 3 (3 left), and the last takes 3, giving 2, 3, 3.
		for (int i = 0; i < hardwareDetector.processorCount; i++) {
			processorConfig[i] = new ProcessorConfig();

			processorConfig[i].processorName = hardwareDetector.processorName;
			processorConfig[i].processorSpeedHz = hardwareDetector.processorSpeedHz;
			processorConfig[i].is64bit = architectureDetector.is64bit();

			if (i != hardwareDetector.processorCount - 1) {
				// Split the remaining cores evenly among the remaining processors
				int coreCountForThisCPU = hardwareDetector.coreCount
						/ (hardwareDetector.processorCount - i);

				hardwareDetector.coreCount -= coreCountForThisCPU;

				processorConfig[i].coreCount = coreCountForThisCPU;
			} else {
				// Give the remainder to the last processor
				processorConfig[i].coreCount = hardwareDetector.coreCount;
			}
		}

		try {
			// Waits up to 60000 ms for the remaining readers; the pool is terminated in finally
			// even if the wait is interrupted.
			odtp.waitForAll(60000);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		} finally {
			odtp.gracefullyTerminate();
		}
	}

	/**
	 * Any Throwable from the lookup, such as a key holding a different type, is logged and turned
	 * into the default, which lets every parse method treat each key as optional.
	 */
	private static String safeGetAsString(PListDict items, String key, String def) {
		try {
			return items.getString(key, def);
		} catch (Throwable t) {
			System.out.println("[OSXBasicInfo] Unable to get key (" + key + "): " + t.getMessage());
			return def;
		}
	}

	/**
	 * Same fallback as safeGetAsString, for integer values returned as long.
	 */
	private static long safeGetAsInt(PListDict items, String key, long def) {
		try {
			return items.getInt(key, def);
		} catch (Throwable t) {
			System.out.println("[OSXBasicInfo] Unable to get key (" + key + "): " + t.getMessage());
			return def;
		}
	}

	@Override
	protected void readBasicMemoryOnly() {
		try {
			RunCommandGetOutput.CommandResponse commandResponse = RunCommandGetOutput.runCommand(
					new String[] { MacOSStats.getCommand("sysctl"), "hw.memsize" });

			if (commandResponse != null && commandResponse.stdout != null) {
				String response = commandResponse.stdout;

				// Keeps the text after the first colon, so "hw.memsize: N" yields N; with no
				// colon, indexOf gives -1 and the whole output is parsed.
				response = response.substring(response.indexOf(':') + 1).trim();

				memoryTotalBytes = safeParseLong(response);
			}
		} catch (Exception ex) {
			// On any failure memoryTotalBytes keeps its previous value.
			ex.printStackTrace();
		}
	}
}
