/*
 * Runs one account API request for AccountActivity as a RequestJob. Mode picks the action name
 * sent through apiClient.callAction with the given JSON body, and the returned JSONObject is the
 * response. The throws clause passes every checked exception on, including the key store and
 * cipher ones, so the caller that runs the job must handle them.
 */
package app.ui;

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

public final class AccountRequest implements RequestJob {
    /**
     * 0 sends "save_book"; any other value sends "verify".
     */
    public final int mode;
    public final AccountActivity activity;
    public final JSONObject request;
    public AccountRequest(AccountActivity activity, JSONObject request, int mode) { this.mode = mode; this.activity = activity; this.request = request; }
    @Override public final JSONObject run() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        switch(mode) {
            // The same request object is sent unchanged for either action.
            case 0: return activity.apiClient.request("save_book", request);
            default: return activity.apiClient.request("verify", request);
        }
    }
}
