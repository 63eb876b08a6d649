package com.syvovex.wallet.object.domain;

import com.calnelio.tsm.carddata.CardDetails;
import com.calnelio.tsm.carddata.CardInfo2;
import com.calnelio.tsm.service.contactless.ServiceDescriptor;
import com.syvovex.core.log.Logger;
import com.syvovex.core.tlv.TlvParser;
import com.syvovex.util.HexCodec;
import com.syvovex.util.StringUtils;

import java.util.Hashtable;

/**
 * Domain object for containing card information of payment service in a device.
 * I use it to store card information from different sources.
 *
 */
public class CardInfo {
    
    /**
     * Values returned by getServiceContactlessStatus. STATUS_UNKNOWN means no status is stored.
     */
    public static final int STATUS_NOT_SET = 0;
    public static final int STATUS_ENABLED = 1;
    public static final int STATUS_UNKNOWN = 2;
    public static final int STATUS_DISABLED = 3;
    
    /**
     * Product ID of card.
     */
    private String productId;
    
    /**
     * Unprotected card details.
     */
    private String unprotectedCardDetailsRawData;
    
    /**
     * Identifier of payment service processing the card.
     */
    private String serviceIdentifier;
    
    /**
     * Instance AID of default payment service.
     */
    private String instanceAid;
    /**
     * Logo of payment service.
     */
    private byte[] serviceLogo;
    
    /**
     * Name of payment service processing the card.
     */
    private String serviceName;
    
    private Integer serviceContactlessStatus;
    private Integer servicePriority;
    private String serviceLogoName;
    private String serviceVersion;
    
    private String[] additionalTagValues;
    
    /**
     * Primary Account Number.
     */
    private String cardNumber;
    
    /**
     * Card Verification Code
     */
    private String cvc2;
    
    /**
     * Expiration date of card.
     */
    private String expiryDate;
    
    /**
     * Name of card holder.
     */
    private String holderName;
    
    /**
     * Hex-encoded TLV card details.
     */
    private String cardDetailsRawData;
    
    /**
     * Date when card becomes valid.
     */
    private String validFromDate;
    
    /**
     * Customer ID of payment service processing the card.
     */
    private String customerId;
    
    /**
     * Phone number of customer support center of payment service processing the card.
     */
    private String customerSupportPhoneNumber;
    
    private String ipAddress;
    
    private String issuerMessage;
    
    /**
     * URL of payment service processing the object.
     */
    private String issuerUrl;
    
    /**
     * Partial Primary Account Number.
     */
    private String partialPan;
    
    private String portNumber;
        
    
    private Logger logger=Logger.getLogger(CardInfo.class);
    
    /**
     * Parses the hex-encoded TLV card details and takes the values found
     * inside the DF47 template.
     */
    public void breakCardDetailsRawData() throws Exception{
    	TlvParser tlv=new TlvParser();
    	Hashtable tags=new Hashtable();
    	
    	tags=tlv.parse(HexCodec.hexToBytes(getCardDetailsRawData()));
    	if(tags.get("DF47")!=null){
    		// The DF47 value is parsed again as a nested TLV and replaces the outer map, so from
    		// here on only tags inside DF47 are seen.
    		tags=tlv.parse(HexCodec.hexToBytes((String)tags.get("DF47")));
    		String df03=(String)tags.get("DF03");
    		String df05=(String)tags.get("DF05");
    		String df5f24=(String)tags.get("5F24");
    		String df5f45=(String)tags.get("5F45");
    		String df5f50=(String)tags.get("5F50");
    		
    		// Each derived field is overwritten only when its tag is present. A missing tag leaves
    		// whatever value the field already had, whether it came from a setter or an earlier
    		// parse.
    		if(df03!=null){
    			// This tag and DF05, 5F45 and 5F50 are hex-decoded and turned into text with new
    			// String(byte[]), which uses the platform default charset.
    			partialPan=new String(HexCodec.hexToBytes((String)tags.get("DF03")));
    		}
    		if(df05!=null){
    			customerSupportPhoneNumber=new String(HexCodec.hexToBytes((String)tags.get("DF05")));;
    		}
    		if(df5f24!=null){
    			// The expiry value is kept as the hex string from the parser, not decoded, with a
    			// suffix added. For example, 251231 becomes "251231 (YYMMDD)".
    			expiryDate=(String)tags.get("5F24")+" (YYMMDD)";
    		}
    		if(df5f45!=null){
    			holderName=new String(HexCodec.hexToBytes((String)tags.get("5F45")));;
    		}
    		if(df5f50!=null){
    			issuerUrl=new String(HexCodec.hexToBytes((String)tags.get("5F50")));
    		}
    	}else{
    		// Without DF47 no field changes; the absence is only logged.
    		logger.log("DF47 not exist");
    	}
    }
    
