// DEVICE STAND-IN: the application directory applet of the simulated secure element.
package simulator;

/**
 * DEVICE STAND-IN, part of {@link SimulatedSecureElement}: the application directory applet of the
 * simulated SE (AID A0 00 00 04 74 30 00 00 00 02). It holds one 175-byte record of card entries
 * (status | length | AID, ended by a 00 status); SELECT answers it, UPDATE BINARY / READ BINARY with
 * SFI 1 write and read it.
 */
final class DirectoryApplet extends SimulatedSecureElement.Applet {

    private static final int SFI = 1;

    private final byte[] record = new byte[175];

    DirectoryApplet(String aid) {
        super(aid);
    }

    @Override
    byte[] select() {
        return record.clone();
    }

    @Override
    byte[] process(SimulatedSecureElement.Apdu apdu) {
        if (apdu.type != 0x00) {
            return SimulatedSecureElement.sw(0x6E00);
        }
        if (apdu.ins != 0xD0 && apdu.ins != 0xB0) {
            return SimulatedSecureElement.sw(0x6D00);
        }
        if ((apdu.p1 & 0x80) == 0 || (apdu.p1 & 0x1F) != SFI) {
            return SimulatedSecureElement.sw(0x6A82);
        }
        int offset = apdu.p2;
        if (apdu.ins == 0xD0) {
            if (offset + apdu.data.length > record.length) {
                return SimulatedSecureElement.sw(0x6700);
            }
            System.arraycopy(apdu.data, 0, record, offset, apdu.data.length);
            return SimulatedSecureElement.sw(0x9000);
        }
        int length = apdu.le == 256 ? record.length - offset : apdu.le;
        if (offset > record.length || length < 0 || offset + length > record.length) {
            return SimulatedSecureElement.sw(0x6700);
        }
        byte[] out = new byte[length];
        System.arraycopy(record, offset, out, 0, length);
        return SimulatedSecureElement.resp(out, 0x9000);
    }
}
