package com.dalvetix.emtoken.helper;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountStorage {


    /**
     * A missing file gives an empty list. A file that can't be read (bad key, failed decryption or
     * bad JSON) gives an empty list too, but is first kept aside under a new name and the user is
     * told, so the next save does not overwrite the accounts it holds.
     */
    public static ArrayList<OtpAccount> loadAccounts(Context context) {
        ArrayList<OtpAccount> accounts = new ArrayList<OtpAccount>();
        File file = new File(context.getFilesDir() + "/secrets.dat");

        try {
            byte[] input = FileUtils.readBytes(file);

            // On API 18 and up the file is GCM-encrypted, and below that it is plain JSON. The
            // same branch must guard both load and save.
            if (Build.VERSION.SDK_INT >= 18) {
                File keyFile = new File(context.getFilesDir() + "/otp.key");
                SecretKey key = SecretCrypto.loadOrCreateKey(context, keyFile);
                input = SecretCrypto.decrypt(key, input);
            }

            // The default charset is used both here and in saveAccounts.
            JSONArray contents = new JSONArray(new String(input));

            for (int i = 0; i < contents.length(); i++) {
                JSONObject rawAccount = contents.getJSONObject(i);
                accounts.add(new OtpAccount(rawAccount));
            }
        } catch (Exception e) {
            accounts.clear();
            if (file.renameTo(new File(file.getPath() + "." + System.currentTimeMillis())))
                Toast.makeText(context, "Stored accounts could not be read.", Toast.LENGTH_LONG).show();
        }

        return accounts;
    }

    public static void saveAccounts(Context context, ArrayList<OtpAccount> accounts) {
        JSONArray array = new JSONArray();
        // An account that fails to serialise is left out without notice.
        for (OtpAccount account : accounts) {
            try {
                array.put(account.toJson());
            } catch (JSONException e) {
            }
        }

        try {
            byte[] output = array.toString().getBytes();

            if (Build.VERSION.SDK_INT >= 18) {
                File keyFile = new File(context.getFilesDir() + "/otp.key");
                SecretKey key = SecretCrypto.loadOrCreateKey(context, keyFile);
                output = SecretCrypto.encrypt(key, output);
            }

            File file = new File(context.getFilesDir() + "/secrets.dat");
            // Replaces the whole file. A failed save is reported to the user.
            FileUtils.writeBytes(file, output);
        } catch (Exception e) {
            Toast.makeText(context, "Accounts could not be saved.", Toast.LENGTH_LONG).show();
        }
    }
}
