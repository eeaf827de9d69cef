/*
 * Collects Windows machine statistics (overall CPU, memory, per-disk space, per-process CPU and
 * memory, command lines, battery and Wi-Fi) by running WMI queries through WmiOp plus one shell
 * command, and stores the results in fields inherited from AbstractStats. updateLight runs two
 * formatted queries for total CPU and available memory. update runs the fuller query set and
 * parses each result by its position in std_commands. It then repeats the raw per-process query at
 * least one second after starting, so per-process CPU comes from the difference of two samples. In
 * fake mode both methods fill the fields with random or fixed values, and in real mode a failed or
 * empty query only logs and skips its own section.
 */
package utils.osstats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.Random;
import java.util.stream.Collectors;

import valriza.message.Message;
import valriza.osutils.OSUtils;
import valriza.winutils.WMIResults;
import valriza.winutils.WMIUtils;
import valriza.winutils.WmiOp;

import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;
import utils.progtools.clock.TimingClock;
import utils.string.CharStack;

public class WindowsStats extends AbstractStats
{
	/**
	 * When true, update prints every standard query before running it.
	 */
	public static boolean DEBUG_STATS = false;

	/**
	 * updateLight reads these by position: result 0 is the total CPU percentage and result 1 is
	 * available bytes.
	 */
	private static final String[] light_commands = {
		"SELECT PercentProcessorTime FROM Win32_PerfFormattedData_PerfOS_Processor WHERE Name='_Total'",
		"SELECT AvailableBytes FROM Win32_PerfFormattedData_PerfOS_Memory" };
	/**
	 * update reads results by index: 0 is the first raw CPU sample, 1 idle percent, 2 available
	 * memory, 3 logical disks, 4 working sets, 5 command lines, 6 battery. Reordering this array
	 * breaks the parsing.
	 */
	private static final String[] std_commands = {
		"SELECT IDProcess,PercentProcessorTime,Timestamp_Sys100NS FROM Win32_PerfRawData_PerfProc_Process",
		"SELECT PercentIdleTime FROM Win32_PerfFormattedData_PerfOS_Processor WHERE Name='_Total'",
		"SELECT AvailableBytes FROM Win32_PerfFormattedData_PerfOS_Memory",
		"SELECT Name,FreeMegabytes,PercentFreeSpace,PercentFreeSpace_Base FROM Win32_PerfRawData_PerfDisk_LogicalDisk",
		"SELECT IDProcess,Name,WorkingSet FROM Win32_PerfFormattedData_PerfProc_Process",
		"SELECT Name,CommandLine,ProcessId FROM Win32_Process",
		"SELECT EstimatedChargeRemaining FROM Win32_Battery" };
	/**
	 * Run as a shell command rather than through WMI; update parses entry 0 as WLAN text.
	 */
	private static final String[] nonwmic_commands = {
		"netsh wlan show interfaces" };
	/**
	 * Same query as std_commands[0], run again after the delay to give the second sample for the
	 * per-process CPU difference.
	 */
	private static final String[] delayed_commands = {
		"SELECT IDProcess,PercentProcessorTime,Timestamp_Sys100NS FROM Win32_PerfRawData_PerfProc_Process" };

	public WindowsStats()
	{
		super(false, false);
	}

	/**
	 * fake makes both update methods produce invented values instead of querying.
	 */
	public WindowsStats(boolean fake, boolean memoryOnly)
	{
		super(fake, memoryOnly);
	}

	/**
	 * Starts from the no-argument superclass constructor, then fills the fields from the given
	 * message.
	 */
	public WindowsStats(Message loadFromMessage)
	{
		super();
		loadFromMessage(loadFromMessage);
	}

	/**
	 * Keeps only the first element of each command's output. A failing command logs and yields an
	 * empty string, so callers can still index every slot; an empty WLAN string finds no '%' and
	 * leaves the Wi-Fi fields unchanged.
	 */
	private String[] runNonWmicCommands(String[] commands)
	{
		String[] rets = new String[commands.length];
		for (int i = 0; i < rets.length; i++)
		{
			try
			{
				String command = commands[i];
				rets[i] = RunCommandGetOutput.runCommandGetOutput(command)[0];
			}
			catch (Exception x)
			{
				System.out.println("[WindowsStats] Failed to run " + commands[i] + ": " + x);
				rets[i] = "";
			}
		}
		return rets;
	}

