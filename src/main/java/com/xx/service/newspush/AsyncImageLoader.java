/*
 * Loads images from a shared in-memory cache of soft references, then from a per-app folder on
 * external storage, and otherwise downloads them on a new thread. A downloaded image is handed
 * back through a Handler, and only a decoded image is also saved as a JPEG. The other methods read
 * the same folder, open a URL directly, or create per-item marker files that NewsPushService uses
 * to notify about each item once.
 */
package com.xx.service.newspush;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.xx.service.Config;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

public class AsyncImageLoader {
	
	/**
	 * Static, so all instances share one memory cache, concurrent because download threads write
	 * it while the caller's thread reads it; soft references let the VM drop entries under memory
	 * pressure.
	 */
	private static ConcurrentHashMap<String, SoftReference<Drawable>> imageCache=new ConcurrentHashMap<String, SoftReference<Drawable>>();
	
	/**
	 * Every disk cache file is named by the last path segment of its URL, so two URLs that end in
	 * the same file name share one file.
	 */
	private String sdcard_cache_dir = Environment.getExternalStorageDirectory().getPath() + "/"+Config.APPID+"/cache/"; 
	
	/**
	 * Returns a cached drawable at once, or null after starting a download whose result reaches
	 * imageCallback later. If the URL is in the map but its reference was cleared, the disk lookup
	 * is skipped and the image is downloaded again.
	 */
	public Drawable loadDrawable(final String imageUrl,final ImageView imageView,final ImageCallback imageCallback){
		
		
		if (imageCache.containsKey(imageUrl)) {
			 SoftReference<Drawable> softReference=imageCache.get(imageUrl);
			 Drawable drawable=softReference.get();
			
			if (drawable!=null) {
				return drawable;
			}
		}
		else{
			 String file_name;
			 
		        file_name=imageUrl.substring(imageUrl.lastIndexOf("/")+1);
			 
			 
		        File local_files=new File(sdcard_cache_dir);
		        File files_name[]=local_files.listFiles();
		        
		        // look for the image in the disk cache first
		        int i=0;
		        // listFiles returns null when the folder does not exist yet, and then the disk
		        // lookup is skipped.
		        if(files_name!=null){
			        while(i<files_name.length&&!file_name.equals(files_name[i].getName()))
			        {
			          i++;
			        }
			        
			        if(i<files_name.length)
			        {
			        	Bitmap bm = BitmapFactory.decodeFile(sdcard_cache_dir+file_name);
			        	BitmapDrawable bd = new BitmapDrawable(bm);
			        	return bd;
			        }
		        }
		}

		// The no-argument Handler binds to the Looper of the calling thread, so loadDrawable must
		// be called from a thread that has one, and imageLoaded then runs on that thread.
		final Handler handler=new Handler(){
			@Override
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Drawable)message.obj, imageView, imageUrl);
			}
		
		};
		
		new Thread(){
			
			@Override
			public void run() {
				
				InputStream bitmapIs = InitValue.getStreamFromURL(imageUrl);
				Bitmap bitmap = BitmapFactory.decodeStream(bitmapIs);
				
				 BitmapDrawable bd = new BitmapDrawable(bitmap);
				  
				 imageCache.put(imageUrl, new SoftReference<Drawable>(bd));
                Message msg = handler.obtainMessage(0, bd);
                handler.sendMessage(msg);
                
                // Nothing is written when the download failed or could not be decoded, so a later
                // load does not find an empty cache file.
                if (bitmap != null) {
                File file =  new File(sdcard_cache_dir);
            	if(!file.exists()) {
            		file.mkdirs();
            	}
            	File f = new File(sdcard_cache_dir+imageUrl.substring(imageUrl.lastIndexOf("/")+1));
    			if(!f.exists()) {
    				try {
						f.createNewFile();
					} catch (Exception e) {
						e.printStackTrace();
					}
    			}
    			// Quality 100 is the highest JPEG setting. try-with-resources closes the stream
    			// even when compress throws.
    			try (FileOutputStream fos = new FileOutputStream(f)) {
    	            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
    	           } catch (FileNotFoundException e) {
    	            e.printStackTrace();
    	           } catch (Exception e) {
    	            e.printStackTrace();
    	           }
                }
				
				
				Drawable drawable = null;
				try {
					drawable = InitValue.getDrawableFromUrl(imageUrl);
				} catch (Exception e) {
					e.printStackTrace();
				}
				imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
				Message message=handler.obtainMessage(0, drawable);
				handler.sendMessage(message);
			}
		}.start();
		
		return null;
	}

	public interface ImageCallback{
		public void imageLoaded(Drawable imageDrawable,ImageView imageView,String imageUrl);
	}
	
	/**
	 * Returns null when the cached file is missing or cannot be decoded. It reads the disk only
	 * and never downloads.
	 */
	public Bitmap getDiskBitmap(String imageUrl)  
    {  
		
		
        Bitmap bitmap = null;  
        String pathString = sdcard_cache_dir + imageUrl.substring(imageUrl.lastIndexOf("/")+1);  
        try  
        {  
  
            File file = new File(pathString);  
            if (file.exists())  
            {  
               bitmap = BitmapFactory.decodeFile(pathString);  
            }
  
        }  
        catch (Exception e)  
        {  
        	System.out.println(e.getMessage());
        }  
  
        return bitmap;  
    }
	
	/**
	 * The URL is turned into a cache path by the same last-segment rule. Returns null when that
	 * file does not exist.
	 */
	public byte[] getBitmapUrlToByte(String imageurl)  
    {
		imageurl = sdcard_cache_dir + imageurl.substring(imageurl.lastIndexOf("/")+1);
		
		
        byte[] imgdata = null;  

        try  
        {  
  
            File file = new File(imageurl);  
            if (file.exists())  
            {  
        		BufferedInputStream in = new BufferedInputStream(new FileInputStream(imageurl));
        		
        		ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
        		
        		byte[] temp = new byte[1024];  
        		
				int size = 0;

				// read returns the count filled in temp, at most 1024, or -1 at end of file. Only
				// that many bytes are copied, so a short final chunk leaves no stale bytes.
				while ((size = in.read(temp)) != -1) {

					out.write(temp, 0, size);

				}

				in.close();

				imgdata = out.toByteArray();

				return imgdata;
            }
  
        }  
        catch (Exception e)  
        {  
        	System.out.println(e.getMessage());
        } 
        return imgdata;
    }
	
	 public Bitmap getHttpBitmap(String url) {  
		  
	        URL myFileUrl = null;  
	          
	        Bitmap bitmap = null;  
	          
	        try {  
	            myFileUrl = new URL(url);  
	        } catch (Exception e) {  
	            e.printStackTrace();  
	        }  
	          
	        try {  
	              
	            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();  
	            // A connect timeout of 0 means no limit, so a server that never answers blocks
	            // this call indefinitely.
	            conn.setConnectTimeout(0);  
	            conn.setDoInput(true);  
	            conn.connect();  
	            InputStream is = conn.getInputStream();  
	            bitmap = BitmapFactory.decodeStream(is);  
	            is.close();  
	              
	        } catch (Exception e) {  
	  
	            e.printStackTrace();  
	        }  
  
	        return bitmap;  
	    }  
	 
	 /**
	  * Returns true only when the marker file did not exist and was created now. Callers treat
	  * true as "not seen before".
	  */
	 public Boolean CreateCacheNews(String strName) throws IOException
	 {
		 Log.d("xuchang", "sdcar path:"+sdcard_cache_dir+"  en:"+Environment.getExternalStorageDirectory().getPath());
		 File file =  new File(sdcard_cache_dir);
	 	if(!file.exists()) {
	 		try {
	 			file.mkdirs();
	 		} catch (Exception e) {
	 		}
	 	}
	 	
	 	// a marker file per news item; true only when it was newly created
	 	File f = new File(sdcard_cache_dir + "/" +strName);
	 	// Comparing canonical paths rejects names that resolve outside the cache folder, such as
	 	// "../x", by returning false before anything is created.
	 	if(!f.getCanonicalPath().startsWith(file.getCanonicalPath() + File.separator)) {
	 		return false;
	 	}
	 	if(!f.exists()) {
	 		try {
	 			f.createNewFile();
	 			return true;
	 		} catch (Exception e) {
	 		}
	 	}
	 	
	 	return false;
	 }
}
