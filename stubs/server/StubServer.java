/*
 * Stand-in for the servers the customer app talks to, none of which can be reached from here:
 *  - the tracking server's PHP pages (POST form fields) under /track/pages/ (sign-in, registration
 *    and OTP, bookings, shifts and schedules, employee data, corporates/departments/managers);
 *  - the optional booking service: GET /MAPP/Default.aspx?... and GET /Cancel.aspx?...;
 *  - Amazon SQS's query API (Action=CreateQueue, SendMessage), SDK-signed requests
 *    accepted without checking the signature;
 *  - a web geocoder, answering from places.txt:
 *      GET /geocode?address=<place>   (also GET /maps/api/geocode/json?address=<place>)
 *      reply, in the shape of Google's geocoding JSON:
 *      {"status":"OK","results":[{"formatted_address":"...","geometry":{"location":{"lat":12.9,"lng":77.6}}}]}
 *      or {"status":"ZERO_RESULTS","results":[]}; a place matches when its name or address contains
 *      the query, or the query contains its name (case-insensitive);
 *  - Rollbar's item endpoint: any POST under /rollbar/ (e.g. /rollbar/api/1/item/);
 *  - GET /terms.html, the settings' default terms-and-conditions page.
 * Data lives in memory, seeded from the '|'-separated files beside this one (employees.txt,
 * passengers.txt, corporates.txt, shifts.txt, places.txt), read from the folder named by the
 * system property stub.data, else stubs/server/ under the working directory (else the working
 * directory itself). Every reply is worked out from that data and the request.
 * Run: java stubs/server/StubServer.java [port]   (default 8090). One console line per request.
 * From tests: StubServer s = StubServer.start(0); ... s.port() ... s.stop();
 * Tests import it as stubs.server.StubServer (build-helper adds stubs/server as a test source root).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Runs one in-process HTTP server that imitates several remote services from in-memory tables.
 * serve gunzips the body when asked and merges the query and any form-encoded body into one field
 * map, with body fields overwriting query fields of the same name. route then dispatches on the
 * lower-cased path, and a request that no path matches but that carries an Action field goes to
 * the SQS handler. Routing and logging run inside synchronized(this), and so do the test
 * accessors, which hand back copies, so the shared tables change one request at a time. SQL
 * carried in SQS messages updates the schedules and employee rows that the tracking pages later
 * answer from.
 */
public class StubServer {
    static final String SQS_NS = "http://queue.amazonaws.com/doc/2012-11-05/";
    static final String ACCOUNT = "123456789012";

    private final HttpServer http;
    private final ExecutorService pool;
    private final Random random = new Random();
    final File dataDir;

