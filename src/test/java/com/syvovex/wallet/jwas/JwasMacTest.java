/*
 * Tests the MAC of wallet-server messages against expected values computed outside the project.
 * One test signs a pre-registration request built field by field. The other passes replies to
 * SyvovexCallback, which checks each reply's MAC and rc and reports the outcome to the registered
 * end command. The passcode the callback uses is read from the WalletInfo singleton, so it must be
 * set before any reply is dispatched.
 */
package com.syvovex.wallet.jwas;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Message;
import com.syvovex.wallet.common.SyvovexCallback;
import com.syvovex.wallet.object.domain.WalletInfo;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The MAC of wallet-server messages: D(B64dec(prefix + D(B64dec(passcode)))), D = Base64 of
 * SHA-1. The expected values were computed outside the project.
 */
@RunWith(RobolectricTestRunner.class)
public class JwasMacTest {

    private static final String PASSCODE = "c2VjcmV0LXBhc3Njb2Rl";
    private static final String TIMESTAMP = "20261216011500123";

    @Test
    public void requestMacCoversItsFieldsInWireOrder() throws Exception {
        PreRegistrationRequest request = new PreRegistrationRequest();
        // The passcode goes in as the raw payload; the signature depends on it and on the five
        // fields set below.
        request.setRawPayload(PASSCODE);
        request.setSeId("8985200000000000001");
        request.setSeType("1");
        request.setVeriCode("123456");
        request.setExtra("A0000000041010");
        request.setTimestamp(TIMESTAMP);
        assertEquals("RMpfTs3UKJ7bAtbMOOPwEhlthpw=", request.computeSignature());
    }

    @Test
    public void replyIsAcceptedOnlyWithTheMacOfTheRequestTimestamp() {
        // SyvovexCallback verifies replies against the passcode held in WalletInfo, so it is set
        // before dispatching.
        WalletInfo.getInstance().setJwasPasscode(PASSCODE);
        SyvovexCallback callback = SyvovexCallback.getInstance(RuntimeEnvironment.getApplication());
        final List<Boolean> results = new ArrayList<Boolean>();
        // Each dispatched reply appends its outcome, so the list shows the four verdicts in order.
        callback.setServiceRegistrationEndCommand(success -> results.add(success));

        // Only this reply is valid; the next three each change one thing: a single character of
        // the MAC, the request timestamp (last digit 4), and rc "01" instead of "00".
        callback.dispatchMessage(reply("{\"rc\":\"00\",\"mac\":\"dZMP5FhIaEPUF8aBAhMWMCobbeU=\"}", TIMESTAMP));
        callback.dispatchMessage(reply("{\"rc\":\"00\",\"mac\":\"dZMP5FhIaEPUF8aBAhMWMCobbeV=\"}", TIMESTAMP));
        callback.dispatchMessage(reply("{\"rc\":\"00\",\"mac\":\"dZMP5FhIaEPUF8aBAhMWMCobbeU=\"}", "20261216011500124"));
        callback.dispatchMessage(reply("{\"rc\":\"01\",\"mac\":\"dZMP5FhIaEPUF8aBAhMWMCobbeU=\"}", TIMESTAMP));

        assertEquals(List.of(true, false, false, false), results);
    }

    /** A pre-registration reply as JwasOperation hands it to the callback. */
    private static Message reply(String json, String requestTimestamp) {
        Bundle data = new Bundle();
        data.putInt("Process", 2);
        data.putString("statusCode", "200");
        data.putString("json", json);
        // The timestamp of the request travels with the reply because the expected MAC is derived
        // from it.
        data.putString("Timestamp", requestTimestamp);
        Message message = new Message();
        message.setData(data);
        return message;
    }
}
