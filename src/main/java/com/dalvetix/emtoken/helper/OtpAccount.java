/*
 * Holds one OTP account: decoded secret bytes, issuer, label, username, a protocol tag and an HTML
 * created-date string. It is built either by parsing an otpauth or emToken style URI, or from the
 * JSON object toJson writes, so those two JSON methods must keep the same keys. The secret string
 * and progress fields are separate from the secret bytes and are not filled by either constructor.
 */
package com.dalvetix.emtoken.helper;

import android.net.Uri;
import android.text.TextUtils;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.commons.codec.binary.Base32;
import org.json.JSONException;
import org.json.JSONObject;

public class OtpAccount {

    private String secret;
    private Float progress;
    private byte[] secretBytes;
    private String label = "";
    private String issuer = "";
    private String username = "";
    private String protocol;
    private String createdDate;


    public OtpAccount() {
    }

    /**
     * The protocol is "dalvetix" if "emToken" appears anywhere in the string. The host must be
     * "totp", otherwise this throws.
     */
    public OtpAccount(String full) throws Exception {
        if (full.contains("emToken")) {
            protocol = "dalvetix";
        } else
            protocol = "Others";
        full = full.replaceFirst("otpauth", "http");
        full = full.replaceFirst("emToken", "http");
        Uri uri = Uri.parse(full);

        URL url = new URL(full);
        if (!url.getProtocol().equals("http")) {
            throw new Exception("Invalid Protocol");
        }
        if (!url.getHost().equals("totp")) {
            throw new Exception();
        }
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, 5);
        // The stored date is the current local time plus five minutes, wrapped in HTML that the
        // list adapter renders.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
        createdDate = "<span style=\"color:black;\">Created Date: </span>" + dateFormat.format(cal.getTime());

        String secret = uri.getQueryParameter("secret");
        // An absent or blank secret makes construction fail.
        if (TextUtils.isEmpty(secret.trim())) {
            throw new Exception("Secret key is empty.");
        }

        // The path minus its leading slash becomes the username, so /alice gives alice; the label
        // field stays empty.
        String label = uri.getPath().substring(1);

        String issuer = uri.getQueryParameter("issuer");

        if (issuer != null) {
            this.issuer = issuer;
        }
        this.username = label;
        // Base32 decoding runs on the upper-cased text, so a lower-case secret decodes the same.
        secretBytes = new Base32().decode(secret.toUpperCase());
    }

    public OtpAccount(JSONObject json) throws JSONException {
        // secret, protocol and createdDate are required and throw if missing; issuer, username and
        // label are optional and keep their empty defaults.
        setSecretBytes(new Base32().decode(json.getString("secret")));
        try {
            this.setIssuer(json.getString("issuer"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.setUsername(json.getString("username"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.setLabel(json.getString("label"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.setProtocol(json.getString("protocol"));
        this.setCreatedDate(json.getString("createdDate"));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // The secret is written back as Base32 text, which the JSON constructor decodes.
        json.put("secret", new String(new Base32().encode(getSecretBytes())));
        json.put("label", getLabel());
        json.put("issuer", getIssuer());
        json.put("username", getUsername());
        json.put("protocol", getProtocol());
        json.put("createdDate", getCreatedDate());
        return json;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setSecretBytes(byte[] secretBytes) {
        this.secretBytes = secretBytes;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public byte[] getSecretBytes() {
        return secretBytes;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getLabel() {
        return this.label;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getIssuer() {
        return this.issuer;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getUsername() {
        return this.username;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getCreatedDate() {
        return this.createdDate;
    }

    public String getSecret() {
        return this.secret;
    }

    public Float getProgress() {
        return this.progress;
    }
}
