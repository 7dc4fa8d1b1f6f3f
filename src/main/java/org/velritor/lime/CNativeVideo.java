/*
 * Plays a video above the GL view and tells Haxe when playback is ready, touched or finished. The
 * constructor creates the hidden video view. onCreate centres the GL view and the video view in a
 * new layout and makes it the activity's content. play first looks for the name as a raw resource,
 * then as assets/video/<name>.mp4 inside the expansion zip, copied to the cache. Every outcome,
 * including a missing file or a playback error, ends with onVideoCompleted.
 */
package org.velritor.lime;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CNativeVideo
{
	/**
	 * Path of the expansion zip; until setExpansionZip is called, the zip lookup returns null.
	 */
	public static String m_szExpansionFilePath = "";
	public static Context m_Context;
	public static GLSurfaceView m_View;
	public static CNativeVideo m_Instance; 
	public static HaxeObject m_Callback;
	private static Activity m_Activity;
	public static RelativeLayout.LayoutParams m_LayoutParams;	
	private static RelativeLayout m_RelativeLayout;						
	/**
	 * Created by each constructor call and used by all the static methods, so onCreate and play
	 * must come after construction.
	 */
	private static CAspectVideoView m_VideoView;

	/**
	 * The view starts invisible and sits above the GL surface, so it covers the game only while
	 * play has made it visible.
	 */
	public CNativeVideo(Activity activity, Context context, GLSurfaceView view)
	{
		m_VideoView = new CAspectVideoView(context);
		m_VideoView.setVisibility(View.INVISIBLE);  		
		m_VideoView.setZOrderOnTop(true);		
		
		m_Instance = this;
		m_Activity = activity;
		m_Context = context;
		m_View = view;
	}
	
	/**
	 * The video view is added last so it draws above the GL view. m_View must not already have a
	 * parent, because addView rejects a child that has one.
	 */
	public static void onCreate() 
	{
		m_LayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		m_LayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		m_LayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);					
		
  		m_RelativeLayout = new RelativeLayout(m_Context);
  		m_RelativeLayout.addView(m_View, m_LayoutParams);
  		m_RelativeLayout.addView(m_VideoView, m_LayoutParams);
  		
  		m_Activity.setContentView(m_RelativeLayout);
    }	
	
	/**
	 * Hides the view and stops it without calling Haxe; only the completion listener pairs stop
	 * with onVideoCompleted.
	 */
	public static void stop(){
		
		m_VideoView.setVisibility(View.INVISIBLE);
		m_VideoView.stopPlayback();
	}
	

	
	public static void setExpansionZip(String szFilePath){
		
		m_szExpansionFilePath = szFilePath;
	}
		
	/**
	* Returns null if the file is not inside of assets/video/{szVideoNameNoExt}.mp4
	* 
	* @param szVideoNameNoExt	The video file name without the extension.
	*/
	private static Uri getRemoteVideoURIFromExpansionZip(String szVideoNameNoExt ){

	  if (m_szExpansionFilePath == ""){
	    
	    return null;
	  }
	  
	  Log.i("video", m_szExpansionFilePath);
	   
	  String szFileName = szVideoNameNoExt + ".mp4";
	  Uri videoUri = null;
	  
	  try {
	  
	    // Copies the entry out of the zip into the cache so the player gets a plain file URI; any
	    // IOException is printed and the result stays null.
	    ZipFile zf = new ZipFile(m_szExpansionFilePath);
	    ZipEntry ze = zf.getEntry("assets/video/" + szFileName);
	    
	    if (ze != null) {
	      InputStream in = zf.getInputStream(ze);
	      // One copy at a time: the last one is replaced, and a player still reading it keeps it open.
	      File video = new File(m_Context.getCacheDir(), "temp.mp4");
	      video.delete();
	      FileOutputStream out = new FileOutputStream(video);
	      // Copies in 1024-byte chunks until the stream is exhausted.
	      byte[] buf = new byte[1024];
	      int len;
	      while ((len = in.read(buf)) > 0) 
	        out.write(buf, 0, len);
	      out.close();
	      in.close();
	      videoUri = Uri.fromFile(video);
	    }
	    zf.close();

	  } catch (IOException e) {
	    e.printStackTrace();
	  }
	  
	  return videoUri;
	}


	
	public static void play(String szVideoNameNoExt) {
    
		String resourceFilePath = "android.resource://" + m_Activity.getPackageName() + "/raw/" + szVideoNameNoExt;
        Uri path;

      
        // getIdentifier returns 0 when no such raw resource exists, and the lookup then falls back
        // to the expansion zip.
        int ID = m_Activity.getResources().getIdentifier("raw/" + szVideoNameNoExt, "raw", m_Activity.getPackageName());
        Log.i("video", "resource id " + ID);
        
        //id exists
        if(ID != 0){
        
        	path = Uri.parse(resourceFilePath);
            
        }
        //id doesn't exist, so find the file in the expansion folder
        else {
          
        	path = getRemoteVideoURIFromExpansionZip(szVideoNameNoExt);
        }
        
    	
        //if path is undefined
        if (path == null){
        	
        	// When there is nothing to play, completion is reported, so Haxe carries on as if the
        	// video had ended.
        	callbackToHaxe("onVideoCompleted");
        }
        else{

	        Log.i("video", "The video path: " + path);
        
	        m_VideoView.setVideoURI(path);
	        m_VideoView.requestFocus();
	        
	        m_VideoView.setVisibility(View.VISIBLE);
	        
	        // Hides the view and reports completion, so a video that fails ends the same way as
	        // one that finishes; returning true marks the error as handled.
	        m_VideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
		     public boolean onError(MediaPlayer mp, int what, int extra) {
		    	 m_VideoView.setVisibility(View.INVISIBLE);
		          Log.i("video", "in onError complete");
		    	callbackToHaxe("onVideoCompleted");
		    	
		    	return true;
		     }
		    });
        
	        m_VideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
	        {
	        	@Override
	            public void onCompletion(MediaPlayer mp)
	            {
		          CNativeVideo.stop();
		          CNativeVideo.callbackToHaxe("onVideoCompleted");
	            }        
	        });
        
	        // Playback starts only after the player has prepared, and onReadyForPlayback is queued
	        // just before it starts.
	        m_VideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
	        {
	            public void onPrepared(MediaPlayer mp)
	            {
	              
	            	callbackToHaxe("onReadyForPlayback");
	              
	            	m_VideoView.start();                    
	            }
	        });
        
	        // Consumes every touch on the video and reports onClicked once per press, on
	        // ACTION_DOWN only.
	        m_VideoView.setOnTouchListener(new View.OnTouchListener() 
	        {
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						
						callbackToHaxe("onClicked");
					  }
					
					return true;
				}
			});
        }
	}

  
    /**
     * Runs the Haxe call on the GL view's thread; setHaxeCB must have run first, because the
     * queued task uses m_Callback.
     */
    public static void callbackToHaxe(final String szMessage)
    {
  		m_View.queueEvent( new Runnable()
		{
			@Override
			public void run() 
			{
				m_Callback.call0(szMessage);
			}
		} );			
    }	
  
    public static void setHaxeCB(HaxeObject callback){

  	  m_Callback = callback;
    }
}