	/**
	 * Runs the queries in order and returns the results in that same order, so index i of the
	 * result belongs to commands[i].
	 */
	private WMIResults[] runCommands(String[] commands, int attempts)
	{
		return Arrays.stream(commands).map(WmiOp::queryWMI).collect(Collectors.toList()).toArray(new WMIResults[0]);
	}

	@Override
	public String killProcess(String s)
	{
		return OSUtils.INSTANCE.killProcess(s);
	}

	/**
	 * One raw sample from the first process query: the cumulative processor-time counter and its
	 * timestamp.
	 */
	private static class ProcessorTimeContainer
	{
		long timestamp;
		long processorTime;
	}

	/**
	 * Linear search returning the first statistic whose id matches, or null; update calls it once
	 * per row, so its cost grows with the square of the process count.
	 */
	private static Stats.ProcessStatistic getProcessByID(ArrayList<Stats.ProcessStatistic> processList, String id)
	{
		for (Stats.ProcessStatistic s : processList)
		{
			if (s.id.equals(id))
			{
				return s;
			}
		}
		return null;
	}

	/**
	 * Case-insensitive substring test, so a volume named "Recovery" matches.
	 */
	private boolean isRecoveryPartition(String volumeName)
	{
		return volumeName.toUpperCase().contains("RECOVE");
	}

	private boolean isSharedFoldersPartition(String volumeName)
	{
		return volumeName.toUpperCase().contains("SHARED FOLDERS");
	}