    /**
     * Set eService domain object.
     * 
     * @param details
     */
    public void fromCardDetailsDomainObject(CardInfo2 details) {
        // Only these seven fields are overwritten, with whatever details returns; all other fields
        // keep their values.
        this.additionalTagValues = details.getSupportedAids();                
        this.cardNumber = details.getExpiryDate();
        this.cvc2 = details.getIssuerCode();
        this.expiryDate = details.getCardType();
        this.holderName = details.getCardNumber();
        // The raw data is assigned directly here, without calling breakCardDetailsRawData, so the
        // fields derived from it are not refreshed.
        this.cardDetailsRawData = details.getLabel();
        this.validFromDate = details.getCardholderName();
    }    
    
    public void fromServiceDescriptorDomainObject(ServiceDescriptor details) {
        this.instanceAid=details.getName();
        this.serviceLogo = details.getData();
        // The status is stored raw; getServiceContactlessStatus maps it when read.
        this.serviceContactlessStatus  = details.getStatus().getContactlessStatus();
        this.servicePriority=details.getStatus().getPriority();
        this.serviceName = details.getDescription();
    }
    
    
    public void fromUnprotectedCardDetailDomainObject(CardDetails details) {
        // customerSupportPhoneNumber, issuerUrl and partialPan are also written by
        // breakCardDetailsRawData, so whichever of the two runs last decides their values.
        this.customerId=details.getLabel();
        this.customerSupportPhoneNumber=details.getHolderName();
        this.ipAddress=details.getCurrency();
        this.issuerMessage=details.getSerialNumber();
        this.issuerUrl=details.getIssuerName();
        this.partialPan=details.getPan();
        this.portNumber=details.getLanguage();
        this.productId=details.getExpiry();
        this.unprotectedCardDetailsRawData=details.getAid();
        this.serviceIdentifier=details.getBankCode();
    }
    
    /**
     * @return the additionalTagValues
     */
    public final String[] getAdditionalTagValues() {
        return additionalTagValues;
    }

    /**
     * @return the cardDetailsRawData
     */
    public final String getCardDetailsRawData() {
        return cardDetailsRawData;
    }

    /**
     * @return the cardNumber
     */
    public final String getCardNumber() {
        return cardNumber;
    }

    /**
     * @return the customerId
     */
    public final String getCustomerId() {
        return customerId;
    }

    /**
     * @return the customerSupportPhoneNumber
     */
    public final String getCustomerSupportPhoneNumber() {
        return customerSupportPhoneNumber;
    }

    /**
     * @return the cvc2
     */
    public final String getCvc2() {
        return cvc2;
    }

    /**
     * @return the expiryDate
     */
    public final String getExpiryDate() {
        return expiryDate;
    }

    /**
     * @return the holderName
     */
    public final String getHolderName() {
        return holderName;
    }
    
    public final String getInstanceAid() {
        return this.instanceAid;
    }

    /**
     * @return the ipAddress
     */
    public final String getIpAddress() {
        return ipAddress;
    }

    /**
     * @return the issuerMessage
     */
    public final String getIssuerMessage() {
        return issuerMessage;
    }

    /**
     * @return the issuerUrl
     */
    public final String getIssuerUrl() {
        return issuerUrl;
    }

    /**
     * @return the partialPan
     */
    public final String getPartialPan() {
        return partialPan;
    }

    /**
     * @return the portNumber
     */
    public final String getPortNumber() {
        return portNumber;
    }

    /**
     * @return the productId
     */
    public final String getProductId() {
        return productId;
    }
    
