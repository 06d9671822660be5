package com.solderia.rippleeffectmaker.login;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.volley.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Builds one JSON document of the device's contact e-mails and phone numbers, tagged with the
 * logged-in user's systemRefKey, and hands it to the static listener.
 */
public class ContactSyncService extends IntentService {

    private static final String[] contactColumns = new String[]{
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.Data.DISPLAY_NAME,
            ContactsContract.Data.STARRED,
            ContactsContract.Data.PHOTO_URI,
            ContactsContract.Data.PHOTO_THUMBNAIL_URI,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.Data.MIMETYPE,
            ContactsContract.Data.IN_VISIBLE_GROUP
    };

    /**
     * Once set it stays true for the life of this instance, so later intents delivered to it
     * return without work.
     */
    private boolean syncing = false;
    /**
     * Static, so one listener is shared by every instance and each call to the setter replaces the
     * previous one.
     */
    private static Response.Listener responseListener;

    public ContactSyncService() {
        super("ContactSyncService");
    }

    public static void setResponseListener(Response.Listener responseListener) {
        ContactSyncService.responseListener = responseListener;
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (syncing) {
            return;
        }
        syncing = true;
        // Copied to a local so a concurrent setResponseListener(null) cannot clear it between the
        // null check and the call.
        Response.Listener listener = responseListener;
        if (listener != null) {
            listener.onResponse(buildContactsJson());
        }
    }

    public String buildContactsJson() {
        System.currentTimeMillis();
        ContentResolver cr = getApplicationContext().getContentResolver();
        // Every Data row of every contact, ordered by contact id. Each row is one e-mail, phone or
        // other kind of entry.
        Cursor cur = cr.query(ContactsContract.Data.CONTENT_URI, contactColumns, null, null,
                ContactsContract.Data.CONTACT_ID);
        int mimeTypeIdx = cur.getColumnIndex(ContactsContract.Data.MIMETYPE);
        // DATA1 is not named in the projection, but Phone.NUMBER and Email.ADDRESS are both the
        // DATA1 column, so this index resolves and serves both kinds.
        int valueIdx = cur.getColumnIndex(ContactsContract.Data.DATA1);
        JsonObject root = new JsonObject();
        root.addProperty("systemRefKey", LoginManager.getInstance().getUserInfo().getSystemRefKey());

        JsonArray emails = new JsonArray();
        JsonArray phones = new JsonArray();
        if (cur.getCount() > 0) {
            while (cur.moveToNext()) {
                String mimeType = cur.getString(mimeTypeIdx);
                // Rows of any other MIME type are dropped. Duplicates are kept, so an address
                // shared by two contacts appears twice.
                switch (mimeType) {
                    case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                        emails.add(cur.getString(valueIdx));
                        break;
                    case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                        String phone = normalizePhone(cur.getString(valueIdx));
                        // Kept only if at least 8 digits remain after normalizing. For example "+1
                        // 555-0100" becomes "15550100" and is kept, while "555-01" becomes "55501"
                        // and is dropped.
                        if (!TextUtils.isEmpty(phone) && phone.length() >= 8) {
                            phones.add(phone);
                        }
                        break;
                }
            }
        }
        JsonObject contacts = new JsonObject();
        contacts.add("emails", emails);
        contacts.add("phones", phones);
        root.add("contacts", contacts);
        System.currentTimeMillis();
        return root.toString();
    }

    /**
     * Keeps only digits, then drops at most four leading zeros. "00 44 20" gives "4420" and
     * "00000123" gives "0123". A null phone throws.
     */
    public String normalizePhone(String phone) {
        // Replace all chars except numbers with empty.
        String cleaned = phone.replaceAll("[^0-9]", "");
        // Strip up to four leading zeros.
        return cleaned.replaceAll("^[0]{1,4}", "");
    }
}
