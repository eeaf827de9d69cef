package utils.osstats;

import valriza.message.Message;

import utils.osstats.linux.LinuxBasicInfo;
import utils.osstats.osx.OSXBasicInfo;
import utils.osstats.types.BasicInfo;
import utils.osstats.windows.WindowsBasicInfo;

/**
 * Holds the values the platform stats gather and writes them to and from messages. Memory
 * figures are relative to basicInfo.memoryTotalBytes.
 */
public abstract class AbstractStats implements Stats
{
	protected boolean isFake;

	protected long usedMemoryBytes;
	protected double cpuPercentage;
	protected double wifiPercentage;
	protected double wifiMbit;
	protected int batteryPercentage;

	protected DiskSpaceStatistic[] diskSpaceStatistics = new DiskSpaceStatistic[0];
	protected ProcessStatistic[] processStatistics = new ProcessStatistic[0];

	protected BasicInfo basicInfo;

	/**
	 * Leaves every value empty, for stats that are filled by loadFromMessage.
	 */
	protected AbstractStats()
	{
	}

	protected AbstractStats(boolean fake, boolean memoryOnly)
	{
		isFake = fake;
		if (!fake)
		{
			basicInfo = BasicInfo.getBasicInfo(memoryOnly);
		}
		else if (this instanceof WindowsStats)
		{
			basicInfo = new WindowsBasicInfo(true, memoryOnly);
		}
		else if (this instanceof MacOSStats)
		{
			basicInfo = new OSXBasicInfo(true, memoryOnly);
		}
		else
		{
			basicInfo = new LinuxBasicInfo(true, memoryOnly);
		}
	}

	protected long getFakeMem()
	{
		return (long) (Math.random() * getMemoryTotal());
	}

	protected double getFakeCPU()
	{
		return Math.random() * 95;
	}

	private long getMemoryTotal()
	{
		return basicInfo == null ? 0 : basicInfo.memoryTotalBytes;
	}

	@Override
	public double getCpuUsagePercent()
	{
		return cpuPercentage;
	}

	@Override
	public double getMemoryUsed()
	{
		return usedMemoryBytes;
	}

	@Override
	public double getMemoryFree()
	{
		return getMemoryTotal() - usedMemoryBytes;
	}

	@Override
	public double getMemoryUsedPercent()
	{
		long total = getMemoryTotal();
		if (total <= 0)
			return 0;
		return 100.0 * usedMemoryBytes / total;
	}

	@Override
	public double getWifiSignalPercent()
	{
		return wifiPercentage;
	}

	@Override
	public double getWifiMbitRate()
	{
		return wifiMbit;
	}

	@Override
	public DiskSpaceStatistic[] getDiskSpaceStatistic()
	{
		return diskSpaceStatistics;
	}

	@Override
	public ProcessStatistic[] getProcessStatistics()
	{
		return processStatistics;
	}

	/**
	 * The field order here must match loadFromMessage.
	 */
	@Override
	public void saveToMessage(Message m)
	{
		m.append(isFake);
		m.append(usedMemoryBytes);
		m.append(cpuPercentage);
		m.append(wifiPercentage);
		m.append(wifiMbit);
		m.append(batteryPercentage);

		m.append(basicInfo != null);
		if (basicInfo != null)
			m.append(basicInfo.toMessage());

		DiskSpaceStatistic[] disks = diskSpaceStatistics == null ? new DiskSpaceStatistic[0] : diskSpaceStatistics;
		m.append(disks.length);
		for (DiskSpaceStatistic d : disks)
		{
			m.append(d.name);
			m.append(d.used);
			m.append(d.free);
			m.append(d.isRecovery);
			m.append(d.isShared);
		}

		ProcessStatistic[] processes = processStatistics == null ? new ProcessStatistic[0] : processStatistics;
		m.append(processes.length);
		for (ProcessStatistic p : processes)
		{
			m.append(p.id);
			m.append(p.name);
			m.append(p.cmdLineNoArgs);
			m.append(p.cmdLineArgs);
			m.append(p.cpuPercentage);
			m.append(p.memPercentage);
			m.append(p.user);
		}
	}

	protected void loadFromMessage(Message m)
	{
		isFake = m.getNextBoolean();
		usedMemoryBytes = m.getNextLong();
		cpuPercentage = m.getNextDouble();
		wifiPercentage = m.getNextDouble();
		wifiMbit = m.getNextDouble();
		batteryPercentage = m.getNextInt();

		if (m.getNextBoolean())
			basicInfo = BasicInfo.fromMessage(m.getNextMessage());

		diskSpaceStatistics = new DiskSpaceStatistic[m.getNextInt()];
		for (int i = 0; i < diskSpaceStatistics.length; i++)
		{
			DiskSpaceStatistic d = new DiskSpaceStatistic();
			d.name = m.getNextString();
			d.used = m.getNextLong();
			d.free = m.getNextLong();
			d.isRecovery = m.getNextBoolean();
			d.isShared = m.getNextBoolean();
			diskSpaceStatistics[i] = d;
		}

		processStatistics = new ProcessStatistic[m.getNextInt()];
		for (int i = 0; i < processStatistics.length; i++)
		{
			ProcessStatistic p = new ProcessStatistic();
			p.id = m.getNextString();
			p.name = m.getNextString();
			p.cmdLineNoArgs = m.getNextString();
			p.cmdLineArgs = m.getNextString();
			p.cpuPercentage = m.getNextInt();
			p.memPercentage = m.getNextInt();
			p.user = m.getNextString();
			processStatistics[i] = p;
		}
	}
}
