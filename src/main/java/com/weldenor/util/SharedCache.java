/*
 * Starts one Hazelcast member when the bean is built and shuts it down when the context closes;
 * getMap hands out its distributed maps, so it can only be used between these two calls. The
 * cluster name, port and member list come from Spring settings.
 */
package com.weldenor.util;

import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import java.util.Arrays;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Maps that every node of the cluster shares, kept by a Hazelcast member that joins the members of
 * the settings over TCP/IP; the member list decides which of this host's interfaces it uses.
 */
@Component
public class SharedCache {
	private String clusterName;
	private int port;
	private String members;
	private HazelcastInstance hazelcast;

	@Value("${sharedCache.clusterName}")
	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	@Value("${sharedCache.port}")
	public void setPort(int port) {
		this.port = port;
	}

	@Value("${sharedCache.members}")
	public void setMembers(String members) {
		this.members = members;
	}

	@PostConstruct
	public void start() {
		Config config = new Config();
		config.setClusterName(clusterName);
		// Stops the member from reporting usage to Hazelcast.
		config.setProperty("hazelcast.phone.home.enabled", "false");
		NetworkConfig network = config.getNetworkConfig();
		// With auto-increment off, a taken port makes startup fail instead of moving to the next
		// port, so each node listens on exactly the configured port.
		network.setPort(port).setPortAutoIncrement(false);
		JoinConfig join = network.getJoin();
		// With multicast and auto-detection off, the TCP/IP member list is the only way to find
		// peers.
		join.getMulticastConfig().setEnabled(false);
		join.getAutoDetectionConfig().setEnabled(false);
		join.getTcpIpConfig().setEnabled(true).setMembers(Arrays.asList(members.split(",")));
		hazelcast = Hazelcast.newHazelcastInstance(config);
	}

	@PreDestroy
	public void shutdown() {
		hazelcast.shutdown();
	}

	/**
	 * Maps with the same name on every node hold the same entries; the return type fits because
	 * Hazelcast's IMap extends ConcurrentMap.
	 */
	public <K, V> ConcurrentMap<K, V> getMap(String name) {
		return hazelcast.getMap(name);
	}
}
