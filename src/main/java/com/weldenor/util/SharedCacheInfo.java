package com.weldenor.util;

import java.util.List;

/**
 * The members of the shared cache's cluster, as "host:port".
 */
public class SharedCacheInfo {
	private List<String> members;

	public SharedCacheInfo(List<String> members) {
		this.members = members;
	}

	public List<String> getMembers() {
		return members;
	}
}
