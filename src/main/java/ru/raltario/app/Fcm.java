/*
 * Registers this device's Firebase messaging token with the server and ties it to the current site
 * login. The login is identified by "who", a short hash of the rech_s cookie. sync asks Firebase
 * for the token asynchronously, posts it on a worker thread, and only on an ok reply stores token,
 * who and time in PushJob's preferences. ready reads that stored state, and off clears it before
 * sending an unbind. A volatile busy flag stops a second sync while one is in flight.
 */
package ru.raltario.app;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Регистрация FCM-токена на сервере.
 *  Опрос (PushJob) остаётся вторым каналом доставки.
 *  Токен привязан к входу (cookie rech_s) через «who»: сменился вход —
 *  перерегистрация. */
final class Fcm {
    /**
     * The same endpoint serves registration and unbinding; post tells them apart by an "off": true
     * field in the JSON body.
     */
    static final String API = "https://app.example/api/v2/push/fcm";

    private Fcm() {}

    /**
     * Set by sync before it requests the token and cleared on every exit of the callback and the
     * worker thread. It is volatile because it is written from those threads as well as the
     * caller's.
     */
    static volatile boolean busy;

    /** «who» — первые 8 байт sha256(rech_s) в hex. Нет входа — пусто. */
    static String who() {
        try {
            String c = android.webkit.CookieManager.getInstance()
                    .getCookie("https://app.example/");
            if (c == null) return "";
            // The cookie string has the header form "a=1; b=2", so it is split on ';' and each
            // part is trimmed before the prefix test.
            for (String p : c.split(";")) {
                p = p.trim();
                // A length over 7 requires a non-empty value after the 7-character "rech_s="
                // prefix, so an empty value counts as no login.
                if (p.startsWith("rech_s=") && p.length() > 7) {
                    java.security.MessageDigest md =
                            java.security.MessageDigest.getInstance("SHA-256");
                    // Only the first 8 of the 32 SHA-256 bytes are used, giving a 16-character hex
                    // string.
                    byte[] d = md.digest(p.substring(7).getBytes("UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    // The & 0xff mask makes the signed byte 0–255, so byte -1 prints as "ff".
                    for (int i = 0; i < 8; i++) sb.append(String.format("%02x", d[i] & 0xff));
                    return sb.toString();
                }
            }
        } catch (Throwable ignore) {}
        // Any failure becomes "", which every caller treats as no login.
        return "";
    }

    /** Опция включена и текущий токен уже зарегистрирован для текущего who. */
    static boolean ready(Context ctx) {
        try {
            android.content.SharedPreferences sp = PushJob.sp(ctx);
            String w = who();
            // After a login change the current hash differs from the stored fcm_who, so the result
            // stays false until sync registers again.
            return PushJob.on(ctx) && w.length() > 0
                    && w.equals(sp.getString("fcm_who", ""))
                    && sp.getString("fcm_token", "").length() > 0;
        } catch (Throwable ignore) {}
        return false;
    }

    /** force — после смены статуса опции/входа/токена (перерегистрация). */
    static void sync(final Context ctx0, final boolean force) {
        try {
            // The application context is captured because the callback and thread outlive the
            // caller.
            final Context ctx = ctx0.getApplicationContext();
            if (!PushJob.on(ctx)) return;
            final String w = who();
            if (w.length() == 0) return;
            final android.content.SharedPreferences sp = PushJob.sp(ctx);
            // fcm_at defaults to 0, so a device never registered always passes. Otherwise, a
            // registration 13 h old exceeds 43,200,000 ms and is renewed.
            if (!force && w.equals(sp.getString("fcm_who", ""))
                    && System.currentTimeMillis() - sp.getLong("fcm_at", 0) < 12L * 3600L * 1000L) {
                return; // уже на сервере, обновление раз в 12 ч
            }
            if (busy) return;
            busy = true;
            com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<String>() {
                        @Override public void onComplete(com.google.android.gms.tasks.Task<String> t) {
                            try {
                                // On a failed or empty token, stored state is left as is so the
                                // next sync retries.
                                if (!t.isSuccessful() || t.getResult() == null
                                        || t.getResult().length() == 0) { busy = false; return; }
                                final String token = t.getResult();
                                // The network post cannot run in the completion callback, so it
                                // moves to a new thread.
                                new Thread(new Runnable() { public void run() {
                                    try {
                                        // State is written only after an ok reply. w is the hash
                                        // taken before the request, so a login change during it
                                        // shows up later as a mismatch.
                                        if (post(token, false)) {
                                            PushJob.sp(ctx).edit().putString("fcm_token", token)
                                                    .putString("fcm_who", w)
                                                    .putLong("fcm_at", System.currentTimeMillis())
                                                    .apply();
                                            // Turned off meanwhile: off() found no token to unbind.
                                            if (!PushJob.on(ctx)) off(ctx);
                                        }
                                    } catch (Throwable ig) {}
                                    // Cleared whatever post returned or threw, so a failed attempt
                                    // does not block later syncs.
                                    busy = false;
                                }}, "gm-fcm").start();
                            } catch (Throwable ig) { busy = false; }
                        }
                    });
        } catch (Throwable ignore) { busy = false; }
    }

    /** Опция выключена — отвязать токен на сервере (локально сразу чистим). */
    static void off(Context ctx) {
        try {
            final android.content.SharedPreferences sp =
                    PushJob.sp(ctx.getApplicationContext());
            // The token is read before the keys are removed, so the unbind can still be sent.
            // Clearing locally first makes ready false at once, even if the request fails.
            final String token = sp.getString("fcm_token", "");
            sp.edit().remove("fcm_who").remove("fcm_at").remove("fcm_token").apply();
            if (token.length() != 0)
                new Thread(new Runnable() { public void run() {
                    try { post(token, true); } catch (Throwable ignore) {}
                }}, "gm-fcm0").start();
        } catch (Throwable ignore) {}
    }

    /** @return true если сервер принял (ok). Исключения — выше (вызывающий гасит). */
    static boolean post(String token, boolean off) throws Exception {
        String cookie = android.webkit.CookieManager.getInstance().getCookie("https://app.example/");
        // Registration needs a login cookie and returns false without a request when there is
        // none. An unbind is still sent, with or without cookies.
        if (!off && (cookie == null || cookie.indexOf("rech_s=") < 0)) return false;
        JSONObject body = new JSONObject();
        body.put("token", token);
        if (off) body.put("off", true);
        byte[] data = body.toString().getBytes("UTF-8");
        HttpURLConnection c = (HttpURLConnection) new URL(API).openConnection();
        try {
            c.setConnectTimeout(15000); c.setReadTimeout(15000);
            c.setRequestMethod("POST"); c.setDoOutput(true);
            if (cookie != null) c.setRequestProperty("Cookie", cookie);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "ExampleApp/1.3 (Android "
                    + Build.VERSION.RELEASE + "; fcm)");
            OutputStream o = c.getOutputStream(); o.write(data); o.close();
            // A non-200 status means not accepted. Timeouts and I/O errors propagate to the
            // caller.
            if (c.getResponseCode() != 200) return false;
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[2048]; int n;
            while ((n = in.read(buf)) > 0 && bo.size() < 20000) bo.write(buf, 0, n);
            in.close();
            // Only a JSON "ok": true counts as success. A missing field gives false, and malformed
            // JSON throws to the caller.
            return new JSONObject(new String(bo.toByteArray(), "UTF-8")).optBoolean("ok");
        } finally { c.disconnect(); }
    }
}
