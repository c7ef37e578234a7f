/*
 * Shows MenuOption entries as rows with an icon and a name, and opens an option when its row is
 * tapped. getView binds each row and gives it a click listener that calls openItem with that row's
 * item. For an active option, openItem picks the target from its goDirect key. An inactive option
 * is always sent to WebViewActivity, with its type and goDirect as extras. The adapter holds the
 * caller's list and an Activity context, which it uses both to inflate rows and to start
 * activities.
 */
package com.alralia.adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.psapp_bodyfactory.R;
import com.alralia.activity.AccesosActivity;
import com.alralia.activity.ActividadesColectivasActivity;
import com.alralia.activity.CreditoActivity;
import com.alralia.activity.MiCuentaActivity;
import com.alralia.activity.PagosActivity;
import com.alralia.activity.PartidosActivity;
import com.alralia.activity.ReservasActivity;
import com.alralia.activity.ServiciosActivity;
import com.alralia.activity.WebViewActivity;
import com.alralia.model.MenuOption;
import com.alralia.util.AppSettings;

import java.util.List;

public class MenuAdapter extends BaseAdapter {

    private Context context;
    private List<MenuOption> items;
    public LayoutInflater inflater;

    public MenuAdapter(Context context, List<MenuOption> items) {
        this.context = context;
        this.items = items;
        // The Context must be an Activity, or construction throws ClassCastException.
        inflater = ((Activity) this.context).getLayoutInflater();
    }

    /**
     * Public, so an option can also be opened without a row tap; item.active decides between
     * routing by key and the web view screen.
     */
    public void openItem(MenuOption item) {
        if(item.active) {
            //Sin webview
            Intent i = null;

            // A switch on a String compares with equals, so keys are case-sensitive. A null
            // goDirect throws NullPointerException before any case runs. Keys not listed reach the
            // default branch.
            switch(item.goDirect) {
                case "accesso":
                    i = new Intent(context,AccesosActivity.class);
                    break;
                case "miCuenta":
                    i = new Intent(context,MiCuentaActivity.class);
                    break;
                case "clasesColectivas":
                    i = new Intent(context,ActividadesColectivasActivity.class);
                    break;
                case "pagosPendientes":
                    i = new Intent(context,PagosActivity.class);
                    break;
                case "reservas":
                    i = new Intent(context,ReservasActivity.class);
                    break;
                case "servicios":
                    i = new Intent(context,ServiciosActivity.class);
                    break;
                case "neofit":
                    // The view URL is built from the user code and center code in
                    // AppSettings.userProfile, read at tap time, so a null profile throws here.
                    i = new Intent(Intent.ACTION_VIEW,Uri.parse("http://neofit.info/inicio/login_externo/"+ AppSettings.userProfile.getUserCode()+"/"+AppSettings.userProfile.centerCode));
                    break;
                case "aplifit":
                    i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.aplifitplay.com/es"));
                    break;
                case "partidos":
                    i = new Intent(context,PartidosActivity.class);
                    break;
                case "credito":
                    i = new Intent(context,CreditoActivity.class);
                    break;
                // This case starts its own activity and leaves i null, so the start at the end of
                // the method is skipped. When the package has no launch intent, a short toast
                // shows and the store page is opened. The market scheme is tried first, and the
                // web store address is used if no app handles that scheme.
                case "mywellness":
                    String packageName = "com.technogym.viding";
                    PackageManager packageManager = context.getPackageManager();
                    Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
                    if (launchIntent != null) {
                        context.startActivity(launchIntent);
                    } else {
                        Toast.makeText(context, R.string.appnoisntalada,Toast.LENGTH_SHORT).show();
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        } catch (ActivityNotFoundException anfe) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+packageName)));
                        }
                    }
                    break;

                // Unknown keys open the web view with the same two extras that inactive options
                // send, so that screen decides what to load.
                default:
                    //Si no coincide con ninguna lanzara este webview
                    i = new Intent(context,WebViewActivity.class);
                    i.putExtra("tipoRedireccion",item.type);
                    i.putExtra("ir",item.goDirect);
                    break;
            }

            // Skips the one case that started its activity itself and left i null.
            if(i!=null) {
                context.startActivity(i);
            }

        } else {
            Intent i = new Intent(context,WebViewActivity.class);
            i.putExtra("tipoRedireccion",item.type);
            i.putExtra("ir",item.goDirect);

            context.startActivity(i);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MenuViewHolder holder;
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_menu_center,parent,false);
            holder = new MenuViewHolder();

            holder.titleText = (TextView) convertView.findViewById(R.id.nombre);
            holder.iconView = (ImageView) convertView.findViewById(R.id.imagen);

            convertView.setTag(holder);

        } else {
            holder = (MenuViewHolder) convertView.getTag();
        }

        final MenuOption item = items.get(position);

        holder.iconView.setImageResource(item.imageResId);
        holder.titleText.setText(item.name);

        // Set again on every bind so a recycled row opens the item now bound to it; item is final
        // so the anonymous listener can capture it.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openItem(item);
            }
        });

        return convertView;
    }

    static class MenuViewHolder {
        TextView titleText;
        ImageView  iconView;
    }


}
