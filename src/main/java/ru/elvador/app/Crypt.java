/*
 * Encrypts and decrypts backup text with AES-256-GCM, using the key stored in the
 * settings/backup_key document. Encryption runs only while the _sync/state document has a
 * non-empty token and no "lost" mark; current() checks both and returns the key data, and
 * encrypt() and active() rely on it. Decryption does not check the sync state: it needs only a
 * stored key whose kid matches the one in the envelope. Every failure in encrypt() gives null, so
 * the caller writes plain JSON instead.
 */
package ru.elvador.app;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * AES-256-GCM шифрование бекапа ключом из settings.backup_key ({kid,k}).
 *
 * Пользователь НЕ вводит и НЕ получает пароль. Пока в _sync/state есть токен и нет отметки
 * «lost» — шифруем. Ключа нет → открытый JSON. Конверт: {elvador,enc,created,app,cafe,kid,iv,ct}.
 */
final class Crypt {
    private Crypt() {}

    /** {kid,k,code,name}, либо null (ключа нет / снято). */
    private static JSONObject current(Context c) {
        try {
            Store s = Store.get(c);
            String stRaw = s.getDoc("_sync", "state");
            String bkRaw = s.getDoc("settings", "backup_key");
            if (stRaw == null || bkRaw == null) return null;
            JSONObject st = new JSONObject(stRaw);
            JSONObject bk = new JSONObject(bkRaw);
            // токена нет ⇒ не шифруем
            if (st.optString("token").isEmpty()) return null;
            // The "lost" mark counts only when the key is present, not JSON null and not an empty
            // string; any such mark turns encryption off.
            if (st.has("lost") && !st.isNull("lost") && !"".equals(st.optString("lost"))) return null;
            byte[] key = Base64.decode(bk.optString("k"), Base64.NO_WRAP);
            // AES-256 needs exactly 32 key bytes, so a key of any other length means no encryption
            // rather than an error.
            if (key.length != 32) return null;
            return new JSONObject().put("kid", bk.optString("kid")).put("k", bk.optString("k"))
                    .put("code", st.optString("code")).put("name", st.optString("name"));
        } catch (Throwable t) { return null; }
    }

    /** plaintext → JSON-конверт шифра, либо null если ключа нет. */
    static String encrypt(Context c, String plain) {
        try {
            JSONObject k = current(c);
            if (k == null) return null;
            // A new random 12-byte IV on each call; GCM must never reuse an IV with the same key,
            // and the IV is stored in the envelope so decrypt can rebuild the cipher.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher ci = Cipher.getInstance("AES/GCM/NoPadding");
            // 128 is the tag length in bits; Java's GCM adds the tag to the end of the ciphertext,
            // so "ct" holds both.
            ci.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(Base64.decode(k.getString("k"), Base64.NO_WRAP), "AES"),
                    new GCMParameterSpec(128, iv));
            byte[] ct = ci.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return new JSONObject()
                    .put("elvador", 2).put("enc", "aes-256-gcm")
                    .put("created", System.currentTimeMillis()).put("app", BuildConfig.VERSION_NAME)
                    .put("cafe", new JSONObject().put("code", k.optString("code")).put("name", k.optString("name")))
                    .put("kid", k.optString("kid"))
                    .put("iv", Base64.encodeToString(iv, Base64.NO_WRAP))
                    .put("ct", Base64.encodeToString(ct, Base64.NO_WRAP))
                    .toString();
        } catch (Throwable t) { return null; }
    }

    /** JSON-конверт → расшифрованный JSONObject. Бросает с понятным сообщением для UI. */
    static JSONObject decrypt(Context c, JSONObject env) throws Exception {
        // The cafe name is read only to make the hint more specific; an envelope without "cafe"
        // gives a hint with no name.
        String cafeName = env.optJSONObject("cafe") != null ? env.optJSONObject("cafe").optString("name") : "";
        String hint = "Копия зашифрована ключом кофейни"
                + (cafeName.isEmpty() ? "" : " «" + cafeName + "»")
                + ". Подключите это устройство к этой кофейне («Управление → Сервер»), затем восстановите копию.";
        Store s = Store.get(c);
        String bkRaw = s.getDoc("settings", "backup_key");
        if (bkRaw == null) throw new Exception(hint);
        JSONObject bk = new JSONObject(bkRaw);
        // конверт должен быть зашифрован текущим ключом (по kid)
        if (!bk.optString("kid").equals(env.optString("kid"))) throw new Exception(hint);
        try {
            Cipher ci = Cipher.getInstance("AES/GCM/NoPadding");
            ci.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(Base64.decode(bk.getString("k"), Base64.NO_WRAP), "AES"),
                    new GCMParameterSpec(128, Base64.decode(env.getString("iv"), Base64.NO_WRAP)));
            // doFinal checks the GCM tag, so a wrong key or any altered byte throws here instead
            // of returning garbage.
            byte[] plain = ci.doFinal(Base64.decode(env.getString("ct"), Base64.NO_WRAP));
            // The result is the plain document with "elvador":1; Backup.restore checks that
            // version and the "data" field.
            return new JSONObject(new String(plain, StandardCharsets.UTF_8));
        } catch (Throwable t) {
            throw new Exception("Файл копии повреждён или от другой кофейни. Текущие данные не изменены.");
        }
    }

    /** Есть ли действующий ключ (для подписи в UI). */
    static boolean active(Context c) { return current(c) != null; }
}