	@Override
	public void updateLight()
	{
		if (isFake)
		{
			Random r = new Random();

			usedMemoryBytes = getFakeMem();
			cpuPercentage = getFakeCPU();
			return;
		}

		WMIResults[] rets = runCommands(light_commands, 10);

		try
		{
			// A parse failure only prints a stack trace and leaves cpuPercentage at its previous
			// value.
			cpuPercentage = Integer.parseInt(WMIUtils.getOnlyValue(rets[0]));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			long availableBytes = Long.parseLong(WMIUtils.getOnlyValue(rets[1]));
			// Used memory is the superclass's total minus what WMI reports as available.
			usedMemoryBytes = basicInfo.memoryTotalBytes - availableBytes;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void update()
	{
		// Fake mode: used memory is a random fraction of the total, CPU is below 95, Wi-Fi is 0 to
		// 75 percent at 9 to 59 Mbit, battery is fixed at 75, and the disk and process arrays are
		// empty.
		if (isFake)
		{
			Random r = new Random();
			usedMemoryBytes = (long)(r.nextDouble()*basicInfo.memoryTotalBytes);
			cpuPercentage = Math.random() * 95d;
			diskSpaceStatistics = new Stats.DiskSpaceStatistic[0];
			processStatistics = new Stats.ProcessStatistic[0];

			wifiPercentage = Math.random() * 75d;
			wifiMbit = (9d + (Math.random() * 50));

			batteryPercentage = 75;

			return;
		}

		ArrayList<Stats.ProcessStatistic> processList = new ArrayList<Stats.ProcessStatistic>();
		// Keyed by process ID; holds the first raw sample so the delayed query can subtract it.
		HashMap<String, ProcessorTimeContainer> processToTimestampMap = new HashMap();

		ArrayList<Stats.DiskSpaceStatistic> diskResults = new ArrayList<Stats.DiskSpaceStatistic>();

		// Start of the window that must last at least one second before the second CPU sample.
		long startTime = TimingClock.currentTimeMillis();

		// The raw counter adds up time across all cores, so dividing by the core count makes
		// per-process CPU a share of the whole machine; the clamp to 1 prevents division by zero.
		int logicalCores = Runtime.getRuntime().availableProcessors();
		if (logicalCores < 1)
		{
			logicalCores = 1;
		}

		if (DEBUG_STATS)
		{
			System.out.println("[WindowsStats] Running standard udpate commands");
			for (String cmd : std_commands)
				System.out.println("[WindowsStats] - " + cmd);
		}

		WMIResults[] rets = runCommands(std_commands, 10);

		// First process info

		if ((rets[0] != null) && (rets[0].hasProperties()))
		{
			Properties[] processResults = rets[0].getProperties();

			for (Properties pr : processResults)
			{
				try
				{
					// Falls back to ProcessId when the row has no IDProcess.
					String ID = pr.getProperty("IDProcess");
					if (ID == null)
						ID = pr.getProperty("ProcessId");

					// These raw values are cumulative counters; only their differences against the
					// delayed sample are used.
					long percentProcessorTime = Long.parseLong(pr.getProperty("PercentProcessorTime"));
					long timestamp = Long.parseLong(pr.getProperty("Timestamp_Sys100NS"));

					ProcessorTimeContainer cont = new ProcessorTimeContainer();
					cont.timestamp = timestamp;
					cont.processorTime = percentProcessorTime;
					processToTimestampMap.put(ID, cont);
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
			}
		}
		else
		{
			System.out.println("[WindowsStats] Quering process stats (3) failed (no results returned)");
		}

		try
		{
			// WMI reports idle time, so busy CPU is its complement: idle 70 gives 30.
			if ((rets[1] != null) && (rets[1].hasProperties()))
				cpuPercentage = 100 - Integer.parseInt(WMIUtils.getOnlyValue(rets[1]));
			else
			{
				System.out.println("[WindowsStats] Quering CPU failed (no results returned)");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Memory

		try
		{
			if ((rets[2] != null) && (rets[2].hasProperties()))
			{
				long availableBytes = Long.parseLong(WMIUtils.getOnlyValue(rets[2]));
				usedMemoryBytes = basicInfo.memoryTotalBytes - availableBytes;
			}
			else
			{
				System.out.println("[WindowsStats] Quering memory usage failed (no results returned)");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Disk info

		if ((rets[3] != null) && (rets[3].hasProperties()))
		{
			Properties[] allResults = rets[3].getProperties();

			for (Properties wmiResult : allResults)
			{
				try
				{
					String name = wmiResult.getProperty("Name");
					// Skips the aggregate _Total row so only real volumes are listed.
					if (!name.toLowerCase().contains("_total"))
					{
						int freeMegabytes = Integer.parseInt(wmiResult.getProperty("FreeMegabytes"));
						double percentFreeSpace = Integer.parseInt(wmiResult.getProperty("PercentFreeSpace"));
						double percentFreeSpaceBase = Integer.parseInt(wmiResult.getProperty("PercentFreeSpace_Base"));

						// Rows with a zero base are dropped, so no statistic is created for them.
						if (percentFreeSpaceBase > 0)
						{
							// PercentFreeSpace and PercentFreeSpace_Base are the raw numerator and
							// denominator, so total = free * base / numerator. Example: 2000 MB
							// free with 2000/10000 gives a total of 10000 MB and 8000 MB used. With
							// a zero numerator the base is taken as the total.
							double totalMB = percentFreeSpace > 0 ? freeMegabytes * (percentFreeSpaceBase / percentFreeSpace) : percentFreeSpaceBase;

							// The 1024L factors make the product long; 3,000,000 MB times
							// 1,048,576 would overflow an int.
							long freeBytes = freeMegabytes * 1024L * 1024L;
							long usedBytes = (long) (totalMB * 1024d * 1024d - freeBytes);

							Stats.DiskSpaceStatistic diskSpaceStats = new Stats.DiskSpaceStatistic();
							diskSpaceStats.name = name;
							diskSpaceStats.free = freeBytes;
							diskSpaceStats.used = usedBytes;

							if (OS.isWindows())
							{
								diskSpaceStats.isRecovery = isRecoveryPartition(name);
								diskSpaceStats.isShared = isSharedFoldersPartition(name);
							}
							else
							{
								diskSpaceStats.isRecovery = false;
								diskSpaceStats.isShared = false;
							}

							diskResults.add(diskSpaceStats);
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		else
		{
			System.out.println("[WindowsStats] Quering disks failed (no results returned)");
		}
		// Replaced on every call, so a failed disk query leaves an empty array rather than stale
		// entries.
		diskSpaceStatistics = diskResults.toArray(new Stats.DiskSpaceStatistic[0]);

		// Process info (1)

		if ((rets[4] != null) && (rets[4].hasProperties()))
		{
			Properties[] processResults = rets[4].getProperties();

			for (Properties pr : processResults)
			{
				try
				{
					String ID = pr.getProperty("IDProcess");
					String name = pr.getProperty("Name");
					double memBytes = Double.parseDouble(pr.getProperty("WorkingSet"));

					// Example: a 512 MiB working set on 8 GiB total gives 6.25, stored as 6 after
					// truncation to int and then byte.
					double memoryPercent = 100d * (memBytes / basicInfo.memoryTotalBytes);

					// Don't add internal statistics to the process list
					String lowercaseName = name.toLowerCase().trim();
					// Substring matching also drops any process whose name merely contains these
					// words, for example "systemsettings.exe".
					if (!lowercaseName.contains("_total") && !lowercaseName.contains("idle") && !lowercaseName.contains("system"))
					{
						Stats.ProcessStatistic p = new Stats.ProcessStatistic();
						p.name = name;
						p.id = ID;
						p.memPercentage = (byte) (int) memoryPercent;
						p.user = "-";

						processList.add(p);
					}
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
			}
		}
		else
		{
			System.out.println("[WindowsStats] Quering process stats (1) failed (no results returned)");
		}

		// Process info (2)

		if ((rets[5] != null) && (rets[5].hasProperties()))
		{
			Properties[] processResults = rets[5].getProperties();

			for (Properties pr : processResults)
			{
				try
				{
					String ID = pr.getProperty("ProcessId");
					String commandLineWithArgs = pr.getProperty("CommandLine");
					String name = pr.getProperty("Name");

					// Rows are merged by ID with the working-set rows. A process missing from that
					// query is added here with only its ID, so its memory percentage is never set.
					Stats.ProcessStatistic p = getProcessByID(processList, ID);

					if (p == null)
					{
						// Create a new empty statistic
						p = new Stats.ProcessStatistic();
						p.id = ID;
						processList.add(p);
					}

					if (p != null)
					{
						p.name = name;

						if ((name != null) && (commandLineWithArgs != null) && (commandLineWithArgs.length() > 0))
						{
							// Quoted form: "\"C:\\Program Files\\App\\app.exe\" -x" yields
							// C:\Program Files\App\app.exe. With no closing quote, everything
							// after the opening quote is kept.
							if (commandLineWithArgs.startsWith("\""))
							{
								// Get the first parameter up to the next quote
								String executable = commandLineWithArgs.substring(1);
								int nextQuote = executable.indexOf('\"');
								if (nextQuote > 0)
								{
									executable = executable.substring(0, nextQuote);
								}

								p.cmdLineNoArgs = executable;
							}
							else
							{
								// Search after the process name
								int indexOfProcessName = commandLineWithArgs.toLowerCase().lastIndexOf(name.toLowerCase());

								if (indexOfProcessName == -1)
								{
									p.cmdLineNoArgs = commandLineWithArgs;
								}
								else
								{
									p.cmdLineNoArgs = commandLineWithArgs.substring(0, indexOfProcessName + name.length());
								}
							}
						}
						else
						{
							// Without a usable name or command line, the raw command line is used,
							// or the name if there is none.
							if (commandLineWithArgs != null)
								p.cmdLineNoArgs = commandLineWithArgs;
							else
								p.cmdLineNoArgs = p.name;
						}

						// The command line is kept whole, so cmdLineArgs holds the executable
						// together with its arguments.
						if ((commandLineWithArgs != null) && (commandLineWithArgs.length() > 0))
							p.cmdLineArgs = commandLineWithArgs;
						else
							p.cmdLineArgs = p.name;
					}
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
			}
		}
		else
		{
			System.out.println("[WindowsStats] Quering process stats (2) failed (no results returned)");
		}

		// Battery
		batteryPercentage = 0;
		// Reset to 0 beforehand, so a machine with no battery or a failed query reports 0; parse
		// errors are silently ignored.
		try
		{
			if ((rets[6] != null) && (rets[6].hasProperties()))
			{
				String result = WMIUtils.getOnlyValue(rets[6]);
				batteryPercentage = Integer.parseInt(result.trim());
			}
		}
		catch (Exception e)
		{
		}

		String[] nonwmicrets = runNonWmicCommands(nonwmic_commands);

		// WLAN
		String wlan = nonwmicrets[0];
		try
		{
			// Takes the text between the second ':' before the first '%' and that '%'. The first
			// number read becomes wifiMbit, then the parser skips past the next ':' and reads
			// wifiPercentage. Example: "...: 144\n Signal : 80%" gives 144 and 80.
			int last = wlan.indexOf('%');
			int first = wlan.lastIndexOf(':', last);
			first = wlan.lastIndexOf(':', first - 1);
			if (last >= 0)
			{
				wlan = wlan.substring(first + 1, last);
				CharStack cs = new CharStack(wlan);
				cs.popWhitespace();
				wifiMbit = (cs.popNumber());
				cs.popUntil(":");
				cs.pop();
				cs.popWhitespace();
				wifiPercentage = cs.popNumber();
			}

		}
		catch (Exception x)
		{
			System.out.println("[WindowsStats] Quering WLAN stats failed (" + x.getMessage() + ")");
		}

		try
		{
			// Make sure at least one second has passed since the first measurement
			long runtime = TimingClock.currentTimeMillis() - startTime;
			if (runtime < 1000)
			{
				// Sleeps only for the remainder, so a slow query round that already took over a
				// second adds no delay.
				long sleepTime = 1000 - runtime;
				if (sleepTime > 0)
				{
					Thread.sleep(sleepTime);
				}
			}
		}
		catch (InterruptedException e)
		{
		}

		// Second raw sample; it must follow the first by a measurable interval or the timestamp
		// difference could be zero.
		WMIResults[] dels = runCommands(delayed_commands, 10);

		if ((dels[0] != null) && (dels[0].hasProperties()))
		{
			Properties[] processResults = dels[0].getProperties();

			for (Properties pr : processResults)
			{
				try
				{
					String ID = pr.getProperty("IDProcess");
					long processorTime = Long.parseLong(pr.getProperty("PercentProcessorTime"));
					long timestamp = Long.parseLong(pr.getProperty("Timestamp_Sys100NS"));

					// Processes present in only one sample, or absent from the list, get no CPU
					// value.
					ProcessorTimeContainer previous = processToTimestampMap.get(ID);
					Stats.ProcessStatistic p = getProcessByID(processList, ID);

					if (previous != null)
					{
						if (p != null)
						{
							// Both values become differences between the two samples.
							timestamp = timestamp - previous.timestamp;
							processorTime = processorTime - previous.processorTime;

							if ((timestamp > 0) && (logicalCores > 0))
							{
								// timestamp is in 100 nanosecond units
								long cpu = 100 * processorTime / logicalCores / timestamp;
								// Example: a counter difference of 20,000,000 over a timestamp
								// difference of 10,000,000 on 4 cores gives 100 * 20,000,000 / 4 /
								// 10,000,000 = 50. Multiplying first keeps precision under integer
								// division.
								p.cpuPercentage = (int) cpu;
							}
						}
					}
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
			}
		}
		else
		{
			System.out.println("[WindowsStats] Quering delayed process stats failed (no results returned)");
		}

		// Published only at the end, after both the memory and the CPU parts are merged into the
		// list.
		processStatistics = processList.toArray(new Stats.ProcessStatistic[0]);
	}
}
