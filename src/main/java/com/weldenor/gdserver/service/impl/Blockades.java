/*
 * Keeps per-identifier blockades in a map taken from a shared cache and mails notices about them.
 * block() counts and stamps a block, unblock() clears it, and releaseSerialNumber() lifts a block
 * once a serial shows up under another identifier. Each change to a Blockade is followed by a put,
 * so the map entry is replaced with the updated object. initialize() must run before the other
 * methods, since the map is null until then.
 */
package com.weldenor.gdserver.service.impl;

import com.weldenor.gdserver.util.MailGate;
import com.weldenor.gdserver.util.Utils;
import com.weldenor.util.SharedCache;

import belrabex.BlockPeriodCache;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.PostConstruct;
import javax.mail.Message;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class Blockades {
	private static Logger        log                    = Logger.getLogger(Blockades.class);
	private SharedCache            sharedCache;
	private ConcurrentMap<String, Blockade> blockades;
	private BlockPeriodCache       blockPeriodCache;
	private String                 emailAddresses;
	private MailGate             mailGate;

	private static final String BLOCKED_EMAIL_NOTIFICATION_SUBJECT = "Duplicated HA-ID detected";
	private static final String AUTO_UNBLOCK_NOTIFICATION_SUBJECT = "HA-ID unblocked";

	@Autowired
	@Required
	public void setSharedCache(SharedCache sharedCache) {
		this.sharedCache = sharedCache;
	}

	@Autowired
	@Required
	public void setBlockPeriodCache(BlockPeriodCache blockPeriodCache) {
		this.blockPeriodCache = blockPeriodCache;
	}

	@Value("${security.emailAddresses:}")
	public void setEmailAddresses(String emailAddresses) {
		this.emailAddresses = emailAddresses;
	}

	@Autowired
	@Required
	public void setMailGate(MailGate mailGate) {
		this.mailGate = mailGate;
	}

	@PostConstruct
	public void initialize() {
		blockades = sharedCache.getMap("blockades");
	}

	/**
	 * Block device
	 * @param deviceId        Device identifier
	 */
	public Blockade block(String deviceId, String sn1, String ip1, String sn2, String ip2) {
		log.trace("start block(deviceId=" + deviceId + ")");
		// A new Blockade starts at count 0, so a first block makes it 1 and each repeat raises it.
		Blockade blockade = blockades.get(deviceId);
		if (blockade == null)
			blockade = new Blockade();
		blockade.block();
		blockade.addSerialNumber(sn1);
		blockade.addSerialNumber(sn2);
		blockades.put(deviceId, blockade);
		// The mail reads count and date from this blockade after block(), so they describe the new
		// block.
		sendEmailNotification(deviceId, BLOCKED_EMAIL_NOTIFICATION_SUBJECT, getEmailTextBlocked(deviceId, blockade, sn1, ip1, sn2, ip2));
		return blockade;
	}

	public Blockade get(String deviceId) {
		return blockades.get(deviceId);
	}

	public void unblock(String deviceId, boolean resetBlockCount) {
		log.trace("start unblock(deviceId=" + deviceId + ")");
		Blockade blockade = blockades.get(deviceId);
		// An unknown identifier is only logged; no blockade is created.
		if (blockade == null) {
			// warn if trying to unblock non-existent device
			log.warn("Trying to unblock non-existent device with deviceId=" + deviceId);
			return;
		}
		blockade.unblock(resetBlockCount);
		blockades.put(deviceId, blockade);
	}

	public boolean isBlockOngoing(String deviceId) {
		log.trace("start isBlockOngoing(deviceId=" + deviceId + ")");
		Blockade blockade = blockades.get(deviceId);
		return blockade != null && blockade.isBlockOngoing(blockPeriodCache);
	}

	public Map<String, Blockade> getActiveBlockades() {
		log.trace("start getActiveBlockades()");
		Map<String, Blockade> blocked = new HashMap<>();
		for (Map.Entry<String, Blockade> entry : blockades.entrySet()) {
			// Only the block date is checked, not the period, so an expired block that was never
			// unblocked is still listed. The returned map is new but holds the same Blockade
			// objects.
			if (entry.getValue().getBlockDate() != null) {
				blocked.put(entry.getKey(), entry.getValue());
			}
		}

		return blocked;
	}

	public void releaseSerialNumber(String newDeviceId, String serialNumber) {
		Map<String, Blockade> activeBlockades = getActiveBlockades();
		for (Map.Entry<String, Blockade> entry : activeBlockades.entrySet()) {
			String name = entry.getKey();
			Blockade blockade = entry.getValue();
			log.trace("Removing SN " + serialNumber + " from blockade for ID " + name);
			// False when the serial was not in this blockade, and then nothing is stored.
			if (blockade.removeSerialNumber(serialNumber)) {
				log.trace("SN " + serialNumber + " has been removed for device " + name + ", storing");

				// unblock HA-ID only if all blocked devices provided SNs and only one SN is left
				if (!blockade.didBlockDeviceWithoutSerialNumber() && blockade.getSerialNumbers().size() <= 1) {
					log.debug("Unblocking HA-ID " + name + ", device with serial number " + serialNumber
							+ " connected with new HA-ID");
					blockade.unblock(false);
					sendEmailNotification(name, AUTO_UNBLOCK_NOTIFICATION_SUBJECT, getEmailTextUnblocked(name, newDeviceId, serialNumber));
				}
				// Stored after every removal, also when still blocked, so the smaller set is kept.
				blockades.put(name, blockade);
			}
		}
	}

	private String getEmailTextUnblocked(String deviceId, String newDeviceId, String serialNumber) {
		StringBuilder text = new StringBuilder();

		text.append("HA-ID " + deviceId + " has been unblocked after device with serial number " + serialNumber
				+ " reconnected with different HA-ID (" + newDeviceId + ").");

		return text.toString();
	}

	private void sendEmailNotification(String haId, String subject, String text) {
		Set<String> recipients = getEmailAddresses();
		if (recipients.isEmpty()) {
			log.debug("Not found any recipients. Email notification about duplicated HA-ID "
					+ " will not be send.");
			return;
		}

		MailGate.Message message = new MailGate.Message();
		message.setHtml(false);
		message.setSubject(subject);
		message.setText(text);
		for (String recipient : recipients) {
			message.addRecipient(Message.RecipientType.TO, recipient);
		}

		mailGate.send(message);
	}

	private Set<String> getEmailAddresses() {
		Set<String> addresses = new HashSet<>();
		// The default empty property splits into one blank part, so the set is empty and no mail
		// is sent. Parts are kept untrimmed, and repeated addresses collapse.
		String[] parts = emailAddresses.split(",");
		for (String part : parts) {
			if (!Utils.isBlank(part)) {
				addresses.add(part);
			}
		}

		return addresses;
	}

	private String getEmailTextBlocked(String haId, Blockade blockade, String sn1, String ip1, String sn2, String ip2) {
		StringBuilder text = new StringBuilder();

		text.append("Detected duplicated HA-ID for HA-ID ").append(haId).append(":").append(getNewLine());
		addLine(text, "Block count", "" + blockade.getBlockCount());
		addLine(text, "Block date", formatDate(blockade.getBlockDate()));
		addLine(text, "Block expiry date", getBlockadeExpiryDate(blockade));
		// Serial lines are left out when null; IP lines are always written, a null one as "null".
		if (sn1 != null)
			addLine(text, "Device 1 serial number", sn1);
		addLine(text, "Device 1 public ip", ip1);
		if (sn2 != null)
			addLine(text, "Device 2 serial number", sn2);
		addLine(text, "Device 2 public ip", ip2);

		return text.toString();
	}

	private void addLine(StringBuilder builder, String key, String value) {
		builder.append(key).append(": ").append(value).append(getNewLine());
	}

	private String getNewLine() {
		return System.getProperty("line.separator");
	}

	private String formatDate(Date date) {
		// A new formatter on each call, so none is shared between threads; a null date gives an
		// empty string.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return date == null ? "" : dateFormat.format(date);
	}

	private String getBlockadeExpiryDate(Blockade blockade) {
		long timeout = blockPeriodCache.getBlockPeriod((int) blockade.getBlockCount(), BlockPeriodCache.Unit.MILLISECOND);
		// Expiry is block date plus the period for the current count: blocked at 10:00:00 with
		// 3600000 ms gives 11:00:00. Called only for the blocked mail after block(), so the date
		// is set.
		return timeout == 0 ? "no expiry" : formatDate(new Date(blockade.getBlockDate().getTime() + timeout));
	}
}
