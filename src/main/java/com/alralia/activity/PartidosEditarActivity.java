/*
 * Builds a profile-editing screen and fills it in onCreate. A photo is cut to the shape of a mask
 * image and shown over a frame. Two level rows, each with a two-entry spinner, are added to one
 * container. Day headings and time-slot rows are appended in call order to another container.
 * addDayTitle and addTimeSlot read the context and availabilityLayout fields, so onCreate must
 * assign both before calling them. The two public View-taking methods each open one of the other
 * editing screens.
 */
package com.alralia.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.psapp_bodyfactory.R;
import com.alralia.base.BaseActivity;
import com.alralia.util.AppSettings;

public class PartidosEditarActivity extends BaseActivity {

    public LinearLayout levelsLayout;
    public LinearLayout availabilityLayout;
    public ImageView profileImage;
    public Context context;
    public ProgressBar progressBar;

    /**
     * Fills an already inflated level row with a fixed title and a spinner of two hard-coded
     * entries. It returns the same view so the caller can pass the result straight to addView; the
     * method itself never attaches it.
     */
    private View setupLevelItem(View itemView) {
        TextView title = (TextView) itemView.findViewById(R.id.actividadTV);
        title.setText("Nivel padel");

        Spinner spinner = (Spinner) itemView.findViewById(R.id.actividadAmigosSP);
        String[] levels = {"Prueba 1", " Prueba 2"};

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, levels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // getChildAt(0) is the spinner's visible selected-item view, so its text is recolored
            // on every selection. This includes the first automatic selection after the adapter is
            // set.
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ((TextView) adapterView.getChildAt(0)).setTextColor(
                        getResources().getColor(R.color.letraNavigation));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        return itemView;
    }

    /**
     * Decodes the photo and the mask, then composites them into a new bitmap sized to the mask, so
     * any part of the photo beyond the mask's width or height is cropped. The frame drawable is
     * set as the view's background behind the masked bitmap.
     */
    private void applyMaskToImage(ImageView imageView) {
        Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.pruebap);
        Bitmap maskImage = BitmapFactory.decodeResource(getResources(), R.drawable.marco_mask);
        // ARGB_8888 carries an alpha channel, which keeps the areas outside the mask transparent
        // so the frame background shows through.
        Bitmap maskedBitmap = Bitmap.createBitmap(maskImage.getWidth(), maskImage.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(maskedBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_IN keeps the image only where the mask is opaque
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        // The order matters: the photo must be drawn first, with no paint, as the destination. The
        // mask is then drawn as the source, so DST_IN can clip the photo.
        canvas.drawBitmap(image, 0, 0, null);
        canvas.drawBitmap(maskImage, 0, 0, paint);
        paint.setXfermode(null);

        imageView.setImageBitmap(maskedBitmap);
        // FIT_XY stretches the masked bitmap to the view's bounds without keeping its aspect
        // ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setBackgroundResource(R.drawable.marco);
    }

    /**
     * Inflates a heading with availabilityLayout as parent but without attaching it, so the row
     * takes that parent's layout params. It is then appended to the end of the container.
     */
    private void addDayTitle(String day) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View daySection = inflater.inflate(R.layout.adapter_partidos_disponibilidad_jugar_title, availabilityLayout, false);
        TextView tituloPartido = (TextView) daySection.findViewById(R.id.tituloPartidoEditarTV);

        tituloPartido.setText(day);
        availabilityLayout.addView(daySection);
    }

    /**
     * Appends one slot row at the end of availabilityLayout. A slot therefore shows under
     * whichever day heading was added most recently.
     */
    private void addTimeSlot(String title) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View slot = inflater.inflate(R.layout.adapter_partidos_disponibilidad_jugar_franja_horaria, availabilityLayout, false);

        TextView text = (TextView) slot.findViewById(R.id.franjaHorariaTV);
        text.setText(title);

        availabilityLayout.addView(slot);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_partidos_editar_perfil);

        setupToolbar();
        setTitle(getString(R.string.app_name) + " - Partidos");

        // Must be set before addDayTitle and addTimeSlot run, because both read this field to get
        // the inflater.
        context = this;
        profileImage = (ImageView) findViewById(R.id.perfilIV);
        progressBar = (ProgressBar) findViewById(R.id.pb1);

        levelsLayout = (LinearLayout) findViewById(R.id.ll1);
        availabilityLayout = (LinearLayout) findViewById(R.id.preferenciasJugarLL);

        // Runs after profileImage is looked up, since the masking writes directly into that view.
        applyMaskToImage(profileImage);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Level 1
        View levelItem1 = inflater.inflate(R.layout.adapter_partidos_edtiar_niveles_adapter, levelsLayout, false);
        levelsLayout.addView(setupLevelItem(levelItem1));

        // Level 2
        View levelItem2 = inflater.inflate(R.layout.adapter_partidos_edtiar_niveles_adapter, levelsLayout, false);
        levelsLayout.addView(setupLevelItem(levelItem2));

        // Availability data
        addDayTitle("Lunes");
        addTimeSlot("De 5:00 a 12:00");
        addTimeSlot("De 15:00 a 18:00");

        addDayTitle("Martes");
        addTimeSlot("De 5:00 a 12:00");
        addTimeSlot("De 15:00 a 18:00");
    }

    @Override
    public void onResume() {
        super.onResume();
        AppSettings.init(this);
    }

    /**
     * Opens the availability editor; the View argument is not used.
     */
    public void disponibilidad(View v) {
        startActivity(new Intent(this, PartidosEditarDisponibilidadParaJugarActivity.class));
    }

    public void preferencias(View v) {
        startActivity(new Intent(this, PartidosEditarPreferenciasComunicacionActivity.class));
    }
}
