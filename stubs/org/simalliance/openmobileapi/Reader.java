// DEVICE STAND-IN: the Open Mobile API's Reader, over the simulated secure element.
package org.simalliance.openmobileapi;

import java.io.IOException;

/** DEVICE STAND-IN for the Open Mobile API's Reader: one slot of the simulated secure element. */
public class Reader {

    private final String name;

    Reader(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Session openSession() throws IOException {
        return new Session();
    }
}
