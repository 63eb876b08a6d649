package com.syvovex.wallet.vas;

import java.util.Date;

/**
 * <p>
 * Class which will serve as a wrapper of the offer string to allow individual setting of the fields
 * that make up the offer string.
 * </p>
 * <p>
 * The offer string needs to be 146 hexadecimal characters long, otherwise, when used, will return an error. The offer
 * string has the following fields:
 * <p>
 * <table border=1>
 * <tr><i><td>FIELD</td><td>LENGTH</td></i></tr>
 * <tr><td>1. FORMAT ID</td><td>1 byte</td></tr>
 * <tr><td>2. TYPE</td><td>1 byte</td></tr>
 * <tr><td>3. COUNTRY CODE</td><td>1 byte</td></tr>
 * <tr><td>4. SERIAL NUMBER</td><td>7 byte</td></tr>
 * <tr><td>5. TRANSACTION AMOUNT</td><td>8 byte</td></tr>
 * <tr><td>6. TOTAL AMOUNT</td><td>8 byte</td></tr>
 * <tr><td>7. REMAINING AMOUNT</td><td>8 byte</td></tr>
 * <tr><td>8. START DATE</td><td>3 byte</td></tr>
 * <tr><td>9. END DATE</td><td>3 byte</td></tr>
 * <tr><td>10. USAGE COUNT</td><td>3 byte</td></tr>
 * <tr><td>11. MAX USAGE</td><td>3 byte</td></tr>
 * <tr><td>12. USAGE LIMIT</td><td>3 byte</td></tr>
 * <tr><td>13. MASK</td><td>16 byte</td></tr>
 * <tr><td>14. PADDING</td><td>8 byte</td></tr>
 * </table>
 * <p>
 * TOTAL: 73 bytes (146 hexadecimal characters)
 * </p>
 */
public class OfferRecord {
	/** <b>1 byte.</b><br/><p>An enumeration of various applicable format ID.</p> See {@link VasFormatId} */
	String formatId 	  = "01";
	/** <b>1 byte.</b> <br/><p>The type of offer, i.e., ticket, voucher, etc.</p> */
	String type			  = "C1";
	/** <b>1 byte.</b> <br/><p>A country identifier.</p> */
	String countryCode	  = "00";
	/** <b>7 bytes.</b><br/><p>6 bytes: Running number for counting the offers attached.</p>
	 * <br/><p>1 byte: Vendor defined</p> */
	String serialNumber	  = "0000000000000000";
	/** <b>7 bytes.</b> <br/>
	 * <p>Original amount (Integer part)</p> 
	 * <p>1 byte: Original amount (Fraction part)</p> */
	String totalAmount	  = "0000000000000000";
	/** <b>7 bytes.</b> <br/>
	 * <p>Usage amount (Integer part)</p> 
	 * <p>1 byte: Usage amount (Fraction part)</p> */
	String transactionAmount = "0000000000000000";
	/** <b>7 bytes.</b> <br/> 
	 * <p>Remaining amount (Integer part)</p> 
	 * <p>1 byte: Remaining amount (Fraction part)</p> 
	 */
	String remainingAmount=  "0000000000000000";
	/** <b>3 bytes.</b> <br/> Start usage date of the offer (YYMMDD) */
	String startDate     	  = "000000";
	/** <b>3 bytes.</b><br/> Max usage date of the offer (YYMMDD)*/
	String endDate 		  = "000000";
	/** <b>3 bytes.</b> <br/> Number of times this has been used.*/
	String usageCount 	  = "000000";
	/** <b>3 bytes.</b> <br/> Max number of times this offer can be used.*/
	String maxUsage 	  = "000000";
	/** <b>3 bytes.</b><br/> Max amount of this offer can be used for. */
	String usageLimit 	  = "000000";
	/** <b>16 bytes.</b><br/> Explained at {@link #setMask(String)} */
	String mask 		  = "00FFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
	/** <b>8 bytes.</b> <br/> Padding */
	String padding 		  = "FFFFFFFFFFFFFFFF";	
	/** plain offer string */
	String record = "";
	
	public String getFormatId() {
		return formatId;
	}
	
	public void setSerialNumber(long transactionID) {
		this.serialNumber = KeyUtils.toPaddedLong16(transactionID);
	}
	
