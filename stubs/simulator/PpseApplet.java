// DEVICE STAND-IN: the PPSE of the simulated secure element.
package simulator;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * DEVICE STAND-IN, part of {@link SimulatedSecureElement}: the PPSE (2PAY.SYS.DDF01) of the simulated
 * SE. SELECT lists the payment instances shown; PUT DATA {@code 80 DA 01|00 61 Lc 61 len 4F len AID}
 * shows (P1 01) / hides (P1 00) one.
 */
final class PpseApplet extends SimulatedSecureElement.Applet {

    private final SimulatedSecureElement card;
    private final Set<String> shown = new LinkedHashSet<String>();

    PpseApplet(SimulatedSecureElement card, String name) {
        super(name);
        this.card = card;
    }

    @Override
    byte[] select() {
        byte[] entries = new byte[0];
        int priority = 1;
        for (String aid : shown) {
            SimulatedSecureElement.Applet applet = card.applet(aid);
            if (applet == null || !applet.isSelectable() || applet.locked) {
                continue;
            }
            entries = SimulatedSecureElement.Tlv.concat(entries, SimulatedSecureElement.Tlv.of(0x61,
                    SimulatedSecureElement.Tlv.concat(
                            SimulatedSecureElement.Tlv.of(0x4F, SimulatedSecureElement.Hex.bytes(aid)),
                            SimulatedSecureElement.Tlv.of(0x87, new byte[] {(byte) priority++}))));
        }
        return SimulatedSecureElement.Tlv.of(0x6F, SimulatedSecureElement.Tlv.concat(
                SimulatedSecureElement.Tlv.of(0x84, SimulatedSecureElement.Hex.bytes(aid)),
                SimulatedSecureElement.Tlv.of(0xA5, SimulatedSecureElement.Tlv.of(0xBF0C, entries))));
    }

    @Override
    byte[] process(SimulatedSecureElement.Apdu apdu) {
        if (apdu.type != 0x80) {
            return SimulatedSecureElement.sw(0x6E00);
        }
        if (apdu.ins != 0xDA) {
            return SimulatedSecureElement.sw(0x6D00);
        }
        if (apdu.p1 > 0x01 || apdu.p2 != 0x61) {
            return SimulatedSecureElement.sw(0x6A86);
        }
        String aid = entryAid(apdu.data);
        if (aid == null) {
            return SimulatedSecureElement.sw(0x6A80);
        }
        if (!(card.applet(aid) instanceof PaymentAppletInstance)) {
            return SimulatedSecureElement.sw(0x6A88);
        }
        if (apdu.p1 == 0x01) {
            shown.add(aid);
        } else {
            shown.remove(aid);
        }
        return SimulatedSecureElement.sw(0x9000);
    }

    /** The AID (tag 4F) inside a directory entry template 61, or null. */
    private static String entryAid(byte[] data) {
        if (data.length < 2 || data[0] != 0x61 || (data[1] & 0xFF) != data.length - 2) {
            return null;
        }
        int pos = 2;
        while (pos + 2 <= data.length) {
            int tag = data[pos] & 0xFF;
            int len = data[pos + 1] & 0xFF;
            if (pos + 2 + len > data.length) {
                return null;
            }
            if (tag == 0x4F) {
                return SimulatedSecureElement.Hex.of(java.util.Arrays.copyOfRange(data, pos + 2, pos + 2 + len));
            }
            pos += 2 + len;
        }
        return null;
    }

    /** Forgets a deleted instance. */
    void forget(String aid) {
        shown.remove(aid);
    }
}
