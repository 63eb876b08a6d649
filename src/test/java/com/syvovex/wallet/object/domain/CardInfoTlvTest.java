package com.syvovex.wallet.object.domain;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Card details read from the SE's GET DATA DF47 reply (a TLV template followed by 90 00). */
@RunWith(RobolectricTestRunner.class)
public class CardInfoTlvTest {

    private static final String URL_HEX = "68747470733A2F2F6973737565722E6578616D706C652F63617264732F"
            + "78787878787878787878787878787878787878787878787878787878787878787878787878787878787878787878787878787878787878"
            + "78787878787878787878787878787878787878787878787878787878787878787878787878787878787878787878787878787878787878";

    @Test
    public void detailsComeFromTheDf47TemplateOfTheReply() throws Exception {
        CardInfo card = new CardInfo();
        // DF47 (long-form length 81 BA) holding DF03, DF05, 5F24, 5F45 and 5F50 (81 8B), then SW 9000
        card.setCardDetailsRawData("DF4781BA" + "DF030434333231" + "DF050C2B3835323233343536373839"
                + "5F2403251231" + "5F450C4348414E20544149204D414E" + "5F50818B" + URL_HEX + "9000");

        assertEquals("4321", card.getPartialPan());
        assertEquals("+85223456789", card.getCustomerSupportPhoneNumber());
        assertEquals("251231 (YYMMDD)", card.getExpiryDate());
        assertEquals("CHAN TAI MAN", card.getHolderName());
        assertEquals(139, card.getIssuerUrl().length());
    }
}
