package com.alralia.gestores;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.psapp_bodyfactory.R;
import com.alralia.activity.LoginActivity;
import com.alralia.activity.NotificationActivity;
import com.alralia.activity.WebViewActivity;
import com.alralia.util.AppSettings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class NotificacionManager {
	
	/* Esta clase se encarga de:
	 * -registrar el id de dispostivo, via GCM, para poder recibir notificaciones,
	 * -registrar el id de persona contra el servidor para relacionar las notificaciones con un usuario,
	 * -mostrar las notificaciones que lleguen en la barra de estado del teléfono.
	 */
	
	Context context;
	GoogleCloudMessaging gcm;
	/**
	 * Placeholder sender ID passed to gcm.register; registration can only succeed once a real
	 * sender ID is set here.
	 */
	private final String senderId = "YOUR_GCM_SENDER_ID";
	String registrationId = "";
	
	public NotificacionManager(Context context){
		this.context = context;
		//Prepara el cliente gcm contra el que se va a intentar registrar
		if(gcm==null)
			gcm = GoogleCloudMessaging.getInstance(context);
	}
	
	private boolean isPlayServicesAvailable(){
		//Verifica si el google play services está disponible
		boolean retorno = false;
		int codigoResultado = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if(codigoResultado == ConnectionResult.SUCCESS)
			retorno = true;
		else if(GooglePlayServicesUtil.isUserRecoverableError(codigoResultado)){
			//No hay google play services, bien porque no lo tiene (GPL es necesario para notificaciones)
			//o bien porque está desactualizado. Debe avisar al usuario para que lo actualice
			//El siguiente código es para que solo aparezca una vez.
			SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
			// The flag defaults to true, so the toast shows only the first time an unavailable but
			// recoverable Play Services state is seen; after commit it stays silent.
			if(prefs.getBoolean("NoTienesGPLAyYnoTeHeAvisado", true)){
				SharedPreferences.Editor editorPrefs = prefs.edit();
				editorPrefs.putBoolean("NoTienesGPLAyYnoTeHeAvisado", false);
				editorPrefs.commit();
				Toast.makeText(context, "Necesitas la aplicación Google Play Services para recibir notificaciones", Toast.LENGTH_LONG).show();
			}
		}
		return retorno;
	}
	
	public String getDeviceName() {
	  String manufacturer = Build.MANUFACTURER;
	  String model = Build.MODEL;
	  return manufacturer + " " + model;
	}
	
	private int getVersionCode(){
		// Falls back to 1 if the package lookup fails, so versionApp is always sent as a number.
		int codigoVersion = 1;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			codigoVersion = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			codigoVersion = 1;
		}	
		return codigoVersion;
	}
	
	
	
	/**
	 * Does nothing when Play Services is unavailable; otherwise registration runs off the UI
	 * thread.
	 */
	public void registerPerson(int personId){
		if(isPlayServicesAvailable()){
			new RegistrationTask().execute(Integer.toString(personId));
		}
	}
		
	private class RegistrationTask extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... datos) {
			return doRegistration(datos);
		}
		
		protected String doRegistration(String... datos){
			boolean registrado=false;
			SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
			String result = "false";
			try {
				// Any IOException from GCM ends the task with "false", before the server is
				// contacted.
				registrationId = gcm.register(senderId);
			} catch (IOException e) {
				return result;
			}
			// Only calls the server when the GCM id differs from the one stored after the last
			// successful send; a matching id returns "true" at once.
			if(!registrationId.equalsIgnoreCase(prefs.getString("regIdClaveDeGoogle", "noencoentrado"))){
				//Si tenemos un id registrado para GCM diferente al que nos ha
				//asignado GCM tenemos que mandarlo al servidor.
				int counter = 0;
				// At most 11 attempts (counter 0 to 10); only generic exceptions wait 1000 ms
				// before the next try.
				while((!registrado)&&(counter<=10)){
					try {
						String url = "https://"+context.getString(R.string.url_api)+context.getString(R.string.ruta_generica)+"Notificaciones/PutPersonaAppnotificacion?";
						url+="idPersona="+datos[0];
						url+="&tipoDispositivo=Android";
						url+="&versionApp="+Integer.toString(getVersionCode());
						url+="&codigo="+registrationId;
						url+="&idInstalacion="+AppSettings.installationId;
						SecureHasher hasher = new SecureHasher(SecureHasher.KeyType.Publica, context);
						// Server checks the installation id hashed together with the app secret,
						// so this must match SecureHasher.hashIdWithSecret.
						url+="&secretKey="+hasher.hashIdWithSecret(AppSettings.installationId);
						try {
							url+="&nombreDispositivo="+URLEncoder.encode(getDeviceName(), "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

						
						int timeoutConnection = 20000;
					    int timeoutSocket = 20000;
					    HttpParams httpParameters = new BasicHttpParams();
					    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
						HttpClient cliente = new DefaultHttpClient(httpParameters);
						HttpPut peticion = new HttpPut(url);
						ResponseHandler<String> handler = new BasicResponseHandler();
						result = cliente.execute(peticion, handler);
						//Si el servidor devuelve algo que no sea null ni vacío ha ido bien, el registro
						// ha funcionado.
						if((result != null)&&(!result.equalsIgnoreCase(""))){
							registrado=true;
							SharedPreferences.Editor editorPrefs = prefs.edit();
							editorPrefs.putString("regIdClaveDeGoogle", registrationId);
							editorPrefs.putBoolean("PRIMERAVWEZREGISTROGCM", false);
							editorPrefs.commit();
							return result;
						}
						counter++;
					} catch (HttpResponseException e) {
						return "KO";
					}catch(Exception e){
						try {
							Thread.sleep(1000);
							counter++;
						} catch (InterruptedException e1) {
						}
					}
				}
			}
			else{
				return "true";
			}
			// Reached only after all attempts ended with empty responses or generic exceptions.
			return "";
		}
	}

	
	public static class GCMBroadcastReceiver extends WakefulBroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			//Este método se va a ejecutar cuando llegue una notificación y tendrá que gestionarla
			//lanzando el intent correspondiente al servicio.
	        startWakefulService(context, intent.setComponent(new ComponentName(
	                context.getPackageName(), GCMIntentService.class.getName())));
	        // Starts the service with a wake lock held; GCMIntentService must release it via
	        // completeWakefulIntent.
	        setResultCode(android.app.Activity.RESULT_OK);
		}
		}
	

	public static class GCMIntentService extends IntentService{
		public GCMIntentService(){
			super("GCMIntentService");
		}

		@Override
		protected void onHandleIntent(Intent intent) {
			//Aquí vamos a procesar el proceso de recepción de gcm
			GoogleCloudMessaging gcmClient = GoogleCloudMessaging.getInstance(this);
			String messageType = gcmClient.getMessageType(intent);
			Bundle extras = intent.getExtras();
			// getExtras may be null for an intent without extras, which would throw here.
			if(!extras.isEmpty()){
				if(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)){
					showNotification(extras);
				}
			}
			// Runs for every intent, including non-message types, so the wake lock taken by the
			// receiver is always released.
			GCMBroadcastReceiver.completeWakefulIntent(intent);
		}

		private void showNotification(Bundle bundle) {
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(this)
			 .setSmallIcon(R.drawable.logo)
			 .setContentTitle(bundle.getString("title"))
			 .setContentText(bundle.getString("alert"))
			 .setAutoCancel(true);
			PendingIntent pIntent;
			// A switch on a null "tipo" throws NullPointerException, so every message must carry
			// that key.
			switch (bundle.getString("tipo")) {
			case "Personalizada":{
				Intent inextra = new Intent(this, NotificationActivity.class);
				inextra.putExtra("title", bundle.getString("title"));
				inextra.putExtra("idTexto", bundle.getString("idTexto"));
				// Request code 0 with FLAG_UPDATE_CURRENT means all notifications share one
				// PendingIntent, whose extras are replaced by the latest message.
				pIntent = PendingIntent.getActivity(this, 0, inextra,
						 PendingIntent.FLAG_UPDATE_CURRENT);
				break;
			}
			case "Automatica":{
				Intent inextra = new Intent(this, LoginActivity.class);
				pIntent = PendingIntent.getActivity(this, 0, inextra,
						 PendingIntent.FLAG_UPDATE_CURRENT);
				break;
			}

			default:
				Intent inextra = new Intent(this, WebViewActivity.class);
				inextra.putExtra("tipoRedireccion", 1);
				inextra.putExtra("ir", bundle.getString("ir"));
				pIntent = PendingIntent.getActivity(this, 0, inextra,
						 PendingIntent.FLAG_UPDATE_CURRENT);
				break;
			}

			 nBuilder.setContentIntent(pIntent);
			 // Fixed id 1: each new notification replaces the previous one instead of stacking.
			 nm.notify(1, nBuilder.build());
		}
	}
	
	
	
	
	
	

}
