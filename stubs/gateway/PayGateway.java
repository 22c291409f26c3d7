/*
 * STAND-IN for the payment gateway, which is an outside billing service that can't be had here.
 * It speaks the protocol that sdk.pay.PayImpl uses, on this machine only, and never takes money:
 * every token stays unpaid (status 0) until a test calls setStatus.
 *
 * Run: java stubs/gateway/PayGateway.java [port]   (port 8090 by default, PayConstant's default)
 *
 * Protocol: GET /{token|payTypes|payParam|payStatus}?appId=...&data=...
 * data is the request's flat JSON, AES/CBC/PKCS5Padding-encrypted with the merchant's key and
 * vector (IV), Base64 with '+', '/', '=' swapped for '-', '_', '~', then URL-encoded. The answer
 * is JSON encrypted and encoded the same way (without the URL encoding); a request that can't be
 * served gets a 4xx status and a plain-text reason.
 *   token      {orderId, amount, subject, system, code}     -> {"tokenId"}
 *   payTypes   {tokenId}                                    -> [{"payType", "name"}, ...]
 *   payParam   {tokenId, payType, wxAppId, merchantAndroidSchema, client, sunPay}
 *                                                           -> {"payUrl", "openUrl", "aliUrl", "aliImgId"}
 *   payStatus  {tokenId, payType, orderId, count}          -> {"payStatus"}
 * GET /page?tokenId=...&payType=... is the pay page that a payUrl of this gateway points at.
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PayGateway {
    /** The gateway's own configuration: its merchant (appId, key, vector, system, code). */
    public static final String[] MERCHANT = {"demo", "1234567890abcdef", "abcdef1234567890", "S001", "C001"};

    /** The pay types it offers. */
    private static final String[][] PAY_TYPES = {{"3", "支付宝"}, {"4", "微信支付"}, {"11", "QQ钱包"}, {"12", "网银支付"}};

    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)");

    private final HttpServer server;
    /** tokenId -> the token's order and status */
    private final Map<String, Map<String, String>> tokens = new ConcurrentHashMap<>();

    public PayGateway(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        PayGateway gateway = new PayGateway(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        gateway.start();
        System.out.println("stand-in pay gateway on http://localhost:" + gateway.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** For tests only: what the real gateway learns from the pay channel. */
    public void setStatus(String tokenId, int status) {
        tokens.get(tokenId).put("status", String.valueOf(status));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath().substring(1);
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        try {
            if ("page".equals(path)) {
                reply(exchange, 200, "text/html; charset=utf-8", page(query));
                return;
            }
            if (!MERCHANT[0].equals(query.get("appId"))) {
                throw new IllegalStateException("403 unknown merchant");
            }
            Map<String, String> request = parseJson(crypt(Cipher.DECRYPT_MODE,
                    Base64.getDecoder().decode(String.valueOf(query.get("data"))
                            .replace('-', '+').replace('_', '/').replace('~', '='))));
            System.out.println(path + " " + request);
            String answer = answer(path, request, base);
            String encoded = Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE,
                    answer.getBytes(StandardCharsets.UTF_8))).replace('+', '-').replace('/', '_').replace('=', '~');
            reply(exchange, 200, "text/plain", encoded);
        } catch (IllegalStateException e) {
            reply(exchange, Integer.parseInt(e.getMessage().substring(0, 3)), "text/plain", e.getMessage());
        } catch (RuntimeException | java.security.GeneralSecurityException e) {
            reply(exchange, 400, "text/plain", "400 bad request: " + e);
        }
    }

    private String answer(String path, Map<String, String> request, String base) {
        if ("token".equals(path)) {
            if (!MERCHANT[3].equals(request.get("system")) || !MERCHANT[4].equals(request.get("code"))) {
                throw new IllegalStateException("403 wrong system or code");
            }
            if (new java.math.BigDecimal(request.get("amount")).signum() <= 0 || blank(request.get("orderId"))
                    || blank(request.get("subject"))) {
                throw new IllegalStateException("400 bad order");
            }
            String tokenId = UUID.randomUUID().toString().replace("-", "");
            Map<String, String> token = new ConcurrentHashMap<>(request);
            token.put("status", "0");
            tokens.put(tokenId, token);
            return "{\"tokenId\":" + quote(tokenId) + "}";
        }
        Map<String, String> token = tokens.get(String.valueOf(request.get("tokenId")));
        if (null == token) {
            throw new IllegalStateException("404 unknown token");
        }
        switch (path) {
            case "payTypes":
                StringBuilder types = new StringBuilder("[");
                for (String[] type : PAY_TYPES) {
                    types.append(types.length() > 1 ? "," : "").append("{\"payType\":").append(type[0])
                            .append(",\"name\":").append(quote(type[1])).append("}");
                }
                return types.append("]").toString();
            case "payParam":
                return payParam(token, request, base);
            case "payStatus":
                if (request.containsKey("orderId") && !request.get("orderId").equals(token.get("orderId"))) {
                    throw new IllegalStateException("400 token of another order");
                }
                return "{\"payStatus\":" + token.get("status") + "}";
            default:
                throw new IllegalStateException("404 no such request");
        }
    }

    /** Type 3: a page with the Alipay URL in an element; 4: the WeChat app; 11: the in-app page; 12: a browser. */
    private String payParam(Map<String, String> token, Map<String, String> request, String base) {
        String tokenId = request.get("tokenId");
        String payType = request.get("payType");
        token.put("payType", payType);
        token.put("merchantAndroidSchema", String.valueOf(request.get("merchantAndroidSchema")));
        String page = base + "/page?tokenId=" + tokenId + "&payType=" + payType;
        switch (payType) {
            case "3":
                return "{\"payUrl\":" + quote(page) + ",\"openUrl\":\"0\",\"aliUrl\":" + quote(page)
                        + ",\"aliImgId\":\"alipayUrl\"}";
            case "4":
                return "{\"payUrl\":" + quote("weixin://wap/pay?appid=" + encode(request.get("wxAppId"))
                        + "&prepayid=" + tokenId) + ",\"openUrl\":\"0\"}";
            case "11":
                return "{\"payUrl\":" + quote(page) + ",\"openUrl\":\"1\"}";
            case "12":
                return "{\"payUrl\":" + quote(page) + ",\"openUrl\":\"0\"}";
            default:
                throw new IllegalStateException("400 pay type not offered");
        }
    }

    private String page(Map<String, String> query) {
        Map<String, String> token = tokens.get(String.valueOf(query.get("tokenId")));
        if (null == token) {
            throw new IllegalStateException("404 unknown token");
        }
        String scheme = "alipays://platformapi/startapp?tokenId=" + query.get("tokenId")
                + "&returnScheme=" + encode(token.get("merchantAndroidSchema"));
        return "<html><body><h3>" + escapeHtml(token.get("subject")) + "</h3><p>" + escapeHtml(token.get("amount"))
                + "</p><input type=\"hidden\" id=\"alipayUrl\" value=\"" + escapeHtml(scheme) + "\"></body></html>";
    }

    private static byte[] crypt(int mode, byte[] data) throws java.security.GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(MERCHANT[1].getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(MERCHANT[2].getBytes(StandardCharsets.UTF_8)));
        return cipher.doFinal(data);
    }

    private static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> values = new HashMap<>();
        for (String pair : null == query ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    /** A flat JSON object: its string, number and boolean members. */
    private static Map<String, String> parseJson(byte[] json) {
        Map<String, String> values = new HashMap<>();
        Matcher field = FIELD.matcher(new String(json, StandardCharsets.UTF_8));
        while (field.find()) {
            values.put(field.group(1), null != field.group(3) ? unescape(field.group(3)) : field.group(2));
        }
        return values;
    }

    private static String unescape(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ('\\' != c) {
                out.append(c);
            } else if ('u' == text.charAt(++i)) {
                out.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                int at = "nrtbf".indexOf(text.charAt(i));
                out.append(at < 0 ? text.charAt(i) : "\n\r\t\b\f".charAt(at));
            }
        }
        return out.toString();
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            out.append('"' == c || '\\' == c ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return out.append('"').toString();
    }

    private static String encode(String text) {
        return URLEncoder.encode(String.valueOf(text), StandardCharsets.UTF_8);
    }

    private static String escapeHtml(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static boolean blank(String text) {
        return null == text || text.trim().isEmpty();
    }
}
