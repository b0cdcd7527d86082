// Stand-in for the wash company's server (service.example, www.washserver.example and
// api.company.example), which can't be had here. A small HTTPS program, JDK only, run as
// `java WashServer.java <key store> <data file>` by stubs/run. It keeps the accounts, wash codes,
// menus and promotion of its data file in memory while it runs and answers the app's calls from
// them. Its sign-in is a plain stand-in that checks the accounts of the data file; its card charge
// is a billing stand-in that declines unless a test has set it to approve (POST /stub/billing).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WashServer {

    static class Account {
        String id, email, password, cardType, last4, expiry;
        BigDecimal balance;
        int washesToFree;
    }

    static class WashCode {
        String kind;
        boolean used;
        LocalDate expires;
    }

    static final Map<String, Account> accounts = new HashMap<>();
    static final Map<String, WashCode> codes = new HashMap<>();
    static final Map<String, String> menus = new HashMap<>();
    static final Map<Character, Long> automaticStarted = new HashMap<>();
    static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    static String promotion = "OFF";
    static int washesPerFreeWash = 5;
    static boolean approveCharges = false;

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of(args[1]))) {
            String[] f = line.split("\\|");
            switch (f[0]) {
                case "account":
                    Account a = new Account();
                    a.id = f[1];
                    a.email = f[2];
                    a.password = f[3];
                    a.balance = new BigDecimal(f[4]);
                    a.cardType = f[5];
                    a.last4 = f[6];
                    a.expiry = f[7];
                    a.washesToFree = Integer.parseInt(f[8]);
                    accounts.put(a.id, a);
                    break;
                case "code":
                    WashCode c = new WashCode();
                    c.kind = f[2];
                    c.used = f[3].equals("used");
                    c.expires = LocalDate.parse(f[4]);
                    codes.put(f[1], c);
                    break;
                case "menu":
                    menus.put(f[1], f[2]);
                    break;
                case "promotion":
                    promotion = f[1];
                    break;
                case "washesPerFreeWash":
                    washesPerFreeWash = Integer.parseInt(f[1]);
                    break;
                default:
                    break;
            }
        }

        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", WashServer::handle);
        server.start();
        System.out.println("Wash server stand-in listening on 127.0.0.1:443");
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> request = new HashMap<>();
        Matcher m = FIELD.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        while (m.find()) {
            request.put(m.group(1), m.group(2).replaceAll("\\\\(.)", "$1"));
        }

        String result;
        try {
            result = answer(path.startsWith("/stub/") ? "stub-" + endpoint : endpoint, request);
        } catch (RuntimeException e) {
            result = null;
        }
        System.out.println(path + " -> " + result);
        if (result == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = ("{\"" + endpoint + "Result\":\"" + result.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}\n")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String answer(String endpoint, Map<String, String> request) {
        Account account = accounts.get(request.getOrDefault("i", ""));
        switch (endpoint) {
            case "signin":
                for (Account a : accounts.values()) {
                    if (a.email.equalsIgnoreCase(request.get("e"))) {
                        return a.password.equals(request.get("p")) ? "1," + a.id
                                : "0,The password is invalid or the user does not have a password.";
                    }
                }
                return "0,There is no user record corresponding to this identifier. The user may have been deleted.";
            case "bal":
                return account == null ? "-1"
                        : account.balance.setScale(2) + "," + account.cardType + "," + account.last4 + "," + account.expiry;
            case "s":
                return start(account, request.get("d"), new BigDecimal(request.get("a")));
            case "impwv":
                if (account == null) {
                    return "-1";
                }
                return charge(account, request.get("pa")) ? start(account, request.get("d"), new BigDecimal(request.get("a"))) : "0";
            case "impwvforwash":
                if (account == null) {
                    return "-1";
                }
                return charge(account, request.get("pa")) ? "Y" : "N";
            case "wc":
                return useCode(request.get("wc"), request.get("d"), request.get("e"), true);
            case "wca":
                return useCode(request.get("wc"), "", "6", false);
            case "amenu":
            case "lmenu":
                return menus.get(endpoint);
            case "fbonus":
                Account user = accounts.get(request.getOrDefault("user", ""));
                return user == null ? "-1" : String.valueOf(user.washesToFree);
            case "cpmsg":
                return promotion;
            case "stub-billing":
                approveCharges = Boolean.parseBoolean(request.get("approve"));
                return String.valueOf(approveCharges);
            default:
                return null;
        }
    }

    /**
     * Adds the amount to the balance once the card on file is charged for it.
     */
    static boolean charge(Account account, String amount) {
        if (!approveCharges) {
            return false;
        }
        account.balance = account.balance.add(new BigDecimal(amount));
        return true;
    }

    /**
     * Starts the equipment from the balance; an automatic wash ("AWASH…" site 3, "LWASH…" site 4)
     * also counts down to a free one, and its site is busy for a minute.
     */
    static String start(Account account, String equipment, BigDecimal amount) {
        if (account == null) {
            return "-1";
        }
        boolean automatic = equipment.startsWith("AWASH") || equipment.startsWith("LWASH");
        Long started = automaticStarted.get(equipment.charAt(0));
        if (automatic && started != null && System.currentTimeMillis() - started < 60_000) {
            return "-12";
        }
        if (automatic && amount.signum() == 0) {
            if (account.washesToFree != 0) {
                return "0";
            }
            account.washesToFree = washesPerFreeWash;
        } else {
            if (amount.signum() <= 0 || account.balance.compareTo(amount) < 0) {
                return "0";
            }
            account.balance = account.balance.subtract(amount);
            if (automatic && account.washesToFree > 0) {
                account.washesToFree--;
            }
        }
        if (automatic) {
            automaticStarted.put(equipment.charAt(0), System.currentTimeMillis());
        }
        System.out.println("started " + equipment + " for " + amount + " by " + account.id);
        return "1";
    }

    /**
     * Service types: 1 coin bay, 2 vacuum, 6 touchless automatic.
     */
    static String useCode(String code, String equipment, String serviceType, boolean use) {
        WashCode washCode = codes.get(code);
        if (washCode == null) {
            return "0";
        }
        if (washCode.used) {
            return "-2";
        }
        if (LocalDate.now().isAfter(washCode.expires)) {
            return "-9";
        }
        boolean automatic = serviceType.equals("6");
        if (washCode.kind.equals("vending")) {
            return "-5";
        }
        if (automatic && !washCode.kind.equals("automatic")) {
            return "-6";
        }
        if (!automatic && washCode.kind.equals("automatic")) {
            return "-10";
        }
        if (washCode.kind.equals("vacuum") && !serviceType.equals("2")) {
            return "-3";
        }
        if (washCode.kind.equals("bay") && !serviceType.equals("1")) {
            return "-4";
        }
        if (use) {
            washCode.used = true;
            System.out.println("started " + equipment + " with code " + code);
        }
        return "1";
    }
}
