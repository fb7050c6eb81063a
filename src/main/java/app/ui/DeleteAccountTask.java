/*
 * Serves two roles for the account screen. As a request job, run sends a delete_account call with
 * the stored string as the password and the fixed confirmation word DELETE. As a callback, accept
 * either refreshes the account after a login result or rebuilds the screen as the email-code page
 * from a challenge response.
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

public final class DeleteAccountTask implements AccountCallback, RequestJob {
        public final AccountActivity activity;
        // Either the sign-in mode (callback use) or the account password (request use).
        public final String mode;

        public DeleteAccountTask(final AccountActivity activity, final String mode) {
            this.activity = activity;
            this.mode = mode;
        }

        @Override
        public void accept(JSONObject json) throws JSONException {

            // Only the exact value "login" takes this path; any other mode is treated as a
            // challenge response.
            if (this.mode.equals("login")) {
                activity.refreshAccount();
                return;
            }
            // The challenge is required: getString throws JSONException when it is absent, and
            // that happens before the screen is changed.
            activity.otpToken = json.getString("challenge");
            activity.screen = "otp";
            activity.buildPage("Email verification");
            activity.contentLayout.addView(activity.label(26, -14404047, "Check your email"));
            activity.contentLayout.addView(activity.label(14, -9075074, activity.email + "\nSix-digit code · expires in 10 minutes · never share it"));
            activity.addField("Six-digit code", "code", "", 2);
            // A password field is added only for a reset, so the page has either one input or two,
            // depending on otpPurpose.
            if (activity.otpPurpose.equals("reset")) {
                activity.addField("New password (12–128 characters)", "password", "", 129);
            }
            activity.addButton("Verify code", new AccountActionTask(activity, 10));
            activity.addButton("Resend code (60-second gap)", new AccountActionTask(activity, 11));
            activity.addButton("Back to sign in", new AccountActionTask(activity, 12));
            // Shows the server's message, or a default inbox hint when there is none, through the
            // error area.
            activity.showError(json.optString("message", "Check your inbox/spam for a code."));
        }

        @Override
        public JSONObject run() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
            return activity.apiClient.request("delete_account", AccountActivity.buildJson("password", this.mode, "confirmation", "DELETE"));
        }
    }
