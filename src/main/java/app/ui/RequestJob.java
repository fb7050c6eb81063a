/*
 * Declares the unit of background work whose JSON result is handed back to the UI.
 */
package app.ui;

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

/**
 * run returns the response object or throws one of the declared I/O, keystore, cipher or JSON
 * exceptions, which the caller must handle.
 */
public interface RequestJob{JSONObject run()throws IOException,InvalidAlgorithmParameterException,InvalidKeyException,KeyStoreException,NoSuchAlgorithmException,NoSuchProviderException,UnrecoverableEntryException,CertificateException,BadPaddingException,IllegalBlockSizeException,NoSuchPaddingException,JSONException;}