	/**
	 * <p><b>Sets 1 byte of data where length goes from 0x00 to 0xFF.</b><br/>
	 * An enumeration of various applicable format ID defined as: <br/>
	 * <table border=1>
	 * <tr><td><code>00h to 7Fh	</code></td><td><p>Proprietary format (according to issuer)</p></td></tr>
	 * <tr><td><code>80h		</code></td><td><p>DES encryption. The encryption key has the same length as data/message.</p></td></tr>
	 * <tr><td><code>81h to FFh	</code></td><td><p>Reserved</p></td></tr>
	 * </table>
	 * </p>
	 * @param formatId 
	 */ 
	public void setFormatId(VasFormatId formatId) {
		switch(formatId){
		case MCVAS_FORMAT_ID_DES_ECB:
			this.formatId = "02";
			break;
		case MCVAS_FORMAT_ID_DES_CBC:
			this.formatId = "03";
			break;
		default:
			this.formatId = "01";	
		}
	}
	
	public void setCountryCode(VasCountryCode countryCode) {
		switch(countryCode){
		case MCVAS_OFFER_COUNTRYCODE_HONGKONG:
			this.countryCode = "08";
			break;
		case MCVAS_OFFER_COUNTRYCODE_TEST:
			this.countryCode = "FF";
			break;
		default:
			this.countryCode = "00";
		}
		
	}
	
	/**
	 * <p>
	 * Sets 1 byte of data to the <code>FormatId</code> of the {@link #record}.
	 * </p>
	 * @param formatId - defined as <code>00h to 7Fh</code> - Proprietary format (according to issuer), <code>80h</code> - DES encryption. The encryption key has the same length as data/message, <code>81h to FFh</code> - Reserved
	 */	
	public void setFormatId(String formatId) {
		if(!KeyUtils.isBlank(formatId))
			this.formatId = KeyUtils.padWithPattern(formatId, "0", 2, true);
	}

	public String getType() {
		return type;
	}
	
	public void setStartDate(Date date) {
		this.startDate = KeyUtils.formatYyMmDd(date);
	}
	
	public void setEndDate(Date date) {
		this.endDate = KeyUtils.formatYyMmDd(date);
	}
	
	/**
	 * <p>
	 * Sets 1 byte of data to the <code>type</code> of the {@link #record}.
	 * </p>
	 * @param type
	 */
	public void setType(String type) {
		if(!KeyUtils.isBlank(type))
			this.type = KeyUtils.padWithPattern(type, "0", 2, true);
	}
	
	public void setTransactionAmount(long amount) {
		this.transactionAmount = KeyUtils.toPaddedLong16(amount);
	}
	
	public String getCountryCode() {
		return countryCode;
	}
	
	/**
	 * <p>
	 * Sets 1 byte of data to the <code>countryCode</code> of the {@link #record}.
	 * </p>
	 * @param code
	 */
	public void setCountryCode(String code) {
		if(!KeyUtils.isBlank(code))
			this.countryCode = KeyUtils.padWithPattern(code, "0", 2, true);
	}
	
	public void setTotalAmount(long amount) {
		this.totalAmount = KeyUtils.toPaddedLong16(amount);
	}
	
	public String getSerialNumber() {
		return serialNumber;
	}
	
	/**
	 * <p>
	 * Sets 7 bytes of data to the <code>serialNumber</code> of the
	 * {@link #record}.
	 * </p>
	 * <p>A string of 16 or more characters is cut to its first 16: the first 2
	 * characters become the country code and the remaining 14 the serial number.
	 * A shorter string is padded to 14 characters. See also
	 * {@link #setSerialNumber(long)}.</p>
	 * 
	 * @param serialNumber
	 */
	// TODO: Check trimming?
	public void setSerialNumber(String serialNumber) {
		//set serial number
		if(!KeyUtils.isBlank(serialNumber)){
			if(serialNumber.length()>=16){
				//set the code and serial number
				String code_sn = serialNumber.substring(0, 16);				
				//code always at left most bit
				this.countryCode = code_sn.substring(0,2);
				this.serialNumber = code_sn.substring(2);					
			}else{
				//Else pad to 14 characters
				this.serialNumber = KeyUtils.padWithPattern(serialNumber, "0", 14, true);				
			}			
		}
	}
	
	public void setRemainingAmount(long amount) {
		this.remainingAmount = KeyUtils.toPaddedLong16(amount);
	}
	
	public String getTransactionAmount() {
		return transactionAmount;
	}
	
	/**
	 * <p>
	 * Sets 8 bytes of data to the <code>transactionAmount</code> of the {@link #record}.
	 * </p>
	 * @param transactionAmount
	 */
	public void setTransactionAmount(String transactionAmount) {
		if(!KeyUtils.isBlank(transactionAmount))
			this.transactionAmount = KeyUtils.padWithPattern(transactionAmount, "0", (2*8), true);
	}

	
	public void setUsageCount(long usageCount) {
		String count = "000000"+Long.toString(usageCount);
		count = count.substring(count.length()-6);
		this.usageCount = count;
	}

