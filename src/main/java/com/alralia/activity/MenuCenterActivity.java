/*
 * Shows the app's main menu as a grid of options. On creation it registers the signed-in person
 * for notifications, builds a signed menu request from the installation id, its hash and the app
 * version, and runs MenuLoadTask off the main thread. The reply is parsed into the shared static
 * AppSettings.menuOptions list, and fixed extra entries are appended for some installation ids.
 * populateGrid then binds that list to the GridView. After an automatic login, Back goes to the
 * login screen rather than the previous one.
 */
package com.alralia.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.psapp_bodyfactory.R;
import com.alralia.adapters.MenuAdapter;
import com.alralia.base.BaseActivity;
import com.alralia.model.MenuOption;
import com.alralia.gestores.NotificacionManager;
import com.alralia.gestores.SecureHasher;
import com.alralia.util.AppSettings;
import com.alralia.util.SiteLauncher;
import com.common.net.ApiClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuCenterActivity extends BaseActivity {
	GridView gridView;
	ProgressBar progressBar;
	Context context;
	MenuAdapter adapter;

	boolean autoLogin = false; // si venimos de un logeo automatico, atras vuelve al login

	
    @Override 
    protected void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);
	 	setContentView(R.layout.activity_menu_center);
	 	
		setupToolbar(); 
		
	 	getSupportActionBar().setHomeButtonEnabled(false);
	 	getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        setTitle(getString(R.string.app_name) + " - Menu");
	 	
	 	gridView=(GridView)findViewById(R.id.gridView1);
		progressBar=(ProgressBar)findViewById(R.id.pb1);	
		
		
		// The flag defaults to false when the extra is absent, so Back then behaves normally.
		autoLogin = getIntent().getBooleanExtra("LogeoAutomatico", false);
		
		// Registration happens only when a profile is loaded; with a null profile it is skipped
		// and the menu still loads.
		if(AppSettings.userProfile != null){
			NotificacionManager notificationManager = new NotificacionManager(this);
			notificationManager.registerPerson(AppSettings.userProfile.getIdPersona());
		}
		try {
			String secretKey;
			
	        // The installation id hashed with the public key type is sent as the request's
	        // secretKey.
	        SecureHasher hasher = new SecureHasher(SecureHasher.KeyType.Publica, this);
			secretKey = hasher.hashIdWithSecret(AppSettings.installationId);
			
	        // If this lookup throws, the catch only prints the trace, so no request is sent and
	        // the grid stays empty.
	        String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
	        
	        String url="https://" + getString(R.string.url_api) + getString(R.string.ruta_generica) + "RecuperarDatosApp/GetRecuperarMenu?idInstalacion="
	                + AppSettings.installationId + "&secretKey=" + secretKey + "&menu=menu&version=" + version;

		    
		    new MenuLoadTask().execute(new String[]{url});
		    
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the context field, which onResume sets, and the shared AppSettings.menuOptions list,
	 * so the grid shows whatever the latest load stored there.
	 */
	public void populateGrid(){

		adapter = new MenuAdapter(context, AppSettings.menuOptions);

	    gridView.setAdapter(adapter);

	}
	
@Override
public void onBackPressed() {
	if (!autoLogin) {
		super.onBackPressed();
	}
	else {
		// The extra is set again on the login intent, and this screen is finished so it is not
		// left in the back stack.
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("LogeoAutomatico", true);
		startActivity(intent);
        this.finish();
	}
	
}
	
@Override
public boolean onCreateOptionsMenu(Menu menu) {
	getMenuInflater().inflate(R.menu.main, menu);

	return true;
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {

	switch (item.getItemId()) {

		case android.R.id.home:		
			// Home is consumed here and only keeps the up arrow hidden; it does not navigate.
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	        return true;			
		default:
			return super.onOptionsItemSelected(item);
	}
}

@Override
public void onResume(){

	super.onResume();
	
    // Sets the context that populateGrid passes to the adapter.
    context = this;

}

	
	/**
	 * The constructor runs on the creating thread and shows the spinner, doInBackground does the
	 * blocking GET, and onPostExecute passes the string to showMenu on the main thread.
	 */
	class MenuLoadTask extends AsyncTask {
		public MenuLoadTask() {
			progressBar.setVisibility(View.VISIBLE);
		}
		
		protected String fetchMenu(String...url) {
	    	
			return ApiClient.get(url[0]);

		}

		protected void showMenu(String result) {
			
			progressBar.setVisibility(View.INVISIBLE);

			// There are three outcomes: a null result shows the no-connection toast, the text
			// "null" in any letter case shows the server-problem toast, and anything else is
			// parsed as a JSON array of menu entries.
			if (result != null) {
				if (result.equalsIgnoreCase("null"))
					Toast.makeText(MenuCenterActivity.this, R.string.problemaRespuestaServidor ,Toast.LENGTH_LONG).show();
				else {
					try {
						JSONArray arr = new JSONArray(result);
						// The shared list is replaced rather than appended to, so a reload does
						// not duplicate entries. If any item fails to parse, the list is left
						// partly filled and the grid is not repopulated.
						AppSettings.menuOptions = new ArrayList<MenuOption>();
						for (int i=0; i<arr.length(); i++) {
						  JSONObject itemJson = arr.getJSONObject(i);
						  MenuOption item = new MenuOption();
						  item.name = itemJson.getString("nombre");
						  // getIdentifier returns 0 when no drawable of that name exists, so an
						  // unknown image name gives imageResId 0 rather than an exception.
						  item.imageResId = getResources().getIdentifier(itemJson.getString("imagen"), "drawable", getPackageName());
						  item.goDirect = itemJson.getString("irDirecto");
						  item.type = itemJson.getInt("tipo");
						  item.active = itemJson.getBoolean("activo");
						  
						  AppSettings.menuOptions.add(item);
						}
						
						//Añadimos las salas de fitness y cycling
						if (AppSettings.installationId == 5272) {
							// Installation 5272 gets two fixed entries after the server's items,
							// both type 3 and active. For example, a four-item reply ends up as
							// six options.
							MenuOption fitnessItem = new MenuOption();
							 fitnessItem.name = "Sala Fitness";
							 fitnessItem.imageResId = R.drawable.neofit;
							 fitnessItem.goDirect = "neofit";
							 fitnessItem.type = 3;
							 fitnessItem.active = true;
							AppSettings.menuOptions.add(fitnessItem);
							
							MenuOption cyclingItem = new MenuOption();
							cyclingItem.name = "Sala Cycling";
							cyclingItem.imageResId = R.drawable.aplifit;
							cyclingItem.goDirect = "aplifit";
							cyclingItem.type = 3;
							cyclingItem.active = true;
						  AppSettings.menuOptions.add(cyclingItem);
						}
						
						//Añadimos MyWellness si corresponde
						if (SiteLauncher.isSpecialInstallation(AppSettings.installationId)) {
							// SiteLauncher.isSpecialInstallation decides which installations get
							// this entry.
							MenuOption item = new MenuOption();
							 item.name = "MyWellness";
							 item.imageResId = R.drawable.mywellness;
							 item.goDirect = "mywellness";
							 item.type = 3;
							 item.active = true;
							AppSettings.menuOptions.add(item);
						}
						
						//Añadimos el menu de partidos
						if (AppSettings.installationId == 9900 || AppSettings.installationId == 9999) {
							// The id checks are independent, so one installation can pick up
							// several of these extras.
							MenuOption item = new MenuOption();
							 item.name = "Partidos";
							 item.imageResId = R.drawable.partidos;
							 item.goDirect = "partidos";
							 item.type = 3;
							 item.active = true;
							AppSettings.menuOptions.add(item);
						}
						
						// This is reached only when every server item parsed without an exception.
						populateGrid();
						
					} catch (Exception e) {
						Toast.makeText(MenuCenterActivity.this, R.string.problemaMenuAplicacion ,Toast.LENGTH_LONG).show();
					}
				}
			} else
				Toast.makeText(MenuCenterActivity.this, R.string.SinConexionAlCentro ,Toast.LENGTH_LONG).show();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchMenu((String[]) params);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object args) {
			showMenu((String)args);
		}
}

}
