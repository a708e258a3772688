package com.weldenor.gdserver.service;

import com.weldenor.gdserver.rest.model.DiscoveredLanDevice;
import com.weldenor.gdserver.rest.model.HttpCommand;
import com.weldenor.gdserver.rest.response.HTTPClientServiceResult;
import com.weldenor.gdserver.util.Utils;

import belrabex.GDErrorCode;
import belrabex.HTTPClient.HTTPClientService;
import belrabex.UDPProxy.UDPProxyInterface;
import belrabex.UDPProxy.UDPProxyResponseInterface;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jws.WebResult;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.w3c.dom.Document;

/**
 * Base class for SSDP camera discovery: subclasses supply the search target, the expected
 * manufacturer and the XML tag that holds the MAC address.
 */
public abstract class SsdpCameraDiscoveryService implements CameraDiscoveryService {
	private long ssdpAddress;
	private int ssdpSrcPort;
	private int ssdpDestPort;

	@Value("${ssdp.address:EFFFFFFA}")
	public void setSsdpAddress(String ssdpAddress) {
		// The property is read as hexadecimal into a long, so "FF" would give 255; a non-hex value
		// makes this setter throw.
		this.ssdpAddress = new BigInteger(ssdpAddress, 16).longValue();
	}

	@Value("${ssdp.srcPort:1901}")
	public void setSsdpSrcPort(int ssdpSrcPort) {
		this.ssdpSrcPort = ssdpSrcPort;
	}

	@Value("${ssdp.destPort:1900}")
	public void setSsdpDestPort(int ssdpDestPort) {
		this.ssdpDestPort = ssdpDestPort;
	}

	private static final int TIMEOUT = 5000; // in milliseconds

	final public String UPNP_SCHEMA_DEVICE_TYPE_BASIC = "urn:schemas-upnp-org:service:BasicService:1";

	protected Logger log = Logger.getLogger(SsdpCameraDiscoveryService.class);
	private UDPProxyInterface udpProxy;
	private HTTPClientServiceFactory httpClientServiceFactory;
	private DocumentBuilderFactory documentBuilderFactory;
	private DocumentBuilder documentBuilder;
	private Pattern pattern;

	private class SsdpCameraDiscoverer implements UDPProxyResponseInterface {
		String gatewayClientMac;
		long udpProxySessionId; // each discovery's own session, so concurrent ones stay apart
		List<DiscoveredLanDevice> devices = new LinkedList<DiscoveredLanDevice>();
		long lastActivityTs; // last discovery activity in milliseconds

		SsdpCameraDiscoverer(String gatewayClientMac) {
			this.gatewayClientMac = gatewayClientMac;
			lastActivityTs = System.currentTimeMillis();
		}

		/**
		 * Blocks the caller until no reply or fetch has happened for at least TIMEOUT. With
		 * replies at 0 s and 3 s, the 5 s check sees 2 s of quiet and sleeps again; the 10 s check
		 * sees 7 s and stops. The total wait is therefore never under TIMEOUT. On interrupt, the
		 * session is closed and the list gathered so far is returned at once. The list is a copy,
		 * so a worker that finishes late does not change it under the caller.
		 */
		List<DiscoveredLanDevice> getDevices() {
			// wait until discovery is finished (no more discovered devices in TIMEOUT period)
			for (;;) {
				log.debug("waiting for discoveries to finish");
				try {
					Thread.sleep(TIMEOUT);
				} catch (InterruptedException e) {
					break;
				}
				if (System.currentTimeMillis() - lastActivityTs >= TIMEOUT) break;
			}
			log.debug("returning results: " + devices.size());
			udpProxy.close(udpProxySessionId);
			synchronized (devices) {
				return new LinkedList<DiscoveredLanDevice>(devices);
			}
		}

		@Override
		public void received(int srcAddress, int srcPort, byte[] data) {
			String response = new String(data);
			log.debug("Received SSDP response: " + response);

			// Only M-SEARCH replies start with "HTTP"; other SSDP traffic on the port is logged
			// and ignored and does not extend the wait.
			if (!"HTTP".equals(response.substring(0, 4))) log.debug("Invalid packet, probably SSDP NOTIFY");
			else {
				// Marking activity before the fetch starts keeps getDevices waiting while the
				// description is still being downloaded.
				lastActivityTs = System.currentTimeMillis();
				startHTTPWorkerThread(response);
			}
		}

