/*
 * Maps each Turkish interface text to a fixed translation chosen by language code. A static
 * initializer fills a shared map once, when the class loads, with each Turkish text as a key and
 * an array of six translations as its value. lang reads a stored language preference and falls
 * back to the device locale. t uses that code to pick the array slot whose position matches the
 * code's position in LANGS. Any unregistered text or unlisted language yields the Turkish key
 * unchanged.
 */
package com.zalsarex.shell;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Translates the app's Turkish UI texts into the selected or device language. */
final class L {
    /**
     * The position of a code in this array is its index into every translation array, so adding or
     * reordering a code here needs the same change in every register call.
     */
    private static final String[] LANGS = {"en", "de", "ar", "ru", "fr", "es"};
    /**
     * Written only by the static block and read afterwards by t. Keys are compared by exact string
     * equality, so a caller's text must match character for character, including punctuation and
     * trailing spaces.
     */
    private static final Map<String, String[]> translations = new HashMap<String, String[]>();

    static {
        // Each call passes its translations in LANGS order: English, German, Arabic, Russian,
        // French, Spanish. A shorter array would make t throw when it indexes a missing slot.
        register("Kasadaki kurulum QR kodunu çerçeveye getirin",
                "Point the camera at the setup QR code on the till",
                "Richten Sie die Kamera auf den Einrichtungs-QR-Code an der Kasse",
                "وجّه الكاميرا نحو رمز QR للإعداد على الصندوق",
                "Наведите камеру на QR-код настройки на кассе",
                "Placez le QR code de configuration de la caisse dans le cadre",
                "Encuadre el código QR de configuración de la caja");
        register("Ürün barkodunu çerçeveye getirin",
                "Place the product barcode in the frame",
                "Halten Sie den Artikel-Barcode in den Rahmen",
                "ضع باركود المنتج داخل الإطار",
                "Поместите штрихкод товара в рамку",
                "Placez le code-barres du produit dans le cadre",
                "Coloque el código de barras del producto en el marco");
        register("Işık",
                "Light",
                "Licht",
                "الإضاءة",
                "Фонарик",
                "Lampe",
                "Linterna");
        register("Vazgeç",
                "Cancel",
                "Abbrechen",
                "إلغاء",
                "Отмена",
                "Annuler",
                "Cancelar");
        register("Kamera izni verilmedi. Ayarlardan kamera iznini açın.",
                "Camera permission was not granted. Turn on camera permission in Settings.",
                "Kamerazugriff wurde nicht erlaubt. Aktivieren Sie ihn in den Einstellungen.",
                "لم يتم منح إذن الكاميرا. فعّل إذن الكاميرا من الإعدادات.",
                "Доступ к камере не разрешён. Включите его в настройках.",
                "L'autorisation de la caméra a été refusée. Activez-la dans les paramètres.",
                "No se concedió el permiso de cámara. Actívelo en Ajustes.");
        register("Kamera açılamadı.",
                "Could not open the camera.",
                "Kamera konnte nicht geöffnet werden.",
                "تعذّر فتح الكاميرا.",
                "Не удалось открыть камеру.",
                "Impossible d'ouvrir la caméra.",
                "No se pudo abrir la cámara.");
        register("Bu telefonda ışık desteklenmiyor.",
                "This phone does not support the light.",
                "Dieses Telefon unterstützt kein Licht.",
                "هذا الهاتف لا يدعم الإضاءة.",
                "Этот телефон не поддерживает фонарик.",
                "Ce téléphone ne prend pas en charge la lampe.",
                "Este teléfono no admite la linterna.");
        register("Açılamadı",
                "Could not open",
                "Konnte nicht geöffnet werden",
                "تعذّر الفتح",
                "Не удалось открыть",
                "Impossible d'ouvrir",
                "No se pudo abrir");
        register("Kayra Caller Id hizmeti",
                "Lumen Caller ID service",
                "Lumen Caller-ID-Dienst",
                "خدمة Lumen لإظهار رقم المتصل",
                "Служба Lumen Caller ID",
                "Service Lumen Caller ID",
                "Servicio Lumen Caller ID");
        register("Gelen aramalar",
                "Incoming calls",
                "Eingehende Anrufe",
                "المكالمات الواردة",
                "Входящие звонки",
                "Appels entrants",
                "Llamadas entrantes");
        register("Kayra Caller Id çalışıyor",
                "Lumen Caller ID is running",
                "Lumen Caller ID läuft",
                "Lumen Caller ID يعمل",
                "Lumen Caller ID работает",
                "Lumen Caller ID est actif",
                "Lumen Caller ID está activo");
        register("Gelen aramalar kasaya gönderiliyor.",
                "Incoming calls are sent to the till.",
                "Eingehende Anrufe werden an die Kasse gesendet.",
                "يتم إرسال المكالمات الواردة إلى الصندوق.",
                "Входящие звонки передаются на кассу.",
                "Les appels entrants sont envoyés à la caisse.",
                "Las llamadas entrantes se envían a la caja.");
        register("Gönderilemedi",
                "Could not send",
                "Senden fehlgeschlagen",
                "تعذّر الإرسال",
                "Не удалось отправить",
                "Envoi impossible",
                "No se pudo enviar");
        register("Kasaya gönderildi",
                "Sent to till",
                "An die Kasse gesendet",
                "أُرسل إلى الصندوق",
                "Отправлено на кассу",
                "Envoyé à la caisse",
                "Enviado a la caja");
        // The trailing space, and the space before the colon in French, belongs to both the key
        // and the values, so callers can append the caller's name directly.
        register("Arayan: ",
                "Caller: ",
                "Anrufer: ",
                "المتصل: ",
                "Звонит: ",
                "Appelant : ",
                "Llamante: ");
    }

    private L() {
    }

    /** Stores the translations of a Turkish text in the order of LANGS. */
    private static void register(String key, String... values) {
        // A second register call with the same key replaces the earlier array.
        translations.put(key, values);
    }

    /**
     * Returns the stored "lang" preference if it is non-empty, otherwise the device locale's
     * language code, such as "de" on a German device.
     */
    static String lang(Context context) {
        String stored = "";
        // Any exception while reading preferences is swallowed, which leaves stored empty so the
        // device locale is used instead.
        try {
            stored = Store.prefs(context).getString("lang", "");
        } catch (Exception ignored) {
        }
        if (stored == null || stored.length() == 0) {
            stored = Locale.getDefault().getLanguage();
        }
        // Only a null value becomes "tr". Turkish has no slot in LANGS, so t returns the key
        // itself for it.
        return stored == null ? "tr" : stored;
    }

    /** Returns the text in the current language, or the Turkish text itself if none is known. */
    static String t(Context context, String key) {
        // The language is looked up again on every call, so a changed preference takes effect on
        // the next call without any caching.
        String lang = lang(context);
        String[] values = translations.get(key);
        // Texts that were never registered come back unchanged.
        if (values == null) {
            return key;
        }
        // This is a linear search for the code's position. With lang "ru" the loop stops at i = 3,
        // so t(context, "Vazgeç") returns "Отмена".
        for (int i = 0; i < LANGS.length; i++) {
            if (LANGS[i].equals(lang)) {
                return values[i];
            }
        }
        // Reached for Turkish, for an empty code, or for any language not in LANGS, such as "it".
        return key;
    }
}
