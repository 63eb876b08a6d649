package com.calnelio.tsm.apdu.model;

import com.calnelio.tsm.mpp.applet.Mpp091Applet;
import com.calnelio.tsm.mpp.applet.PaypassApplet;
import com.calnelio.tsm.mpp.applet.VmpaApplet;
import com.calnelio.tsm.mpp.applet.VmpaPaymentApplet;
import com.calnelio.tsm.secureElementLayer.protocol.SEException;

/**
 * Class responsible for creating the different payment applets.
 *
 */

public class AppletFactory implements AppletConstants
{
    /**
     * The instance of the payment applet.
     */
    private static PaymentApplet instance = null;

    /**
     * Returns the payment applet.
     * @return The current payment applet, or null if none has been created.
     */
    public static PaymentApplet getInstance()
    {
        // This is null until createApplet first succeeds, and null again after a createApplet call
        // that threw past the reset below.
        return instance;
    }

    /**
     * Creates the payment applet matching the configuration.
     * @param config The configurations of the payment applet, as a {@link PaymentAppConfig} object.
     * @throws SEException Secure Element exception.
     * @throws Exception When the type is unknown or unavailable.
     * @return The payment applet, depending on its type.
     */
    public static PaymentApplet createApplet(PaymentAppConfig config) throws SEException, Exception
    {
        // A null config leaves the current applet in place and returns it, which may be null.
        if (null == config)
            return AppletFactory.instance;

        if (AppletFactory.instance != null)
        {
            // The old applet's connection is closed before it is dropped. If closeConnection
            // throws, the old instance stays in place.
            AppletFactory.instance.closeConnection (false);

        }
        // The instance is cleared before construction, so an unknown type or a failing constructor
        // leaves no instance.
        AppletFactory.instance = null;
        if (config.getType() != -1)
        {
            switch (config.getType())
            {
                case PaymentAppConfig.TYPE_VMPA14 :
                    AppletFactory.instance = new VmpaPaymentApplet (config);
                    break;

                case PaymentAppConfig.TYPE_MPP10 :
                    AppletFactory.instance = new PaypassApplet (config);
                    break;

                case PaymentAppConfig.TYPE_MPP091 :
                    AppletFactory.instance = new Mpp091Applet (config);
                    break;

                case PaymentAppConfig.TYPE_VMPA142 :
                	AppletFactory.instance = new VmpaApplet(config);
                	break;
                    
                // This is reached for any value other than -1 and the four TYPE_ constants.
                default :
                    throw new Exception (
                            "Impossible to instantiate the payment applet module. Type (" + PaymentAppConfig.getTypeName (config.getType()) + ")unknown or unavailable.");
            }
        }
        else
        { // unknown applet type
            // With type -1 this branch always produces a PaypassApplet, since new never yields
            // null.
            if (AppletFactory.instance == null)
            {
                AppletFactory.instance = new PaypassApplet (config);
            }
            if (AppletFactory.instance == null)
            {
                AppletFactory.instance = new Mpp091Applet (config);
            }
            if(AppletFactory.instance == null)
                AppletFactory.instance = new VmpaPaymentApplet(config);
            
            if(AppletFactory.instance == null)
            	AppletFactory.instance = new VmpaApplet(config);

            
        }

        return AppletFactory.instance;
    }
}
