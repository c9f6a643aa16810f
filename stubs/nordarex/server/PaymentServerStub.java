/*
 * Stands in for the remote payment server that nordarex.com.pay_lib calls (the account, vault,
 * prepaid and loyalty base URLs of NordaRex_NordaRexURLS), which can't be had here. It keeps its
 * customers, sessions, cards, transactions, prepaid balances and family card shares in memory
 * and answers the paths, field names and error shapes the library's Retrofit interfaces and their
 * callers use. An SMS or e-mail the server would send is printed on stdout.
 * Point the library at it with -Dnordarex.server.url=<url>; run it alone with main().
 */
package nordarex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class PaymentServerStub implements HttpHandler {

    private static final String[] BRANDS = {"Cartão", "Visa", "Mastercard", "Diners", "Elo", "Amex", "Discover", "Aura", "JCB", "Hipercard"};
    private static final int SLIP_FEE = 350, SLIP_DUE_DAYS = 3;
    private static final int[][] CARD_FEES = {{0, 10000, 250}, {10000, 100000, 500}};
    private static final int VAULT_FIELDS_ERROR = 58508736;

    private final ExecutorService threads = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "payment-server-stub");
        thread.setDaemon(true);
        return thread;
    });
    private HttpServer server;
    private final Random random = new Random();
    private int sequence = 1000;
    private String base = "";

    private final Map<String, Customer> customers = new LinkedHashMap<>();
    private final Map<String, JsonObject> sessions = new HashMap<>();
    private final Map<String, JsonObject> logins = new HashMap<>();
    private final Map<String, JsonObject> creations = new HashMap<>();
    private final Map<String, JsonObject> phoneChanges = new HashMap<>();
    private final Map<String, JsonObject> tunnels = new HashMap<>();
    private final Map<String, JsonObject> socialProfiles = new HashMap<>();
    private final Map<String, String> socialLinks = new HashMap<>();
    private final Set<String> vaultKeys = new HashSet<>();
    private final Map<String, Card> vault = new HashMap<>();
    private final Map<String, Card> cards = new LinkedHashMap<>();
    private final Map<String, JsonObject> transactions = new LinkedHashMap<>();
    private final Map<String, JsonObject> subscriptions = new LinkedHashMap<>();
    private final Map<String, JsonObject> promoCodes = new HashMap<>();
    private final List<JsonObject> shares = new ArrayList<>();
    private final Map<String, String> lastCodes = new HashMap<>();

    private static class Customer {
        final JsonObject data = new JsonObject();
        final Set<String> devices = new HashSet<>();
        final JsonArray addresses = new JsonArray();
        final JsonObject preferences = obj("receivePaymentEmails", true);
        final List<JsonObject> statement = new ArrayList<>();
        String password, photo, defaultCard;
        int failedLogins, balance;
        boolean blocked;
        JsonElement location;

        String get(String key) {
            return str(data, key);
        }

        String name() {
            return get("fullName") != null ? get("fullName") : get("phoneNumber");
        }
    }

    private static class Card {
        String id, ownerId, number, expiration, cvv;
        int type, brand;
    }

    private static class Request {
        String method, path, host, authorization, body;
        final Map<String, String> query = new HashMap<>();
    }

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;
        String location;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static class Fail extends RuntimeException {
        final int status;
        final JsonObject error;

        Fail(int status, Object code, String message) {
            super(message);
            this.status = status;
            this.error = obj("code", code, "message", message);
        }
    }

    // ---------------------------------------------------------------- server and seeds

    public static void main(String[] args) throws Exception {
        PaymentServerStub stub = new PaymentServerStub();
        String url = stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Servidor de pagamentos (stub) em " + url);
        System.out.println("Use no app: -Dnordarex.server.url=" + url);
    }

    /** Starts on 127.0.0.1 (port 0 = a free one) and returns the URL for nordarex.server.url. */
    public String start(int port) throws IOException {
        // The server listens only on the loopback address, so unlike the remote server it answers
        // only clients on this same machine.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this);
        server.setExecutor(threads);
        server.start();
        return url();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        threads.shutdownNow();
    }

    /** A merchant opens a transaction to be paid by a customer; returns its transactionId. */
    public synchronized String createTransaction(String merchantName, int amount) {
        return newTransaction(merchantName, amount).get("transactionId").getAsString();
    }

    /** A merchant subscribes a customer (phone, e-mail or CPF) on the default card; the first charge is made now. */
    public synchronized String createSubscription(String identifier, String merchantName, int recurringAmount, int intervalType, int intervalValue) {
        Customer c = findCustomer(identifier);
        if (c == null || c.defaultCard == null) throw new IllegalArgumentException("cliente sem cartão padrão: " + identifier);
        String id = "S" + (++sequence);
        String today = LocalDate.now() + "T00:00:00Z"; // dates as the library reads them
        JsonObject sub = obj("subscriptionId", id, "status", 1, "upfrontAmount", 0, "startDate", today, "recurringAmount", recurringAmount,
                "recurrenceCount", 0, "intervalType", intervalType, "intervalValue", intervalValue, "paymentTolerance", 0,
                "createdAt", today, "acceptedAt", today, "lastTranactionId", null, "lastPaymentDate", null, "nextPaymentDate", today,
                "merchantInfo", obj("name", merchantName, "streetAddress", "", "city", "", "state", ""),
                "customerId", c.get("customerId"), "cardId", c.defaultCard);
        subscriptions.put(id, sub);
        chargeDueSubscriptions(c);
        return id;
    }

    /** A loyalty campaign: the code takes percentOff percent off an amount, once per customer. */
    public synchronized void addPromoCode(String code, int percentOff) {
        promoCodes.put(code.toUpperCase(), obj("code", code.toUpperCase(), "percentOff", percentOff, "programId", ++sequence,
                "campaignUUID", UUID.randomUUID().toString(), "couponUUID", UUID.randomUUID().toString(), "usedBy", new JsonArray()));
    }

    /** The bank reports a cash-in bank slip as paid: the balance gets its amount less the fee. */
    public synchronized void payBankSlip(String paymentCashInId) {
        for (Customer c : customers.values()) {
            for (JsonObject entry : c.statement) {
                JsonObject cashIn = entry.getAsJsonObject("paymentCashIn");
                if (cashIn != null && paymentCashInId.equals(str(cashIn, "paymentCashInId")) && num(cashIn, "status", 0) == 0) {
                    JsonObject payment = cashIn.getAsJsonObject("payment");
                    cashIn.addProperty("status", 1);
                    payment.addProperty("status", 1);
                    payment.addProperty("paidAt", System.currentTimeMillis());
                    c.balance += num(payment, "amount", 0) - num(cashIn, "feeAmount", 0);
                    log("boleto " + paymentCashInId + " pago; saldo de " + c.name() + ": " + money(c.balance));
                    return;
                }
            }
        }
        throw new IllegalArgumentException("boleto pendente não encontrado: " + paymentCashInId);
    }

    /** The social-login web page hands the tunnel the token it got from the provider (whose profile is name/e-mail). */
    public synchronized void completeSocialLogin(String tunnelToken, String thirdPartyToken, String name, String email) {
        JsonObject tunnel = pending(tunnels, tunnelToken);
        socialProfiles.put(thirdPartyToken, obj("name", name, "email", email));
        tunnel.addProperty("data", thirdPartyToken);
        notifyAll();
    }

    /** The last code (SMS/e-mail challenge or provisional password) sent to a phone number or e-mail. */
    public synchronized String lastCodeSentTo(String phoneOrEmail) {
        // A real verification service gives no way to read back a code it sent out; this one keeps
        // each code so a caller can fetch it. The key goes through address(), so an e-mail matches
        // in any letter case, and a phone number matches with or without the 55 prefix:
        // 5511999990000 and 11999990000 both become 11999990000.
        return lastCodes.get(address(phoneOrEmail));
    }

    // ---------------------------------------------------------------- dispatch

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getPath().substring(1);
        request.host = exchange.getRequestHeaders().getFirst("Host");
        request.authorization = exchange.getRequestHeaders().getFirst("Authorization");
        request.body = new String(readAll(exchange), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            request.query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        Reply reply;
        try {
            reply = dispatch(request);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            reply = json(503, obj("error", obj("code", "0.503", "message", "Servidor encerrado.")));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.location != null) exchange.getResponseHeaders().set("Location", reply.location);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private synchronized Reply dispatch(Request request) throws InterruptedException {
        String path = request.path;
        base = "http://" + request.host + "/";
        Reply reply;
        try {
            JsonElement parsed = new JsonParser().parse(request.body);
            JsonObject body = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            reply = path.startsWith("brand/") || path.startsWith("debit/") ? page(path) : json(200, handle(path, request, body));
        } catch (Fail f) {
            reply = json(f.status, obj("error", f.error));
        } catch (RuntimeException e) {
            reply = json(400, obj("error", obj("code", "0.400", "message", "Requisição inválida: " + e)));
        }
        log(request.method + " " + path + " -> " + reply.status);
        return reply;
    }

    private JsonElement handle(String path, Request request, JsonObject body) throws InterruptedException {
        switch (path) {
            // ---- login and sign-up
            case "customer/startLogin": {
                Customer c = findCustomer(str(body, "identifier"));
                if (c == null) throw fail("3.25", "Não encontramos uma conta com esse identificador.");
                String token = token();
                JsonObject login = obj("customerId", c.get("customerId"));
                logins.put(token, login);
                JsonArray lacking = new JsonArray();
                if (body.has("requiredAccountData")) {
                    for (JsonElement e : body.getAsJsonArray("requiredAccountData")) {
                        if (c.get(e.getAsString()) == null) lacking.add(e.getAsString());
                    }
                }
                if (bool(body, "sendSms")) sendCode(login, c.get("phoneNumber"), null);
                return obj("loginToken", token, "hasPassword", c.password != null, "isPasswordBlocked", c.blocked,
                        "maskedEmailAddress", maskEmail(c.get("emailAddress")), "maskedPhone", maskPhone(c.get("phoneNumber")),
                        "lackingAccountData", lacking);
            }
            case "customer/sendLoginSms":
            case "customer/sendLoginEmail": {
                boolean sms = path.endsWith("Sms");
                JsonObject login = body.has("loginToken") ? pending(logins, str(body, "loginToken")) : pending(creations, str(body, "creationToken"));
                JsonObject who = login.has("customerId") && customers.containsKey(str(login, "customerId")) ? customers.get(str(login, "customerId")).data : login;
                sendCode(login, sms ? str(who, "phoneNumber") : null, sms ? null : str(who, "emailAddress"));
                return new JsonObject();
            }
            case "customer/completeLogin": {
                String loginToken = str(body, "loginToken");
                JsonObject login = pending(logins, loginToken);
                Customer c = customers.get(str(login, "customerId"));
                String device = str(body.getAsJsonObject("device"), "uuid");
                boolean byChallenge = str(body, "challenge") != null;
                if (byChallenge) {
                    if (!str(body, "challenge").equals(str(login, "code"))) throw fail("4.17", "Código inválido.");
                    c.devices.add(device);
                } else {
                    if (c.password == null) throw fail("4.36", "Esta conta não tem senha. Entre com o código enviado por SMS.");
                    if (c.blocked) throw fail("4.45", "Senha bloqueada.");
                    if (!c.password.equals(str(body, "password"))) {
                        if (++c.failedLogins >= 3) {
                            c.blocked = true;
                            throw fail("4.33", "Senha bloqueada após 3 tentativas.");
                        }
                        throw fail("4.36", "Senha incorreta.");
                    }
                    c.failedLogins = 0;
                    if (!c.devices.contains(device)) throw fail("4.47", "Dispositivo não reconhecido. Confirme com o código enviado por SMS.");
                }
                linkSocial(c, body);
                logins.remove(loginToken);
                return openSession(c, byChallenge);
            }
            case "customer/startCustomerCreation": {
                String phone = str(body, "phoneNumber"), email = str(body, "emailAddress");
                if (phone == null && email == null) throw fail("1.10", "Informe o telefone ou o e-mail.");
                checkFree(phone, email, null, null);
                String token = token();
                JsonObject creation = obj("phoneNumber", phone, "emailAddress", email);
                creations.put(token, creation);
                JsonObject reply = obj("creationToken", token);
                if (bool(body, "requestVaultKey")) reply.addProperty("accessKey", vaultKey());
                if (bool(body, "sendSms")) sendCode(creation, phone, email);
                return reply;
            }
            case "customer/validateSmsOrEmailChallenge": {
                JsonObject creation = pending(creations, str(body, "creationToken"));
                String code = str(creation, "code");
                if (code == null || !code.equals(str(body, "challenge"))) throw fail("2.17", "Código inválido.");
                creation.addProperty("validated", true);
                return new JsonObject();
            }
            case "customer/validateCpf": {
                pending(creations, str(body, "creationToken"));
                String cpf = str(body, "cpf");
                if (!validCpf(cpf)) throw fail("1.20", "CPF inválido.");
                checkFree(null, null, cpf, null);
                return new JsonObject();
            }
            case "customer/completeCustomerCreation": {
                JsonObject creation = pending(creations, str(body, "creationToken"));
                if (creation.has("customerId")) throw fail("1.16", "Este cadastro já foi concluído.");
                String code = str(creation, "code");
                if (!bool(creation, "validated") && (code == null || !code.equals(str(body, "challenge")))) throw fail("2.17", "Código inválido.");
                JsonObject data = body.has("accountData") ? body.getAsJsonObject("accountData") : new JsonObject();
                String phone = first(str(data, "phoneNumber"), str(creation, "phoneNumber"));
                String email = first(str(data, "emailAddress"), str(creation, "emailAddress"));
                String cpf = str(data, "cpf");
                if (cpf != null && !validCpf(cpf)) throw fail("1.20", "CPF inválido.");
                checkFree(phone, email, cpf, null);
                boolean social = str(body, "thirdPartyToken") != null;
                String password = str(body, "password");
                if (!social && (password == null || password.length() < 6)) throw fail("1.17", "A senha deve ter ao menos 6 caracteres.");
                Customer c = new Customer();
                c.data.addProperty("customerId", "C" + (++sequence));
                for (String key : new String[]{"fullName", "birthdate", "userName", "bioDescription"}) {
                    if (str(data, key) != null) c.data.addProperty(key, str(data, key));
                }
                put(c.data, "phoneNumber", phone);
                put(c.data, "emailAddress", email);
                put(c.data, "cpf", cpf == null ? null : digits(cpf));
                c.data.addProperty("totpKey", base32Key());
                c.password = password;
                c.devices.add(str(body.getAsJsonObject("device"), "uuid"));
                customers.put(c.get("customerId"), c);
                creation.addProperty("customerId", c.get("customerId"));
                linkSocial(c, body);
                log("conta " + c.get("customerId") + " criada para " + c.name());
                return openSession(c, true);
            }
            case "customer/startPasswordRecovery": {
                Customer c = findCustomer(str(body, "identifier"));
                if (c == null) throw fail("3.25", "Não encontramos uma conta com esse identificador.");
                c.password = base32Key().substring(0, 8);
                c.blocked = false;
                c.failedLogins = 0;
                String to = first(c.get("emailAddress"), c.get("phoneNumber"));
                send(to, c.password, "Recuperação de senha: sua senha provisória é " + c.password + ". Troque-a depois de entrar.");
                return new JsonObject();
            }
            case "customer/openTunnel": {
                String token = token();
                tunnels.put(token, new JsonObject());
                return obj("tunnelToken", token);
            }
            case "customer/waitForTunnel": {
                JsonObject tunnel = pending(tunnels, str(body, "tunnelToken"));
                long until = System.currentTimeMillis() + 5000;
                while (!tunnel.has("data") && System.currentTimeMillis() < until) {
                    wait(Math.max(1, until - System.currentTimeMillis()));
                }
                if (!tunnel.has("data")) return obj("status", 1);
                tunnels.remove(str(body, "tunnelToken"));
                return obj("status", 0, "data", str(tunnel, "data"));
            }
            case "customer/thirdPartyLogin": {
                String token = str(body, "thirdPartyToken");
                Customer c = customers.get(socialLinks.get(str(body, "thirdPartyType") + ":" + token));
                if (c != null) {
                    JsonObject session = openSession(c, false);
                    session.addProperty("hasAccount", true);
                    return session;
                }
                JsonObject profile = socialProfiles.containsKey(token) ? socialProfiles.get(token) : obj("name", null, "email", null);
                return obj("hasAccount", false, "name", profile.get("name"), "email", profile.get("email"));
            }
            case "customer/logout":
                session(request, body);
                sessions.remove(sessionToken(request, body));
                return new JsonObject();

            // ---- account data
            case "customer/checkStatus": {
                Customer c = me(request, body);
                return obj("customerId", c.get("customerId"), "hasPassword", c.password != null, "isPasswordBlocked", c.blocked);
            }
            case "customer/checkPassword": {
                Customer c = me(request, body);
                boolean correct = c.password != null && c.password.equals(str(body, "password"));
                return obj("isPasswordCorrect", correct, "message", correct ? null : "Senha incorreta.");
            }
            case "customer/getAccountData": {
                JsonObject session = session(request, body);
                Customer c = customers.get(str(session, "customerId"));
                JsonObject reply = obj("sessionId", session.get("sessionId"));
                if (body.has("data")) {
                    for (JsonElement e : body.getAsJsonArray("data")) {
                        String key = e.getAsString();
                        if (key.equals("addresses")) reply.add(key, c.addresses);
                        else if (c.get(key) != null) reply.addProperty(key, c.get(key));
                    }
                }
                return reply;
            }
            case "customer/setAccountData": {
                Customer c = me(request, body);
                JsonObject data = body.getAsJsonObject("data");
                JsonObject reply = new JsonObject();
                for (String key : data.keySet()) {
                    if (!key.matches("fullName|cpf|birthdate|jobPosition|employer|userName|bioDescription|emailAddress")) throw fail("2.30", "O campo " + key + " não pode ser alterado aqui.");
                    String value = str(data, key);
                    if (key.equals("cpf") && value != null) {
                        if (!validCpf(value)) throw fail("1.20", "CPF inválido.");
                        checkFree(null, null, value, c);
                        value = digits(value);
                    }
                    if (key.equals("emailAddress")) checkFree(null, value, null, c);
                    put(c.data, key, value);
                    reply.add(key, el(value));
                }
                return reply;
            }
            case "customer/getAccountDataByTerm": {
                me(request, body);
                Customer found = findCustomer(str(body, "term"));
                if (found == null) return obj("success", false, "errorMessage", "Nenhuma conta encontrada para " + str(body, "term") + ".");
                return obj("success", true, "customerId", found.get("customerId"), "fullName", found.get("fullName"));
            }
            case "customer/getAccountPhoto":
                return obj("photoData", me(request, body).photo);
            case "customer/setAccountPhoto":
                me(request, body).photo = str(body, "photoData");
                return new JsonObject();
            case "customer/getAccountPreferences": {
                Customer c = me(request, body);
                JsonObject reply = new JsonObject();
                for (JsonElement e : body.getAsJsonArray("preferences")) {
                    reply.addProperty(e.getAsString(), bool(c.preferences, e.getAsString()));
                }
                return reply;
            }
            case "customer/setAccountPreferences": {
                Customer c = me(request, body);
                JsonObject preferences = body.getAsJsonObject("preferences");
                for (String key : preferences.keySet()) c.preferences.addProperty(key, bool(preferences, key));
                return new JsonObject();
            }
            case "customer/setPassword": {
                JsonObject session = session(request, body);
                Customer c = customers.get(str(session, "customerId"));
                String old = str(body, "oldPassword"), password = str(body, "newPassword");
                boolean allowed = old != null ? old.equals(c.password) : c.password == null || bool(session, "byChallenge");
                if (!allowed) throw fail("4.36", "Senha atual incorreta.");
                if (password == null || password.length() < 6) throw fail("1.17", "A senha deve ter ao menos 6 caracteres.");
                c.password = password;
                c.blocked = false;
                c.failedLogins = 0;
                return new JsonObject();
            }
            case "customer/setPhoneNumber": {
                Customer c = me(request, body);
                String phone = str(body, "phoneNumber");
                if (phone(phone).length() < 10) throw fail("1.11", "Telefone inválido.");
                checkFree(phone, null, null, c);
                String token = token();
                JsonObject change = obj("customerId", c.get("customerId"), "phoneNumber", phone, "pinOk", pinOk(c, str(body, "pin")));
                phoneChanges.put(token, change);
                sendCode(change, phone, null);
                return obj("phoneChangeToken", token);
            }
            case "customer/resendSmsChallenge": {
                me(request, body);
                JsonObject change = pending(phoneChanges, str(body, "phoneChangeToken"));
                sendCode(change, str(change, "phoneNumber"), null);
                return new JsonObject();
            }
            case "customer/confirmPhoneNumber": {
                Customer c = me(request, body);
                String token = str(body, "phoneChangeToken");
                JsonObject change = pending(phoneChanges, token);
                if (!c.get("customerId").equals(str(change, "customerId"))) throw fail("4.29", "Código inválido.");
                String challenge = str(body, "challenge");
                boolean ok = challenge != null ? challenge.equals(str(change, "code")) : bool(change, "pinOk") || pinOk(c, str(body, "pin"));
                if (!ok) throw fail("4.29", "Código inválido.");
                c.data.addProperty("phoneNumber", str(change, "phoneNumber"));
                phoneChanges.remove(token);
                return new JsonObject();
            }
            case "customer/changeEmailAddress": {
                Customer c = me(request, body);
                String email = str(body, "emailAddress");
                if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fail("1.12", "E-mail inválido.");
                if (str(body, "pin") != null && !pinOk(c, str(body, "pin"))) throw fail("4.36", "Senha incorreta.");
                checkFree(null, email, null, c);
                c.data.addProperty("emailAddress", email);
                send(email, null, "Seu e-mail da conta foi alterado para " + email + ".");
                return new JsonObject();
            }
            case "customer/requestEmailConfirmation": {
                Customer c = me(request, body);
                if (c.get("emailAddress") == null) throw fail("1.12", "Cadastre um e-mail antes.");
                send(c.get("emailAddress"), null, "Confirme seu e-mail " + c.get("emailAddress") + " na sua conta.");
                return new JsonObject();
            }
            case "customer/setGeolocation":
                me(request, body).location = body.get("geolocation");
                return new JsonObject();
            case "customer/addAddress": {
                Customer c = me(request, body);
                String id = "A" + (++sequence);
                JsonObject address = obj("addressId", id, "isDefault", c.addresses.size() == 0);
                for (String key : new String[]{"name", "street", "number", "complement", "neighborhood", "reference", "city", "zip", "province", "country"}) {
                    address.add(key, el(str(body, key)));
                }
                c.addresses.add(address);
                return obj("addressId", id);
            }
            case "customer/setDefaultAddress":
            case "customer/deleteAddress": {
                Customer c = me(request, body);
                JsonObject found = null;
                for (JsonElement e : c.addresses) {
                    if (str(e.getAsJsonObject(), "addressId").equals(str(body, "addressId"))) found = e.getAsJsonObject();
                }
                if (found == null) throw fail("5.10", "Endereço não encontrado.");
                if (path.endsWith("deleteAddress")) {
                    c.addresses.remove(found);
                    if (bool(found, "isDefault") && c.addresses.size() > 0) c.addresses.get(0).getAsJsonObject().addProperty("isDefault", true);
                } else {
                    for (JsonElement e : c.addresses) e.getAsJsonObject().addProperty("isDefault", e == found);
                }
                return new JsonObject();
            }

            // ---- vault and cards
            case "customer/requestVaultKey":
                if (str(body, "sessionToken") != null || str(body, "creationToken") == null) me(request, body);
                else pending(creations, str(body, "creationToken"));
                return obj("accessKey", vaultKey());
            case "prepareCard":
                return prepareCard(body);
            case "customer/addCard": {
                Customer c = owner(request, body);
                Card k = vault.remove(str(body, "cardNonce"));
                if (k == null) throw fail("16.20", "Cartão não encontrado no cofre. Digite os dados de novo.");
                boolean otherSubscriptions = false;
                for (JsonObject sub : subscriptions.values()) otherSubscriptions |= c.get("customerId").equals(str(sub, "customerId"));
                for (Card mine : cards.values()) {
                    if (mine.ownerId.equals(c.get("customerId")) && mine.number.equals(k.number)) {
                        return obj("status", 98, "cardId", mine.id, "message", "Este cartão já estava cadastrado.", "subscriptionInOtherCard", otherSubscriptions);
                    }
                }
                k.id = String.valueOf(++sequence); // the card list screen sorts cards by their numeric id
                k.ownerId = c.get("customerId");
                cards.put(k.id, k);
                if (c.defaultCard == null || bool(body, "makeDefault")) c.defaultCard = k.id;
                return obj("status", 1, "cardId", k.id, "message", "Cartão cadastrado.", "subscriptionInOtherCard", otherSubscriptions);
            }
            case "customer/listCards": {
                Customer c = me(request, body);
                List<JsonObject> list = new ArrayList<>();
                for (Card k : cards.values()) {
                    JsonObject share = share(k.id, c.get("customerId"));
                    boolean visible = k.ownerId.equals(c.get("customerId"))
                            || share != null && (num(share, "status", 0) == 1 || bool(body, "pendingSharedCards"));
                    if (visible) list.add(cardJson(k, c));
                }
                return obj("cardList", page(list, body));
            }
            case "customer/getCardDetails": {
                Customer c = me(request, body);
                return cardJson(usableCard(c, str(body, "cardId")), c);
            }
            case "customer/setDefaultCard": {
                Customer c = me(request, body);
                Card k = usableCard(c, str(body, "cardId"));
                c.defaultCard = k.id;
                return cardJson(k, c);
            }
            case "customer/deleteCard": {
                Customer c = me(request, body);
                Card k = usableCard(c, str(body, "cardId"));
                if (!k.ownerId.equals(c.get("customerId"))) {
                    removeShare(share(k.id, c.get("customerId")));
                    return new JsonObject();
                }
                for (JsonObject sub : subscriptions.values()) {
                    if (k.id.equals(str(sub, "cardId"))) throw fail("18.13", "Este cartão paga assinaturas. Escolha outro cartão para elas antes de excluí-lo.");
                }
                for (JsonObject s : new ArrayList<>(shares)) if (k.id.equals(str(s, "cardId"))) removeShare(s);
                cards.remove(k.id);
                if (k.id.equals(c.defaultCard)) c.defaultCard = firstOwnCard(c);
                return new JsonObject();
            }
            case "customer/listSubscriptions": {
                Customer c = me(request, body);
                chargeDueSubscriptions(c);
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject sub : subscriptions.values()) if (c.get("customerId").equals(str(sub, "customerId"))) list.add(sub);
                return obj("subscriptionList", page(list, body));
            }
            case "customer/getSubscriptionDetails": {
                Customer c = me(request, body);
                chargeDueSubscriptions(c);
                JsonObject sub = subscriptions.get(str(body, "subscriptionId"));
                if (sub == null || !c.get("customerId").equals(str(sub, "customerId"))) throw fail("18.10", "Assinatura não encontrada.");
                return sub;
            }
            case "customer/setCardForSubscriptions": {
                Customer c = me(request, body);
                Card k = usableCard(c, str(body, "cardId"));
                if (!k.ownerId.equals(c.get("customerId"))) throw fail("18.11", "Escolha um cartão seu para as assinaturas.");
                for (JsonObject sub : subscriptions.values()) if (c.get("customerId").equals(str(sub, "customerId"))) sub.addProperty("cardId", k.id);
                return new JsonObject();
            }
            case "customer/listTransactions": {
                Customer c = me(request, body);
                chargeDueSubscriptions(c);
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject tx : transactions.values()) {
                    boolean filtered = str(body, "subscriptionId") != null && !str(body, "subscriptionId").equals(str(tx, "subscriptionId"));
                    if (c.get("customerId").equals(str(tx, "customerId")) && tx.has("paidAt") && !filtered) list.add(0, tx);
                }
                return obj("transactionList", page(list, body));
            }

            // ---- merchant transactions and promo codes
            case "merchant/createTransaction":
                return newTransaction(str(body, "merchantName"), num(body, "amount", 0));
            case "customer/getMerchantData": {
                me(request, body);
                JsonObject tx = transaction(body);
                int amount = num(tx, "amount", 0);
                JsonArray brands = new JsonArray();
                for (int brand = 1; brand < BRANDS.length; brand++) {
                    JsonArray installments = new JsonArray();
                    for (int n = 1; n <= maxInstallments(amount); n++) {
                        installments.add(obj("numberOfInstallments", n, "installmentAmount", (amount + n - 1) / n));
                    }
                    brands.add(obj("brandId", brand, "credit", true, "debit", brand == 1 || brand == 2 || brand == 4, "patAlimentacao", false,
                            "patRefeicao", false, "minInstallments", 1, "maxInstallments", maxInstallments(amount), "describedInstallments", installments));
                }
                return obj("merchantName", str(tx, "merchantName"), "merchantLogoUrl", null, "brands", brands);
            }
            case "customer/payTransaction":
                return pay(me(request, body), transaction(body), body);
            case "customer/offlinePayTransaction": {
                Customer c = me(request, body);
                JsonObject tx = newTransaction(str(body, "merchantKeyId"), num(body, "amount", 0));
                JsonObject reply = pay(c, tx, body);
                reply.add("transactionConfirmation", obj("transactionId", tx.get("transactionId"), "merchantKeyId", str(body, "merchantKeyId"),
                        "amount", tx.get("amountPaid"), "paidAt", tx.get("paidAt"), "transactionData", str(body, "transactionData")));
                return reply;
            }
            case "customer/getTransactionDetails":
                me(request, body);
                return transaction(body);
            case "customer/refundTransaction": {
                Customer c = me(request, body);
                JsonObject tx = transaction(body);
                if (!c.get("customerId").equals(str(tx, "customerId")) || num(tx, "status", 0) != 3) throw fail("9.20", "Esta transação não pode ser estornada.");
                int paid = num(tx, "amountPaid", 0);
                if (num(tx, "paymentMode", 1) == 5) {
                    c.balance += paid;
                    for (JsonObject entry : c.statement) {
                        JsonObject payment = entry.getAsJsonObject("payment");
                        if (payment != null && str(tx, "transactionId").equals(str(payment, "paymentId"))) {
                            payment.addProperty("status", 7);
                            payment.addProperty("reasonMessage", "Estornada");
                        }
                    }
                } else {
                    JsonObject share = share(str(tx, "cardId"), c.get("customerId"));
                    if (share != null) {
                        share.addProperty("balance", num(share, "balance", 0) + paid);
                        share.addProperty("madeTransactions", Math.max(0, num(share, "madeTransactions", 0) - 1));
                    }
                }
                tx.addProperty("status", 7);
                tx.addProperty("reasonMessage", "Estornada");
                log("transação " + str(tx, "transactionId") + " estornada: " + money(paid));
                return tx;
            }
            case "coupon/promoCode": {
                Customer c = me(request, body);
                JsonObject promo = str(body, "code") == null ? null : promoCodes.get(str(body, "code").toUpperCase());
                int amount = body.has("amount") ? num(body, "amount", 0) : num(transaction(body), "amount", 0);
                if (promo == null || promo.getAsJsonArray("usedBy").contains(new JsonPrimitive(c.get("customerId")))) {
                    return obj("claimed", false, "reasonMessage", "Código inválido ou já utilizado.");
                }
                int discount = amount * num(promo, "percentOff", 0) / 100;
                return obj("claimed", true, "programId", promo.get("programId"), "campaignUUID", promo.get("campaignUUID"),
                        "couponUUID", promo.get("couponUUID"), "code", promo.get("code"), "discountAmount", discount, "newAmount", amount - discount);
            }

            // ---- family card shares
            case "customer/addSharedCard": {
                Customer c = me(request, body);
                Card k = usableCard(c, str(body, "cardId"));
                Customer to = findCustomer(str(body, "phoneNumber"));
                if (!k.ownerId.equals(c.get("customerId"))) throw fail("17.1", "Só o titular pode compartilhar o cartão.");
                if (to == null || to == c) throw fail("17.2", "Este telefone não tem uma conta que possa receber o cartão.");
                if (share(k.id, to.get("customerId")) != null) throw fail("17.3", "Você já compartilhou este cartão com essa pessoa.");
                JsonObject share = obj("cardId", k.id, "ownerId", c.get("customerId"), "customerId", to.get("customerId"), "status", 0,
                        "balance", 0, "recurringBalance", 0, "intervalType", 2, "intervalValue", 1, "recurrenceDay", null, "madeTransactions", 0,
                        "transactionPriceLimit", null, "totalTransactionsLimit", null, "expirationDate", null,
                        "lastRecurringDate", LocalDate.now().toString(), "weekdays", new JsonArray(), "schedules", new JsonArray());
                updateShare(share, body);
                shares.add(share);
                send(to.get("phoneNumber"), null, c.name() + " quer compartilhar um cartão com você. Abra o Perfil família para aceitar.");
                return sharedDetails(share, c);
            }
            case "customer/acceptSharedCard": {
                Customer c = me(request, body);
                JsonObject share = share(str(body, "cardId"), c.get("customerId"));
                if (share == null) throw fail("17.4", "Compartilhamento não encontrado.");
                share.addProperty("status", 1);
                return sharedDetails(share, c);
            }
            case "customer/updateSharedCard": {
                Customer c = me(request, body);
                JsonObject share = share(str(body, "cardId"), str(body, "customerId"));
                if (share == null || !c.get("customerId").equals(str(share, "ownerId"))) throw fail("17.4", "Compartilhamento não encontrado.");
                if (str(body, "newCardId") != null) {
                    Card k = usableCard(c, str(body, "newCardId"));
                    if (!k.ownerId.equals(c.get("customerId"))) throw fail("17.1", "Só o titular pode compartilhar o cartão.");
                    share.addProperty("cardId", k.id);
                }
                updateShare(share, body);
                return sharedDetails(share, c);
            }
            case "customer/deleteSharedCard": {
                Customer c = me(request, body);
                JsonObject share = share(str(body, "cardId"), str(body, "customerId"));
                if (share == null || !(c.get("customerId").equals(str(share, "ownerId")) || c.get("customerId").equals(str(share, "customerId")))) {
                    throw fail("17.4", "Compartilhamento não encontrado.");
                }
                removeShare(share);
                return new JsonObject();
            }

            // ---- prepaid account
            case "customer/balance": {
                Customer c = me(request, body);
                JsonArray fees = new JsonArray();
                for (int[] band : CARD_FEES) fees.add(obj("min", band[0], "max", band[1], "fee", band[2]));
                return obj("success", true, "balance", c.balance, "paymentSlipPaymentCashInFee", SLIP_FEE,
                        "paymentSlipPaymentCashInDueDateDays", SLIP_DUE_DAYS, "cardCashInFees", fees);
            }
            case "customer/statement": {
                Customer c = me(request, body);
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject entry : c.statement) {
                    JsonObject item = entry.getAsJsonObject(str(entry, "type"));
                    boolean incoming = str(entry, "type").equals("paymentCashIn") || num(item, "amount", 0) > 0;
                    if ("true".equals(query(request, "onlyIncoming")) && !incoming || "true".equals(query(request, "onlyOutgoing")) && incoming) continue;
                    if (query(request, "lastCreatedAt") != null && item.get("createdAt").getAsLong() >= Long.parseLong(query(request, "lastCreatedAt"))) continue;
                    if (list.size() < Integer.parseInt(first(query(request, "itemCount"), "30"))) list.add(entry);
                }
                return obj("success", true, "statement", page(list, new JsonObject()));
            }
            case "customer/summary": {
                Customer c = me(request, body);
                long after = Long.parseLong(first(query(request, "after"), "0"));
                int incoming = 0, outgoing = 0;
                for (JsonObject entry : c.statement) {
                    JsonObject item = entry.getAsJsonObject(str(entry, "type"));
                    if (num(item, "status", 0) != (str(entry, "type").equals("payment") ? 3 : 1) || item.get("createdAt").getAsLong() < after) continue;
                    int amount = item.has("payment") ? num(item.getAsJsonObject("payment"), "amount", 0) - num(item, "feeAmount", 0) : num(item, "amount", 0);
                    if (amount > 0) incoming += amount;
                    else outgoing -= amount;
                }
                return obj("success", true, "incoming", incoming, "outgoing", outgoing);
            }
            case "customer/paymentCashIn":
                if (request.method.equals("GET")) {
                    Customer c = me(request, body);
                    JsonArray list = new JsonArray();
                    for (JsonObject entry : c.statement) {
                        JsonObject cashIn = entry.getAsJsonObject("paymentCashIn");
                        String mode = query(request, "paymentMode");
                        if (cashIn == null || mode != null && !mode.equals(str(cashIn.getAsJsonObject("payment"), "paymentMode"))) continue;
                        if (query(request, "lastCreatedAt") != null && cashIn.get("createdAt").getAsLong() >= Long.parseLong(query(request, "lastCreatedAt"))) continue;
                        if (list.size() < Integer.parseInt(first(query(request, "itemCount"), "30"))) list.add(cashIn);
                    }
                    return obj("success", true, "cashIns", list);
                }
                return cashIn(me(request, body), body);
            case "customer/p2pTransfer": {
                Customer c = me(request, body);
                Customer to = findCustomer(str(body, "destinationIdentifier"));
                int amount = num(body, "amount", 0);
                String problem = to == null ? "Destinatário não encontrado." : to == c ? "Você não pode transferir para você mesmo."
                        : amount <= 0 ? "Valor inválido." : str(body, "password") != null && !str(body, "password").equals(c.password) ? "Senha incorreta."
                        : c.balance < amount ? "Saldo insuficiente." : null;
                if (problem != null) return obj("success", false, "errorMessage", problem, "message", problem);
                String transferId = "P" + (++sequence);
                c.balance -= amount;
                to.balance += amount;
                addEntry(c, "p2pTransfer", obj("createdAt", System.currentTimeMillis(), "amount", -amount, "peerName", to.name(), "status", 1, "p2pTransferId", transferId, "paymentId", null));
                addEntry(to, "p2pTransfer", obj("createdAt", System.currentTimeMillis(), "amount", amount, "peerName", c.name(), "status", 1, "p2pTransferId", transferId, "paymentId", null));
                send(to.get("phoneNumber"), null, c.name() + " transferiu " + money(amount) + " para você.");
                return obj("success", true, "transferId", transferId);
            }
            case "customer/resendEmailPaymentSlip": {
                Customer c = me(request, body);
                for (JsonObject entry : c.statement) {
                    JsonObject cashIn = entry.getAsJsonObject("paymentCashIn");
                    if (cashIn != null && str(cashIn.getAsJsonObject("payment"), "paymentId").equals(str(body, "transactionId"))) {
                        if (c.get("emailAddress") == null) throw fail("1.12", "Cadastre um e-mail antes.");
                        JsonObject slip = cashIn.getAsJsonObject("payment").getAsJsonObject("paymentSlipData");
                        send(c.get("emailAddress"), null, "Seu boleto de " + money(num(cashIn.getAsJsonObject("payment"), "amount", 0))
                                + ": linha digitável " + str(slip, "typeable_line") + ", vencimento " + str(slip, "due_date"));
                        return new JsonObject();
                    }
                }
                throw fail("15.10", "Boleto não encontrado.");
            }
        }
        throw new Fail(404, "0.404", "Serviço não encontrado: " + path);
    }

    // ---------------------------------------------------------------- vault, cards and shares

    private JsonObject prepareCard(JsonObject body) {
        if (!vaultKeys.contains(str(body, "accessKey"))) throw new Fail(401, "16.1", "Chave do cofre inválida ou já usada.");
        JsonObject data = body.getAsJsonObject("cardData");
        String number = digits(str(data, "cardNumber")), expiration = digits(str(data, "expirationDate")), cvv = str(data, "securityCode");
        JsonArray wrong = new JsonArray();
        if (number.length() < 13 || number.length() > 19 || !luhn(number)) wrong.add("cardNumber");
        if (str(data, "cardholderName") == null || str(data, "cardholderName").trim().isEmpty()) wrong.add("cardholderName");
        int month = expiration.length() == 4 || expiration.length() == 6 ? Integer.parseInt(expiration.substring(0, 2)) : 0;
        int year = month == 0 ? 0 : Integer.parseInt(expiration.substring(2)) % 100 + 2000;
        if (month < 1 || month > 12 || LocalDate.of(year, month, 1).plusMonths(1).isBefore(LocalDate.now().plusDays(1))) wrong.add("expirationDate");
        if (cvv == null || !cvv.matches("[0-9]{3,4}")) wrong.add("securityCode");
        if (wrong.size() > 0) {
            Fail f = new Fail(400, VAULT_FIELDS_ERROR, "Confira os dados do cartão.");
            f.error.add("data", wrong);
            throw f;
        }
        vaultKeys.remove(str(body, "accessKey"));
        Card k = new Card();
        k.number = number;
        k.expiration = expiration.substring(0, 2) + "/" + (year % 100);
        k.cvv = cvv;
        k.type = num(data, "type", 1);
        k.brand = brandOf(number);
        String nonce = token();
        vault.put(nonce, k);
        return obj("cardNonce", nonce);
    }

    private JsonObject cardJson(Card k, Customer viewer) {
        boolean own = k.ownerId.equals(viewer.get("customerId"));
        JsonObject o = obj("cardId", k.id, "brandId", k.brand, "lastDigits", k.number.substring(k.number.length() - 4),
                "expirationDate", k.expiration, "status", 1, "type", k.type, "brandLogoUrl", base + "brand/" + k.brand,
                "bin", k.number.substring(0, 6), "description", BRANDS[k.brand] + (k.type == 2 ? " Débito" : k.type == 3 ? " Múltiplo" : " Crédito"),
                "showBalance", false, "balance", null, "balanceMessage", "", "askCvv", false, "cvvFormat", "[0-9]{3,4}",
                "cvvMessage", "Informe o código de segurança do cartão", "shared", !own);
        if (k.id.equals(viewer.defaultCard)) o.addProperty("default", true);
        JsonArray details = new JsonArray();
        for (JsonObject s : shares) {
            if (k.id.equals(str(s, "cardId")) && (own || viewer.get("customerId").equals(str(s, "customerId")))) details.add(sharedDetails(s, viewer));
        }
        if (details.size() > 0) o.add("sharedDetails", details);
        return o;
    }

    /** A card the customer owns or has been shared with them. */
    private Card usableCard(Customer c, String cardId) {
        Card k = cardId == null ? null : cards.get(cardId);
        if (k == null || !k.ownerId.equals(c.get("customerId")) && share(k.id, c.get("customerId")) == null) throw fail("16.10", "Cartão não encontrado.");
        return k;
    }

    private String firstOwnCard(Customer c) {
        for (Card k : cards.values()) if (k.ownerId.equals(c.get("customerId"))) return k.id;
        return null;
    }

    private JsonObject share(String cardId, String customerId) {
        for (JsonObject s : shares) {
            if (str(s, "cardId").equals(cardId) && str(s, "customerId").equals(customerId)) {
                renew(s);
                return s;
            }
        }
        return null;
    }

    private void removeShare(JsonObject share) {
        shares.remove(share);
        Customer to = customers.get(str(share, "customerId"));
        if (to != null && str(share, "cardId").equals(to.defaultCard)) to.defaultCard = firstOwnCard(to);
    }

    /** Sets the limits present in the body (a JSON null clears one). */
    private void updateShare(JsonObject share, JsonObject body) {
        for (String key : new String[]{"weekdays", "schedules", "transactionPriceLimit", "totalTransactionsLimit", "recurringBalance",
                "expirationDate", "recurrenceDay", "intervalType", "intervalValue"}) {
            if (!body.has(key)) continue;
            JsonElement value = body.get(key);
            if (value.isJsonNull() && key.matches("recurringBalance|intervalType|intervalValue")) continue;
            if (key.equals("expirationDate") && !value.isJsonNull() && value.getAsString().isEmpty()) value = JsonNull.INSTANCE;
            if (key.equals("recurringBalance")) {
                int balance = num(share, "balance", 0) + value.getAsInt() - num(share, "recurringBalance", 0);
                share.addProperty("balance", Math.max(0, balance));
            }
            if (key.equals("weekdays") || key.equals("schedules")) value = value.isJsonNull() ? new JsonArray() : value;
            if (key.equals("expirationDate") && !value.isJsonNull() && value.getAsString().contains("/")) {
                String[] date = value.getAsString().split("/");
                value = new JsonPrimitive(date[2] + "-" + date[1] + "-" + date[0]);
            }
            share.add(key, value);
        }
        share.addProperty("nextRecurringDate", nextDate(share, LocalDate.parse(str(share, "lastRecurringDate"))).toString());
    }

    private JsonObject sharedDetails(JsonObject share, Customer viewer) {
        renew(share);
        boolean provider = viewer.get("customerId").equals(str(share, "ownerId"));
        Customer other = customers.get(str(share, provider ? "customerId" : "ownerId"));
        JsonObject o = share.deepCopy();
        o.remove("ownerId");
        o.addProperty("provider", provider);
        o.addProperty("identifier", other.name());
        return o;
    }

    /** A new period of the share's interval restores its balance. */
    private void renew(JsonObject share) {
        if (LocalDate.now().isBefore(LocalDate.parse(str(share, "nextRecurringDate")))) return;
        share.addProperty("balance", num(share, "recurringBalance", 0));
        share.addProperty("madeTransactions", 0);
        share.addProperty("lastRecurringDate", LocalDate.now().toString());
        share.addProperty("nextRecurringDate", nextDate(share, LocalDate.now()).toString());
    }

    /** Interval type 0 days, 1 weeks, 2 months (on recurrenceDay when set). */
    private static LocalDate nextDate(JsonObject o, LocalDate from) {
        int n = Math.max(1, num(o, "intervalValue", 1));
        if (num(o, "intervalType", 2) == 0) return from.plusDays(n);
        if (num(o, "intervalType", 2) == 1) return from.plusWeeks(n);
        LocalDate next = from.plusMonths(n);
        int day = num(o, "recurrenceDay", 0);
        return day > 0 ? next.withDayOfMonth(Math.min(day, next.lengthOfMonth())) : next;
    }

    /** Checks and uses up the limits of a card shared with the customer. */
    private void spendShare(JsonObject share, int amount) {
        if (num(share, "status", 0) != 1) throw fail("17.5", "Aceite o compartilhamento antes de usar o cartão.");
        Calendar now = Calendar.getInstance();
        if (str(share, "expirationDate") != null && LocalDate.now().isAfter(LocalDate.parse(str(share, "expirationDate")))) throw fail("17.6", "O compartilhamento deste cartão expirou.");
        JsonArray weekdays = share.getAsJsonArray("weekdays");
        if (weekdays.size() > 0 && !weekdays.contains(new JsonPrimitive(now.get(Calendar.DAY_OF_WEEK) - 1))) throw fail("17.7", "O cartão não está liberado hoje.");
        boolean inSchedule = share.getAsJsonArray("schedules").size() == 0;
        java.time.format.DateTimeFormatter hms = java.time.format.DateTimeFormatter.ofPattern("H:mm:ss"); // the library sends "6:01:00"
        for (JsonElement e : share.getAsJsonArray("schedules")) {
            LocalTime time = LocalTime.now();
            inSchedule |= !time.isBefore(LocalTime.parse(str(e.getAsJsonObject(), "start"), hms)) && !time.isAfter(LocalTime.parse(str(e.getAsJsonObject(), "end"), hms));
        }
        if (!inSchedule) throw fail("17.8", "O cartão não está liberado neste horário.");
        // A limit of 0 or less, as a new share sends for one not set, is no limit.
        if (num(share, "transactionPriceLimit", 0) > 0 && amount > num(share, "transactionPriceLimit", 0)) throw fail("17.9", "O valor passa do limite por compra.");
        if (num(share, "totalTransactionsLimit", 0) > 0 && num(share, "madeTransactions", 0) >= num(share, "totalTransactionsLimit", 0)) throw fail("17.10", "O número de compras do período acabou.");
        if (amount > num(share, "balance", 0)) throw fail("17.11", "Limite insuficiente no cartão compartilhado.");
        share.addProperty("balance", num(share, "balance", 0) - amount);
        share.addProperty("madeTransactions", num(share, "madeTransactions", 0) + 1);
    }

    // ---------------------------------------------------------------- payments

    private JsonObject newTransaction(String merchantName, int amount) {
        if (merchantName == null || amount <= 0) throw fail("9.1", "Informe o estabelecimento e um valor positivo.");
        String id = "T" + (++sequence);
        JsonObject tx = obj("transactionId", id, "transactionToken", token(), "merchantName", merchantName, "amount", amount,
                "status", 0, "createdAt", iso(System.currentTimeMillis()));
        transactions.put(id, tx);
        log("transação " + id + " de " + merchantName + ": " + money(amount));
        return tx;
    }

    private JsonObject transaction(JsonObject body) {
        JsonObject tx = transactions.get(first(str(body, "transactionId"), ""));
        String token = first(str(body, "transactionToken"), str(body, "paymentToken"));
        if (tx == null && token != null) {
            for (JsonObject t : transactions.values()) if (token.equals(str(t, "transactionToken"))) tx = t;
        }
        if (tx == null || token != null && !token.equals(str(tx, "transactionToken"))) throw fail("9.2", "Transação não encontrada.");
        return tx;
    }

    private static int maxInstallments(int amount) {
        return Math.max(1, Math.min(12, amount / 500));
    }

    /** Pays a transaction with a card (paymentMode 1 credit, 2 debit) or the prepaid balance (5). */
    private JsonObject pay(Customer c, JsonObject tx, JsonObject body) {
        if (num(tx, "status", 0) != 0) throw fail("9.3", "Esta transação já foi paga ou cancelada.");
        int amount = num(tx, "amount", 0), mode = num(body, "paymentMode", 1), installments = Math.max(1, num(body, "installments", 1));
        if (body.has("amount") && num(body, "amount", 0) != amount) throw fail("9.4", "O valor não confere com o da transação.");
        if (installments > maxInstallments(amount)) throw fail("9.5", "Número de parcelas não permitido.");
        JsonObject loyalty = body.has("loyalty") ? body.getAsJsonObject("loyalty") : null;
        JsonObject promo = loyalty == null || str(loyalty, "code") == null ? null : promoCodes.get(str(loyalty, "code").toUpperCase());
        if (loyalty != null && (promo == null || promo.getAsJsonArray("usedBy").contains(new JsonPrimitive(c.get("customerId"))))) {
            throw fail("9.6", "Código promocional inválido ou já utilizado.");
        }
        int charge = amount - (promo == null ? 0 : amount * num(promo, "percentOff", 0) / 100);
        if (mode == 5) {
            if (c.balance < charge) throw fail("9.7", "Saldo insuficiente.");
            c.balance -= charge;
            addEntry(c, "payment", obj("paymentId", tx.get("transactionId"), "amount", -charge, "paymentMode", 5, "status", 3,
                    "createdAt", System.currentTimeMillis(), "paidAt", System.currentTimeMillis(),
                    "merchantInfo", obj("name", str(tx, "merchantName")), "reasonMessage", "Aprovada"));
        } else {
            // No card network or issuer is asked here, unlike a real card payment. A card payment
            // passes on these checks alone: the card type against the mode (a type 2 card refuses
            // credit, a type 1 card refuses debit, a type 3 card takes both), the CVV when one is
            // sent, and a shared card's limits. A credit payment (mode 1) is then approved at
            // once, and a debit payment (mode 2) waits only for the debit page below.
            Card k = usableCard(c, str(body, "cardId"));
            if (mode == 1 && k.type == 2 || mode == 2 && k.type == 1) throw fail("9.8", "Este cartão não aceita " + (mode == 1 ? "crédito." : "débito."));
            if (str(body, "cvv") != null && !str(body, "cvv").equals(k.cvv)) throw fail("9.9", "Código de segurança incorreto.");
            if (!k.ownerId.equals(c.get("customerId"))) spendShare(share(k.id, c.get("customerId")), charge);
            tx.addProperty("cardId", k.id);
        }
        if (promo != null) promo.getAsJsonArray("usedBy").add(c.get("customerId"));
        tx.addProperty("status", mode == 2 ? 1 : 3);
        tx.addProperty("customerId", c.get("customerId"));
        tx.addProperty("paymentMode", mode);
        tx.addProperty("installments", installments);
        tx.addProperty("amountPaid", charge);
        tx.addProperty("discountAmount", amount - charge);
        if (mode == 2) {
            tx.addProperty("reasonMessage", "Aguardando a autenticação do banco");
            tx.addProperty("debitTransactionURL", base + "debit/" + str(tx, "transactionId"));
            return tx.deepCopy();
        }
        tx.addProperty("paidAt", iso(System.currentTimeMillis()));
        tx.addProperty("reasonMessage", "Aprovada");
        log("transação " + str(tx, "transactionId") + " paga por " + c.name() + ": " + money(charge));
        return tx.deepCopy();
    }

    /** The pages of a payment made outside the app: the debit bank page and the brand logos. */
    private Reply page(String path) {
        String[] parts = path.split("/");
        if (parts[0].equals("brand")) {
            // Unlike a real brand logo, each image is a flat 48 by 30 rectangle whose hue is the
            // brand id divided by ten, so brand 2 gets hue 0.2 and brand 9 gets hue 0.9. A path
            // such as brand/2 or brand/2.png gives the same image.
            BufferedImage image = new BufferedImage(48, 30, BufferedImage.TYPE_INT_RGB);
            int brand = Integer.parseInt(parts[1].replace(".png", ""));
            for (int x = 0; x < 48; x++) for (int y = 0; y < 30; y++) image.setRGB(x, y, Color.HSBtoRGB(brand / 10f, 0.6f, 0.8f));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", png);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return new Reply(200, "image/png", png.toByteArray());
        }
        if (parts.length > 2) {
            String text = parts[2].equals("paymentOk") ? "Pagamento no débito concluído." : "Pagamento no débito não concluído.";
            return new Reply(200, "text/html; charset=utf-8", ("<html><body><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
        }
        // No bank authenticates the payer, unlike a real debit payment. Merely loading debit/<id>
        // approves a transaction that pay() left waiting at status 1: it sets status 3 and
        // redirects to debit/<id>/paymentOk, whose page the branch above serves. Loading the same
        // URL a second time finds status 3, so it redirects to paymentNotOk and changes nothing.
        JsonObject tx = transactions.get(parts[1]);
        boolean ok = tx != null && num(tx, "status", 0) == 1;
        if (ok) {
            tx.addProperty("status", 3);
            tx.addProperty("paidAt", iso(System.currentTimeMillis()));
            tx.addProperty("reasonMessage", "Aprovada");
            log("transação " + parts[1] + " paga no débito: " + money(num(tx, "amountPaid", 0)));
        }
        Reply redirect = new Reply(302, "text/plain", new byte[0]);
        redirect.location = base + path + (ok ? "/paymentOk" : "/paymentNotOk");
        return redirect;
    }

    /**
     * Unlike a billing schedule on a real server, due charges are made only when this method runs.
     * That happens when a subscription is created, or when this customer's subscription list, a
     * subscription's details or the transaction list is read. No card is charged: each transaction
     * is written straight as paid. The while loop catches up every missed period. For example, a
     * monthly subscription whose next date is two months back is charged three times in one call
     * (for two months back, one month back and today), and its next date then moves to one month
     * from today.
     */
    private void chargeDueSubscriptions(Customer c) {
        for (JsonObject sub : subscriptions.values()) {
            while (c.get("customerId").equals(str(sub, "customerId")) && !LocalDate.parse(str(sub, "nextPaymentDate").substring(0, 10)).isAfter(LocalDate.now())) {
                JsonObject tx = newTransaction(str(sub.getAsJsonObject("merchantInfo"), "name"), num(sub, "recurringAmount", 0));
                String now = iso(System.currentTimeMillis());
                for (Object[] kv : new Object[][]{{"status", 3}, {"customerId", c.get("customerId")}, {"cardId", str(sub, "cardId")}, {"paymentMode", 1},
                        {"amountPaid", num(sub, "recurringAmount", 0)}, {"paidAt", now}, {"subscriptionId", str(sub, "subscriptionId")}}) {
                    tx.add((String) kv[0], el(kv[1]));
                }
                sub.addProperty("lastTranactionId", str(tx, "transactionId"));
                sub.addProperty("lastPaymentDate", str(sub, "nextPaymentDate"));
                sub.addProperty("recurrenceCount", num(sub, "recurrenceCount", 0) + 1);
                sub.addProperty("status", 3);
                sub.addProperty("nextPaymentDate", nextDate(sub, LocalDate.parse(str(sub, "nextPaymentDate").substring(0, 10))) + "T00:00:00Z");
            }
        }
    }

    /** Cash-in: a bank slip (paymentMode 3) or a card payment credited to a receiver's balance (P2P by card). */
    private JsonObject cashIn(Customer c, JsonObject body) {
        int amount = num(body, "amount", 0), mode = num(body, "paymentMode", 0);
        long now = System.currentTimeMillis();
        String id = "I" + (++sequence);
        if (mode == 3) {
            if (amount <= SLIP_FEE || amount < 500) return obj("success", false, "errorMessage", "O valor do boleto deve ser maior que R$ 5,00.");
            // No bank registers this slip, unlike a real one; it counts as paid only when
            // payBankSlip is called. The 44-digit bar code is built here from 999, a fixed 9, the
            // due days, the amount and a sequence number. For example, an amount of 2000 cents
            // gives a code that starts with 999900030000002000 and ends with 26 digits of the
            // sequence. The typeable line is that same code cut into groups of five, without any
            // of the check digits a real typeable line carries.
            String barCode = String.format("%03d9%04d%010d%026d", 999, SLIP_DUE_DAYS, amount, ++sequence);
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < barCode.length(); i += 5) line.append(i == 0 ? "" : " ").append(barCode, i, Math.min(barCode.length(), i + 5));
            JsonObject slip = obj("id", sequence, "uuid", UUID.randomUUID().toString(), "bank", "Banco NordaRex", "bar_code", barCode,
                    "typeable_line", line.toString(), "due_date", iso(now + SLIP_DUE_DAYS * 86400000L));
            JsonObject cashIn = obj("paymentCashInId", id, "feeAmount", SLIP_FEE, "status", 0, "createdAt", now,
                    "payment", obj("paymentId", "B" + sequence, "amount", amount, "paymentMode", 3, "status", 0, "createdAt", now, "paymentSlipData", slip));
            addEntry(c, "paymentCashIn", cashIn);
            log("boleto " + id + " de " + money(amount) + " gerado para " + c.name() + "; linha digitável " + line);
            return obj("success", true, "paymentCashIn", cashIn);
        }
        JsonObject receiver = body.has("receiver") ? body.getAsJsonObject("receiver") : new JsonObject();
        Customer to = findCustomer(str(receiver, "identifier"));
        int fee = -1;
        for (int[] band : CARD_FEES) if (amount > band[0] && amount <= band[1]) fee = band[2];
        String problem = to == null ? "Destinatário não encontrado." : to == c ? "Você não pode transferir para você mesmo."
                : fee < 0 ? "Valor fora dos limites da transferência com cartão." : str(body, "password") != null && !str(body, "password").equals(c.password) ? "Senha incorreta." : null;
        if (problem != null) return obj("success", false, "errorMessage", problem);
        Card k = usableCard(c, str(body, "cardId"));
        if (!k.ownerId.equals(c.get("customerId"))) return obj("success", false, "errorMessage", "Use um cartão seu para transferir.");
        String transferId = "P" + (++sequence);
        to.balance += amount;
        addEntry(c, "p2pTransfer", obj("createdAt", now, "amount", -amount, "peerName", to.name(), "status", 1, "p2pTransferId", transferId, "paymentId", id));
        addEntry(to, "p2pTransfer", obj("createdAt", now, "amount", amount, "peerName", c.name(), "status", 1, "p2pTransferId", transferId, "paymentId", null));
        send(to.get("phoneNumber"), null, c.name() + " transferiu " + money(amount) + " para você.");
        JsonObject cashIn = obj("paymentCashInId", id, "feeAmount", fee, "status", 1, "createdAt", now,
                "payment", obj("paymentId", id, "amount", amount + fee, "paymentMode", mode, "status", 1, "createdAt", now, "paidAt", now));
        return obj("success", true, "transferId", transferId, "paymentCashIn", cashIn);
    }

    private static void addEntry(Customer c, String type, JsonObject item) {
        c.statement.add(0, obj("type", type, type, item));
    }

    // ---------------------------------------------------------------- customers and sessions

    private String sessionToken(Request request, JsonObject body) {
        String token = str(body, "sessionToken"), authorization = request.authorization;
        return token == null && authorization != null ? authorization.replaceFirst("^sessionToken ", "") : token;
    }

    private JsonObject session(Request request, JsonObject body) {
        String token = sessionToken(request, body);
        JsonObject session = token == null ? null : sessions.get(token);
        if (session == null || !customers.containsKey(str(session, "customerId"))) throw new Fail(401, "4.101", "Sessão inválida ou expirada. Entre novamente.");
        return session;
    }

    private Customer me(Request request, JsonObject body) {
        return customers.get(str(session(request, body), "customerId"));
    }

    /** The customer of a session, or of a sign-up already completed (cards added right after creation). */
    private Customer owner(Request request, JsonObject body) {
        if (str(body, "sessionToken") != null || str(body, "creationToken") == null) return me(request, body);
        Customer c = customers.get(str(pending(creations, str(body, "creationToken")), "customerId"));
        if (c == null) throw fail("1.18", "Conclua o cadastro antes de adicionar um cartão.");
        return c;
    }

    private JsonObject openSession(Customer c, boolean byChallenge) {
        String token = token();
        int id = ++sequence;
        sessions.put(token, obj("customerId", c.get("customerId"), "sessionId", id, "byChallenge", byChallenge));
        return obj("sessionToken", token, "sessionId", id, "customerId", c.get("customerId"));
    }

    /** By e-mail, phone (with or without the 55 country code) or CPF. */
    private Customer findCustomer(String identifier) {
        if (identifier == null) return null;
        String number = phone(identifier);
        for (Customer c : customers.values()) {
            if (identifier.equalsIgnoreCase(c.get("emailAddress"))
                    || !number.isEmpty() && (number.equals(phone(c.get("phoneNumber"))) || number.equals(digits(c.get("cpf"))))) return c;
        }
        return null;
    }

    private void checkFree(String phone, String email, String cpf, Customer self) {
        for (Customer c : customers.values()) {
            if (c == self) continue;
            if (phone != null && !phone(phone).isEmpty() && phone(phone).equals(phone(c.get("phoneNumber")))) throw fail("1.13", "Já existe uma conta com este telefone.");
            if (email != null && email.equalsIgnoreCase(c.get("emailAddress"))) throw fail("1.14", "Já existe uma conta com este e-mail.");
            if (cpf != null && digits(cpf).equals(digits(c.get("cpf")))) throw fail("1.15", "Já existe uma conta com este CPF.");
        }
    }

    /** The pin of a sensitive change: the password or the CPF. */
    private static boolean pinOk(Customer c, String pin) {
        return pin != null && (pin.equals(c.password) || c.get("cpf") != null && digits(pin).equals(c.get("cpf")));
    }

    private void linkSocial(Customer c, JsonObject body) {
        if (str(body, "thirdPartyToken") != null) socialLinks.put(str(body, "thirdPartyType") + ":" + str(body, "thirdPartyToken"), c.get("customerId"));
    }

    private String vaultKey() {
        String key = token();
        vaultKeys.add(key);
        return key;
    }

    /** Sends a new 6-digit code by SMS (or e-mail) and keeps it in the pending login, sign-up or change. */
    private void sendCode(JsonObject pending, String phone, String email) {
        String code = String.format("%06d", random.nextInt(1000000));
        pending.addProperty("code", code);
        send(phone != null ? phone : email, code, "Seu código de verificação NordaRex é " + code);
    }

    private void send(String to, String code, String text) {
        if (to == null) throw fail("1.19", "A conta não tem telefone nem e-mail para o envio.");
        if (code != null) lastCodes.put(address(to), code);
        log((to.contains("@") ? "E-MAIL para " : "SMS para ") + to + ": " + text);
    }

    // ---------------------------------------------------------------- JSON and small helpers

    private static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) o.add((String) keysAndValues[i], el(keysAndValues[i + 1]));
        return o;
    }

    private static JsonElement el(Object value) {
        if (value == null) return JsonNull.INSTANCE;
        if (value instanceof JsonElement) return (JsonElement) value;
        if (value instanceof Number) return new JsonPrimitive((Number) value);
        if (value instanceof Boolean) return new JsonPrimitive((Boolean) value);
        return new JsonPrimitive(value.toString());
    }

    private static void put(JsonObject o, String key, String value) {
        if (value == null) o.remove(key);
        else o.addProperty(key, value);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int num(JsonObject o, String key, int otherwise) {
        String value = str(o, key);
        return value == null ? otherwise : (int) Double.parseDouble(value);
    }

    private static boolean bool(JsonObject o, String key) {
        return Boolean.parseBoolean(str(o, key));
    }

    private static String first(String a, String b) {
        return a != null ? a : b;
    }

    private static JsonArray page(List<JsonObject> list, JsonObject body) {
        JsonArray array = new JsonArray();
        int from = num(body, "itemIndex", 0), count = num(body, "itemCount", list.size());
        for (int i = from; i < list.size() && i < from + count; i++) array.add(list.get(i));
        return array;
    }

    private static JsonObject pending(Map<String, JsonObject> map, String token) {
        JsonObject pending = token == null ? null : map.get(token);
        if (pending == null) throw fail("4.48", "Esta etapa expirou. Comece de novo.");
        return pending;
    }

    private static String query(Request request, String name) {
        return request.query.get(name);
    }

    private static Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = exchange.getRequestBody().read(chunk)) > 0; ) out.write(chunk, 0, n);
        return out.toByteArray();
    }

    private static Fail fail(String code, String message) {
        return new Fail(400, code, message);
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    private static String phone(String s) {
        String d = digits(s);
        return d.length() > 11 && d.startsWith("55") ? d.substring(2) : d;
    }

    private static String address(String phoneOrEmail) {
        return phoneOrEmail.contains("@") ? phoneOrEmail.toLowerCase() : phone(phoneOrEmail);
    }

    private static String maskPhone(String phone) {
        String d = phone(phone);
        return d.length() < 4 ? "" : "(**) *****-" + d.substring(d.length() - 4);
    }

    private static String maskEmail(String email) {
        return email == null || email.indexOf('@') < 1 ? "" : email.charAt(0) + "***" + email.substring(email.indexOf('@'));
    }

    private static boolean validCpf(String cpf) {
        String d = digits(cpf);
        if (d.length() != 11 || d.chars().distinct().count() == 1) return false;
        for (int n = 9; n < 11; n++) {
            int sum = 0;
            for (int i = 0; i < n; i++) sum += (d.charAt(i) - '0') * (n + 1 - i);
            if (sum * 10 % 11 % 10 != d.charAt(n) - '0') return false;
        }
        return true;
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        return sum % 10 == 0;
    }

    /** The brand ids the library knows (1 Visa ... 9 Hipercard), by card number prefix. */
    private static int brandOf(String n) {
        String[][] prefixes = {{"9", "384100|384140|384160|606282"}, {"4", "636368|636369|438935|504175|451416|636297|5067|4576|4011|506699"},
                {"8", "3528|3529|353|354|355|356|357|358"}, {"6", "6011|644|645|646|647|648|649|65"}, {"3", "300|301|302|303|304|305|3095|36|38|39"},
                {"5", "34|37"}, {"7", "50"}, {"1", "4"}, {"2", "5"}};
        for (String[] p : prefixes) if (n.matches("(" + p[1] + ")[0-9]+")) return Integer.parseInt(p[0]);
        return 0;
    }

    private String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private String base32Key() {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 32; i++) key.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".charAt(random.nextInt(32)));
        return key.toString();
    }

    private static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static String money(int cents) {
        return String.format("R$ %d,%02d", cents / 100, Math.abs(cents % 100));
    }

    private static void log(String line) {
        System.out.println("[servidor NordaRex] " + line);
    }
}
