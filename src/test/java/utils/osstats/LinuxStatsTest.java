package utils.osstats;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LinuxStatsTest {

	@Test
	void gathersThisMachineAndSurvivesTheMessageRoundTrip() {
		LinuxStats stats = new LinuxStats();
		stats.update();

		assertTrue(stats.getMemoryUsed() > 0, "used memory " + stats.getMemoryUsed());
		assertTrue(stats.getMemoryUsedPercent() > 0 && stats.getMemoryUsedPercent() < 100, "percent " + stats.getMemoryUsedPercent());
		assertTrue(stats.getCpuUsagePercent() >= 0 && stats.getCpuUsagePercent() <= 100);

		boolean root = false;
		for (Stats.DiskSpaceStatistic d : stats.getDiskSpaceStatistic()) {
			assertFalse(d.name.startsWith("tmpfs"), d.name);
			root |= d.name.endsWith("(/)") && d.used > 0 && d.free > 0;
		}
		assertTrue(root, "no disk mounted at /");

		String pid = Long.toString(ProcessHandle.current().pid());
		Stats.ProcessStatistic self = null;
		for (Stats.ProcessStatistic p : stats.getProcessStatistics())
			if (p.id.equals(pid))
				self = p;
		assertNotNull(self, "own process missing");
		assertEquals("java", self.name);
		assertTrue(self.cmdLineArgs.length() > self.cmdLineNoArgs.length(), self.cmdLineNoArgs);

		Stats copy = OsStats.fromMessage(OsStats.toMessage(stats));
		assertTrue(copy instanceof LinuxStats);
		assertEquals(stats.getMemoryUsed(), copy.getMemoryUsed());
		assertEquals(stats.getMemoryFree(), copy.getMemoryFree());
		assertArrayEquals(stats.getDiskSpaceStatistic(), copy.getDiskSpaceStatistic());
		assertArrayEquals(stats.getProcessStatistics(), copy.getProcessStatistics());
	}
}