	public String getTotalAmount() {
		return totalAmount;
	}
	
	/**
	 * <p>
	 * Sets 8 bytes of data to the <code>totalAmount</code> of the {@link #record}.
	 * </p>
	 * @param totalAmount
	 */
	public void setTotalAmount(String totalAmount) {
		if(!KeyUtils.isBlank(totalAmount))
			this.totalAmount = KeyUtils.padWithPattern(totalAmount, "0", (2*8), true);
	}
	
	public void setMaxUsage(long maxUsage) {
		String usage = "000000"+Long.toString(maxUsage);
		usage = usage.substring(usage.length()-6);
		this.maxUsage = usage;
	}

	public String getRemainingAmount() {
		return remainingAmount;
	}
	
	/**
	 * <p>
	 * Sets 8 bytes of data to the <code>remainingAmount</code> of the {@link #record}.
	 * </p>
	 * @param remainingAmount
	 */
	public void setRemainingAmount(String remainingAmount) {
		if(!KeyUtils.isBlank(remainingAmount))
			this.remainingAmount = KeyUtils.padWithPattern(remainingAmount, "0", (2*8), true);
	}
	
	public void setUsageLimit(long usageLimit) {
		String limit = "000000"+Long.toString(usageLimit);
		limit = limit.substring(limit.length()-6);
		this.usageLimit = limit;
	}

	public String getStartDate() {
		return startDate;
	}
	
	/**
	 * <p>
	 * Sets 3 bytes of data to the <code>startDate</code> of the
	 * {@link #record}.
	 * </p>
	 * @param startDate
	 */
	public void setStartDate(String startDate) {
		if(!KeyUtils.isBlank(startDate))
			this.startDate = KeyUtils.padWithPattern(startDate, "0", (2*3), true);
	}
	
	public String getEndDate() {
		return endDate;
	}
	
	/**
	 * <p>
	 * Sets 3 bytes of data to the <code>endDate</code> of the
	 * {@link #record}.
	 * </p>
	 * @param endDate
	 */
	public void setEndDate(String endDate) {
		if(!KeyUtils.isBlank(endDate))
			this.endDate = KeyUtils.padWithPattern(endDate, "0", (2*3), true);
	}
	
	public String getUsageCount() {
		return usageCount;
	}
	
	/**
	 * <p>
	 * Sets 3 bytes of data to the <code>usageCount</code> of the
	 * {@link #record}.
	 * </p>
	 * @param usageCount
	 */
	public void setUsageCount(String usageCount) {
		if(!KeyUtils.isBlank(usageCount))
			this.usageCount = KeyUtils.padWithPattern(usageCount, "0", (2*3), true);
	}
	
	public String getMaxUsage() {
		return maxUsage;
	}
	
	/**
	 * <p>
	 * Sets 3 bytes of data to the <code>maxUsage</code> of the
	 * {@link #record}.
	 * </p>
	 * @param maxUsage
	 */
	public void setMaxUsage(String maxUsage) {
		if(!KeyUtils.isBlank(maxUsage))
			this.maxUsage = KeyUtils.padWithPattern(maxUsage, "0", (2*3), true);
	}
	
	public String getUsageLimit() {
		return usageLimit;
	}
	
	/**
	 * <p>
	 * Sets 3 bytes of data to the <code>usageLimit</code> of the {@link #record}.
	 * </p>
	 * @param usageLimit
	 */
	public void setUsageLimit(String usageLimit) {
		if(!KeyUtils.isBlank(usageLimit))
			this.usageLimit = KeyUtils.padWithPattern(usageLimit, "0", (2*3), true);
	}
	
	public String getMask() {
		return mask;
	}
	/**
	 * <p>
	 * Sets 16 bytes of data to the <code>mask</code> of the {@link #record}.
	 * </p>
	 * 
	 * <p>
	 * Each bit represents a double digit for Data Element 16: 
	 * <table border=1>
	 * <tr>
	 * <td>Excluded</td><td>0</td>
	 * </tr>
	 * <tr>
	 * <td>Included</td><td>1</td>
	 * </tr>
	 * </table>
	 * </p>
	 * 
	 * @param mask
	 */
	public void setMask(String mask) {
		if(!KeyUtils.isBlank(mask))
			this.mask = KeyUtils.padWithPattern(mask, "F", 32, false);
	}
	
	public String buildRecord(){
		this.record = formatId + type + countryCode + serialNumber + transactionAmount + totalAmount 
				+ remainingAmount + startDate + endDate + usageCount + maxUsage + usageLimit 
				+ mask + padding;
		return this.record;
	}
	
	@Override
	public String toString(){
		return buildRecord();
	}
}
