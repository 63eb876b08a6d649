/*
 * Reads a properties file from an Android raw resource, clears the stored service details and
 * refills them with one record for each well-formed "service_N" entry. init must run before
 * getInstance, which returns null until then. Each init builds a new instance and replaces the
 * stored services. If opening or reading the resource fails, the exception is printed and the
 * store is left untouched, because the DAO is only fetched after loading succeeds.
 */
package com.syvovex.wallet.common;

import android.content.Context;
import android.content.res.Resources;

import com.syvovex.core.log.Logger;
import com.syvovex.util.Validator;
import com.syvovex.wallet.cache.ServiceDetailsDao;
import com.syvovex.wallet.domain.ServiceDetails;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ServiceConfig {
	
	private static ServiceConfig instance = null;
	
	private final String serviceCountKey = "num_of_service";
	private final String servicePrefix = "service_";
	
	private Logger log = Logger.getLogger(ServiceConfig.class);
	
	private Properties properties;
	
	private int serviceCount;
	
	private ServiceDetailsDao serviceDao;
	
	//The number of the comma-separated fields in the value of each "service_" entry in the properties file
	private final Integer fieldCount = 7;
	
	/**
	 * resid names a raw resource holding a properties file.
	 */
	private ServiceConfig(Context context, int resid) {
		InputStream raw = null;
		try {
			raw = context.getResources().openRawResource(resid);
			properties = new Properties();
			properties.load(raw);
			serviceDao = ServiceDetailsDao.getInstance(context);

			// Clearing first means entries dropped from the file do not survive a reload, since
			// every record is rebuilt from scratch.
			serviceDao.deleteAllServices();
			loadServices();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace(); 
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (raw != null) {
				try {
					raw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}	

	public static final ServiceConfig getInstance() {
		return instance;
	}	

	private String getProperty(String key) {
		String value = properties.getProperty(key);
		// Missing and blank values both come back as null, so callers have only one case to test.
		return Validator.isBlank(value) ? null : value;
	}

	public static final void init(Context context, int resid) {
		instance = new ServiceConfig(context, resid);
	}
	
    /**
     * Load all services
     */
    private void loadServices() {
    	
   		// With num_of_service=3, the loop reads service_1 to service_3. A missing key gives 0, so
   		// nothing is loaded. A non-numeric value throws NumberFormatException, which neither catch
   		// clause in the constructor handles.
   		serviceCount = getProperty(serviceCountKey)==null ? 0 : Integer.parseInt(getProperty(serviceCountKey));
		log.debug("number of service="+String.valueOf(serviceCount));

    	// Indices start at 1, and missing or blank entries in the range are skipped.
    	for (int i = 1; i <= serviceCount; i++) {
    		String service = getProperty(servicePrefix+i);
    		
    		if (!Validator.isBlank(service)) {
	    	    // Fields cannot contain commas. split drops trailing empty strings, so
	    	    // "a,b,c,d,e,f," yields 6 fields and the entry is skipped.
	    	    String[] values = service.split(",");    	
	    	    
	    	    if (values.length == fieldCount) {
	    	    	String name = values[0].trim();
	    	    	String aid = values[1].trim();
	    	    	String paymentType = values[2].trim();
	    	    	String serviceLogoName = values[3].trim();
                    String serviceId = values[4].trim();
                    String serviceVersion = values[5].trim();
                    String serviceName = values[6].trim();
	    	    	
                    ServiceDetails serviceDetails = new ServiceDetails();
                   	// The record id equals N from "service_N", not a running count of accepted
                   	// entries.
                   	serviceDetails.setRecId(i);
       	            serviceDetails.setName(name);
       	            serviceDetails.setAid(aid);
                    // The third field must be an integer, or parseInt throws and stops the load
                    // part way through.
                    serviceDetails.setPaymentType(Integer.parseInt(paymentType));
                    serviceDetails.setServiceLogoName(serviceLogoName);
                    serviceDetails.setServiceId(serviceId);
                    serviceDetails.setServiceVersion(serviceVersion);
                    serviceDetails.setServiceName(serviceName);

                  	log.debug(servicePrefix+i+"="+serviceDetails.toString());
                  	
	                serviceDao.addService(serviceDetails);
	    	    }
    		}    	    
    	}
    }
    
    
    @Override
    public String toString() {
    	StringBuilder sb = new StringBuilder();
    	sb.append("ServiceProperties ( ");
    	sb.append(super.toString()).append(", ");
    	// These two lines print the key names themselves, not the values read from the file.
    	sb.append("NUM_OF_SERVICE = ").append(serviceCountKey).append(", ");
    	sb.append("SERVICE = ").append(servicePrefix).append(", ");
    	sb.append("log = ").append(log).append(", ");
    	sb.append("numOfField = ").append(fieldCount).append(", ");
    	sb.append("numberOfService = ").append(serviceCount).append(", ");
    	sb.append("properties = ").append(properties).append(", ");
    	sb.append("serviceDetailsDao = ").append(serviceDao).append(", ");
    	sb.append(" )");
    	return sb.toString();
    }
}