    // Seeded tables: one map per row, keyed by the lower-cased field names of the file's header.
    private final List<Map<String, String>> employees, passengers, corporates, shifts, places;
    private final List<Map<String, String>> bookings = new ArrayList<>();        // trk_send_app_request
    private final List<Map<String, String>> serviceBookings = new ArrayList<>(); // MAPP/Default.aspx
    private final Map<String, String> schedules = new LinkedHashMap<>();        // EMPID|yyyy-MM-dd -> in~out
    private final Map<String, String> pendingOtp = new LinkedHashMap<>();       // phone digits -> otp
    private final Map<String, String> lastOtp = new LinkedHashMap<>();
    private final Map<String, List<String>> queues = new LinkedHashMap<>();     // SQS name -> bodies
    private final List<String> rollbarItems = new ArrayList<>();
    private final List<String> requestLog = new ArrayList<>();
    private int nextServiceNo = 5000;

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("StubServer on " + s.url() + " with data from " + s.dataDir.getPath());
    }

    /** Starts a server on the port (0 picks a free one). */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    private StubServer(int port) throws IOException {
        String prop = System.getProperty("stub.data");
        File dir = prop != null ? new File(prop) : new File("stubs/server");
        if (prop == null && !new File(dir, "employees.txt").exists()) dir = new File(".");
        dataDir = dir;
        employees = load("employees.txt");
        passengers = load("passengers.txt");
        corporates = load("corporates.txt");
        shifts = load("shifts.txt");
        places = load("places.txt");
        for (Map<String, String> p : passengers) p.put("verified", "yes");
        http = HttpServer.create(new InetSocketAddress(port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }
    public String url() { return "http://localhost:" + port() + "/"; }
    public void stop() { http.stop(0); pool.shutdownNow(); }

    // ---- accessors for tests (copies) ----
    public synchronized Set<String> sqsQueues() { return new LinkedHashSet<>(queues.keySet()); }
    public synchronized List<String> sqsMessages(String queueName) {
        List<String> l = queues.get(queueName);
        return l == null ? new ArrayList<>() : new ArrayList<>(l);
    }
    public synchronized List<String> rollbarItems() { return new ArrayList<>(rollbarItems); }
    /** The last OTP issued for a phone (matched on its digits, country code optional), or null. */
    public synchronized String lastOtp(String phone) {
        for (Map.Entry<String, String> e : lastOtp.entrySet()) if (samePhone(e.getKey(), phone)) return e.getValue();
        return null;
    }
    /** Bookings received by trk_send_app_request: the form fields plus "cancelled" (yes/no). */
    public synchronized List<Map<String, String>> bookings() { return copy(bookings); }
    /** Bookings made through MAPP/Default.aspx: the query fields plus "bookno" and "cancelled". */
    public synchronized List<Map<String, String>> serviceBookings() { return copy(serviceBookings); }
    /** Passengers (seeded and registered): name, mobileno, emailid, password, customer, classallowed, verified, ... */
    public synchronized List<Map<String, String>> passengers() { return copy(passengers); }
    /** The stored schedule of an employee for a date (yyyy-MM-dd) as "login~logout", or null. */
    public synchronized String schedule(String empid, String date) { return schedules.get(empid.toUpperCase() + "|" + isoDate(date)); }
    /** The console lines printed so far. */
    public synchronized List<String> requestLog() { return new ArrayList<>(requestLog); }

    // ---- plumbing ----
    static final class Reply {
        int status = 200; String type = "text/html; charset=UTF-8"; String body; String note = "";
        Reply(String body) { this.body = body; }
        Reply as(String type) { this.type = type; return this; }
        Reply code(int status) { this.status = status; return this; }
        Reply note(String note) { this.note = note; return this; }
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            InputStream in = ex.getRequestBody();
            if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> f = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), f);
            String ctype = ex.getRequestHeaders().getFirst("Content-Type");
            if (!path.startsWith("/rollbar/") && (ctype == null ? !body.trim().startsWith("{") : ctype.contains("urlencoded")))
                parseForm(body, f);
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null) host = "localhost:" + port();
            Reply r;
            synchronized (this) {
                r = route(method, path, f, body, host);
                String line = method + " " + path + (r.note.isEmpty() ? "" : " " + r.note) + " -> " + r.status + " " + brief(r.body);
                requestLog.add(line);
                System.out.println(line);
            }
            byte[] out = r.body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", r.type);
            ex.sendResponseHeaders(r.status, out.length == 0 ? -1 : out.length);
            if (out.length > 0) ex.getResponseBody().write(out);
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private Reply route(String method, String path, Map<String, String> f, String body, String host) {
        String p = path.toLowerCase();
        if (p.startsWith("/track/pages/")) return tracking(p.substring("/track/pages/".length()), f);
        if (p.endsWith("/mapp/default.aspx")) return bookService(f);
        if (p.endsWith("/cancel.aspx")) return cancelService(f);
        // No API key is read, and each result carries only formatted_address and
        // geometry.location, unlike Google's geocoder, which requires a key and returns further
        // fields such as address_components and place_id.
        if (p.equals("/geocode") || p.startsWith("/maps/api/geocode")) return geocode(f.get("address"));
        if (p.startsWith("/rollbar/")) {
            if (!method.equals("POST")) return new Reply("{\"err\":1,\"message\":\"POST an item\"}").code(405).as("application/json");
            // Any POST body is stored and acknowledged with no access token or payload check,
            // whereas Rollbar rejects items that lack a valid access token.
            rollbarItems.add(body);
            return new Reply("{\"err\":0,\"result\":{\"uuid\":\"" + UUID.randomUUID() + "\"}}").as("application/json")
                    .note("item " + rollbarItems.size() + " (" + body.length() + " chars)");
        }
        if (f.containsKey("Action")) return sqs(path, f, host);
        if (p.equals("/terms.html")) // the settings' default terms-and-conditions address
            return new Reply("<html><body><h1>Terms and conditions</h1><p>Stand-in terms page of the stub server.</p></body></html>");
        return new Reply("Not found").code(404).as("text/plain");
    }

    // ---- tracking server ----
    private Reply tracking(String page, Map<String, String> f) {
        switch (page) {
            case "trk_check_passenger_details.php": return passengerPage(f, false);
            case "trk_check_emp_details.php": return passengerPage(f, true);
            case "trk_send_app_request.php": {
                Reply r = new Reply("").note(keys(f, "jobid", "Name", "Phone", "Date_Time", "Taxi_Type"));
                if (blank(f.get("jobid")) || blank(f.get("Name"))) { r.body = "failed: jobid and Name are required"; return r; }
                Map<String, String> b = new LinkedHashMap<>(f);
                b.put("cancelled", "no");
                bookings.removeIf(o -> bookingKey(o.get("jobid")).equals(bookingKey(f.get("jobid"))));
                bookings.add(b);
                r.body = "Booking " + f.get("jobid") + " received";
                return r;
            }
            case "trk_cancelbooking.php": {
                Reply r = new Reply("failed: no booking " + f.get("bookingid")).note(keys(f, "bookingid"));
                for (Map<String, String> b : bookings)
                    if (bookingKey(b.get("jobid")).equals(bookingKey(f.get("bookingid")))) { b.put("cancelled", "yes"); r.body = "success"; }
                return r;
            }
            case "trk_get_shifts.php": {
                StringBuilder sb = new StringBuilder("Success");
                for (Map<String, String> s : shifts)
                    if (s.get("campus").equalsIgnoreCase(trim(f.get("campusname"))))
                        sb.append("~<ShiftTime>1900-01-01 ").append(fullTime(s.get("time"))).append("</ShiftTime>;<ShiftType>")
                          .append(s.get("type").toUpperCase()).append("</ShiftType>");
                String body = sb.length() > 7 ? sb.toString() : "Error: no shifts for campus " + f.get("campusname");
                return new Reply(body).note(keys(f, "campusname"));
            }
            case "trk_get_schedule.php": {
                Reply r = new Reply("").note(keys(f, "empid", "daterange"));
                Matcher m = Pattern.compile("\\d{4}-\\d{2}-\\d{2}|\\d{2}-\\d{2}-\\d{4}").matcher(trim(f.get("daterange")));
                StringBuilder sb = new StringBuilder();
                while (m.find()) {
                    String s = schedules.get(trim(f.get("empid")).toUpperCase() + "|" + isoDate(m.group()));
                    sb.append(s == null ? "OFF~OFF" : s).append(';');
                }
                r.body = sb.length() > 0 ? sb.toString() : "Error: no dates in daterange";
                return r;
            }
            case "trk_get_empdata.php": {
                Reply r = new Reply("Error: no employee with that id and mobile").note(keys(f, "empid", "mobile", "campusname"));
                for (Map<String, String> e : employees)
                    if (e.get("empid").equalsIgnoreCase(trim(f.get("empid"))) && samePhone(e.get("mobile"), f.get("mobile")))
                        r.body = "<Employee><EmployeeID>" + e.get("empid") + "</EmployeeID><EmployeeName>" + e.get("name")
                            + "</EmployeeName><MobileNo>" + e.get("mobile") + "</MobileNo><Email>" + e.get("email")
                            + "</Email><Address>" + e.get("address") + "</Address><Gender>" + e.get("gender")
                            + "</Gender><CampusName>" + e.get("campus") + "</CampusName><TransportDesk>" + e.get("transportdesk")
                            + "</TransportDesk><Customer>" + e.get("customer") + "</Customer></Employee>";
                return r;
            }
            case "trk_get_corporates_data.php": {
                Set<String> l = new LinkedHashSet<>();
                for (Map<String, String> c : corporates)
                    if (c.get("customer").equals("*") || c.get("customer").equalsIgnoreCase(trim(f.get("customer")))) l.add(c.get("corporate"));
                return choices("Corporate", l, "customer " + f.get("customer")).note(keys(f, "customer"));
            }
            case "trk_get_departments_data.php": {
                Set<String> l = new LinkedHashSet<>();
                for (Map<String, String> c : corporates)
                    if (c.get("corporate").equalsIgnoreCase(trim(f.get("corporate")))) l.add(c.get("department"));
                return choices("Department", l, "corporate " + f.get("corporate")).note(keys(f, "corporate"));
            }
            case "trk_get_managers_data.php": {
                Set<String> l = new LinkedHashSet<>();
                for (Map<String, String> c : corporates)
                    if (c.get("corporate").equalsIgnoreCase(trim(f.get("corporate")))
                            && c.get("department").equalsIgnoreCase(trim(f.get("department")))) l.add(c.get("manager"));
                return choices("Manager", l, "department " + f.get("department") + " of " + f.get("corporate")).note(keys(f, "corporate", "department"));
            }
            default: return new Reply("Not found").code(404).as("text/plain");
        }
    }

    /** "Choose X~a~b~..." or, with nothing to choose, a message holding "error" (which the app checks). */
    private static Reply choices(String what, Set<String> items, String of) {
        if (items.isEmpty()) return new Reply("error: no " + what.toLowerCase() + "s for " + of);
        return new Reply("Choose " + what + "~" + String.join("~", items));
    }

    /** LOGIN, FORGOT, INSERT, UPDATE and the OTP check; the employee page also needs an employee record. */
    private Reply passengerPage(Map<String, String> f, boolean employeePage) {
        String type = trim(f.get("type")).toUpperCase();
        String email = trim(f.get("emailid")), mobile = trim(f.get("mobileno"));
        Reply r = new Reply("").note(keys(f, "type", "emailid", "mobileno", "otp"));
        if (f.containsKey("otp")) {
            String otp = pendingOtp.get(digits(mobile));
            Map<String, String> p = findPassenger(mobile, null);
            if (otp != null && otp.equals(trim(f.get("otp"))) && p != null) {
                pendingOtp.remove(digits(mobile));
                p.put("verified", "yes");
                r.body = "Success~" + p.get("classallowed") + "~";
            } else r.body = "Error: the OTP does not match";
            return r;
        }
        if (type.equals("LOGIN") || type.equals("FORGOT")) {
            Map<String, String> match = null;
            for (Map<String, String> p : passengers) {
                if (!p.get("emailid").equalsIgnoreCase(email)) continue;
                boolean ok = type.equals("LOGIN") ? p.get("password").equals(f.get("password"))
                        : digits(mobile).length() > 0 && digits(p.get("mobileno")).endsWith(digits(mobile));
                if (ok && (!employeePage || findEmployee(p) != null)) { match = p; break; }
            }
            r.body = match == null ? "No " + (employeePage ? "employee" : "passenger") + " matches these details"
                    : match.get("name") + "~" + match.get("mobileno") + "~" + match.get("emailid") + "~" + match.get("password");
            return r;
        }
        if (type.equals("INSERT")) {
            if (email.isEmpty() || mobile.isEmpty()) { r.body = "Error: mobileno and emailid are required"; return r; }
            Map<String, String> p = findPassenger(mobile, email);
            // "Send OTP again" repeats the INSERT: a passenger not yet verified, same mobile and email, gets a new OTP
            boolean resend = p != null && "no".equals(p.get("verified"))
                    && samePhone(p.get("mobileno"), mobile) && p.get("emailid").equalsIgnoreCase(email);
            if (p != null && !resend) { r.body = "User Already Exists"; return r; }
            if (p == null) {
                p = new LinkedHashMap<>();
                p.put("classallowed", "ALL");
                p.put("verified", "no");
                passengers.add(p);
            }
            updatePassenger(p, f);
            r.body = "Success";
            r.note += " OTP " + issueOtp(mobile) + " (sent by SMS)";
            return r;
        }
        if (type.equals("UPDATE")) {
            Map<String, String> p = findPassenger(mobile, null);
            if (p == null) p = findPassenger(null, email);
            if (p == null) { r.body = "Error: no passenger with that mobile or email"; return r; }
            updatePassenger(p, f);
            r.body = "Success";
            r.note += " OTP " + issueOtp(mobile) + " (sent by SMS)";
            return r;
        }
        r.body = "Error: unknown type " + type;
        return r;
    }

    private void updatePassenger(Map<String, String> p, Map<String, String> f) {
        for (String k : new String[] {"name", "mobileno", "emailid", "password", "customer", "msgid", "notifylist", "notifydist"})
            if (f.containsKey(k)) p.put(k, trim(f.get(k)));
    }

    private String issueOtp(String mobile) {
        String otp = String.valueOf(1000 + random.nextInt(9000));
        pendingOtp.put(digits(mobile), otp);
        lastOtp.put(digits(mobile), otp);
        return otp;
    }

    private Map<String, String> findPassenger(String mobile, String email) {
        for (Map<String, String> p : passengers)
            if ((mobile != null && samePhone(p.get("mobileno"), mobile)) || (email != null && p.get("emailid").equalsIgnoreCase(email))) return p;
        return null;
    }

    private Map<String, String> findEmployee(Map<String, String> passenger) {
        for (Map<String, String> e : employees)
            if (samePhone(e.get("mobile"), passenger.get("mobileno")) || e.get("email").equalsIgnoreCase(passenger.get("emailid"))) return e;
        return null;
    }

    // ---- booking service ----
    private Reply bookService(Map<String, String> f) {
        Reply r = new Reply("101").note(keys(f, "Name", "MobileNo", "PickupDatetime", "Vehicle"));
        if (blank(f.get("Name")) || blank(f.get("MobileNo")) || blank(f.get("PickupDatetime"))) return r;
        do nextServiceNo++; while (String.valueOf(nextServiceNo).contains("101")); // 101 means failure to the app
        Map<String, String> b = new LinkedHashMap<>(f);
        b.put("bookno", String.valueOf(nextServiceNo));
        b.put("cancelled", "no");
        serviceBookings.add(b);
        r.body = nextServiceNo + "<html><body>Booking " + nextServiceNo + " confirmed</body></html>";
        return r;
    }

    private Reply cancelService(Map<String, String> f) {
        Reply r = new Reply("Object reference not set to an instance of an object.").note(keys(f, "bookno", "Creason"));
        String no = trim(f.get("bookno"));
        for (Map<String, String> b : serviceBookings)
            if (b.get("bookno").equals(no)) { b.put("cancelled", "yes"); b.put("creason", trim(f.get("Creason"))); r.body = "success"; }
        return r;
    }

    // ---- geocoder ----
    private Reply geocode(String address) {
        String q = trim(address).toLowerCase();
        List<String> hits = new ArrayList<>();
        for (Map<String, String> p : places) {
            String name = p.get("name").toLowerCase();
            if (!q.isEmpty() && (name.contains(q) || p.get("address").toLowerCase().contains(q) || q.contains(name)))
                hits.add("{\"formatted_address\":\"" + json(p.get("address")) + "\",\"geometry\":{\"location\":{\"lat\":"
                        + Double.parseDouble(p.get("lat")) + ",\"lng\":" + Double.parseDouble(p.get("lng")) + "}}}");
        }
        String status = q.isEmpty() ? "INVALID_REQUEST" : hits.isEmpty() ? "ZERO_RESULTS" : "OK";
        return new Reply("{\"status\":\"" + status + "\",\"results\":[" + String.join(",", hits) + "]}")
                .as("application/json; charset=UTF-8").note("address=" + address + " (" + hits.size() + " found)");
    }

    // ---- SQS ----
    private Reply sqs(String path, Map<String, String> f, String host) {
        String action = f.get("Action");
        String rid = UUID.randomUUID().toString();
        if (action.equals("CreateQueue")) {
            String name = trim(f.get("QueueName"));
            if (name.isEmpty()) return sqsError("MissingParameter", "QueueName is required", rid).note("Action=" + action);
            queues.computeIfAbsent(name, k -> new ArrayList<>());
            // The queue URL is built from the Host header the client sent and the fixed ACCOUNT,
            // so it points back at this server, whereas SQS answers with a URL on its own
            // endpoint.
            String url = "http://" + host + "/" + ACCOUNT + "/" + name;
            return sqsReply(action, "<QueueUrl>" + xml(url) + "</QueueUrl>", rid).note("Action=" + action + " QueueName=" + name);
        }
        if (action.equals("SendMessage")) {
            String qpath = f.containsKey("QueueUrl") ? f.get("QueueUrl").replaceFirst("^\\w+://[^/]*", "") : path;
            String name = qpath.replaceAll("/+$", "");
            name = name.substring(name.lastIndexOf('/') + 1);
            String msg = f.get("MessageBody");
            if (name.isEmpty() || msg == null) return sqsError("MissingParameter", "QueueUrl and MessageBody are required", rid).note("Action=SendMessage");
            queues.computeIfAbsent(name, k -> new ArrayList<>()).add(msg);
            // Unlike SQS, which only stores the body, this also reads it as SQL, so schedule and
            // pickup changes show up in later tracking replies.
            applySql(msg);
            String md5 = md5(msg);
            return sqsReply(action, "<MD5OfMessageBody>" + md5 + "</MD5OfMessageBody><MessageId>" + UUID.randomUUID() + "</MessageId>", rid)
                    .note("Action=SendMessage queue=" + name + " md5=" + md5 + " body=" + brief(msg));
        }
        // Only CreateQueue and SendMessage are served here; any other action, such as
        // ReceiveMessage or DeleteMessage, gets an InvalidAction error, although SQS supports
        // them.
        return sqsError("InvalidAction", "The action " + action + " is not valid for this endpoint.", rid).note("Action=" + action);
    }

    private static Reply sqsReply(String action, String result, String rid) {
        return new Reply("<?xml version=\"1.0\"?><" + action + "Response xmlns=\"" + SQS_NS + "\"><" + action + "Result>" + result
                + "</" + action + "Result><ResponseMetadata><RequestId>" + rid + "</RequestId></ResponseMetadata></" + action + "Response>")
                .as("text/xml");
    }

    private static Reply sqsError(String code, String message, String rid) {
        return new Reply("<?xml version=\"1.0\"?><ErrorResponse xmlns=\"" + SQS_NS + "\"><Error><Type>Sender</Type><Code>" + code
                + "</Code><Message>" + xml(message) + "</Message><Detail/></Error><RequestId>" + rid + "</RequestId></ErrorResponse>")
                .code(400).as("text/xml");
    }

    /** The trip-data queue carries SQL for the tracking database; keep the parts the stub answers from. */
    private void applySql(String sql) {
        Map<String, String> row = new LinkedHashMap<>();
        String table;
        Matcher ins = Pattern.compile("(?is)^\\s*insert\\s+into\\s+(\\w+)\\s*\\(([^)]*)\\)\\s*values\\s*\\((.*)\\)\\s*;?\\s*$").matcher(sql);
        Matcher upd = Pattern.compile("(?is)^\\s*update\\s+(\\w+)\\s+set\\s+(.*?)\\s+where\\s+(.*?);?\\s*$").matcher(sql);
        if (ins.matches()) {
            table = ins.group(1).toLowerCase();
            String[] cols = ins.group(2).split(",");
            List<String> vals = sqlValues(ins.group(3));
            for (int i = 0; i < cols.length && i < vals.size(); i++) row.put(cols[i].trim().toLowerCase(), vals.get(i));
        } else if (upd.matches()) {
            table = upd.group(1).toLowerCase();
            Matcher m = Pattern.compile("(\\w+)\\s*=\\s*('(?:[^']|'')*'|[^\\s,]+)").matcher(upd.group(2) + " , " + upd.group(3));
            while (m.find()) row.put(m.group(1).toLowerCase(), sqlValues(m.group(2)).get(0));
        } else return;
        if (table.equals("trk_emp_schedule") && row.containsKey("empid") && row.containsKey("schdate"))
            schedules.put(row.get("empid").toUpperCase() + "|" + isoDate(row.get("schdate")),
                    trim(row.get("schlogin")) + "~" + trim(row.get("schlogout")));
        if (table.equals("trk_emp_details"))
            for (Map<String, String> e : employees)
                if (e.get("empid").equalsIgnoreCase(trim(row.get("empid"))) && samePhone(e.get("mobile"), row.get("mobileno"))) {
                    if (row.containsKey("pickuplat1")) e.put("pickuplat1", row.get("pickuplat1"));
                    if (row.containsKey("pickuplong1")) e.put("pickuplong1", row.get("pickuplong1"));
                }
    }

    /** Splits "'a','it''s',12.5" into its values, unquoting. */
    private static List<String> sqlValues(String s) {
        List<String> out = new ArrayList<>();
        int i = 0, n = s.length();
        while (i < n) {
            while (i < n && (s.charAt(i) == ' ' || s.charAt(i) == ',')) i++;
            if (i >= n) break;
            StringBuilder v = new StringBuilder();
            if (s.charAt(i) == '\'') {
                for (i++; i < n; i++) {
                    if (s.charAt(i) == '\'') { if (i + 1 < n && s.charAt(i + 1) == '\'') { v.append('\''); i++; } else { i++; break; } }
                    else v.append(s.charAt(i));
                }
            } else while (i < n && s.charAt(i) != ',') v.append(s.charAt(i++));
            out.add(v.toString().trim());
        }
        if (out.isEmpty()) out.add("");
        return out;
    }

    // ---- helpers ----
    private List<Map<String, String>> load(String name) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        File file = new File(dataDir, name);
        if (!file.exists()) { System.out.println("StubServer: no " + file.getPath() + ", starting with none"); return rows; }
        String[] header = null;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
            String[] cells = line.split("\\|", -1);
            if (header == null) { header = cells; continue; }
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < header.length; i++) row.put(header[i].trim().toLowerCase(), i < cells.length ? cells[i].trim() : "");
            rows.add(row);
        }
        return rows;
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) { // a stray '%' in an unencoded value: keep it raw
                into.put(k, v);
            }
        }
    }

    private static List<Map<String, String>> copy(List<Map<String, String>> l) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> m : l) out.add(new LinkedHashMap<>(m));
        return Collections.unmodifiableList(out);
    }

    static String trim(String s) { return s == null ? "" : s.trim(); }
    static boolean blank(String s) { return trim(s).isEmpty(); }
    static String digits(String s) { return trim(s).replaceAll("\\D", ""); }
    static String bookingKey(String id) { return trim(id).replace(" ", ""); }

    /** Same number, with or without country code: one's digits end with the other's (7 or more). */
    static boolean samePhone(String a, String b) {
        String x = digits(a), y = digits(b);
        if (x.isEmpty() || y.isEmpty()) return false;
        if (x.length() < 7 || y.length() < 7) return x.equals(y);
        return x.endsWith(y) || y.endsWith(x);
    }

    /** yyyy-MM-dd from yyyy-MM-dd or dd-MM-yyyy (ScheduledTrips sends both). */
    static String isoDate(String d) {
        Matcher m = Pattern.compile("(\\d{2})-(\\d{2})-(\\d{4})").matcher(trim(d));
        return m.matches() ? m.group(3) + "-" + m.group(2) + "-" + m.group(1) : trim(d);
    }

    static String fullTime(String t) { return t.length() == 5 ? t + ":00" : t; }

    private String keys(Map<String, String> f, String... names) {
        StringBuilder sb = new StringBuilder();
        for (String n : names) if (f.containsKey(n)) sb.append(sb.length() > 0 ? " " : "").append(n).append('=').append(f.get(n));
        return sb.toString();
    }

    static String brief(String s) {
        s = s.replaceAll("\\s+", " ");
        return s.length() > 90 ? s.substring(0, 87) + "..." : s;
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String xml(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
    static String json(String s) { return s.replace("\\", "\\\\").replace("\"", "\\\""); }
}
