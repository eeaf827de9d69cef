package utils.osstats.windows;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import valriza.message.Message;
import valriza.winutils.WmiOp;

import utils.osstats.types.BasicInfo;
import utils.osstats.types.DiskConfig;
import utils.osstats.types.MemoryConfig;
import utils.osstats.types.ProcessorConfig;

/**
 * Reads the machine's hardware description through WMI.
 */
public class WindowsBasicInfo extends BasicInfo {

	public WindowsBasicInfo() {
		this(false, false);
	}

	public WindowsBasicInfo(boolean fake, boolean memoryOnly) {
		super(fake, memoryOnly, true);
	}

	public WindowsBasicInfo(Message loadFromMessage) {
		super(false, false, false);
		loadFromMessage(loadFromMessage);
	}

	private static List<Properties> query(String wql) {
		try {
			return WmiOp.queryWMIProps(wql).collect(Collectors.toList());
		} catch (Throwable t) {
			System.out.println("[WindowsBasicInfo] Query failed (" + wql + "): " + t);
			return new ArrayList<Properties>();
		}
	}

	private static String first(List<Properties> rows, String key) {
		if (rows.isEmpty()) {
			return null;
		}
		String value = rows.get(0).getProperty(key);
		return value == null ? null : value.trim();
	}

	@Override
	protected void readBasicInfo() {
		readBasicMemoryOnly();

		List<Properties> system = query("SELECT Model,Manufacturer FROM Win32_ComputerSystem");
		computerModelName = first(system, "Model");
		computerModelIdentifier = computerModelName;
		computerModelManufacturer = first(system, "Manufacturer");
		serial = first(query("SELECT SerialNumber FROM Win32_BIOS"), "SerialNumber");

		try {
			lastBootTimeUTC = parseWmiDate(first(query("SELECT LastBootUpTime FROM Win32_OperatingSystem"), "LastBootUpTime"));
		} catch (Exception e) {
			System.out.println("[WindowsBasicInfo] Unable to read the boot time: " + e);
		}

		ArrayList<ProcessorConfig> processors = new ArrayList<ProcessorConfig>();
		for (Properties row : query("SELECT Name,MaxClockSpeed,NumberOfCores,AddressWidth FROM Win32_Processor")) {
			ProcessorConfig processor = new ProcessorConfig();
			processor.processorName = row.getProperty("Name");
			// MaxClockSpeed is in MHz
			processor.processorSpeedHz = getAsLong(row.getProperty("MaxClockSpeed"), 0) * 1000000L;
			processor.coreCount = (int) getAsLong(row.getProperty("NumberOfCores"), 0);
			processor.is64bit = "64".equals(row.getProperty("AddressWidth"));
			processors.add(processor);
		}
		processorConfig = processors.toArray(new ProcessorConfig[0]);

		ArrayList<MemoryConfig> memories = new ArrayList<MemoryConfig>();
		for (Properties row : query("SELECT Capacity,Manufacturer,Speed,FormFactor,Status FROM Win32_PhysicalMemory")) {
			MemoryConfig memory = new MemoryConfig();
			memory.capacityBytes = getAsLong(row.getProperty("Capacity"), 0);
			memory.manufacturer = row.getProperty("Manufacturer");
			memory.speedHz = getAsLong(row.getProperty("Speed"), 0) * 1000000L;
			memory.status = row.getProperty("Status");
			// FormFactor 8 is a DIMM and 12 a SODIMM
			String formFactor = row.getProperty("FormFactor");
			memory.type = "8".equals(formFactor) ? "DIMM" : "12".equals(formFactor) ? "SODIMM" : formFactor;
			memories.add(memory);
		}
		memoryConfig = memories.toArray(new MemoryConfig[0]);

		// MemoryErrorCorrection 5 and up are the ECC kinds (single-bit, multi-bit, CRC)
		eccMemory = getAsLong(first(query("SELECT MemoryErrorCorrection FROM Win32_PhysicalMemoryArray"), "MemoryErrorCorrection"), 0) >= 5;

		ArrayList<DiskConfig> disks = new ArrayList<DiskConfig>();
		for (Properties row : query("SELECT DeviceID,Model,Size,InterfaceType,MediaType,SerialNumber FROM Win32_DiskDrive")) {
			DiskConfig disk = new DiskConfig();
			disk.disk = row.getProperty("DeviceID");
			disk.deviceName = row.getProperty("Model");
			disk.mediaName = row.getProperty("Model");
			disk.capacityBytes = getAsLong(row.getProperty("Size"), 0);
			disk.protocol = row.getProperty("InterfaceType");
			String mediaType = row.getProperty("MediaType");
			disk.internal = mediaType != null && mediaType.toLowerCase().contains("fixed");
			disk.serialNumber = row.getProperty("SerialNumber");
			if (disk.serialNumber != null) {
				disk.serialNumber = disk.serialNumber.trim();
			}
			disks.add(disk);
		}
		diskConfig = disks.toArray(new DiskConfig[0]);
	}

	@Override
	protected void readBasicMemoryOnly() {
		memoryTotalBytes = getAsLong(first(query("SELECT TotalPhysicalMemory FROM Win32_ComputerSystem"), "TotalPhysicalMemory"), memoryTotalBytes);
	}

	/**
	 * WMI dates look like 20240131083015.500000+060: local time followed by the offset from UTC
	 * in minutes.
	 */
	static long parseWmiDate(String value) {
		LocalDateTime local = LocalDateTime.parse(value.substring(0, 14), DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
		int offsetMinutes = Integer.parseInt(value.substring(21));
		return local.toInstant(ZoneOffset.ofTotalSeconds(offsetMinutes * 60)).toEpochMilli();
	}
}
