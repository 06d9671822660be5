package com.solderia.rippleeffectmaker.login;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.android.volley.Response;
import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.models.ContactTags;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactSyncServiceTest {
    @Rule public ServerRule server = new ServerRule();

    /** The phone book: one e-mail row and one phone row per contact, as the contacts provider gives them. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] row : new String[][]{
                    {ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "Bob@Mail.example"},
                    {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+1 (555) 000-2222"},
                    {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "112"}}) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    if (projection[i].equals(ContactsContract.Data.MIMETYPE)) values[i] = row[0];
                    if (projection[i].equals(ContactsContract.Data.DATA1)) values[i] = row[1];
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void sendsThePhoneBookAndGetsTheMatchingAccounts() {
        server.accounts().addUser("bob", "bob@mail.example", null, "secret1");
        server.accounts().addUser("carol", null, "15550002222", "secret1");
        server.accounts().addUser("dave", "dave@mail.example", null, "secret1");
        server.accounts().addUser("alice", null, null, "secret1");
        LoginManagerTest.login(LoginManager.LoginMode.USERNAME, "alice", "secret1");
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);

        // as ContactRecommendationFragment does: the service's JSON goes to the phone-book search
        final ContactTags[] found = {null};
        ContactSyncService.setResponseListener(new Response.Listener() {
            @Override
            public void onResponse(Object json) {
                LightxCommunity.fetchPhonebookContacts(json.toString(), response -> found[0] = (ContactTags) response, error -> { });
            }
        });
        Robolectric.buildIntentService(ContactSyncService.class,
                new Intent(RuntimeEnvironment.getApplication(), ContactSyncService.class)).handleIntent();
        ServerRule.await(() -> found[0] != null);

        StringBuilder names = new StringBuilder();
        for (Object tag : found[0].getItems()) names.append(((com.solderia.rippleeffectmaker.models.Tags.Tag) tag).getUsername()).append(' ');
        assertEquals("bob carol ", names.toString());
    }
}