		private void startHTTPWorkerThread(final String response) {
			Thread workerThread = new Thread() {
				@Override
				public void run() {
					Matcher matcher = pattern.matcher(response);
					if (matcher.find()) {
						// Skips the 9 characters of "Location:" and keeps the rest of that line.
						// The pattern's $ with MULTILINE stops before the line break.
						String location = response.substring(matcher.start() + 9, matcher.end());
						log.debug("LOCATION is: " + location);

						try {
							// The description URL is on the gateway client's LAN, so it is fetched
							// through the TCP proxy rather than directly.
							HTTPClientService httpClientService = httpClientServiceFactory.getInstance(HttpCommand.ConnectionType.TCP_PROXY);

							HTTPClientServiceResult httpResponse = httpClientService.get(gatewayClientMac, new URL(location));
							log.debug("HTTP response code: " + httpResponse.getStatusCode());

							String xmlResponse = httpResponse.getBodyAsText();
							// The workers run at once, but the document builder and the list serve one
							// at a time, so the parse, the duplicate check and the add share a lock.
							synchronized (devices) {
								Document document = documentBuilder.parse(new ByteArrayInputStream(xmlResponse.getBytes()));
								// Any exception here, including the manufacturer and duplicate checks,
								// leaves this device out of the result.
								devices.add(createDiscoveredLanDevice(document));
							}

						} catch (Exception e) {
							log.debug("Device at " + location + " left out: " + e);
						}
					} else
						log.warn("LOCATION not found in SSDP response");

					// Updated again after the fetch, so a slow fetch counts as activity and delays
					// the end of discovery.
					lastActivityTs = System.currentTimeMillis(); // whatever result we get, update activity timeout
				}
			};
			workerThread.start();
		}

		@Override
		public void deviceDisconnected(long sessionId) {
		}

		/**
		 * Uses the first element of each tag. A missing tag makes item(0) null and throws, which
		 * drops the device. The manufacturer must match exactly, and devices are deduplicated by
		 * formatted MAC.
		 */
		private DiscoveredLanDevice createDiscoveredLanDevice(Document document) throws Exception {
			String manufacturer = document.getElementsByTagName("manufacturer").item(0).getTextContent();
			String expectedManufacturer = getManufacturer();
			if (!expectedManufacturer.equals(manufacturer)) {
				throw new RuntimeException("camera manufacturer doesn't match, got "
										+ manufacturer + ", expecting " + expectedManufacturer);
			}
			
			String rawMacAddress = document.getElementsByTagName(getXmlTagNameWithMacAddress()).item(0).getTextContent();
			String macAddress = Utils.formatMacAddress(rawMacAddress);
			
			URL url = new URL(document.getElementsByTagName("presentationURL").item(0).getTextContent());

			// check for duplicates
			for (DiscoveredLanDevice device: devices) {
				if (device.getMac().equals(macAddress)) {
					throw new RuntimeException("duplicate device");
				}
			}

			log.debug("Found device with MAC " + macAddress + " at IP address " + url.getHost());

			DiscoveredLanDevice device = new DiscoveredLanDevice(macAddress, url.getHost(), "");
			// The port is always 80, whatever port the presentationURL names.
			device.setPort(80);
			return device;
		}
	}
	
	protected abstract String getXmlTagNameWithMacAddress();	

	protected abstract String getManufacturer();

	public SsdpCameraDiscoveryService(UDPProxyInterface udpProxy) {
		this.udpProxy = udpProxy;

		documentBuilderFactory = DocumentBuilderFactory.newInstance();
		try {
			// device descriptions come from the network, so external entities and DTDs are not resolved
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			documentBuilderFactory.setExpandEntityReferences(false);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		try {
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

		// Case-insensitive, so "LOCATION:" and "location:" headers both match. The lazy .+? ends
		// at the first line end.
		pattern = Pattern.compile("Location:.+?$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
	}

	@Autowired
	@Required
	public void setHttpClientServiceFactory(HTTPClientServiceFactory httpClientServiceFactory) {
		this.httpClientServiceFactory = httpClientServiceFactory;
	}

	@Override
	@WebResult(name="devices")
	public List<DiscoveredLanDevice> discover(String gatewayClientMac) {
		SsdpCameraDiscoverer discoverer = new SsdpCameraDiscoverer(gatewayClientMac);
		long udpProxySessionId = discoverer.udpProxySessionId = udpProxy.createSession(gatewayClientMac, discoverer);
		// A session id of 0 means the proxy could not open a session.
		if (udpProxySessionId == 0) {
			log.debug("cannot start UDP proxy session");
			return new LinkedList<DiscoveredLanDevice>();
		}
		// Bound before sending so replies to the search reach this session's handler.
		udpProxy.bind(udpProxySessionId, ssdpSrcPort);

		// The HOST header text is fixed; the packet itself goes to ssdpAddress and ssdpDestPort.
		// MX: 3 asks devices to reply within 3 seconds, inside the 5 s quiet period.
		String datagram = "M-SEARCH * HTTP/1.1\r\n" +
				"HOST: 239.255.255.250:" + ssdpDestPort + "\r\n" +
				"ST: " + getUpnpDeviceTypeSchema() + "\r\n" +
				"MAN: \"ssdp:discover\"\r\n" +
				"MX: 3\r\n\r\n\r\n";

		GDErrorCode errorCode = udpProxy.send(udpProxySessionId, ssdpAddress, ssdpDestPort, datagram.getBytes());
		if (errorCode != GDErrorCode.NoError) {
			log.debug("cannot sent datagram through UDP proxy");
			udpProxy.close(udpProxySessionId);
			return new LinkedList<DiscoveredLanDevice>();
		}

		return discoverer.getDevices();
	}
	
	protected abstract String getUpnpDeviceTypeSchema();
}
