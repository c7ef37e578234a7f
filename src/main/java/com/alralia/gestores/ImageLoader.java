/*
 * Loads versioned images by id into ImageViews, checking a memory cache first, then a file cache,
 * and downloading Base64 data from the API only when neither can be used. displayImageOfType runs
 * on the caller's thread. It either shows a cached bitmap or queues a PhotosLoader on the thread
 * pool. That loader calls getBitmap, stores the result in memoryCache and posts a BitmapDisplayer
 * to the handler. Shared preferences keep the last version stored for each key, so a new version
 * forces a fresh download. The imageViews map records the key each view last asked for, so a late
 * result skips a view that now shows another item.
 */
package com.alralia.gestores;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.psapp_bodyfactory.R;
import com.alralia.util.AppSettings;
import com.alralia.util.AppUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ImageLoader {
	
	/**
	 * Keyed by clave(id, type), the same string that names the version preference and the cache
	 * file.
	 */
	MemoryCache memoryCache=new MemoryCache();
	FileCache fileCache;
	/**
	 * Weak keys let recycled or destroyed ImageViews drop out; the value is the key (clave) of the
	 * image the view last requested.
	 */
	private Map<ImageView, String> imageViews=Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	ExecutorService executorService; 
	/**
	 * The Handler binds to the Looper of the thread running the constructor, so the loader must be
	 * built on the UI thread for BitmapDisplayer to touch views.
	 */
	Handler handler=new Handler();//handler to display images in UI thread
	/**
	 * getBitmap and BitmapDisplayer cast this to Activity to reach runOnUiThread, so it must be an
	 * Activity.
	 */
	Context context;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	
	public ImageLoader(Context context){
		this.context = context;
		fileCache=new FileCache(context);
		this.prefs = this.context.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
		this.prefsEditor = prefs.edit();
		// At most five loads run at once, and further requests wait in the pool's queue.
		executorService=Executors.newFixedThreadPool(5);
	}
	
	@Deprecated
	public void displayImage(int id, ImageView imageView, final ProgressBar progressBar, String version)
    {
        // Follows the same flow as displayImageOfType with type 0 and its "Imagen" key.
        imageViews.put(imageView, clave(Integer.toString(id), 0));
        Bitmap bitmap=null;
        if(version.equalsIgnoreCase(prefs.getString("Imagen"+id, "0"))){
        	bitmap = memoryCache.get(clave(Integer.toString(id), 0));
        }
        else{
        	if(version.equalsIgnoreCase("null")){
        		imageView.setImageResource(R.drawable.logo);
        		return;
        	}
        }
        if(bitmap!=null)
            imageView.setImageBitmap(bitmap);
        else
        {
            queuePhoto(Integer.toString(id), imageView, progressBar, version, 0);
        }
    }
	
	//Tipos
	//	* 0 --> Actividades colectivas
	//	* 1 --> Plazas
    public void displayImageOfType(int id, ImageView imageView, final ProgressBar progressBar, String version, int type){
    	// Type 0 reads the "Imagen" version key and type 1 reads "ImagenPlaza". For any other type
    	// versionPersistida stays null and equalsIgnoreCase returns false, so memory is never
    	// consulted.
    	String versionPersistida = null;
    	switch (type) {
		case 0:
			versionPersistida = prefs.getString("Imagen"+id, "0");
			break;
		case 1:
			versionPersistida = prefs.getString("ImagenPlaza"+id, "0");
			break;
		default:
			break;
		}
    	// Registered before any return, so a download still pending for the item this view showed
    	// before is not shown over the new one.
    	imageViews.put(imageView, clave(Integer.toString(id), type));
    	Bitmap bitmap=null;
    	// A matching stored version means the memory copy, if there is one, is current. A mismatch
    	// skips memory so that the loader fetches the new version.
    	if(version.equalsIgnoreCase(versionPersistida)){
    		bitmap = memoryCache.get(clave(Integer.toString(id), type));
    	}
    	else{
    		// When version is the literal string "null", the item has no image, so the logo is
    		// shown and nothing is queued.
    		if(version.equalsIgnoreCase("null")){
    			imageView.setImageResource(R.drawable.logo);
    			return;
    		}
    	}
    	if(bitmap != null){
    		imageView.setImageBitmap(bitmap);
    	} else{
    		queuePhoto(Integer.toString(id), imageView, progressBar, version, type);
    	}
    }
    
	// Version key (and cache file and memory name) of an image: seat types apart from class images.
	private String clave(String id, int type){
		// For example, id "7" with type 1 gives "ImagenPlaza7", while type 0 or any other type
		// gives "Imagen7".
		return (type == 1 ? "ImagenPlaza" : "Imagen") + id;
	}

	private void queuePhoto(String id, ImageView imageView, ProgressBar spinner, String version, int type)
    {
        PhotoToLoad p = new PhotoToLoad(id, imageView, spinner, version, type);
        executorService.submit(new PhotosLoader(p));
    }
    
    /**
     * Runs on a pool thread. When versionOld equals version, the file cache is tried first, and a
     * missing or unreadable file falls through to a download. Every failure in the download path
     * is caught and yields null.
     */
    private Bitmap getBitmap(String id, String version, String versionOld, final ProgressBar progressBar, int type)
    {
        if(versionOld.equalsIgnoreCase(version)){
        	File f=fileCache.getFile(clave(id, type));
        	//from SD cache
            Bitmap b = decodeFile(f);
            if(b!=null)
                return b;
        }
        Bitmap bitmap=null;
		try {
			//Muestra la rueda de progreso.
			((Activity) context).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					progressBar.setVisibility(View.VISIBLE);
					
				}
			});
			// HttpConnectionParams takes milliseconds, so both limits are 200 seconds.
			int timeoutConnection = 200000;
		    int timeoutSocket = 200000;
		    HttpParams httpParameters = new BasicHttpParams();
		    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClient cliente = new DefaultHttpClient(httpParameters);
		    new SecureHasher(SecureHasher.KeyType.Publica, context);
			String url = null;
			// Type 0 calls GetImagenActividadColectiva and type 1 calls GetImagenTipoDePlaza, and
			// both pass the installation id.
			switch (type) {
			case 0:{
				url = "https://"+context.getString(R.string.url_api)+context.getString(R.string.ruta_generica)+"ActividadesColectivas/GetImagenActividadColectiva?id="+id+"&idInstalacion="+AppSettings.installationId;
				break;
			}
			case 1:{
				url = "https://"+context.getString(R.string.url_api)+context.getString(R.string.ruta_generica)+"ActividadesColectivas/GetImagenTipoDePlaza?id="+id+"&idInstalacion="+AppSettings.installationId;
				break;
			}
			default:
				break;
			}
			HttpGet peticion = new HttpGet(url);
			ResponseHandler<String> handler = new BasicResponseHandler();
			File file=fileCache.getFile(clave(id, type));
		    // BasicResponseHandler returns the body as a String and throws on a status of 300 or
		    // more, which the catch below turns into a null result.
		    String result = cliente.execute(peticion, handler);
		    
		    if((result != null)&&(!result.equalsIgnoreCase(""))){
		    	// Drops the first and last characters of the body, leaving the text that is
		    	// Base64-decoded.
		    	result = result.substring(1);
				result = result.substring(0,result.length()-1);
				byte[] imageAsBytes = Base64.decode(result, Base64.DEFAULT);
				Bitmap ImagenQueSeStoreara = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// The file stores the image re-encoded as PNG rather than the downloaded bytes.
				// PNG is lossless, so the quality argument 0 is ignored.
				ImagenQueSeStoreara.compress(Bitmap.CompressFormat.PNG, 0, bytes);
				byte[] pngBytes = bytes.toByteArray();
				ByteArrayInputStream pngStream=new ByteArrayInputStream(pngBytes);
			    OutputStream os=new FileOutputStream(file);
		        AppUtils.copyStream(pngStream, os);
		        // Writes the key displayImageOfType reads for this type.
		        prefsEditor.putString(clave(id, type), version);
		        // commit writes the preference synchronously, which is done here on the pool
		        // thread.
		        prefsEditor.commit();
			    os.close();
		    }

		    // Even a fresh download is read back from the file, so the caller always gets the
		    // downsampled bitmap from decodeFile. With an empty body this returns whatever older
		    // file exists, or null.
		    bitmap = decodeFile(file);
			
		} catch (Throwable ex){
		   ex.printStackTrace();
		   // On OutOfMemoryError the memory cache is emptied to free space, and null is returned
		   // for this image.
		   if(ex instanceof OutOfMemoryError)
		       memoryCache.clear();
		}
		return bitmap;
    }

    //decodes image and scales it to reduce memory consumption
    private Bitmap decodeFile(File f){
        // Decodes in two passes, first only the bounds and then the pixels with an inSampleSize
        // chosen from them. A missing file returns null silently, and other IO errors are logged
        // and also return null.
        try {
            //decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream stream1=new FileInputStream(f);
            BitmapFactory.decodeStream(stream1,null,o);
            stream1.close();
            
            //Find the correct scale value. It should be the power of 2.
            final int REQUIRED_SIZE=85;
            int width_tmp=o.outWidth, height_tmp=o.outHeight;
            int scale=1;
            // Halves both sides while both halves stay at least 85 pixels. For example, a 400x300
            // image becomes 200x150 at scale 2, then the loop stops because 75 is below 85, so the
            // bitmap decodes at about 200x150.
            while(true){
                if(width_tmp/2<REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE)
                    break;
                width_tmp/=2;
                height_tmp/=2;
                scale*=2;
            }
            
            //decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize=scale;
            FileInputStream stream2=new FileInputStream(f);
            Bitmap bitmap=BitmapFactory.decodeStream(stream2, null, o2);
            stream2.close();
            return bitmap;
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
			e.printStackTrace();
		}
        return null;
    }
    
    //Task for the queue
    private class PhotoToLoad
    {
        /**
         * Captures everything one queued load needs at request time, so later requests for the
         * same view do not change it.
         */
        public String imageId;
        public ImageView imageView;
        public ProgressBar progressBar;
        public String version;
        public int type;
        public PhotoToLoad(String i, ImageView iv, ProgressBar pb, String v, int t){
            imageId=i; imageView=iv; progressBar=pb; version=v; type=t;
        }
    }
    
    class PhotosLoader implements Runnable {
        PhotoToLoad photoToLoad;
        PhotosLoader(PhotoToLoad photoToLoad){
            this.photoToLoad=photoToLoad;
        }
        
        @Override
        public void run() {
        	try{
	        	// Uses the same key and default as the preference written in getBitmap.
	        	String storedVersion = prefs.getString(clave(photoToLoad.imageId, photoToLoad.type), "0");
	        	// The reuse check applies only when the version is current. With a new version the
	        	// download proceeds even for a reused view, so the file and the stored version
	        	// still get updated.
	        	if(storedVersion.equalsIgnoreCase(photoToLoad.version)){
	        		if(imageViewReused(photoToLoad))
	        			return;
	        	}
	            Bitmap bmp = getBitmap(photoToLoad.imageId, photoToLoad.version, storedVersion, photoToLoad.progressBar, photoToLoad.type);
	            // The bitmap is cached under its key even when the view has since been reused.
	            memoryCache.put(clave(photoToLoad.imageId, photoToLoad.type), bmp);
	            BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad);
	            handler.post(bd);
        	}catch(Throwable th){
        		// Failures are only logged and nothing is posted, so the view keeps its previous
        		// image.
        		th.printStackTrace();
        	}
        }
    }
    
    boolean imageViewReused(PhotoToLoad photoToLoad){
        // A view whose entry points to another key, or that has no entry, counts as reused.
        String tag = imageViews.get(photoToLoad.imageView);
        if(tag == null || !tag.equals(clave(photoToLoad.imageId, photoToLoad.type)))
        	return true;
        return false;
    }
    
    
    //Used to display bitmap in the UI thread
    class BitmapDisplayer implements Runnable
    {
        Bitmap bitmap;
        PhotoToLoad photoToLoad;
        public BitmapDisplayer(Bitmap b, PhotoToLoad p){bitmap=b;photoToLoad=p;}
        /**
         * Runs on the handler's thread. A null bitmap, from a failed download or decode, shows the
         * logo.
         */
        public void run()
        {
        	// The spinner this download showed is hidden even when the view now shows another item.
        	((Activity) context).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					photoToLoad.progressBar.setVisibility(View.GONE);
					
				}
			});
        	// Checked again here because the view may have been given another key while the load
        	// ran.
        	if(!imageViewReused(photoToLoad)){
        		if(bitmap!=null){
                    photoToLoad.imageView.setImageBitmap(bitmap);
        		}else{
        			photoToLoad.imageView.setImageResource(R.drawable.logo);
        		}
        	}
        }
    }
    
}