    /**
     * Maps the two-digit contactless status: 01/02 to enabled, 03/04 to
     * disabled, anything else to not set; unknown when no status is present.
     */
    public final Integer getServiceContactlessStatus() {
    	Integer toReturn;
    	
    	// No stored status maps to STATUS_UNKNOWN (2), which is different from STATUS_NOT_SET.
    	if (this.serviceContactlessStatus == null) {
    		toReturn = STATUS_UNKNOWN;
    	} else {
    		// The status is padded to two digits so that small values compare as text: 1 becomes
    		// "01" and 12 stays "12".
    		String tempServiceStatus = StringUtils.leftPadZeros(this.serviceContactlessStatus.toString(), 2);
            
            // The literals 1, 3 and 0 returned below equal STATUS_ENABLED, STATUS_DISABLED and
            // STATUS_NOT_SET. For example, 2 gives enabled, 4 gives disabled, and 0 or 10 gives
            // not set.
            if (tempServiceStatus.equals("01") || tempServiceStatus.equals("02")) {
                toReturn = 1;
            }
            else if (tempServiceStatus.equals("04") || tempServiceStatus.equals("03")){
                toReturn = 3;
            }
            else {
                toReturn = 0;
            }
    	}
    	return toReturn;
    }
    
    /**
     * Returns the stored status exactly as set, without the mapping, so it can be null.
     */
    public final Integer getServiceContactlessStatusFromAppDir() {
        return this.serviceContactlessStatus;
    }

    /**
     * @return the serviceIdentifier
     */
    public final String getServiceIdentifier() {
        return serviceIdentifier;
    }
    
    /**
     * @return the serviceLogo
     */
    public final byte[] getServiceLogo() {
        return serviceLogo;
    }
    /**
     * @return the serviceLogoName
     */
    public final String getServiceLogoName() {
        return serviceLogoName;
    }
    
    /**
     * @return the serviceName
     */
    public final String getServiceName() {
        return serviceName;
    }
    
    public final Integer getServicePriority() {
        return this.servicePriority;
    }
    
    /**
     * @return the serviceVersion
     */
    public final String getServiceVersion() {
        return serviceVersion;
    }

    /**
     * @return the unprotectedCardDetailsRawData
     */
    public final String getUnprotectedCardDetailsRawData() {
        return unprotectedCardDetailsRawData;
    }

    /**
     * @return the validFromDate
     */
    public final String getValidFromDate() {
        return validFromDate;
    }

    /**
     * @param additionalTagValues the additionalTagValues to set
     */
    public final void setAdditionalTagValues(String[] additionalTagValues) {
        this.additionalTagValues = additionalTagValues;
    }    

    /**
     * @param cardDetailsRawData the cardDetailsRawData to set
     */
    public final void setCardDetailsRawData(String cardDetailsRawData) throws Exception {
        // The field must be assigned before parsing, because breakCardDetailsRawData reads it back
        // through getCardDetailsRawData. If parsing throws, the new raw data stays stored and the
        // derived fields may be only partly updated.
        this.cardDetailsRawData = cardDetailsRawData;
        breakCardDetailsRawData();
    }

    /**
     * @param cardNumber the cardNumber to set
     */
    public final void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    /**
     * @param customerId the customerId to set
     */
    public final void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    /**
     * @param customerSupportPhoneNumber the customerSupportPhoneNumber to set
     */
    public final void setCustomerSupportPhoneNumber(
            String customerSupportPhoneNumber) {
        this.customerSupportPhoneNumber = customerSupportPhoneNumber;
    }

    /**
     * @param cvc2 the cvc2 to set
     */
    public final void setCvc2(String cvc2) {
        this.cvc2 = cvc2;
    }    

    /**
     * @param expiryDate the expiryDate to set
     */
    public final void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    /**
     * @param holderName the holderName to set
     */
    public final void setHolderName(String holderName) {
        this.holderName = holderName;
    }

    public final void setInstanceAid(String value) {
        this.instanceAid = value;
    }    

