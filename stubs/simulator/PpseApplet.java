package simulator;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * DEVICE STAND-IN, part of {@link SimulatedSecureElement}: the PPSE (2PAY.SYS.DDF01) of the simulated
 * SE. SELECT lists the payment instances shown; {@code 80 DA 01|00 00 Lc AID} shows / hides one.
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
        if (apdu.p1 > 0x01 || apdu.p2 != 0x00) {
            return SimulatedSecureElement.sw(0x6A86);
        }
        String aid = SimulatedSecureElement.Hex.of(apdu.data);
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

    /** Forgets a deleted instance. */
    void forget(String aid) {
        shown.remove(aid);
    }
}
