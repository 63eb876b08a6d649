// SERVER STAND-INS: starts the wallet, TSM provisioning and counter-reset server stand-ins.
package simulator;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * SERVER STAND-INS, started together from the command line: the wallet server (WalletServer, 18080), the TSM
 * provisioning server (TsmServer, 18081) and the counter-reset server (CounterResetServer, 18082), all on
 * 127.0.0.1. The shared access code is the first argument, or json_access_code of src/main/res/raw/wallet.
 * They run until the process is stopped.
 */
public final class StandInServers {

    private StandInServers() {
    }

    public static void main(String[] args) throws Exception {
        String accessCode;
        if (args.length > 0) {
            accessCode = args[0];
        } else {
            Properties wallet = new Properties();
            InputStream in = new FileInputStream("src/main/res/raw/wallet");
            try {
                wallet.load(in);
            } finally {
                in.close();
            }
            accessCode = wallet.getProperty("json_access_code", "").trim();
        }
        WalletServer.start(accessCode);
        TsmServer.start();
        CounterResetServer.start();
        System.out.println("wallet server http://127.0.0.1:" + WalletServer.PORT + "/jwas/…, TSM provisioning http://127.0.0.1:"
                + TsmServer.PORT + TsmServer.PROVISIONING + ", counter reset http://127.0.0.1:" + CounterResetServer.PORT
                + CounterResetServer.PATH);
        Thread.currentThread().join();
    }
}
