/*
 * Runs a payment for pending charges on one screen, either as a card form posted into the WebView
 * or through the PayPal SDK. onCreate reads "tipoDePago" (0 = card form, 1 = PayPal) and
 * "pagoViene". With "pagoViene" 0 it asks the server to build the operation through
 * GenerateOperationTask; with 1 it takes a ready operation from the "TPVOperacion" extra. The card
 * path ends when TpvWebViewClient sees the OK or KO result page. The PayPal path ends in
 * onActivityResult, which forwards the confirmation through SendPaymentTask, and that task sets
 * the result and finishes.
 */
package com.alralia.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.paypal.android.sdk.payments.PayPalAuthorization;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalItem;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalProfileSharingActivity;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.psapp_bodyfactory.R;
import com.alralia.gestores.SecureHasher;
import com.alralia.util.AppSettings;
import com.b.a.a.PaymentRequest;
import com.b.a.a.TpvOperacion;
import com.common.net.ApiClient;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TPVActivity extends AppCompatActivity {
	WebView webView;
	ProgressBar progressBar;
	TextView statusText;
	/**
	 * Static, and read by startPaypalPayment when it builds the configuration, so it has to be set
	 * before a PayPal payment starts.
	 */
	public static String paypalClientId = null;
	/**
	 * Set from the "tipoDePago" extra in onCreate; GenerateOperationTask reads it again to choose
	 * how to parse the server's reply.
	 */
	public int paymentType = 0;
	/**
	 * Rebuilt on each startPaypalPayment call, and the same instance is handed to both
	 * PayPalService and PaymentActivity.
	 */
	private static PayPalConfiguration paypalConfig;
	
	
	/*PAYPAL PAYMENT
	 * */	
	private PayPalPayment createPayment(String factura, String importe) {
		// The amount string must parse as a BigDecimal (e.g. "25.50"), or the constructor throws
		// NumberFormatException. The invoice id goes into the item's SKU, which onActivityResult
		// later reads back as the order.
		PayPalItem[] items = { new PayPalItem("Pagos Pendientes", 1,
				new BigDecimal(importe), "EUR", factura) };
		// The total and the single item carry the same amount, so they agree; the "sale" intent
		// asks the SDK for an immediate payment.
		PayPalPayment payment = new PayPalPayment(new BigDecimal(importe), "EUR",
				"Pagos Pendientes", "sale");
		payment.items(items);
		return payment;
	}

	public void postPaymentForm(WebView view, String url,
			TpvOperacion operacion) {
		String postData = null;
		try {
			// Builds a form-encoded body with the three DS_ fields. Each value is URL-encoded so
			// that characters such as '+', '/' or '=' reach the gateway unchanged.
			postData = "DS_SIGNATURE"
					+ "="
					+ URLEncoder.encode(operacion.getSignature(),
							"UTF-8")
					+ "&DS_MERCHANTPARAMETERS"
					+ "="
					+ URLEncoder.encode(operacion.getMerchantParameters(),
							"UTF-8")
					+ "&DS_SIGNATUREVERSION"
					+ "="
					+ URLEncoder.encode(operacion.getSignatureVersion(),
							"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// postUrl sends the body as a POST from the WebView, so the gateway's pages load there and
		// TpvWebViewClient follows them.
		view.postUrl(url, postData.getBytes());

		
		
	}
	
	
	/**
	 * Starts PayPalService with the configuration before opening PaymentActivity with the same
	 * configuration and the payment. The outcome returns to onActivityResult under request code 1.
	 */
	public void startPaypalPayment(PaymentRequest pedido) {
		// Paypal
		paypalConfig = new PayPalConfiguration()
		.environment(
				"mock")
		.clientId(paypalClientId).acceptCreditCards(true)
		.rememberUser(false);
		Intent intent = new Intent(TPVActivity.this, PayPalService.class);
		intent.putExtra(
				"com.paypal.android.sdk.paypalConfiguration",
				paypalConfig);
		// The service started here is stopped in onDestroy.
		startService(intent);
		PayPalPayment payment = createPayment(pedido.getOrder(),
				pedido.getAmount());
		payment.enablePayPalShippingAddressesRetrieval(false);
		intent = new Intent(TPVActivity.this,
				PaymentActivity.class);
		intent.putExtra(
				"com.paypal.android.sdk.paypalConfiguration",
				paypalConfig);
		intent.putExtra("com.paypal.android.sdk.payment", payment);
		startActivityForResult(intent, 1);
	}
	
	/**
	 * Card path: sends the signed operation to the gateway's payment URL inside this screen's
	 * WebView.
	 */
	public void startRedsysPayment(TpvOperacion operacion){
		
		Map<String, String> postKeyValues = new HashMap<String, String>();
		postKeyValues.put("DS_SIGNATURE", operacion.getSignature());
		postKeyValues.put("DS_MERCHANTPARAMETERS", operacion.getMerchantParameters());
		postKeyValues.put("DS_SIGNATUREVERSION", operacion.getSignatureVersion());
		postKeyValues.entrySet();
		
		
		postPaymentForm(webView, "https://sis.redsys.es/sis/realizarPago",
				operacion);
		
	
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the payment opened by startPaypalPayment. Code 3 is a profile-sharing
		// authorisation, which only logs and shows a toast.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				PaymentConfirmation confirm = data
						.getParcelableExtra("com.paypal.android.sdk.paymentConfirmation");
				if (confirm != null) {
					try {
						Log.i("PRUEBATAG", confirm.toJSONObject().toString(4));
						Log.i("PRUEBATAG", confirm.getPayment().toJSONObject().toString(4));

						// The PayPal id and state come from the confirmation's "response" object.
						// The order is read from the first item's sku, where createPayment stored
						// the invoice id.
						JSONObject JSONpago = confirm.toJSONObject()
								.getJSONObject("response");
						String id_paypal = JSONpago.getString("id");
						String status = JSONpago.getString("state");
						JSONObject JSONfactura = confirm.getPayment()
								.toJSONObject();
						String order = JSONfactura
								.getJSONObject("item_list").getJSONArray("items")
								.getJSONObject(0).getString("sku");
						String importe = JSONfactura.getString("amount");

						// Example: id PAY-1, state approved and order F12 give
						// ConfirmacionPagoMovil.aspx?id_paypal=PAY-1&status=approved&order=F12&idInstalacion=...
						// on the url_pagos host; the values are appended as they are, without URL
						// encoding.
						String sendUrl = "https://" + getString(R.string.url_pagos) + "/"
								+ "Movil/ConfirmacionPagoMovil.aspx?"
								+ "id_paypal=" + id_paypal + "&status=" + status
								+ "&order=" + order + "&idInstalacion="
								+ AppSettings.installationId;

						// SendPaymentTask sends this URL and closes the activity once the server
						// replies.
						new SendPaymentTask().execute(sendUrl);

					} catch (JSONException e) {
						Log.e("PRUEBATAG",
								"an extremely unlikely failure occurred: ", e);

					}
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// A cancelled or invalid payment is only logged here; the activity stays open.
				Log.i("PRUEBATAG", "The user canceled.");
			} else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
				Log.i("PRUEBATAG",
						"An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
			}
		} else if (requestCode == 3) {
			if (resultCode == Activity.RESULT_OK) {
				PayPalAuthorization auth = data
						.getParcelableExtra("com.paypal.android.sdk.authorization");
				if (auth != null) {
					try {
						Log.i("ProfileSharingExample", auth.toJSONObject()
								.toString(4));
						Log.i("ProfileSharingExample", auth.getAuthorizationCode());

						Toast.makeText(getApplicationContext(),
								"Profile Sharing code received from PayPal",
								Toast.LENGTH_LONG).show();

					} catch (JSONException e) {
						Log.e("ProfileSharingExample",
								"an extremely unlikely failure occurred: ", e);
					}
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Log.i("ProfileSharingExample", "The user canceled.");
			} else if (resultCode == PayPalProfileSharingActivity.RESULT_EXTRAS_INVALID) {
				Log.i("ProfileSharingExample",
						"Probably the attempt to previously start the PayPalService had an invalid PayPalConfiguration. Please see the docs.");
			}
		}
	}

	// CIERRE PAYPAL

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tpv);
		webView = (WebView) findViewById(R.id.webView);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		statusText = (TextView)findViewById(R.id.texto);
		// Scripts, window opening and DOM storage are enabled so the gateway's pages can run.
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebViewClient(new TpvWebViewClient());
		 // Console messages fall through to default handling (false). Window requests are claimed
		 // (true) without creating a window. Before-unload dialogs are confirmed and prompts
		 // cancelled without being shown, so a page never waits on a dialog.
		 webView.setWebChromeClient(new WebChromeClient(){
	        	@Override
	            public boolean onConsoleMessage (ConsoleMessage consoleMessage){
	                consoleMessage.message();
	                return false;	
	            }
	        	
	            public boolean onCreateWindow (WebView view, 
	                    boolean dialog, 
	                    boolean userGesture, 
	                    Message resultMsg){
	            	resultMsg.toString();
	            	
	            	
	            	return true;
	            }
	        
	            public boolean onJsBeforeUnload (WebView view, String url, String message, JsResult result){
	            	message = message + url;
	            	result.confirm();
	            
	                return true;
	            }
	        
	            public boolean onJsPrompt (WebView view, String url, String message, String defaultValue, JsPromptResult result){
	            	message = message + message;
	            	result.cancel();
	            	
	                  return true;
	            }
	        	 
	        	
	        	 
	        	
	        });
		// Clearing the cache and history keeps an earlier payment page from being reused or
		// reached with back.
		webView.clearCache(true);

		webView.clearHistory();

		Bundle extras = getIntent().getExtras();
		// The intent must carry extras; when "tipoDePago" is absent it reads as 0, the card path.
		paymentType = extras.getInt("tipoDePago");
		switch (paymentType) {
		case 0:
			statusText.setVisibility(TextView.INVISIBLE);
			break;
		case 1:
			// On the PayPal path the SDK's own screen carries the payment, so the WebView is
			// hidden and only "Cargando" shows.
			webView.setVisibility(View.INVISIBLE);
			statusText.setText("Cargando");
			break;
		default:
			break;
		}

		// A "pagoViene" of 0, or none, asks the server for the operation. A value of 1 means it is
		// already in the extras. Any other value starts nothing.
		switch (extras.getInt("pagoViene",0)) {
		case 0:
			String rutaCompleta = "";
			try {

				// The PUT URL carries the person id, the URL-encoded charge-note ids, the
				// installation id, SecureHasher's hash of the installation id with the public key
				// type, and the payment type.
				rutaCompleta = "https://"
						+ getString(R.string.url_api)
						+ getString(R.string.ruta_generica)
						+ "tpv/PutGenerarOperacionTPV?"
						+ "idPersona="
						+ AppSettings.userProfile.getIdPersona()
						+ "&"
						+ "notasDeCargo="
						+ URLEncoder.encode(getIntent()
								.getExtras().getString("IdsNotasDeCargo"),
								"utf-8")
						+ "&"
						+ "idInstalacion="
						+ AppSettings.installationId
						+ "&"
						+ "secretKey="
						+ (new SecureHasher(SecureHasher.KeyType.Publica, this)
								.hashIdWithSecret(AppSettings.installationId))+
								"&tipoDePago="+Integer.toString(paymentType);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			 new GenerateOperationTask().execute(rutaCompleta);
			break;
		case 1:
			switch(paymentType){
			case 0:
				// Both paths read the "TPVOperacion" extra, so its parcelable type must match
				// paymentType: TpvOperacion for 0, PaymentRequest for 1.
				TpvOperacion operacion = extras.getParcelable("TPVOperacion");
				startRedsysPayment(operacion);
			break;
			
			case 1:
				PaymentRequest pedido = extras.getParcelable("TPVOperacion");
				startPaypalPayment(pedido);
				break;
			
			
			}
	
			break;
		}
	}

	/**
	 * Stops the PayPalService that startPaypalPayment may have started; stopService on a service
	 * that is not running just returns false.
	 */
	@Override
	public void onDestroy() {
		// stop PayPal-Service
		stopService(new Intent(this, PayPalService.class));
		super.onDestroy();
	}

	/**
	 * The constructor runs on the thread that creates the task and shows the progress bar.
	 * doInBackground sends the PUT through ApiClient, and onPostExecute handles the reply on the
	 * UI thread.
	 */
	class GenerateOperationTask extends AsyncTask<String, Void, String> {

		public GenerateOperationTask() {
			progressBar.setVisibility(ProgressBar.VISIBLE);
		}

		@Override
		protected String doInBackground(String... urls) {
			return ApiClient.put(urls[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			progressBar.setVisibility(ProgressBar.INVISIBLE);

			if (result != null) {
				// A null result means no connection, and a literal "null" body means the server
				// returned nothing usable. Any other body is parsed for the current paymentType,
				// and any exception while parsing or starting the payment shows the
				// gateway-problem toast. None of these branches finishes the activity.
				if (result.equalsIgnoreCase("null")) {
					Toast.makeText(TPVActivity.this,
							R.string.problemaRespuestaServidor,
							Toast.LENGTH_LONG).show();
				} else {
					try {
						switch(paymentType){
						case 0:
							TpvOperacion operacion = new TpvOperacion(result);
							startRedsysPayment(operacion);
						break;
						
						case 1:
							PaymentRequest pedido = new PaymentRequest();
							pedido.loadFromJson(result);
							startPaypalPayment(pedido);
							break;
						
						
						}
				
					}

					catch (Exception e) {
						Toast.makeText(TPVActivity.this, R.string.ProblemaPasarelaPago,
								Toast.LENGTH_LONG).show();
					}
				}

			} else
				Toast.makeText(TPVActivity.this, R.string.SinConexionAlCentro,
						Toast.LENGTH_LONG).show();
		}
	}

	private class TpvWebViewClient extends WebViewClient {
		
		@Override
		public void onPageFinished(WebView view, String url) {
		
			// Results are recognised by URL substring. The OK page sets RESULT_OK before
			// finishing. The KO page finishes with the default result, RESULT_CANCELED.
			if (url.indexOf("Movil/URL_OK.aspx") != -1) {
				Toast.makeText(TPVActivity.this, R.string.PagoRealizadoExito,
						Toast.LENGTH_LONG).show();
				 setResult(Activity.RESULT_OK, null);
				 finish();
			} else if (url.indexOf("Movil/URL_KO.aspx") != -1) {
				Toast.makeText(TPVActivity.this, R.string.PagoNoRealizado,
						Toast.LENGTH_LONG).show();
				finish();
			}
			// URLs containing "noCargarPb" leave the progress bar in whatever state it is in.
			if (url.indexOf("noCargarPb") == -1){
				progressBar.setVisibility(ProgressBar.INVISIBLE);
		
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Any load error closes the payment screen.
			Toast.makeText(TPVActivity.this.getApplicationContext(),
					R.string.ErrorAlCargarPagina, Toast.LENGTH_LONG).show();
			finish();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progressBar.setVisibility(ProgressBar.VISIBLE);
		}

		// The WebView loads every URL itself except the OK/KO result pages, which are loaded here
		// so that onPageFinished reports them.
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			if ((url.indexOf("Movil/URL_OK.aspx") == -1)
					&& (url.indexOf("Movil/URL_KO.aspx") == -1))
				return false;
			else {
				view.loadUrl(url);
				return true;
			}
		}
	}

	/**
	 * Started from onActivityResult. The constructor shows progress and the "sending" message, and
	 * doInBackground GETs the confirmation URL.
	 */
	class SendPaymentTask extends AsyncTask<String, Void, String> {

		public SendPaymentTask() {
			progressBar.setVisibility(ProgressBar.VISIBLE);
			statusText.setText(R.string.EnviarPagoServidor);
		}

		@Override
		protected String doInBackground(String... urls) {
			return ApiClient.get(urls[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			progressBar.setVisibility(ProgressBar.INVISIBLE);
			Intent i = new Intent();
			// Only a reply of "OK" (any case) sets RESULT_OK. A null reply (no connection) or a
			// literal "null" sets RESULT_CANCELED, and any other body sets no result; finish()
			// runs in every case.
			if (result != null) {
				if (result.equalsIgnoreCase("null")) {
					Toast.makeText(TPVActivity.this,
							R.string.problemaRespuestaServidor,
							Toast.LENGTH_LONG).show();
					setResult(Activity.RESULT_CANCELED, i);

				} else {
		
					try {
						if (result.equalsIgnoreCase("OK")) {
						
							Toast.makeText(
									TPVActivity.this,
									R.string.PagoRealizadoExito,
									Toast.LENGTH_LONG).show();
							setResult(Activity.RESULT_OK, i);
						}
						
					} catch (Exception e) {
						Toast.makeText(TPVActivity.this, R.string.ErrorGenerico,
								Toast.LENGTH_LONG).show();
						setResult(Activity.RESULT_CANCELED, i);
					}
				}

			} else {
				Toast.makeText(TPVActivity.this, R.string.SinConexionAlCentro,
						Toast.LENGTH_LONG).show();
				setResult(Activity.RESULT_CANCELED, i);
			}
			finish();
		}
	}

}
