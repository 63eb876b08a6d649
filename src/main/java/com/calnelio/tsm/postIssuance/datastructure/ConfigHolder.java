/*
 * Pairs one BerTag with an untyped Vector of items. Both start null and are stored and returned
 * without checks.
 */
package com.calnelio.tsm.postIssuance.datastructure;

import java.util.Vector;

public class ConfigHolder {
	private BerTag config;
	private Vector items;
	
	public ConfigHolder() {
	}
	
	public BerTag getConfig() {
		return config;
	}
	public void setConfig(BerTag config) {
		this.config = config;
	}
	public void setItems(Vector items) {
		this.items = items;
	}
	public Vector getItems() {
		return items;
	}
}
