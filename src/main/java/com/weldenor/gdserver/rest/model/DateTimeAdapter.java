package com.weldenor.gdserver.rest.model;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Writes and reads dates as "yyyy-MM-dd HH:mm:ss" in the server's time zone.
 */
public class DateTimeAdapter extends XmlAdapter<String, Date> {

	private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

	@Override
	public Date unmarshal(String text) throws Exception {
		return new SimpleDateFormat(PATTERN).parse(text);
	}

	@Override
	public String marshal(Date date) {
		return new SimpleDateFormat(PATTERN).format(date);
	}
}
