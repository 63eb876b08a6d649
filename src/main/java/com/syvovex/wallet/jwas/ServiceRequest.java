package com.syvovex.wallet.jwas;

import com.google.gson.annotations.SerializedName;

/**
 * Service request class
 */
public class ServiceRequest extends JwasRequest {

	/**
	 * Action code
	 */
	@SerializedName("action")
	private String action;

	/**
	 * Reference data of the bank
	 */
	@SerializedName("bank_ref_data")
	private String bankRefData;

	/**
	 * Reference data owner
	 */
	@SerializedName("ref_owner")
	private String refOwner;

	/**
	 * SE ID
	 */
	@SerializedName("se_id")
	private String seId;

	/**
	 * SE type
	 */
	@SerializedName("se_type")
	private String seType;

	/**
	 * Service ID
	 */
	@SerializedName("service_id")
	private String serviceId;

	/**
	 * Service version
	 */
	@SerializedName("service_version")
	private String serviceVersion;

	@Override
	public String buildSigningPrefix() {
		// Null fields add nothing, and values are joined with no separator in the order seId,
		// seType, action, bankRefData, serviceId, serviceVersion, timestamp. For example, seId
		// "S1", seType "2", action "ADD" and timestamp "T", with the rest null, give "S12ADDT".
		// refOwner is sent but left out, so changing it does not change the signature. The
		// timestamp must be set before computeSignature.
		return new StringBuffer().append(this.seId == null ? "" : this.seId)
				.append(this.seType == null ? "" : this.seType)
				.append(this.action == null ? "" : this.action)
				.append(this.bankRefData == null ? "" : this.bankRefData)
				.append(this.serviceId == null ? "" : this.serviceId)
				.append(this.serviceVersion == null ? "" : this.serviceVersion)
				.append(this.timestamp == null ? "" : this.timestamp)
				.toString();
	}

	/**
	 * @param seId
	 *            SE ID
	 */
	public void setSeId(String seId) {
		this.seId = seId;
	}

	/**
	 * @param seType
	 *            SE type
	 */
	public void setSeType(String seType) {
		this.seType = seType;
	}

	/**
	 * @return SE ID
	 */
	public String getSeId() {
		return seId;
	}

	/**
	 * @param refOwner
	 *            reference data owner
	 */
	public void setRefOwner(String refOwner) {
		this.refOwner = refOwner;
	}

	/**
	 * @return SE type
	 */
	public String getSeType() {
		return seType;
	}

	/**
	 * @param action
	 *            action code
	 */
	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * @return reference data owner
	 */
	public String getRefOwner() {
		return refOwner;
	}

	/**
	 * @param bankRefData
	 *            reference data of the bank
	 */
	public void setBankRefData(String bankRefData) {
		this.bankRefData = bankRefData;
	}

	/**
	 * @return action code
	 */
	public String getAction() {
		return action;
	}

	/**
	 * @param serviceId
	 *            service ID
	 */
	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	/**
	 * @return reference data of the bank
	 */
	public String getBankRefData() {
		return bankRefData;
	}

	/**
	 * @param serviceVersion
	 *            version number of the service
	 */
	public void setServiceVersion(String serviceVersion) {
		this.serviceVersion = serviceVersion;
	}

	/**
	 * @return service ID
	 */
	public String getServiceId() {
		return serviceId;
	}

	/**
	 * @return version number of the service
	 */
	public String getServiceVersion() {
		return serviceVersion;
	}

}
