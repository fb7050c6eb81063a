/*
 * Validates the account form and sends one of three requests: register, request a one-time code
 * (for a reset or a resend), or log in. Checks run in order and stop at the first failure, showing
 * an error and sending nothing. When all pass, it sets the code purpose on the activity, builds
 * the JSON body for the chosen action and hands an ApiRequest together with a DeleteAccountTask
 * for that action to the activity's runTask.
 */
package app.ui;

import app.net.ApiRequest;

import com.cydenor.books.AccountActivity;

import org.json.JSONObject;

public final class AccountLoginTask implements Runnable {
	public final AccountActivity activity;
	public final boolean resetCode;
	public final boolean resendCode;

	public final boolean register;

	public AccountLoginTask(AccountActivity activity, boolean resetCode, boolean resendCode, boolean register) {
		this.activity = activity;
		this.resetCode = resetCode;
		this.resendCode = resendCode;
		this.register = register;
	}

	@Override
	public void run() {
		AccountActivity activity = this.activity;
		activity.email = activity.getFieldText("email");
		// Only the presence of "@" is checked, so a value such as "a@" passes.
		if (!activity.email.contains("@")) {
			activity.showError("Enter a valid email address.");
			return;
		}
		// The length check is skipped whenever a code flag is set, so a reset or resend works with
		// an empty password field.
		if (!resetCode && !resendCode && activity.getPassword().length() < 12) {
			activity.showError("Use a password of at least 12 characters.");
			return;
		}
		// Every branch below replaces this body, so this value is never the one sent.
		JSONObject body = AccountActivity.buildJson("email", activity.email);
		String action;
		// Register is tested first, so it wins even if a code flag is also set.
		if (register) {
			if (!activity.registerTermsBox.isChecked()) {
				activity.showError("Read and accept Terms and Privacy policy first.");
				return;
			}
			action = "register";
			body = AccountActivity.buildJson(
					"email", activity.email, "name", activity.getFieldText("name"),
					"password", activity.getPassword(), "terms", Boolean.TRUE, "terms_version",
					"2026-10-21");
			// Sets the code's purpose for the screen opened after the request, before it is sent.
			activity.otpPurpose = "verify";
		} else if (resetCode || resendCode) {
			action = "request_code";
			// The stored purpose and the "purpose" field sent in the body always match: "reset"
			// for a reset, otherwise "verify".
			activity.otpPurpose = resetCode ? "reset" : "verify";
			body = AccountActivity.buildJson("email", activity.email, "purpose", resetCode ? "reset" : "verify");
		} else {
			action = "login";
			body = AccountActivity.buildJson("email", activity.email, "password", activity.getPassword());
		}
		activity.runTask(new ApiRequest(activity, action, body, 1), new DeleteAccountTask(activity, action));
	}
}