    /**
     * @param ipAddress the ipAddress to set
     */
    public final void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }    

    /**
     * @param issuerMessage the issuerMessage to set
     */
    public final void setIssuerMessage(String issuerMessage) {
        this.issuerMessage = issuerMessage;
    }

    /**
     * @param issuerUrl the issuerUrl to set
     */
    public final void setIssuerUrl(String issuerUrl) {
        this.issuerUrl = issuerUrl;
    }

    /**
     * @param partialPan the partialPan to set
     */
    public final void setPartialPan(String partialPan) {
        this.partialPan = partialPan;
    }

    /**
     * @param portNumber the portNumber to set
     */
    public final void setPortNumber(String portNumber) {
        this.portNumber = portNumber;
    }

    /**
     * @param productId the productId to set
     */
    public final void setProductId(String productId) {
        this.productId = productId;
    }

    public final void setServiceContactlessStatus(Integer displayStatus) {
        this.serviceContactlessStatus = displayStatus;
    }    

    /**
     * @param serviceIdentifier the serviceIdentifier to set
     */
    public final void setServiceIdentifier(String serviceIdentifier) {
        this.serviceIdentifier = serviceIdentifier;
    }
    
    /**
     * @param eServiceLogo the serviceLogo to set
     */
    public final void setServiceLogo(byte[] eServiceLogo) {
        this.serviceLogo=eServiceLogo;
    }

    /**
     * @param eServiceLogoName the serviceLogoName to set
     */
    public final void setServiceLogoName(String eServiceLogoName) {
        this.serviceLogoName=eServiceLogoName;
    }
    /**
     * @param eServiceName the serviceName to set
     */
    public final void setServiceName(String eServiceName) {
        this.serviceName = eServiceName;
    }
    
    public final void setServicePriority(Integer servicePriority) {
        this.servicePriority = servicePriority;
    }

    /**
     * @param eServiceVersion the serviceVersion to set
     */
    public final void setServiceVersion(String eServiceVersion) {
        this.serviceVersion = eServiceVersion;
    }

    /**
     * @param unprotectedCardDetailsRawData the unprotectedCardDetailsRawData to set
     */
    public final void setUnprotectedCardDetailsRawData(
            String unprotectedCardDetailsRawData) {
        this.unprotectedCardDetailsRawData = unprotectedCardDetailsRawData;
    }

    /**
     * @param validFromDate the validFromDate to set
     */
    public final void setValidFromDate(String validFromDate) {
        this.validFromDate = validFromDate;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        
        
        final StringBuilder buffer = new StringBuilder();
        // super.toString() adds the class name and identity hash code.
        buffer.append("CardInfo ( ").append( super.toString() ).append(
                ", ");
        // Arrays such as additionalTagValues and serviceLogo print as type and identity hash, not
        // their contents.
        buffer.append("additionalTagValues = ").append( this.additionalTagValues ).append(
                ", ");
        buffer.append("cardDetailsRawData = ").append( this.cardDetailsRawData ).append(
                ", ");
        buffer.append("cardNumber = ").append( this.cardNumber ).append(
                ", ");
        buffer.append("customerId = ").append( this.customerId ).append(
                ", ");
        buffer.append("customerSupportPhoneNumber = ").append( this.customerSupportPhoneNumber ).append(
                ", ");
        buffer.append("cvc2 = ").append( this.cvc2 ).append(
                ", ");
        buffer.append("expiryDate = ").append( this.expiryDate ).append(
                ", ");
        buffer.append("holderName = ").append( this.holderName ).append(
                ", ");
        buffer.append("instanceAid = ").append( this.instanceAid ).append(
                ", ");
        buffer.append("ipAddress = ").append( this.ipAddress ).append(
                ", ");
        buffer.append("issuerMessage = ").append( this.issuerMessage ).append(
                ", ");
        buffer.append("issuerUrl = ").append( this.issuerUrl ).append(
                ", ");
        buffer.append("partialPan = ").append( this.partialPan ).append(
                ", ");
        buffer.append("portNumber = ").append( this.portNumber ).append(
                ", ");
        buffer.append("productId = ").append( this.productId ).append(
                ", ");
        buffer.append("serviceContactlessStatus = ").append( this.serviceContactlessStatus ).append(
                ", ");
        buffer.append("serviceIdentifier = ").append( this.serviceIdentifier ).append(
                ", ");
        buffer.append("serviceLogo = ").append( this.serviceLogo ).append(
                ", ");
        buffer.append("serviceLogoName = ").append( this.serviceLogoName ).append(
                ", ");
        buffer.append("serviceName = ").append( this.serviceName ).append(
                ", ");
        buffer.append("servicePriority = ").append( this.servicePriority ).append(
                ", ");
        buffer.append("serviceVersion = ").append( this.serviceVersion ).append(
                ", ");
        buffer.append("unprotectedCardDetailsRawData = ").append( this.unprotectedCardDetailsRawData ).append(
                ", ");
        buffer.append("validFromDate = ").append( this.validFromDate ).append(
                ", ");
        buffer.append(" )");

        return buffer.toString();
      
    }
}
