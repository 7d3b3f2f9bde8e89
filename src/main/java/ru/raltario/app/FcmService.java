package ru.raltario.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/** Приём FCM-пушей. Токен регистрирует Fcm.sync. Уведомление собираем
 *  тем же путём, что и опрос (PushJob.show).
 *
 *  Пуш показываем, только если текущий who совпадает с тем, под которым
 *  зарегистрирован токен; дедуп по id общий с PushJob (push:last). */
public class FcmService extends FirebaseMessagingService {

    @Override public void onNewToken(String token) {
        try {
            // сбрасываем возраст регистрации и перерегистрируем
            // (Fcm.sync сам проверит on()).
            PushJob.sp(this).edit().putLong("fcm_at", 0).apply();
            Fcm.sync(this, true);
        } catch (Throwable ignore) {}
    }

    @Override public void onMessageReceived(RemoteMessage msg) {
        try {
            if (!PushJob.on(this)) return;
            java.util.Map<String, String> d = msg.getData();
            if (d == null || d.isEmpty()) return;

            // Гейт who: пуш относится к аккаунту, под которым
            // зарегистрирован текущий токен (Fcm.sync кладёт fcm_who).
            android.content.SharedPreferences p = PushJob.sp(this);
            String cur = Fcm.who();
            // No login, or a login other than the one the token was registered under, drops the
            // message.
            if (cur.length() == 0 || !cur.equals(p.getString("fcm_who", "")))
                return;

            long id = 0;
            // A missing id becomes "null", fails to parse and leaves id = 0.
            try { id = Long.parseLong(String.valueOf(d.get("id"))); }
            catch (Throwable ignore) {}
            String text = d.get("text"), url = d.get("url");
            // дедуп с опросом: та же last-метка — что уже показал
            // один канал, второй не покажет.
            if (id > 0) {
                // "last" is shared with PushJob.check. An id at or below it was already handled by
                // either channel.
                if (id <= p.getLong("last", 0)) return;
                // The mark is stored before the foreground check, so a message skipped while in
                // front is never shown later by polling.
                p.edit().putLong("last", id).apply();
                // приложение на переднем плане — уведомление не показываем
                if (MainActivity.front) return;
            }
            // Pushes without an id get 999000 + (seconds % 1000), e.g. 123456 s gives 999456. They
            // bypass dedup, and the value repeats every 1000 s, replacing the earlier
            // notification.
            PushJob.show(this, id > 0 ? id
                    : (System.currentTimeMillis() / 1000L % 1000L + 999000L),
                    text, url);
        } catch (Throwable ignore) {}
    }
}
