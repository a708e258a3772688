/*
 * Records how often and since when one device identifier has been blocked, and which serial
 * numbers took part. block() and unblock() change the state, and isBlockOngoing judges it against
 * a period looked up by the block count. Serial numbers and the null-serial flag survive
 * unblocking.
 */
package com.weldenor.gdserver.service.impl;

import belrabex.BlockPeriodCache;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class Blockade implements Serializable {
	private static final long          serialVersionUID = 1L;
	private static final Logger        log              = Logger.getLogger(Blockade.class);

	private short                      blockCount;
	private Date                       blockDate;
	private Set<String>                serialNumbers                 = new HashSet<String>();
	/**
	 * Set once any blocked device reported no serial number; nothing here resets it.
	 */
	private boolean                    blockedDeviceWithoutSerialNumber = false;

	public short getBlockCount() {
		return blockCount;
	}

	public Date getBlockDate() {
		// Returns a copy, so callers cannot move the stored date.
		return blockDate == null ? null : new Date(blockDate.getTime());
	}

	public void block() {
		// blockCount is a short, so past 32767 blocks the increment wraps negative.
		blockCount++;
		blockDate = new Date();
	}

	public void unblock(boolean resetBlockCount) {
		blockDate = null;
		if (resetBlockCount)
			blockCount = 0;
	}

	public boolean isBlockOngoing(BlockPeriodCache blockPeriodCache) {
		log.trace("start isBlockOngoing(cache=" + blockPeriodCache + ") for " + toString());
		if (blockDate == null)
			return false;

		// obtain block period by block count; zero means no expiry
		long blockPeriod = blockPeriodCache.getBlockPeriod((int) blockCount, BlockPeriodCache.Unit.MILLISECOND);
		// Example: blocked at 12:00:00 with a period of 60000 ms, the block holds until just
		// before 12:01:00; a zero period keeps it ongoing until unblock().
		return blockPeriod == 0 || blockDate.getTime() + blockPeriod > System.currentTimeMillis();
	}

	@Override
	public String toString() {
		return "Blockade [blockCount=" + blockCount + ", blockDate=" + blockDate
				+ ", blockedDeviceWithoutSerialNumber=" + blockedDeviceWithoutSerialNumber + ", serialNumbers=" + serialNumbers + "]";
	}

	public void addSerialNumber(String serialNumber) {
		if (serialNumber == null) {
			// A null serial only sets the flag, and a repeated serial collapses in the set.
			blockedDeviceWithoutSerialNumber = true;
		} else {
			serialNumbers.add(serialNumber);
		}
	}

	public boolean removeSerialNumber(String serialNumber) {
		return serialNumbers.remove(serialNumber);
	}

	public Set<String> getSerialNumbers() {
		// The live set is returned, so changes made through it alter this blockade.
		return serialNumbers;
	}

	public boolean didBlockDeviceWithoutSerialNumber() {
		return blockedDeviceWithoutSerialNumber;
	}
}
