/*
 * Drives a weekly availability screen: seven day switches are looked up once, and each public
 * per-day method flips its own switch. Two clock pickers are set up with a shared 24-hour range
 * and starting times of 7:00 and 23:00. bindSwitches must run before any per-day method is called,
 * or the switch fields are still null.
 */
package com.alralia.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.psapp_bodyfactory.R;
import com.alralia.base.BaseActivity;
import com.serchinastico.coolswitch.CoolSwitch;
import com.tripadvisor.seekbar.ClockView;

import org.joda.time.DateTime;

public class PartidosEditarDisponibilidadParaJugarActivity extends BaseActivity {
	
	private CoolSwitch lunesSwitch;
	private CoolSwitch martesSwitch;
	private CoolSwitch miercolesSwitch;
	private CoolSwitch juevesSwitch;
	private CoolSwitch viernesSwitch;
	private CoolSwitch sabadoSwitch;
	private CoolSwitch domingoSwitch;
	
	/**
	 * Looks up all seven switches. It has to run after setContentView, because findViewById only
	 * finds views in the inflated layout.
	 */
	private void bindSwitches() {
		lunesSwitch = (CoolSwitch) findViewById(R.id.cool_switcher_green);
		
		martesSwitch = (CoolSwitch) findViewById(R.id.cool_switcher_greenM);
		
		miercolesSwitch = (CoolSwitch) findViewById(R.id.cool_switcher_green3);

		juevesSwitch = (CoolSwitch) findViewById(R.id.cool_switcher_green4);
		
		viernesSwitch = (CoolSwitch) findViewById(R.id.cool_switcher_green5);

		sabadoSwitch = (CoolSwitch) findViewById(R.id.cool_switcher_green6);

		domingoSwitch = (CoolSwitch) findViewById(R.id.cool_switcher_green7);

	}
	
	public void anadirHorario(View v) {
		// Only shows a short confirmation toast; no schedule is read or kept.
		Toast.makeText(this, "Horario añadido", Toast.LENGTH_SHORT).show();
	}

	
	
	/**
	 * Toggles Sunday's switch: a checked switch becomes unchecked and an unchecked one becomes
	 * checked. The other six per-day methods follow the same pattern for their own day.
	 */
	public void domingoCB(View v) {
    	if (domingoSwitch.isChecked()) {
    		domingoSwitch.setChecked(false);
		} else {
			domingoSwitch.setChecked(true);
		}
    }

    public void juevesCB(View v) {
    	if (juevesSwitch.isChecked()) {
    		juevesSwitch.setChecked(false);
		} else {
			juevesSwitch.setChecked(true);
		}
    }

    public void lunesCB(View v) {
    	if (lunesSwitch.isChecked()) {
    		lunesSwitch.setChecked(false);
		} else {
			lunesSwitch.setChecked(true);
		}
    }
    
    public void martesCB(View v) {
    	if (martesSwitch.isChecked()) {
    		martesSwitch.setChecked(false);
		} else {
			martesSwitch.setChecked(true);
		}
    }
    
    public void miercolesCB(View v) {
    	if (miercolesSwitch.isChecked()) {
    		miercolesSwitch.setChecked(false);
		} else {
			miercolesSwitch.setChecked(true);
		}
    }
    
    public void sabadoCB(View v) {
    	if (sabadoSwitch.isChecked()) {
    		sabadoSwitch.setChecked(false);
		} else {
			sabadoSwitch.setChecked(true);
		}
    }
	
    public void viernesCB(View v) {
    	if (viernesSwitch.isChecked()) {
    		viernesSwitch.setChecked(false);
		} else {
			viernesSwitch.setChecked(true);
		}
    }
    
	
	/**
	 * Both clocks share the same bounds and differ only in the setBounds flag and their starting
	 * time.
	 */
	private ClockView minDepartClock;
	private ClockView maxDepartClock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_partidos_editar_disponibilidad_para_jugar);
		setupToolbar();
		setTitle(getString(R.string.app_name) + " - Partidos");		
		// Called only after setContentView and setupToolbar, so every switch id can be resolved.
		bindSwitches();

		// The bounds run from midnight to the following midnight, 24 hours, which lets either
		// clock pick any time of that single day.
		DateTime rangeMinStartTime = new DateTime(2014, 4, 25, 0, 0);
		DateTime rangeMinEndTime = new DateTime(2014, 4, 26, 0, 0);
		
		// Starting times of 7:00 and 23:00 both lie inside that range.
		DateTime minDepartNewCurrentTime = new DateTime(2014, 4, 25, 7, 0);
		DateTime maxDepartNewCurrentTime = new DateTime(2014, 4, 25, 23, 0);
		
		minDepartClock = (ClockView) findViewById(R.id.min_depart_time_clock_view);
		minDepartClock.setBounds(rangeMinStartTime, rangeMinEndTime, false);
		minDepartClock.setNewCurrentTime(minDepartNewCurrentTime);

		maxDepartClock = (ClockView) findViewById(R.id.max_depart_time_clock_view);
		maxDepartClock.setBounds(rangeMinStartTime, rangeMinEndTime, true);
		maxDepartClock.setNewCurrentTime(maxDepartNewCurrentTime);
	}

}
