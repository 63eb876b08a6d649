/*
 * Records a saved service as a record id, a service id and a creation date, with final accessors
 * that subclasses cannot override.
 */
package com.syvovex.wallet.domain;

import java.util.Date;

public class SavedService {

	private Integer recId;
	private String serviceId;
	private Date creationDate;

	/**
	 * Puts creationDate first although it is declared last, after Object's class@hash text; the
	 * trailing ", " before " )" gives, for recId 7, "SavedService ( ...@hash, creationDate = null,
	 * recId = 7, serviceId = null,  )".
	 */
	public String toString() {
		
        StringBuilder sb = new StringBuilder();
		sb.append("SavedService ( ");
		sb.append(super.toString()).append(", ");
		sb.append("creationDate = ").append(creationDate).append(", ");
		sb.append("recId = ").append(recId).append(", ");
		sb.append("serviceId = ").append(serviceId).append(", ");
		sb.append(" )");

		return sb.toString();
	}

	public final Integer getRecId() {
		return recId;
	}

	public final void setRecId(Integer recId) {
		this.recId = recId;
	}

	public final String getServiceId() {
		return serviceId;
	}

	public final void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public final Date getCreationDate() {
		return creationDate;
	}

	public final void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

}
