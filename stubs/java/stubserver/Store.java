// Stands in for the data and rules of the app's own server (stations, bikes, bikers, rentals, payments, reports),
// which is not served and can't run here. It keeps everything in memory, loaded from agrinio.json at each start.
// bike/{id}/dock stands in for a docking station reporting a returned bike (the app itself never calls it).
package stubserver;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final List<JSONObject> stations = new ArrayList<>();
    private final List<JSONObject> bikes = new ArrayList<>();   // station_id "" while rented
    private final List<JSONObject> bikers = new ArrayList<>();
    private final List<JSONObject> rentals = new ArrayList<>();  // oldest first
    private final List<JSONObject> payments = new ArrayList<>();
    private final Map<String, Instant> rentalStart = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();  // biker id -> code sent
    private final Set<String> credited = new HashSet<>();          // payment ids
    private final JSONObject tariff;
    private final PaymentGateway gateway;
    private Clock clock = Clock.systemDefaultZone();

    Store(JSONObject data, PaymentGateway gateway) throws JSONException {
        this.gateway = gateway;
        addAll(stations, data.getJSONArray("stations"));
        addAll(bikes, data.getJSONArray("bikes"));
        addAll(bikers, data.getJSONArray("bikers"));
        tariff = data.getJSONObject("tariff");
    }

    private static void addAll(List<JSONObject> list, JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
    }

    synchronized void setClock(Clock clock) {
        this.clock = clock;
    }

    // POST /api/get_station_info
    synchronized JSONObject stationInfo(JSONObject in) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject s : stations) {
            int normal = 0, accessible = 0;
            for (JSONObject b : bikes) {
                if (b.getString("station_id").equals(s.getString("id"))) {
                    if (b.getString("accessible").equals("1")) accessible++; else normal++;
                }
            }
            list.put(new JSONObject().put("id", s.getString("id")).put("label", s.getString("label"))
                    .put("available_bikes", "" + normal).put("available_bikes_amea", "" + accessible)
                    .put("available_slots", "" + freeSlots(s)).put("total_slots", s.getString("total_slots"))
                    .put("lat", s.getString("lat")).put("lng", s.getString("lng")));
        }
        JSONObject out = new JSONObject().put("count", "" + stations.size()).put("stations", list);
        JSONObject closest = null;
        try {
            double lat = Double.parseDouble(str(in, "lat")), lng = Double.parseDouble(str(in, "lng"));
            double best = Double.MAX_VALUE, cos = Math.cos(Math.toRadians(lat));
            for (JSONObject s : stations) {
                double dy = Double.parseDouble(s.getString("lat")) - lat;
                double dx = (Double.parseDouble(s.getString("lng")) - lng) * cos;
                if (freeSlots(s) > 0 && dx * dx + dy * dy < best) {
                    best = dx * dx + dy * dy;
                    closest = s;
                }
            }
        } catch (NumberFormatException noLocation) {
            closest = null;
        }
        out.put("retunsClosest", closest == null ? "0" : "1");
        if (closest != null) {
            out.put("closest", new JSONObject().put("id", closest.getString("id")).put("label", closest.getString("label"))
                    .put("lat", closest.getString("lat")).put("lng", closest.getString("lng")));
        }
        return out;
    }

    private int freeSlots(JSONObject station) throws JSONException {
        int docked = 0;
        for (JSONObject b : bikes) if (b.getString("station_id").equals(station.getString("id"))) docked++;
        return Integer.parseInt(station.getString("total_slots")) - docked;
    }

    // POST /api/biker/add
    synchronized JSONObject addBiker(JSONObject in) throws JSONException {
        String mobile = str(in, "mobile").trim(), email = str(in, "email").trim(), taxId = str(in, "tax_id").trim();
        if (str(in, "first_name").trim().isEmpty() || str(in, "last_name").trim().isEmpty() || email.isEmpty() || mobile.isEmpty()) {
            return count(0);
        }
        for (JSONObject b : bikers) {
            if (b.getString("email").equalsIgnoreCase(email) || b.getString("mobile").equals(mobile)
                    || (!taxId.isEmpty() && b.getString("tax_id").equals(taxId))) {
                return count(0);
            }
        }
        JSONObject biker = new JSONObject().put("id", nextId(bikers)).put("tax_id", taxId)
                .put("first_name", str(in, "first_name")).put("last_name", str(in, "last_name"))
                .put("email", email).put("mobile", mobile).put("address", str(in, "address"))
                .put("birth_year", str(in, "birth_year")).put("mobile_verified", "0").put("payment_verified", "0")
                .put("avatar", "").put("balance", "0");
        bikers.add(biker);
        smsCodes.put(biker.getString("id"), SmsGateway.sendCode(mobile));
        return count(1).put("biker", new JSONArray().put(copy(biker)));
    }

    // POST /api/biker/verify/{id}
    synchronized JSONObject verify(String bikerId, JSONObject in) throws JSONException {
        JSONObject biker = biker(bikerId);
        String code = smsCodes.get(bikerId);
        if (biker == null || code == null || !code.equals(str(in, "code"))) return count(0);
        smsCodes.remove(bikerId);
        biker.put("mobile_verified", "1");
        return count(1).put("biker", new JSONArray().put(copy(biker)));
    }

    // POST /api/rental
    synchronized JSONObject rentals(JSONObject in) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = rentals.size() - 1; i >= 0; i--) {
            if (rentals.get(i).getString("biker_id").equals(str(in, "biker_id"))) list.put(copy(rentals.get(i)));
        }
        return count(list.length()).put("rentals", list);
    }

    // POST /api/rental/add
    synchronized JSONObject addRental(JSONObject in) throws JSONException {
        JSONObject biker = biker(str(in, "biker_id"));
        if (biker == null || !biker.getString("mobile_verified").equals("1")
                || !biker.getString("payment_verified").equals("1")) {
            return count(0);
        }
        for (JSONObject r : rentals) {
            if (r.getString("biker_id").equals(biker.getString("id")) && isOpen(r)) return count(0);
        }
        JSONObject bike = null;
        for (JSONObject b : bikes) {
            if (b.getString("code").equalsIgnoreCase(str(in, "bike_code")) && !b.getString("station_id").isEmpty()) bike = b;
        }
        if (bike == null) return count(0);
        JSONObject rental = new JSONObject().put("id", nextId(rentals)).put("biker_id", biker.getString("id"))
                .put("bike_id", bike.getString("id")).put("bike_label", bike.getString("label"))
                .put("start_date", LocalDateTime.now(clock).format(DATE)).put("end_date", "-")
                .put("start_station_name", station(bike.getString("station_id")).getString("label"))
                .put("end_station_name", "-").put("duration", "0").put("cost", "0");
        bike.put("station_id", "");
        rentals.add(rental);
        rentalStart.put(rental.getString("id"), clock.instant());
        return count(1).put("rentals", new JSONArray().put(copy(rental)));
    }

    // GET /api/bike/{id}/unlock
    synchronized JSONObject unlock(String bikeId) throws JSONException {
        return count(openRental(bikeId) == null ? 0 : 1);
    }

    // POST /api/bike/{id}/dock: the docking station reports the bike returned
    synchronized JSONObject dock(String bikeId, JSONObject in) throws JSONException {
        JSONObject rental = openRental(bikeId), station = station(str(in, "station_id"));
        if (rental == null || station == null || freeSlots(station) < 1) return count(0);
        long seconds = Duration.between(rentalStart.get(rental.getString("id")), clock.instant()).getSeconds();
        long minutes = Math.max(1, (seconds + 59) / 60);
        long free = tariff.getLong("free_minutes"), period = tariff.getLong("period_minutes");
        long cost = minutes <= free ? 0 : (minutes - free + period - 1) / period * tariff.getLong("cents_per_period");
        rental.put("end_date", LocalDateTime.now(clock).format(DATE)).put("end_station_name", station.getString("label"))
                .put("duration", "" + minutes).put("cost", "" + cost);
        JSONObject biker = biker(rental.getString("biker_id"));
        biker.put("balance", "" + (biker.getLong("balance") - cost));
        find(bikes, "id", bikeId).put("station_id", station.getString("id"));
        return count(1);
    }

    // POST /api/report
    synchronized JSONObject report(JSONObject in) throws JSONException {
        if (biker(str(in, "biker_id")) == null || str(in, "message").trim().isEmpty()) return count(0);
        System.out.println("Report from biker " + str(in, "biker_id") + " for " + str(in, "email") + ": " + str(in, "message"));
        return count(1);
    }

    // POST /api/payment/add: only a transaction that the payment gateway completed, for that amount, once
    synchronized JSONObject addPayment(JSONObject in) throws JSONException {
        String transactionId = str(in, "transaction_id");
        BigDecimal paid = gateway.completedAmount(transactionId);
        if (biker(str(in, "biker_id")) == null || paid == null || !sameAmount(paid.toPlainString(), str(in, "amount"))) {
            return count(0);
        }
        if (find(payments, "transaction_id", transactionId) != null) return count(0);
        JSONObject payment = new JSONObject().put("id", nextId(payments)).put("biker_id", str(in, "biker_id"))
                .put("amount", paid.toPlainString()).put("transaction_id", transactionId);
        payments.add(payment);
        return count(1).put("payments", new JSONArray().put(copy(payment)));
    }

    // POST /api/biker/payment/{id}: credits a recorded payment of that amount to the balance
    synchronized JSONObject creditPayment(String bikerId, JSONObject in) throws JSONException {
        JSONObject biker = biker(bikerId);
        for (JSONObject p : payments) {
            if (biker != null && p.getString("biker_id").equals(bikerId) && !credited.contains(p.getString("id"))
                    && sameAmount(p.getString("amount"), str(in, "amount"))) {
                credited.add(p.getString("id"));
                long balance = biker.getLong("balance") + new BigDecimal(p.getString("amount")).longValue();
                biker.put("balance", "" + balance).put("payment_verified", "1");
                return count(1).put("bikers", new JSONArray().put(copy(biker)));
            }
        }
        return count(0);
    }

    // the sign-in service's callback looks bikers up by tax id
    synchronized JSONObject bikerByTaxId(String taxId) throws JSONException {
        JSONObject biker = taxId.isEmpty() ? null : find(bikers, "tax_id", taxId);
        return biker == null ? null : copy(biker);
    }

    private JSONObject openRental(String bikeId) throws JSONException {
        for (JSONObject r : rentals) if (r.getString("bike_id").equals(bikeId) && isOpen(r)) return r;
        return null;
    }

    private static boolean isOpen(JSONObject rental) throws JSONException {
        return rental.getString("end_station_name").equals("-");
    }

    private JSONObject biker(String id) throws JSONException {
        return find(bikers, "id", id);
    }

    private JSONObject station(String id) throws JSONException {
        return find(stations, "id", id);
    }

    private static JSONObject find(List<JSONObject> list, String key, String value) throws JSONException {
        for (JSONObject o : list) if (o.getString(key).equals(value)) return o;
        return null;
    }

    private static String nextId(List<JSONObject> list) throws JSONException {
        int max = 0;
        for (JSONObject o : list) max = Math.max(max, Integer.parseInt(o.getString("id")));
        return "" + (max + 1);
    }

    private static boolean sameAmount(String a, String b) {
        try {
            return new BigDecimal(a).compareTo(new BigDecimal(b)) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    static String str(JSONObject in, String key) {
        Object value = in.opt(key);
        return value == null || value == JSONObject.NULL ? "" : value.toString();
    }

    private static JSONObject count(int n) throws JSONException {
        return new JSONObject().put("count", "" + n);
    }

    private static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }
}
