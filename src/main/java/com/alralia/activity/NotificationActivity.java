/*
 * Shows a single notification. The title comes straight from the launching intent, while the body
 * text is fetched by the idTexto extra through NotificationLoadTask, with a default-hash secret
 * key. The reply string is shown as it is, or a toast appears when nothing comes back. Up
 * navigation starts SplashActivity instead of returning through the back stack.
 */
package com.alralia.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.psapp_bodyfactory.R;
import com.alralia.base.BaseActivity;
import com.alralia.gestores.SecureHasher;
import com.alralia.util.AppSettings;
import com.common.net.ApiClient;

public class NotificationActivity extends BaseActivity {
	TextView bodyView, titleView;
	ProgressBar progressBar;
	
    @Override 
    protected void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);
	 	setContentView(R.layout.activity_notification);
	 	
		setupToolbar(); 
		
		progressBar=(ProgressBar)findViewById(R.id.pb1);

		titleView = (TextView)findViewById(R.id.titulo);
		bodyView = (TextView)findViewById(R.id.body);

		String title, id;
		
		Intent intent = this.getIntent();
		title = intent.getStringExtra("title");
		// A missing idTexto extra is null, and string concatenation turns it into the text "null"
		// in the URL.
		id = intent.getStringExtra("idTexto");

		titleView.setText(title);
		
		SecureHasher hasher = new SecureHasher(SecureHasher.KeyType.Publica, this);
		// hashDefault takes no id, unlike the menu and payment requests, which hash the
		// installation id.
		String hashedSecret = hasher.hashDefault();
		
		String url = "https://" + getString(R.string.url_api) + getString(R.string.ruta_generica) + "Notificaciones/GetTextoNotificacionAppXID?idTexto="
				+ id + "&secretKey=" + hashedSecret;

		new NotificationLoadTask().execute(new String[]{url});
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		
			case android.R.id.home:		
				// Home starts the splash screen and finishes this one, so Up leads through the
				// splash screen rather than back in the stack.
				Intent goToMainActivity = new Intent(this, SplashActivity.class);
				this.startActivity(goToMainActivity);
		        this.finish();

		        return true;
		        
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	

	@Override
	public void onResume(){

		super.onResume();
		
		// Settings are re-initialized each time this screen comes to the front.
		AppSettings.init(this);
		
	}

	class NotificationLoadTask extends AsyncTask {
		public NotificationLoadTask() {
			// The spinner is shown as soon as the task is built, before execute starts the
			// request.
			progressBar.setVisibility(View.VISIBLE);
		}
		
		protected String fetchNotification(String...url) {
	    	
			return ApiClient.get(url[0]);

		}

		protected void showNotification(String result) {
			
			progressBar.setVisibility(View.INVISIBLE);

			if (result != null) {
				// A literal "null" reply gets no special handling here and is displayed as text.
				bodyView.setText(result);
			} else
				Toast.makeText(NotificationActivity.this, R.string.NoRecuperadoElMensaje ,Toast.LENGTH_LONG).show();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchNotification((String[]) params);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object args) {
			showNotification((String)args);
		}
}

}
