/*
 * Entry point that takes the configuration file path from the first argument, builds a Traitement
 * from it and runs it, logging any IOException instead of rethrowing it.
 */
package telvafen;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;

public class TelvaFen {

    public static void main(String[] args) throws KeyManagementException, NoSuchAlgorithmException, InterruptedException {

        try {
            // With no argument, args[0] throws ArrayIndexOutOfBoundsException, which is not caught
            // here.
            String configFilePath = args[0].toString();
            Traitement traitement = new Traitement(configFilePath);
            traitement.run();
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(TelvaFen.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}
