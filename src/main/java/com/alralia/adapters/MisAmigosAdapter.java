/*
 * Shows one row per GrupoDeportivo, but binding uses only the row count. Each row's marco
 * ImageView gets the same picture: the pruebap drawable cut to the shape of marco_mask, with the
 * marco drawable as its frame. The masking is redone on every bind, decoding both resources again.
 */
package com.alralia.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.psapp_bodyfactory.R;
import com.alralia.model.GrupoDeportivo;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MisAmigosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<GrupoDeportivo> grupos;
    private Context context;
    private Map<Integer, Boolean> selected = new HashMap<>();
    SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat weekdayDayFormat = new SimpleDateFormat("EEEE, dd");
    SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
    SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");


    /**
     * The list is stored as passed, and only its size is read.
     */
    public MisAmigosAdapter(Context context, List<GrupoDeportivo> grupos) {
        this.grupos = grupos;
        this.context = context;
    }

    /**
     * Draws the picture, then draws the mask with DST_IN, which keeps picture pixels only where
     * the mask is opaque and scales their alpha by the mask's. The result takes the mask's size,
     * and the picture is drawn unscaled at the origin, so a larger picture is cropped and a
     * smaller one leaves transparent area. FIT_XY then stretches the result to fill the view.
     */
    private void applyMask(ImageView iv){
        Bitmap original = BitmapFactory.decodeResource(context.getResources(), R.drawable.pruebap);
        Bitmap mask = BitmapFactory.decodeResource(context.getResources(), R.drawable.marco_mask);

        // ARGB_8888 gives the result an alpha channel, which the mask needs in order to leave
        // transparent areas.
        Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas mCanvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        mCanvas.drawBitmap(original, 0, 0, null);
        mCanvas.drawBitmap(mask, 0, 0, paint);
        paint.setXfermode(null);

        iv.setImageBitmap(result);
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        iv.setBackgroundResource(R.drawable.marco);
    }

    @Override
    public int getItemCount() {
        return grupos.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_partidos_mis_amigos, parent, false);
        return new AmigoHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder is always an AmigoHolder because onCreateViewHolder creates only that
        // type.
        AmigoHolder amigoHolder = (AmigoHolder) holder;
        applyMask(amigoHolder.marco);
    }

    public class AmigoHolder extends RecyclerView.ViewHolder {
        protected ImageView marco;

        public AmigoHolder(View v) {
            super(v);
            marco = (ImageView) v.findViewById(R.id.marco);
        }
    }
}
