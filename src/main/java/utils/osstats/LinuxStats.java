/*
 * Collects CPU, memory, disk, process, battery and Wi-Fi figures on Linux by reading /proc/meminfo
 * and parsing the text output of iostat or vmstat, df, ps, upower and iwconfig, storing the
 * results in fields inherited from AbstractStats. updateLight refreshes only CPU and memory, while
 * update refreshes everything in the order battery, CPU, disks, processes, memory, Wi-Fi. Each
 * source runs in its own try block, so one failing command does not stop the others. A failed
 * source keeps its previous values, except the battery, which drops to 0. When isFake is set, both
 * update methods fill the fields from the fake branch and run no commands.
 */
package utils.osstats;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import valriza.message.Message;
import valriza.osutils.OSUtils;

import utils.files.FileUtil;
import utils.ostools.RunCommandGetOutput;
import utils.progtools.DataUtil;
import utils.string.CharStack;
import utils.switches.SimulationSwitches;

/**
 * This is a class to encapsulate getting all stats for the linux platform 
 *	
 */
public class LinuxStats extends AbstractStats
{
	
	
	public LinuxStats()
	{
		super(false, false);
		// With the simulation switch on, creating a non-fake reader is reported as a simulation
		// error, but the object is still built.
		if (SimulationSwitches.REPORT_NON_FAKE_STATS && !isFake)
			SimulationSwitches.reportSimulationError("Non-fake LinuxStats created");
	}
	
	public LinuxStats(boolean fake, boolean memoryOnly)
	{
		super(fake, memoryOnly);
		if (SimulationSwitches.REPORT_NON_FAKE_STATS && !isFake)
			SimulationSwitches.reportSimulationError("Non-fake LinuxStats created");
	}
	
