/*
 * One account API request with the action and body it was built with. Callers pass kind 1; the
 * kind is kept as a public field.
 */
package app.net;

import com.cydenor.books.AccountActivity;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.RequestJob;

/**
 * Implements RequestJob, so whoever runs the job receives the server's JSON reply from run;
 * nothing is sent when the object is built.
 */
public final class ApiRequest implements RequestJob {
    public final int kind;
    /**
     * Only its apiClient is used; the activity must have set that field before run is called.
     */
    public final AccountActivity activity;
    public final String action;
    public final JSONObject body;

    public ApiRequest(AccountActivity activity, String action, JSONObject body, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.action = action;
        this.body = body;
    }

    /**
     * Sends the stored action and body through the activity's apiClient on the calling thread and
     * returns its reply; every listed checked exception, including key store and cipher failures,
     * passes to the caller unhandled.
     */
    @Override public final JSONObject run() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        return activity.apiClient.request(action, body);
    }
}
