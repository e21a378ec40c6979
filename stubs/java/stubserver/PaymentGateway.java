// Stands in for the payment gateway (a card billing service at viva_accounts_url / viva_api_url), which can't be
// reached here: PaymentActivity asks /connect/token for an access token, /nativecheckout/v2/chargetokens for a charge
// token of a card, and /nativecheckout/v2/transactions to charge it. It answers unpaid (declines every charge)
// unless a test's own call to StubServer.setApprovePayments(true) says otherwise; approved transactions are recorded
// so that the app's server (/api/payment/add) can check them.
package stubserver;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class PaymentGateway {
    private final Set<String> accessTokens = new HashSet<>();
    private final Map<String, String> chargeTokens = new HashMap<>();  // charge token -> amount
    private final Map<String, BigDecimal> transactions = new HashMap<>();  // transaction id -> amount
    private boolean approve;

    synchronized void setApprove(boolean approve) {
        this.approve = approve;
    }

    // POST /connect/token (client credentials already checked)
    synchronized JSONObject token() throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        accessTokens.add(token);
        return new JSONObject().put("access_token", token);
    }

    synchronized boolean knows(String accessToken) {
        return accessTokens.contains(accessToken);
    }

    // POST /nativecheckout/v2/chargetokens: a card number that fails the Luhn check is refused (no chargeToken)
    synchronized JSONObject chargeToken(JSONObject in) throws JSONException {
        if (!luhn(Store.str(in, "number").replace(" ", ""))) return new JSONObject().put("errorText", "card refused");
        String token = UUID.randomUUID().toString();
        chargeTokens.put(token, Store.str(in, "amount"));
        String url = html(Store.str(in, "sessionRedirectUrl"));
        String form = "<html><body><h3>3-D Secure</h3><p>Confirm the payment of " + html(Store.str(in, "amount"))
                + " cents.</p><form method=\"get\" action=\"" + url + "\"><input type=\"submit\" id=\"confirm\""
                + " value=\"Confirm\"/></form></body></html>";
        return new JSONObject().put("chargeToken", token).put("redirectToACSForm", form);
    }

    // POST /nativecheckout/v2/transactions: null for an unknown charge token
    synchronized JSONObject transaction(JSONObject in) throws JSONException {
        String token = Store.str(in, "chargeToken");
        if (!chargeTokens.containsKey(token)) return null;
        if (!approve) return new JSONObject().put("statusId", "E").put("errorText", "declined");
        BigDecimal amount;
        try {
            amount = new BigDecimal(Store.str(in, "amount"));
        } catch (NumberFormatException e) {
            return null;
        }
        chargeTokens.remove(token);
        String id = UUID.randomUUID().toString();
        transactions.put(id, amount);
        return new JSONObject().put("transactionId", id).put("statusId", "F").put("amount", amount.toPlainString());
    }

    // the amount of a transaction this gateway completed, or null
    synchronized BigDecimal completedAmount(String transactionId) {
        return transactions.get(transactionId);
    }

    private static boolean luhn(String number) {
        if (!number.matches("[0-9]{12,19}")) return false;
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
