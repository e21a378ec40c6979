// Stands in for the SMS gateway that the app's server uses to send a new biker's verification code to the mobile
// (no phone network here): it prints "SMS to <mobile>: <code>" on the server's output, where tests read it.
package stubserver;

import java.security.SecureRandom;

final class SmsGateway {
    private static final SecureRandom RANDOM = new SecureRandom();

    private SmsGateway() {
    }

    // sends a random 4-digit code and returns it
    static String sendCode(String mobile) {
        String code = "" + (1000 + RANDOM.nextInt(9000));
        System.out.println("SMS to " + mobile + ": " + code);
        return code;
    }
}
