/*
 * Answers JSON operations over HTTP on loopback, using a cached thread pool. handle reads the body
 * and answer checks app_key and secret_key before anything else, then dispatches on the path after
 * /sts/. Every reply goes out with HTTP status 200. A malformed body, bad Base64 or key, or a
 * missing field becomes code 10400 rather than an exception. All operations except apply, use_data
 * and query_use_data need a known unique_id. Those past the first switch also need the user's
 * status to be active, and any other name then gets code 10404.
 */
package certservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the certificate service the certificate SDK talks to, which can't be had. It
 * listens on loopback at the port its caller chooses, accepts the app key and secret it was made
 * with, and answers POST /sts/OP (a JSON map) with {"code":…,"msg":…,"data":{…}}, code 1 for
 * success. "apply" issues a signing and an encryption certificate (a JSON body signed by the
 * service's own EC key) for the public keys it is sent; later calls name the user by unique_id.
 * It keeps submitted info, stored data, status changes, key backups and caches, and verifies each
 * signature it is sent against the user's signing key.
 */
public class CertService {
    public final HttpServer server;
    public final String base;
    public final String appKey;
    public final String secretKey;
    public final KeyPair authority;
    public final Map<String, User> users = new ConcurrentHashMap<>();
    public final Map<String, String> useData = new ConcurrentHashMap<>();
    public final List<JSONObject> operations = new CopyOnWriteArrayList<>();

    public static class User {
        public final JSONObject info = new JSONObject();
        public PublicKey signKey;
        public PublicKey encKey;
        public String signCert;
        public String status = "active";
        public final JSONObject keyBackup = new JSONObject();
    }

    public CertService(int port, String appKey, String secretKey) throws IOException, GeneralSecurityException {
        this.appKey = appKey;
        this.secretKey = secretKey;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        authority = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/sts/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String op = exchange.getRequestURI().getPath().substring("/sts/".length());
        String answer;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer = answer(op, request).toString();
        } catch (JSONException | GeneralSecurityException | IllegalArgumentException e) {
            answer = "{\"code\":10400,\"msg\":" + JSONObject.quote("请求无效: " + e.getMessage()) + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public JSONObject answer(String op, JSONObject request) throws JSONException, GeneralSecurityException {
        if (!appKey.equals(request.optString("app_key")) || !secretKey.equals(request.optString("secret_key"))) {
            return result(10401, "应用认证失败");
        }
        if (op.equals("apply")) {
            return apply(request);
        }
        if (op.equals("use_data")) {
            useData.put(request.getString("type") + "/" + request.getString("data_id"), request.getString("data_base64"));
            return result(1, "保存成功");
        }
        if (op.equals("query_use_data")) {
            String data = useData.get(request.getString("type") + "/" + request.getString("data_id"));
            return data == null ? result(10530, "数据不存在") : result(1, "查询成功", data);
        }
        User user = users.get(request.optString("unique_id"));
        if (user == null) {
            return result(10502, "证书不存在");
        }
        switch (op) {
            case "submit_info":
                for (String key : new String[] {"user_name", "phone_num", "user_city", "user_email"}) {
                    if (request.has(key)) {
                        user.info.put(key, request.getString(key));
                    }
                }
                return result(1, "提交成功");
            case "update_status":
                String type = request.getString("update_type");
                user.status = type.equals("freeze") ? "frozen" : type.equals("unfreeze") ? "active" : "revoked";
                return result(1, "状态已更新: " + user.status);
            case "sync_keys":
                user.keyBackup.put("sign_private_key", request.getString("sign_private_key"));
                user.keyBackup.put("enc_private_key", request.getString("enc_private_key"));
                return result(1, "密钥已同步");
            default:
                break;
        }
        if (!user.status.equals("active")) {
            return result(10510, "证书不可用: " + user.status);
        }
        switch (op) {
            case "encrypt":
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, user.encKey);
                byte[] cipherText = cipher.doFinal(bytes(request.getString("data"), request.getString("data_format")));
                return result(1, "加密成功", Base64.getEncoder().encodeToString(cipherText));
            case "verify_sign":
                return verified(user, bytes(request.getString("data"), request.getString("data_format")),
                        request.getString("sign_data")) ? result(1, "验签成功") : result(10520, "验签失败");
            case "pk_cache":
                operations.add(request.put("op", op));
                return result(1, "私钥缓存成功", UUID.randomUUID().toString());
            case "login":
            case "sign":
            case "seal":
            case "scan":
                byte[] signed = op.equals("login") || op.equals("sign")
                        ? bytes(request.getString("data"), request.getString("data_format"))
                        : request.getString("pn").getBytes(StandardCharsets.UTF_8);
                if (!user.signCert.equals(request.optString("sign_cert")) || !verified(user, signed, request.getString("sign_data"))) {
                    return result(10520, "验签失败");
                }
                operations.add(request.put("op", op));
                return result(1, "操作成功");
            default:
                return result(10404, "未知操作: " + op);
        }
    }

    /** Issues the certificate pair for the public keys of the request and keeps the applicant. */
    public JSONObject apply(JSONObject request) throws JSONException, GeneralSecurityException {
        User user = new User();
        user.signKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(decode(request.getString("sign_public_key"))));
        user.encKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decode(request.getString("enc_public_key"))));
        String subject = request.optString("user_name", request.optString("company_name", request.optString("qcid", request.optString("phone_num"))));
        String type = request.getString("type");
        for (Iterator<String> keys = request.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.endsWith("_key")) {
                user.info.put(key, request.getString(key));
            }
        }
        String serial = UUID.randomUUID().toString();
        user.signCert = certificate(serial, subject, type, "sign", request.getString("sign_public_key"));
        String encCert = certificate(serial, subject, type, "enc", request.getString("enc_public_key"));
        String uniqueId = UUID.randomUUID().toString();
        users.put(uniqueId, user);
        JSONObject data = new JSONObject()
                .put("unique_id", uniqueId)
                .put("use_id", UUID.randomUUID().toString())
                .put("sign_cert", user.signCert)
                .put("enc_cert", encCert)
                .put("cert_info", new JSONObject().put("serial", serial).put("subject", subject).put("type", type).toString());
        return result(1, "证书申请成功").put("data", data);
    }

    public String certificate(String serial, String subject, String type, String usage, String publicKey)
            throws JSONException, GeneralSecurityException {
        byte[] body = new JSONObject().put("serial", serial).put("subject", subject).put("type", type)
                .put("usage", usage).put("public_key", publicKey).toString().getBytes(StandardCharsets.UTF_8);
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(authority.getPrivate());
        signature.update(body);
        return Base64.getEncoder().encodeToString(body) + "." + Base64.getEncoder().encodeToString(signature.sign());
    }

    public static boolean verified(User user, byte[] data, String signData) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initVerify(user.signKey);
        signature.update(data);
        try {
            return signature.verify(decode(signData));
        } catch (java.security.SignatureException e) {
            return false;
        }
    }

    public static byte[] bytes(String data, String dataFormat) {
        return dataFormat.equals("base64") ? decode(data) : data.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] decode(String base64) {
        return Base64.getDecoder().decode(base64);
    }

    public static JSONObject result(int code, String msg) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    public static JSONObject result(int code, String msg, String value) throws JSONException {
        return result(code, msg).put("data", new JSONObject().put("value", value));
    }
}
