package utils.progtools.collections;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class TimeoutMapTest {

	@Test
	void entryIsDroppedAfterItsTimeoutAndListenerIsTold() throws Exception {
		TimeoutMap<String, String> map = new TimeoutMap<>("test", 20);
		List<String> timedOut = new CopyOnWriteArrayList<>();
		TimeoutMapListener<String, String> listener = (k, v) -> timedOut.add(k + "=" + v);

		map.put("a", "1", 300, listener);
		map.put("b", "2", 300, listener);
		map.put("long", "3", 60000, listener);
		assertEquals("1", map.get("a"));
		assertEquals("2", map.remove("b"));

		long until = System.currentTimeMillis() + 5000;
		while (timedOut.isEmpty() && System.currentTimeMillis() < until) Thread.sleep(20);
		Thread.sleep(100);

		assertEquals(List.of("a=1"), timedOut, "only the expired entry, not the removed one");
		assertNull(map.get("a"));
		assertEquals("3", map.get("long"));
		assertEquals(1, map.size());
	}
}
