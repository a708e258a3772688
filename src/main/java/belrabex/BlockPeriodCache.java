/*
 * Parses the security.blockPeriod property, a comma-separated list of periods in minutes, and
 * gives the period for a count of blocks in the requested unit. Spring calls setBlockPeriod to
 * fill the array before getBlockPeriod reads it.
 */
package belrabex;

import java.util.Arrays;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Get block periods to punishing the wrongdoers.
 */
@Component
public class BlockPeriodCache
{
	private static final int BLOCK_INDEFINITE = 0;
	private static final int MIN_BLOCK_PERIOD = 5;

	public enum Unit
	{
		/**
		 * Each multiplier converts the configured minutes, so 15 reads as 15 in MINUTE, 900 in
		 * SECOND and 900000 in MILLISECOND.
		 */
		MINUTE(1), SECOND(60), MILLISECOND(60*1000);

		private long multiplier;
		private Unit(long multiplier)
		{
			this.multiplier = multiplier;
		}
		public long multiplier()
		{
			return multiplier;
		}
	}

	private static Logger log = Logger.getLogger(BlockPeriodCache.class);

	private int[] blockPeriod;

	@Value("${security.blockPeriod}")
	public void setBlockPeriod(String period)
	{
		period = period.trim();
		String[] parts = period.split(",");

		blockPeriod = new int[parts.length];
		for (int i = 0; i < parts.length; ++i)
		{
			blockPeriod[i] = Integer.valueOf(parts[i].trim());
			// Periods of 1 to 4 and negative periods are rejected. Each entry is trimmed, so
			// "5, 15" reads as 5 and 15.
			if (blockPeriod[i] != BLOCK_INDEFINITE && blockPeriod[i] < MIN_BLOCK_PERIOD)
			{
				throw new RuntimeException(String.format("security.blockPeriod cannot be less than %d!",
				                                         MIN_BLOCK_PERIOD));
			}
		}
	}

	public Long getBlockPeriod(Integer blockCount, Unit unit)
	{
		log.trace("start getBlockPeriod(blockCount=" + blockCount + ')');

		if (blockCount == null)
			throw new NullPointerException("blockCount");

		// A count of zero or below gives null rather than a period.
		if (blockCount < 1)
			return null;

		// Counts past the end of the list reuse its last entry. With "5,15,0", count 2 gives 15
		// and count 7 gives 0, which stays 0 in every unit and stands for an indefinite block.
		final int blockPeriodIndex = Math.min(blockCount, blockPeriod.length) - 1;
		return blockPeriod[blockPeriodIndex] * unit.multiplier();
	}

	@Override
	public String toString()
	{
		return "BlockPeriodCache [blockPeriod=" + Arrays.toString(blockPeriod) + ']';
	}
}
