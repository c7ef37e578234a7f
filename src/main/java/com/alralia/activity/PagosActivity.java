/*
 * Lists a person's payments in two tabs, pending and completed, and starts payment of the ticked
 * pending ones. onResume, the refresh action and a successful return from TPVActivity all call
 * loadPagos. The task's reply builds two list adapters inside a new PagosPagerAdapter, which is
 * bound to the ViewPager and tab strip. The pending page's checkboxes call the static
 * togglePayButton to animate the shared pagarButton. Tapping that button joins the selected charge
 * note ids with pipes, sums their amounts, and offers PayPal or card, or goes straight to card.
 */
package com.alralia.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.psapp_bodyfactory.R;
import com.alralia.adapters.PendingPaymentsAdapter;
import com.alralia.adapters.PaidPaymentsAdapter;
import com.alralia.basura.SlidingTabLayoutPersonalizado;
import com.alralia.base.BaseActivity;
import com.alralia.gestores.SecureHasher;
import com.alralia.util.AppSettings;
import com.b.a.ChargeNote;
import com.b.a.ItemRecord;
import com.common.net.ApiClient;
import com.common.net.PagoParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PagosActivity extends BaseActivity {
	
    /**
     * This is static so the static button helpers and the tab colorizer can reach it. onCreate
     * sets it, and each new instance replaces it.
     */
    public static Context context;
    
	ProgressBar progressBar;

	public PagosPagerAdapter pagerAdapter;
	
	private ViewPager viewPager;
	private SlidingTabLayoutPersonalizado tabLayout;

	/**
	 * This is static so fragments can show or hide it through togglePayButton without an activity
	 * reference. onCreate must set it before any load, because loadPagos hides it at once.
	 */
	public static FrameLayout pagarButton;
	
	/**
	 * Reassigned each time the pending page's view is built, so it holds the latest select-all
	 * box.
	 */
	public static CheckBox checkBox;
	
	private final int initialTab = 0;
	
	boolean loaded = false;
	
	/**
	 * Filled when the pay button is tapped, from the pending adapter's current selection.
	 */
	List<ChargeNote> selectedPagos;
	
    /**
     * Page type 0 builds the pending list and 1 the completed list, matching the pager position
     * that getItem passes in.
     */
    public static class PagosFragment extends Fragment {
		int pageType;
		PendingPaymentsAdapter pendingAdapter;
		PaidPaymentsAdapter completedAdapter;
		TextView emptyView;
		
		public static PagosFragment newInstance(int pageType) {
			PagosFragment pagosFragment = new PagosFragment();
			pagosFragment.pageType = pageType;

			return pagosFragment;
		}
		   
	   @Override
	   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		   	View rootView =  null;
		   	RecyclerView recyclerView = null;
		   	// A fragment the system restored after a rotation or a process restore has no
		   	// adapters; it shows nothing, and the next load's pager adapter makes new pages.
		   	if (pendingAdapter == null)
		   		return null;
	      
		   	// Only types 0 and 1 are built, which are the only positions getCount's two pages
		   	// produce.
		   	switch (pageType) {
	      
				case 0:
					rootView = inflater.inflate(R.layout.fragment_pagos_pendientes, container, false);
					recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
					recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
					recyclerView.setAdapter(pendingAdapter);
					emptyView = (TextView)rootView.findViewById(R.id.nopagos);
					// The empty message is chosen once, when the view is built, from the adapter's
					// item count at that moment.
					if (pendingAdapter.getItemCount() == 0)
						emptyView.setVisibility(View.VISIBLE);
					else
						emptyView.setVisibility(View.INVISIBLE);
					// The pay button follows the latest single-row change: a tick shows it and an
					// untick hides it.
					pendingAdapter.setListener(new PendingPaymentsAdapter.PaymentCheckedListener() {						
						@Override
						public void onPaymentChecked(boolean checked, ChargeNote payment) {
							PagosActivity.togglePayButton(checked);
						}
					});
					checkBox = (CheckBox)rootView.findViewById(R.id.cb);
					// Select all updates the adapter's selection, redraws every row so their boxes
					// match, and shows or hides the button to suit.
					checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							pendingAdapter.setSelectAll(isChecked);
							pendingAdapter.notifyDataSetChanged();
							PagosActivity.togglePayButton(isChecked);
						}
					});
					
		
		         break;
		         
		         case 1:
		        	 rootView = inflater.inflate(R.layout.fragment_pagos_realizados, container, false);
		        	 recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
		        	 recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		        	 recyclerView.setAdapter(completedAdapter);
			         emptyView = (TextView)rootView.findViewById(R.id.nopagos);
			         if (completedAdapter.getItemCount() == 0)
			        	 emptyView.setVisibility(View.VISIBLE);
			         else
			        	 emptyView.setVisibility(View.INVISIBLE);

			         break;
		   }
		   
		   // Tells the list that its own size does not change with its contents.
		   recyclerView.setHasFixedSize(true);
	      
	      return rootView;
	   }
	}
	
	/**
	 * This is an inner class, not a static one, so getString can resolve the two tab titles when
	 * the adapter is built.
	 */
	class PagosPagerAdapter extends FragmentStatePagerAdapter {
		
		PendingPaymentsAdapter pendingAdapter;
		PaidPaymentsAdapter completedAdapter;
		String[] titles = {getString(R.string.pagosPendientes), getString(R.string.PagosRealizados)};
		
		public PagosPagerAdapter(FragmentManager fm, PendingPaymentsAdapter pendingA, PaidPaymentsAdapter completedA) {
			super(fm);
			pendingAdapter = pendingA;
			completedAdapter = completedA;
		}
		   
		@Override
		public Fragment getItem(int type) {
		  
		   // The fragment receives both adapters by field instead of arguments, so a fragment
		   // recreated by the system after a restore has none (see saveState).
		   PagosFragment fragment = PagosFragment.newInstance(type);
		   
		   fragment.pendingAdapter = pendingAdapter;
		   fragment.completedAdapter = completedAdapter;
		   
		   return fragment;
		}
		   
		/**
		 * There are always two pages: index 0 is pending and 1 is completed, in the same order as
		 * titles.
		 */
		@Override
		public int getCount() { return 2; }

		/** Keeps no pages for a restore: restored pages would have no adapters, so each load makes its own. */
		@Override
		public Parcelable saveState() { return null; }
		   
		/**
		 * The position indexes titles directly, so only 0 and 1 are valid.
		 */
		@Override
		public CharSequence getPageTitle(int position) { return titles[position]; }
		
	}
	
	/**
	 * The list and pay button are hidden until the new reply arrives. AppSettings.userProfile must
	 * be set, because its person id is read for the URL.
	 */
	public void loadPagos(){
		
		viewPager.setVisibility(View.INVISIBLE);
		hidePayButton();

		// The secret key is the installation id hashed with the public key type, as in the menu
		// request.
		SecureHasher hasher = new SecureHasher(SecureHasher.KeyType.Publica, this);
		String secretKey = hasher.hashIdWithSecret(AppSettings.installationId);
		
		String url="https://" + getString(R.string.url_api) + getString(R.string.ruta_generica) + "Pagos/GetPagosXIDPersona?idPersona="
				+ AppSettings.userProfile.getIdPersona() + "&idInstalacion=" + AppSettings.installationId + "&secretKey=" + secretKey;
	    
		new PagosLoadTask().execute(new String[]{url});
	    
	}
	
	/**
	 * ids is the pipe-joined string built by the pay button; total is used only in the dialog
	 * text.
	 */
	private void showPaymentDialog(final float total, final String ids){
		
		// si no tiene paypal solo tiene la opcion de pagar con tarjeta, no aparece el dialogo
		if (TPVActivity.paypalClientId.isEmpty() || TPVActivity.paypalClientId.equalsIgnoreCase("null")) {
			// Card-only payment is started without asking for a result; the list still reloads
			// through onResume when this screen returns.
			Intent intent = new Intent(PagosActivity.this, TPVActivity.class);
			intent.putExtra("IdsNotasDeCargo", ids);
			intent.putExtra("tipoDePago", 0); // tipo pago. 0 tarjeta. 1 paypal
			startActivity(intent);
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.ElijeMetodoDePago));
			// Float.toString prints the total unformatted, so 12.5 shows as "12.5€" and 14.0 as
			// "14.0€".
			builder.setMessage(getString(R.string.ImporteTotalAPagar)+ ":  " + Float.toString(total) + "€");
			builder.setPositiveButton("Paypal", new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(PagosActivity.this, TPVActivity.class);
						intent.putExtra("IdsNotasDeCargo", ids);
						intent.putExtra("tipoDePago", 1); // tipo pago. 0 tarjeta. 1 paypal
						// Request code 0 is the one onActivityResult checks before reloading after
						// a payment.
						startActivityForResult(intent,0);
					}
					});
			builder.setNeutralButton(getString(R.string.Tarjeta), new DialogInterface.OnClickListener() {					
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				Intent intent = new Intent(PagosActivity.this, TPVActivity.class);
						intent.putExtra("IdsNotasDeCargo", ids);
						intent.putExtra("tipoDePago", 0); // tipo pago. 0 tarjeta. 1 paypal
						startActivityForResult(intent,0);
	    			}
				});
			
			builder.show();
		}
	}
	
	// cuando volvemos del TPV con resultado correcto hay que actualizar los pagos
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) // si venimos del TPV
	    {
	        if (resultCode == RESULT_OK){
	        	// se ha realizado el pago. recargamos pagos
	        	loadPagos();
	        }
	    }
	}
    
    /**
     * Called from fragment listeners with the new checked state: true shows the button and false
     * hides it.
     */
    public static void togglePayButton(boolean open) {
    	if (open)
    		showPayButton();
    	else
    		hidePayButton();
    }
    
    public static void showPayButton() {
    	// The button is animated only when it is not already visible, so repeated show calls do
    	// not replay the slide.
    	if (pagarButton.getVisibility() == View.GONE || pagarButton.getVisibility() == View.INVISIBLE) {
    		pagarButton.startAnimation(AnimationUtils.loadAnimation(context, R.anim.translate_up_on));
    		pagarButton.setVisibility(View.VISIBLE);
    	}
    }
    
    public static void hidePayButton() {
    	// Only a visible button is animated away, and it ends as GONE, which showPayButton also
    	// accepts as hidden.
    	if (pagarButton.getVisibility() == View.VISIBLE) {
    		pagarButton.startAnimation(AnimationUtils.loadAnimation(context, R.anim.translate_up_off));
    		pagarButton.setVisibility(View.GONE);
    	}
    }
	
    @Override 
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
	 	setContentView(R.layout.activity_pagos);

	 	setupToolbar();
	 	
        setTitle(getString(R.string.app_name) + " - Pagos");
	 	
	 	// Sets the static context that showPayButton, hidePayButton and the tab colorizer read.
	 	this.context = this;

		// These views are looked up before onResume's first load, which uses all of them.
		pagarButton = (FrameLayout)findViewById(R.id.pagar);
		viewPager = (ViewPager) findViewById(R.id.pager);
		tabLayout = (SlidingTabLayoutPersonalizado) findViewById(R.id.tabs);
		progressBar=(ProgressBar)findViewById(R.id.pb1);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		AppSettings.init(this);
		
		// Reloads every time the screen comes back, including after a return from the payment
		// screen.
		loadPagos();
	}

	class PagosLoadTask extends AsyncTask {
		/**
		 * The spinner is shown at construction, before execute starts the blocking GET in
		 * doInBackground.
		 */
		public PagosLoadTask() {
			progressBar.setVisibility(View.VISIBLE);
		}
		
		protected String fetchPagos(String...url) {
	    	
			return ApiClient.get(url[0]);

		}

		protected void showPagos(String result) {
			
			progressBar.setVisibility(View.INVISIBLE);

			if (result != null) {
				// A null result means no connection, and the text "null" in any letter case means
				// a server problem; in both cases the list stays hidden.
				if (result.equalsIgnoreCase("null"))
					Toast.makeText(PagosActivity.this, R.string.problemaRespuestaServidor ,Toast.LENGTH_LONG).show();
				else {
					try {
	        			List<ChargeNote> pagosPendientes = null;
	        			List<ItemRecord> pagosRealizados = null;
	        			
						// A bare 0, with or without quotes, means the person has no payments. Both
						// lists are then empty and IdentificadorPayPal is not read, so the
						// previous PayPal client id is kept.
						if (result.replace("\"","" ).equalsIgnoreCase("0")){
		        			pagosPendientes = new ArrayList<ChargeNote>();
			        		pagosRealizados = new ArrayList<ItemRecord>();
						}
						else {
							PagoParser parser = new PagoParser();
							
							JSONObject json = new JSONObject(result);
							
							// Both arrays must be present. A missing key throws JSONException, and
							// the catch shows the payments-loading toast with the list left
							// hidden.
							pagosPendientes = parser.parsePendingPayments(json
		     	                   .getJSONArray("PagosPendientes"));
		     	            pagosRealizados = parser.parseCompletedPayments(json
		     	                   .getJSONArray("PagosRealizados"));
		     	           
		     	            // Stores the static PayPal id that showPaymentDialog reads to choose
		     	            // between the dialog and card only.
		     	            TPVActivity.paypalClientId = json.getString("IdentificadorPayPal");
						}

						PendingPaymentsAdapter pendingAdapter=new PendingPaymentsAdapter(PagosActivity.this, pagosPendientes);
			        	PaidPaymentsAdapter completedAdapter=new PaidPaymentsAdapter(PagosActivity.this, pagosRealizados); 

			        	// A new pager adapter is made on each load; because saveState keeps
			        	// nothing, its pages are built with these fresh adapters.
			        	pagerAdapter = new PagosPagerAdapter (getSupportFragmentManager(), pendingAdapter, completedAdapter);
			        	
						viewPager.setVisibility(View.VISIBLE);
						viewPager.setAdapter(pagerAdapter);
						tabLayout.setViewPager(viewPager);
						
						tabLayout.setCustomTabColorizer(new SlidingTabLayoutPersonalizado.TabColorizer() {        
							
							@Override
					        public int getDividerColor(int position) {
					            return getResources().getColor(R.color.letraNavigation);
					        }
							
							@Override
					        public int getIndicatorColor(int position) {   
					        	TypedValue typedValue = new TypedValue();
				                // Resolves the theme's colorPrincipal attribute through the static
				                // context to a color resource for the indicator.
				                PagosActivity.context.getTheme().resolveAttribute(R.attr.colorPrincipal, typedValue, true);
				                return getResources().getColor(typedValue.resourceId);
					        }
					    });
							

						// The listener is set again on each load and reads pagerAdapter only at
						// click time, so it always uses the newest adapter's selection.
						pagarButton.setOnClickListener(new View.OnClickListener() {
				        	    @Override
				        	    public void onClick(View v) {
				        	    	// Select all puts every pending payment in the adapter's
				        	    	// selection; a row unticked since is left out of it.
				        	    	selectedPagos = pagerAdapter.pendingAdapter.getSelected();

				        	    	String ids = "";
				        	    	float total = 0;
				        	    	for (ChargeNote p : selectedPagos) {
				        	    		// For example, notes 12 ("10,50€") and 15 ("4€") give ids
				        	    		// "12|15|", trimmed below to "12|15", and a total of 10.5
				        	    		// + 4 = 14.5.
				        	    		ids += p.getId() + "|";
				        	    		total += Float.parseFloat(p.getAmount().replace("€", "").replace(",", "."));
				        	    	}
				        	    	
				        	    	// The trailing pipe is dropped. With no selection, ids stays
				        	    	// empty, the total is 0, and the dialog still opens.
				        	    	if (ids.length() > 0)
				        	    		ids = ids.substring(0, ids.length() - 1);
				        	    	else
				        	    		Log.e("", "Ningun id, esto no deberia de pasar");
				        	    	
				        	    	showPaymentDialog(total, ids);
				        	    }

				        	});
						// Set only after the pager, tabs and pay button listener are all in place.
						loaded = true;
					} catch (Exception e) {
						// Any parse failure lands here, including a missing PayPal id; the list
						// then stays hidden.
						Toast.makeText(PagosActivity.this, R.string.ProblemaCargaPagos ,Toast.LENGTH_LONG).show();
					}
				}
			} else
				Toast.makeText(PagosActivity.this, R.string.SinConexionAlCentro ,Toast.LENGTH_LONG).show();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchPagos((String[]) params);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object args) {
			showPagos((String)args);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_pagos, menu);
		return true;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
           // A manual refresh runs the same load as onResume.
           case R.id.refrescar:
        	   loadPagos();
	 	       return true;

			default:
		        return super.onOptionsItemSelected(item);
          }

	}
    
}