	/**
	 * No flags go to the superclass here; the check below runs after loading, so it sees isFake as
	 * loadFromMessage left it.
	 */
	public LinuxStats(Message loadFromMessage)
	{
		loadFromMessage(loadFromMessage);

		if (SimulationSwitches.REPORT_NON_FAKE_STATS && !isFake)
			SimulationSwitches.reportSimulationError("Non-fake LinuxStats created");
	}
		
	
	@Override
	public void updateLight()
	{
		if (isFake)
		{
			Random r = new Random();
			usedMemoryBytes = getFakeMem();
			cpuPercentage = getFakeCPU();
		}
		else
		{
			// Only CPU and memory are refreshed on this path; disk, process, battery and Wi-Fi
			// fields keep their last values.
			updateCPUPercentage();
			updateUsedMemory();
		}
	}
	
	
	/**
	 * iostat is tried first and any exception falls back to vmstat; if both fail, the trace is
	 * printed and cpuPercentage keeps its previous value.
	 */
	private void updateCPUPercentage()
	{
		try
		{
			cpuPercentage = getCPUPercViaIOStat();
		}
		catch (Exception ex)
		{
			try
			{
				cpuPercentage = getCPUPercViaVMStat();
			}
			catch (Exception xx)
			{
				xx.printStackTrace();
			}
		}
	}
	
	
	private void updateUsedMemory()
	{
		try
		{
			String response = FileUtil.readFileAsString_NoBuffer(new File("/proc/meminfo"));
			
			
			HashMap<String, Long> keyValues = new HashMap<String, Long>();
			
			String[] lines = response.split("\n");
			for (String line : lines)
			{
				line = line.trim();
				if	(line.contains(":"))
				{
					String key = line.substring(0, line.indexOf(':')).trim();
					String val = line.substring(line.indexOf(':') + 1).trim();
					// Each "Key: value" line is turned into a number by DataUtil.parseCapacity;
					// lines without a colon are skipped.
					long bytes = DataUtil.parseCapacity(val);
					keyValues.put(key,  bytes);
				}
			}
			// Used memory is MemTotal minus MemFree, then minus Buffers, Cached and Slab when
			// present. For example, 8000 - 2000 - 500 - 1500 - 300 = 3700. If MemTotal or MemFree
			// is missing, get returns null, unboxing throws, and usedMemoryBytes is left
			// unchanged.
			long totalUsed = keyValues.get("MemTotal") - keyValues.get("MemFree");
			if (keyValues.containsKey("Buffers"))
				totalUsed -= keyValues.get("Buffers");
			if (keyValues.containsKey("Cached"))
				totalUsed -= keyValues.get("Cached");
			if (keyValues.containsKey("Slab"))
				totalUsed -= keyValues.get("Slab");
			
			usedMemoryBytes = totalUsed;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	

	@Override
	public void update()
	{
		if (isFake)
		{
			Random r = new Random();
			// Fake memory use is uniform in [0, memoryTotalBytes), and the disk and process lists
			// are emptied.
			usedMemoryBytes = (long)(r.nextDouble() * basicInfo.memoryTotalBytes);
			cpuPercentage = getFakeCPU();
			diskSpaceStatistics = new Stats.DiskSpaceStatistic[0];
			processStatistics = new Stats.ProcessStatistic[0];
			wifiPercentage = Math.random() * 75;
			wifiMbit = 9 + Math.random() * 50;
			batteryPercentage = 75;
		}
		else
		{
			if (SimulationSwitches.REPORT_NON_FAKE_STATS)
				SimulationSwitches.reportSimulationError("Non-fake LinuxStats update");

			loadBatteryValues();

			updateCPUPercentage();

			try
			{
				RunCommandGetOutput.CommandResponse response =
						RunCommandGetOutput.runCommand(new String[] { "df", "-k" });
				if (response != null)
				{
					CharStack charStack = new CharStack(response.stdout);
					// Drops the df header row so the loop starts on the first filesystem.
					charStack.popUntil('\n', false);
					charStack.popWhitespace();

					ArrayList<Stats.DiskSpaceStatistic> disks =
							new ArrayList<Stats.DiskSpaceStatistic>();

					while (!charStack.isEmpty())
					{
						StringBuilder diskName = new StringBuilder(charStack.popText(true));
						charStack.popWhitespace();

						//sometimes the name contains spaces, so check for a number, that should
						//be the start proper
						while (!charStack.isNextNumber())
						{
							diskName.append(charStack.popText(true));
							charStack.popWhitespace();
						}

						long used, free;

						//total size, unused
						charStack.popInteger();
						charStack.popWhitespace();
						used = charStack.popInteger();
						charStack.popWhitespace();
						free = charStack.popInteger();
						charStack.popWhitespace();

						//percentage used, unused
						charStack.popNumber();
						charStack.pop(); //eat the "%"
						charStack.popWhitespace();

						String mount = charStack.popText(true);

						charStack.popUntil('\n', false);
						charStack.popWhitespace();

						// The row is fully consumed before filtering, so skipping a loop or tmpfs
						// device leaves the stack at the next row.
						if (shouldIgnoreDisk(diskName.toString(), mount))
							continue;

						Stats.DiskSpaceStatistic ds = new Stats.DiskSpaceStatistic();

						ds.name = diskName + " (" + mount + ")";
						// Converts 1K blocks to bytes, e.g. used 40 becomes 40960 and available 60
						// becomes 61440.
						ds.free = free * 1024;
						ds.used = used * 1024;

						disks.add(ds);
					}

					// Assigned only after the whole listing parses, so an exception partway keeps
					// the previous array.
					diskSpaceStatistics = disks.toArray(new Stats.DiskSpaceStatistic[0]);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			try
			{
				// Column order here fixes the parse order below: pcpu, pmem, pid, user, rss, then
				// the full command line running to the end of the line.
				RunCommandGetOutput.CommandResponse response = RunCommandGetOutput.runCommand(
						new String[] { "ps", "axo", "pcpu,pmem,pid,user,rss,command" });
				if (response != null)
				{
					CharStack charStack = new CharStack(response.stdout);

					//remove the header
					charStack.popUntil('\n', false);
					charStack.popWhitespace();

					ArrayList<Stats.ProcessStatistic> processes =
							new ArrayList<Stats.ProcessStatistic>();

					while (!charStack.isEmpty())
					{
						double pcpu = charStack.popNumber();
						charStack.popWhitespace();
						double pmem = charStack.popNumber();
						charStack.popWhitespace();
						int pid = (int) charStack.popInteger();
						charStack.popWhitespace();
						String user = charStack.popText(true);
						charStack.popWhitespace();
						//resident memory, unused
						charStack.popInteger();
						charStack.popWhitespace();
						String cmd = charStack.popUntil('\n', true);
						charStack.popWhitespace();

						Stats.ProcessStatistic is = new Stats.ProcessStatistic();
						// Percentages are truncated toward zero, e.g. 12.7 becomes 12.
						is.cpuPercentage = (int) pcpu;
						is.memPercentage = (int) pmem;
						is.id = Integer.toString(pid);
						is.user = user;
						is.cmdLineNoArgs = stripSquareBrackets(cmd);

						// Both fields start as the bracket-stripped full command; the pid,comm
						// pass below narrows cmdLineNoArgs.
						is.cmdLineArgs = is.cmdLineNoArgs;
						// This first name comes from the raw line after its last '/', so
						// "/usr/bin/python3 /opt/app.py" gives "app.py" until the second pass
						// corrects it.
						if (cmd.indexOf('/') == -1)
							is.name = cmd;
						else
							is.name = cmd.substring(cmd.lastIndexOf("/") + 1);

						processes.add(is);
					}

					// comm gives the short command name per pid; each pid is matched by a linear
					// search through the first pass results.
					response = RunCommandGetOutput.runCommand(new String[] { "ps", "axo", "pid,comm" });
					if (response != null && response.stdout != null)
					{
						charStack = new CharStack(response.stdout);

						//remove the header
						charStack.popUntil('\n', false);
						charStack.popWhitespace();

						while (!charStack.isEmpty())
						{
							int pid = (int) charStack.popInteger();
							String id = Integer.toString(pid);

							charStack.popWhitespace();
							String commandPortion = charStack.popUntil('\n', true);
							charStack.popWhitespace();

							//now see if we can find this in the processes
							for (Stats.ProcessStatistic stat : processes)
							{
								if (stat.id.equals(id))
								{
									// If comm occurs in the full line, the cut is made at the
									// first space after it. For example, comm "python3" in
									// "/usr/bin/python3 /opt/app.py" starts at 9, the next space
									// is at 16, and cmdLineNoArgs becomes "/usr/bin/python3".
									int lastIndexOfProcessNamePortion =
											stat.cmdLineArgs.indexOf(commandPortion);
									if (lastIndexOfProcessNamePortion != -1)
									{
										int nextSpace =
												stat.cmdLineArgs
														.indexOf(' ', lastIndexOfProcessNamePortion);
										if (nextSpace == -1)
											nextSpace = stat.cmdLineArgs.length();
										stat.cmdLineNoArgs = stat.cmdLineArgs.substring(0,
												nextSpace);
									}
									else
									{
										// Otherwise the cut is at the earliest of " -", " :" or "
										// /". For example, "myapp :0 -v" has " :" at 5 and " -" at
										// 8, so the result is "myapp". If none occurs, the full
										// line stays.
										int[] indices = new int[]{stat.cmdLineArgs.indexOf(" -"),
												stat.cmdLineArgs.indexOf(" :"),
												stat.cmdLineArgs.indexOf(" /")};
										int min = -1;
										for (int i : indices)
										{
											if (i > -1)
											{
												if (min > -1)
													min = Math.min(min, i);
												else
													min = i;
											}
										}
										if (min > -1)
											stat.cmdLineNoArgs = stat.cmdLineArgs.substring(0, min);
									}
									
									// Only absolute paths are reduced to their last segment; a
									// bare name or a relative path containing '/' is used whole.
									if (stat.cmdLineNoArgs.indexOf('/') == -1)
									{
										stat.name = stat.cmdLineNoArgs;
									}
									else if (stat.cmdLineNoArgs.startsWith("/"))
									{
										stat.name = stat.cmdLineNoArgs
												.substring(stat.cmdLineNoArgs.lastIndexOf("/") + 1);
									}
									else
									{
										stat.name = stat.cmdLineNoArgs;
									}
									break;
								}
							}
						}
					}

					// If the pid,comm command returns null, the first-pass names stay; an
					// exception anywhere above keeps the previous array.
					processStatistics = processes.toArray(new Stats.ProcessStatistic[0]);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			updateUsedMemory();
			try
			{
				RunCommandGetOutput.CommandResponse response =
						RunCommandGetOutput.runCommand(new String[] { "iwconfig" });
				if (response != null && response.returned())
				{
					CharStack cs = new CharStack(response.stdout);

					// An empty stack after this search means no bit rate was found, so both Wi-Fi
					// fields keep their previous values.
					cs.popUntil("Bit Rate=", false);
					if (!cs.isEmpty())
					{
						wifiMbit = cs.popNumber();

						cs.popUntil("Signal level=", false);
						double dbm = cs.popNumber();
						// Maps signal dBm to a percentage as (dBm + 100) * 2, clamped to 0..100.
						// For example, -60 gives 80, and -40 gives 120, which is clamped to 100.
						dbm += 100;
						dbm *= 2;
						wifiPercentage = Math.max(0, Math.min(100, dbm));
					}
				}
			}
			catch (Exception x)
			{
				x.printStackTrace();
			}
		}
	}


	/**
	 * Loop devices (names starting with /dev/loop) and tmpfs are dropped, compared after trimming
	 * and lowercasing; a null name is kept.
	 */
	private boolean shouldIgnoreDisk(String diskName, String mount)
	{
		if (diskName != null)
		{
			if (diskName.toLowerCase().trim().startsWith("/dev/loop"))
			{
				return true;
			}
			if (diskName.toLowerCase().trim().equals("tmpfs"))
			{
				return true;
			}
		}

		return false;
	}
	
	
	/**
	 * The trailing ']' is removed only when a leading '[' was present, e.g. "[kworker/0:1]"
	 * becomes "kworker/0:1" while "abc]" is unchanged.
	 */
	private static String stripSquareBrackets(String source)
	{
		if (source == null)
			return null;
		if (source.startsWith("["))
		{
			source = source.substring(1);
			if (source.endsWith("]"))
			{
				source = source.substring(0, source.length() - 1);
			}
		}
		return source;
	}
	
	
	//get from upower
	private void loadBatteryValues()
	{
		try 
		{
			RunCommandGetOutput.CommandResponse response = 
				RunCommandGetOutput.runCommand(new String[]{"upower", "-i", "/org/freedesktop/UPower/devices/battery_BAT0"});
			if	(response != null && response.returned())
			{
				HashMap<String, String> keyValueMap =
						StatsUtil.parseIntoKeyValueMap(response.stdout, ":");
				// A value such as "85%" becomes 85; a missing key or unparsable number throws, and
				// the catch below sets 0.
				batteryPercentage = Integer.parseInt(keyValueMap.get("percentage").replace("%", ""));
			}
		}
		catch (Throwable t)
		{
			batteryPercentage = 0;
		}
	}
	
	
	//reads the "id" (idle) column of the second vmstat sample
	private double getCPUPercViaVMStat() throws Exception 
	{
		RunCommandGetOutput.CommandResponse response = RunCommandGetOutput.runCommand(
				new String[] { "vmstat", "-n", "1", "2" }, null, true, true);
		// lines[1] holds the column names and lines[3] the second sample row, which covers the
		// one-second interval. Without an "id" header the second-to-last column is used. Idle 93
		// gives 7. With no response the result is 0.0.
		if (response != null && response.returned())
		{
			String[] lines = response.stdout.split("\\n");
			String[] headers = lines[1].trim().split("\\s+");
			String[] values = lines[3].trim().split("\\s+");

			for (int i = 0; i < values.length; i++)
			{
				if (headers[i].equals("id"))
				{
					return 100 - Integer.parseInt(values[i]);
				}
			}
			return 100 - Integer.parseInt(values[values.length - 2]);
		}

		return 0.0;
	}
	
	private double getCPUPercViaIOStat() throws Exception
	{
		RunCommandGetOutput.CommandResponse response = RunCommandGetOutput.runCommand(
				new String[] { "iostat", "-c", "1", "2" }, null, true, true);
		// A null response throws here, which sends updateCPUPercentage to the vmstat fallback.
		CharStack charStack = new CharStack(response.stdout);
		//skip the four lines before the cpu values that are read
		charStack.popUntil('\n', false);
		charStack.popWhitespace();
		charStack.popUntil('\n', false);
		charStack.popWhitespace();
		charStack.popUntil('\n', false);
		charStack.popWhitespace();
		charStack.popUntil('\n', false);
		charStack.popWhitespace();
		//user
		charStack.popNumber();
		charStack.popWhitespace();
		//nice
		charStack.popNumber();
		charStack.popWhitespace();
		//system
		charStack.popNumber();
		charStack.popWhitespace();
		//iowait
		charStack.popNumber();
		charStack.popWhitespace();
		//steal
		charStack.popNumber();
		charStack.popWhitespace();
		// Sixth number of the row; idle 87.5 gives a result of 12.5.
		double idle = charStack.popNumber();

		//100 - %idle
		return 100 - idle;
	}


	@Override
	public String killProcess(String pid)
	{
		// Killing is delegated entirely to OSUtils.INSTANCE.
		return OSUtils.INSTANCE.killProcess(pid);
	}
}
