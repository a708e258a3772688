/*
 * Runs Blockades in isolation, with block periods "5,15,0", no mail addresses and a SharedCache
 * whose every getMap returns a new ConcurrentHashMap. JUnit builds a new instance of the test for
 * each method, so every test starts from empty maps.
 */
package com.weldenor.gdserver.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.weldenor.util.SharedCache;

import belrabex.BlockPeriodCache;
import belrabex.BlockPeriodCache.Unit;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.junit.Before;
import org.junit.Test;

public class BlockadesTest {
	private BlockPeriodCache periods = new BlockPeriodCache();
	private Blockades blockades = new Blockades();

	@Before
	public void setUp() {
		// One period in minutes for each block count; a count past the end takes the last one.
		periods.setBlockPeriod("5,15,0");
		blockades.setBlockPeriodCache(periods);
		blockades.setEmailAddresses("");
		blockades.setSharedCache(new SharedCache() {
			@Override
			public <K, V> ConcurrentMap<K, V> getMap(String name) {
				return new ConcurrentHashMap<K, V>();
			}
		});
		blockades.initialize();
	}

	@Test
	public void blockPeriodsByCountAndUnit() {
		// Count 0 has no period; count 1 gives 5 minutes; count 2 gives 15 × 60 = 900 seconds;
		// count 3 and any higher count, such as 9, gives 0.
		assertNull(periods.getBlockPeriod(0, Unit.MINUTE));
		assertEquals(5L, (long) periods.getBlockPeriod(1, Unit.MINUTE));
		assertEquals(15L * 60, (long) periods.getBlockPeriod(2, Unit.SECOND));
		assertEquals(0L, (long) periods.getBlockPeriod(3, Unit.MILLISECOND));
		assertEquals(0L, (long) periods.getBlockPeriod(9, Unit.MILLISECOND));
		try {
			new BlockPeriodCache().setBlockPeriod("5,4");
			throw new AssertionError("a period under 5 must be refused");
		} catch (RuntimeException expected) {
			// The message must name the minimum of 5.
			assertTrue(expected.getMessage().contains("cannot be less than 5"));
		}
	}

	@Test
	public void unblockWithAndWithoutReset() {
		blockades.block("A", "1", "192.0.2.1", "2", "192.0.2.2");
		// Unblocking without reset ends the block but keeps the count at 1, so the next block
		// raises it to 2.
		blockades.unblock("A", false);
		assertFalse(blockades.isBlockOngoing("A"));
		assertEquals(1, blockades.get("A").getBlockCount());
		assertTrue(blockades.getActiveBlockades().isEmpty());

		blockades.block("A", "1", "192.0.2.1", "2", "192.0.2.2");
		assertEquals(2, blockades.get("A").getBlockCount());
		assertEquals(Collections.singleton("A"), blockades.getActiveBlockades().keySet());
		// the last period of "5,15,0" never expires
		blockades.block("A", "1", "192.0.2.1", "2", "192.0.2.2");
		assertTrue(blockades.isBlockOngoing("A"));
		// A reset sets the count to 0 and keeps the entry; unblocking an unknown MAC creates none.
		blockades.unblock("A", true);
		assertEquals(0, blockades.get("A").getBlockCount());
		blockades.unblock("unknown", true);
		assertNull(blockades.get("unknown"));
	}

	@Test
	public void releaseSerialNumberUnblocksWhenAllSerialsWereKnownAndOneIsLeft() {
		blockades.block("A", "1", "192.0.2.1", "2", "192.0.2.2");
		blockades.block("B", null, "192.0.2.3", "3", "192.0.2.4");
		blockades.block("C", "4", "192.0.2.5", "5", "192.0.2.6");
		blockades.block("C", "6", "192.0.2.5", "4", "192.0.2.6");

		// A knew both serials, so releasing 1 leaves {2} and ends its block. B had a null first
		// serial, so it stays blocked even with 3 gone and its set empty. C stays blocked though 5
		// is released.
		blockades.releaseSerialNumber("D", "1");
		blockades.releaseSerialNumber("D", "3");
		blockades.releaseSerialNumber("D", "5");
		assertFalse(blockades.isBlockOngoing("A"));
		assertEquals(Collections.singleton("2"), blockades.get("A").getSerialNumbers());
		assertTrue(blockades.isBlockOngoing("B"));
		assertTrue(blockades.get("B").getSerialNumbers().isEmpty());
		assertTrue(blockades.isBlockOngoing("C"));
		assertEquals(new HashSet<String>(Arrays.asList("B", "C")), blockades.getActiveBlockades().keySet());
	}
}
