/*
 * Mutable holder for one stored service entry (logo bytes, name, integer type, object id,
 * installed flag and an arbitrary config object), filled from a row by RegistryDatabase and
 * written back as one. The logo array and the config object are held by reference, not copied.
 */
package com.calnelio.tsm.registry.storage;

public class ServiceRecord  {
	private byte[] logo;
	private String name;
	private int				type;
	private String			objectId;
	private boolean			installed;
	private Object			config;
	
				
	public void setType(int type) {
		this.type = type;
	}
	
	public void setConfig(Object config) {
		this.config = config;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setInstalled(boolean installed) {
		this.installed = installed;
	}

	public void setLogo(byte[] logo) {
		this.logo = logo;
	}
	
	public byte[] getLogo() {
		return logo;
	}
	
	public String getName() {
		return name;
	}
	
	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}
	
	public int getType() {
		return type;
	}
	
	public String getObjectId() {
		return objectId;
	}
	
	public boolean isInstalled() {
		return installed;
	}
	
	public Object getConfig() {
		return config;
	}
}
