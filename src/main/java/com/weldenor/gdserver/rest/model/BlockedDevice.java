/*
 * Mutable bean describing one blocked device: its identifying fields, how many times and when it
 * was blocked, the block period, and a server URL. Only blockDate has a custom Jackson serializer.
 * toString gives just mac, serial number and public IP for short log lines, while dump prints
 * every field.
 */
package com.weldenor.gdserver.rest.model;

import java.util.Date;

import org.codehaus.jackson.map.annotate.JsonSerialize;

public class BlockedDevice {

	private String mac;
	private String serialNumber;
	private String publicIp;
	private Integer blockCount;
	/**
	 * Jackson uses DateSerializer for this field alone. The other fields use Jackson's default
	 * handling.
	 */
	@JsonSerialize(using=DateSerializer.class)
	private Date blockDate;
	private Long blockPeriod;
	private String serverUrl;

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getPublicIp() {
		return publicIp;
	}

	public void setPublicIp(String publicIp) {
		this.publicIp = publicIp;
	}

	public Integer getBlockCount() {
		return blockCount;
	}

	public void setBlockCount(Integer blockCount) {
		this.blockCount = blockCount;
	}

	public Date getBlockDate() {
		return blockDate;
	}

	public void setBlockDate(Date blockDate) {
		this.blockDate = blockDate;
	}

	public Long getBlockPeriod() {
		return blockPeriod;
	}

	public void setBlockPeriod(Long blockPeriod) {
		this.blockPeriod = blockPeriod;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	@Override
	public String toString() {
		return "mac=" + mac + ",sn=" + serialNumber + ",ip=" + publicIp;
	}

	/**
	 * Unlike toString, dump includes the block count, date, period and server URL, so it is the
	 * form to use when the full state matters.
	 */
	public String dump() {
		return "BlockedDevice [mac=" + mac + ", serialNumber=" + serialNumber + ", publicIp=" + publicIp + ", blockCount=" + blockCount + ", blockDate=" + blockDate + ", blockPeriod=" + blockPeriod
				+ ", serverUrl=" + serverUrl + "]";
	}
}
