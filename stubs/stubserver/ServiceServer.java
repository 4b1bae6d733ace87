/*
 * Stand-in for the app's SOAP web service (service.asmx), which can't be had here: a small server
 * on the JDK's HTTP server that answers from its data file (stubs/service-data.json) and from what
 * it was sent. It records payments and saved amount options in memory.
 * Run alone: mvn -q compile exec:java -Dexec.mainClass=stubserver.ServiceServer
 *     -Dexec.classpathScope=compile [-Dport=8080]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class ServiceServer {
    private final JSONObject data;
    private final HttpServer server;
    private final List<JSONObject> payments = new ArrayList<>();
    private final Map<String, JSONObject> issuedBills = new HashMap<>();
    private final Map<String, String> savedOptions = new LinkedHashMap<>();

    public ServiceServer(int port) throws IOException {
        String file = System.getProperty("stub.data", "stubs/service-data.json");
        try {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("Can't read " + file, e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/service.asmx", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ServiceServer server = new ServiceServer(Integer.getInteger("port", 8080));
        System.out.println("service.asmx stand-in at " + server.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * A service of the data file: SERNM, TYPE, PRE, REMARKS, ISVBE and FIELDS.
     */
    public JSONObject service(String sid) throws JSONException {
        return data.getJSONObject("services").optJSONObject(sid);
    }

    public synchronized List<JSONObject> payments() {
        return new ArrayList<>(payments);
    }

    public synchronized Map<String, String> savedOptions() {
        return new LinkedHashMap<>(savedOptions);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String method = "";
        String reply;
        try {
            Document envelope = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Element call = firstElement(envelope.getElementsByTagNameNS("*", "Body").item(0));
            method = call.getLocalName();
            Map<String, String> request = new HashMap<>();
            for (Node n = firstElement(parse(call.getTextContent()).getDocumentElement()); n != null; n = n.getNextSibling()) {
                request.put(n.getNodeName(), n.getTextContent());
            }
            reply = new JSONObject().put("MRRESP", answer(method, request)).toString();
        } catch (Exception e) {
            status = 400;
            reply = "Bad request: " + e;
        }
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body>"
                + "<" + method + "Response xmlns=\"http://tempuri.org/\"><" + method + "Result>"
                + reply.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                + "</" + method + "Result></" + method + "Response></soap:Body></soap:Envelope>";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private synchronized JSONObject answer(String method, Map<String, String> request) throws JSONException {
        switch (method) {
            case "UB_GetFieldList":
                return fieldList(request.get("SID"));
            case "UB_GetMasterList":
                return masterList(request.get("FLDID"));
            case "UB_VerifyBill":
                return verifyBill(request.get("SID"), request.get("DATA"));
            case "UB_BillPayment":
                return billPayment(request);
            case "SaveBAOptionAmount":
                return saveOptions(request.get("REQID"), request.get("AMOUNT"));
            case "UB_RechargeStatus":
                return rechargeStatus(request.get("MOBILENO"));
            default:
                throw new IllegalArgumentException("unknown method " + method);
        }
    }

    private JSONObject fieldList(String sid) throws JSONException {
        JSONObject service = service(sid);
        if (service == null) {
            return reply("1", "Service " + sid + " is not available");
        }
        return reply("0", oneOrMany(service.getJSONArray("FIELDS"))).put("ISVBE", service.getInt("ISVBE"));
    }

    private JSONObject masterList(String fieldId) throws JSONException {
        JSONArray entries = data.getJSONObject("masters").optJSONArray(fieldId);
        if (entries == null) {
            return reply("1", "No list for field " + fieldId);
        }
        return reply("0", oneOrMany(entries));
    }

    private JSONObject verifyBill(String sid, String fieldData) throws JSONException {
        JSONObject service = service(sid);
        if (service == null) {
            return reply("1", "Service " + sid + " is not available");
        }
        String account = "";
        for (String item : fieldData.split("\\$")) {
            String[] parts = item.split("\\|", -1);
            JSONObject field = field(service, parts[0]);
            if (field != null && field.getInt("ISPF") == 1) {
                account = parts[1];
                break;
            }
        }
        JSONObject bill = data.getJSONObject("bills").optJSONObject(sid + "|" + account);
        if (bill == null) {
            return reply("1", "No bill found for account " + account);
        }
        if (!bill.has("BILLRESP")) {
            return reply("0", bill).put("BAMT", bill.getString("Due-Amount"));
        }
        String reqId = "REQ" + (1000 + issuedBills.size() + 1);
        issuedBills.put(reqId, bill);
        JSONObject message = new JSONObject().put("BILLRESP", bill.getJSONObject("BILLRESP")).put("REQID", reqId);
        if (bill.has("AMTOPT")) {
            message.put("AMTOPT", bill.getJSONArray("AMTOPT"));
        }
        return reply("0", message);
    }

    private JSONObject saveOptions(String reqId, String amounts) throws JSONException {
        JSONObject bill = issuedBills.get(reqId);
        if (bill == null) {
            return reply("1", "Unknown request id " + reqId);
        }
        JSONArray options = bill.optJSONArray("AMTOPT");
        for (String amount : amounts.split(",")) {
            boolean offered = false;
            for (int i = 0; options != null && i < options.length(); i++) {
                offered |= options.getJSONObject(i).getString("AMTVAL").equals(amount);
            }
            if (!offered) {
                return reply("1", "Amount " + amount + " is not an option of this bill");
            }
        }
        savedOptions.put(reqId, amounts);
        return reply("0", "Options saved");
    }

    private JSONObject billPayment(Map<String, String> request) throws JSONException {
        String sid = request.get("SID");
        JSONObject service = service(sid);
        if (service == null) {
            return reply("1", "Service " + sid + " is not available");
        }
        JSONObject values = new JSONObject();
        for (String item : request.get("DATA").split("\\$")) {
            String[] parts = item.split("\\|", -1);
            if (parts.length > 1) {
                values.put(parts[0], parts[1]);
            }
        }
        String amount = "";
        JSONArray fields = service.getJSONArray("FIELDS");
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(i);
            String value = values.optString(field.getString("FLDID"));
            if (field.getInt("ISMND") == 1 && value.isEmpty()) {
                return reply("1", field.getString("FLDNAME") + " is required");
            }
            if (field.getInt("ISAF") == 1) {
                if (!value.matches("[0-9]+(\\.[0-9]{1,2})?") || Double.parseDouble(value) == 0) {
                    return reply("1", "Amount must be a positive number");
                }
                amount = value;
            }
        }
        String txnId = "TXN" + (5000 + payments.size() + 1);
        payments.add(new JSONObject().put("TXNID", txnId).put("MOBILENO", request.get("MOBILENO"))
                .put("SID", sid).put("SERNM", service.getString("SERNM")).put("DATA", values).put("AMOUNT", amount));
        return reply("0", "Payment of Rs " + amount + " for " + service.getString("SERNM")
                + " accepted. Transaction ID " + txnId);
    }

    private JSONObject rechargeStatus(String mobileNo) throws JSONException {
        for (int i = payments.size() - 1; i >= 0; i--) {
            JSONObject payment = payments.get(i);
            if (payment.getString("MOBILENO").equals(mobileNo)) {
                return reply("0", "Latest payment " + payment.getString("TXNID") + ": Rs " + payment.getString("AMOUNT")
                        + " for " + payment.getString("SERNM") + ", successful");
            }
        }
        return reply("1", "No payments found for " + mobileNo);
    }

    private static JSONObject field(JSONObject service, String fieldId) throws JSONException {
        JSONArray fields = service.getJSONArray("FIELDS");
        for (int i = 0; i < fields.length(); i++) {
            if (fields.getJSONObject(i).getString("FLDID").equals(fieldId)) {
                return fields.getJSONObject(i);
            }
        }
        return null;
    }

    private static Object oneOrMany(JSONArray items) throws JSONException {
        return items.length() == 1 ? items.getJSONObject(0) : items;
    }

    private static JSONObject reply(String code, Object message) throws JSONException {
        return new JSONObject().put("STCODE", code).put("STMSG", message);
    }
}
