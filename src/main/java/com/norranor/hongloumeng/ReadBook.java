/*
 * Shows a book stored as HTML assets in a WebView, one chapter at a time, and moves between
 * chapters by bottom buttons, menus, in-page links and gestures. At start it reads preferences for
 * chapter index, character mode, background, zoom and scroll offset. It then builds the chapter
 * list from the links in toc.html, with the cover at index 0, loads the current chapter and wires
 * the buttons. The navigation handlers, the scroll gesture and the save and restore callbacks all
 * share currentChapter, py and swidth, and onPause writes them back to preferences. After a page
 * is drawn, a picture listener scrolls back to the saved offset.
 */
package com.norranor.hongloumeng;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Picture;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import cn.com.cjf.CJFBeanFactory;
import cn.com.cjf.ChineseJF;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity is its own gesture listener, so the one detector built in restoreState reports
 * every gesture to the callbacks at the end of this class.
 */
public class ReadBook extends Activity implements GestureDetector.OnGestureListener , GestureDetector.OnDoubleTapListener{
	/**
	 * Asset file names in reading order. Index 0 is toc.html, and currentChapter indexes into this
	 * list.
	 */
	private ArrayList<String> chapters=new ArrayList<String>();
	private WebView webView;
	private int currentChapter=0;
	/**
	 * Background choice: 0 to 4 are solid colours and 5 is the drawable, as chosen in
	 * changeBkColor.
	 */
	private int color=5;
    private boolean visible = true;
    private GestureDetector detector; 

    
    private View menuView; 		
    /**
     * Index of the cover page, since prepareData adds toc.html before any link.
     */
    private final int TOC=0; 
	/**
	 * Only the value 1 sends pages through chineseJF; any other value loads the asset file
	 * directly.
	 */
	private int jfmode=2;  //default is traditional
	private ChineseJF chineseJF=null;  
	/**
	 * Used both as the base URL for converted pages and as the prefix when building asset URLs.
	 */
	private String ASTR= "file:///android_asset/"; //base URL for webview
	private SharedPreferences mPrefs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    setContentView(R.layout.readbook);
	   
	    // Preferences must be read before showPage, since they set currentChapter, jfmode, color and
	    // scale.
	    restoreState();
	    // Must run before showPage, because showPage(int) reads chapters and mode 1 needs
	    // chineseJF and am.
	    prepareData();
	    

	    webView = findViewById(R.id.webview); 
	    webView.getSettings().setAllowFileAccess(true); //allow local file loading
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.setWebViewClient(new ReaderWebClient());  
	    registerForContextMenu(webView); //long press shows con_menu
	    
	    menuView = findViewById(R.id.buttonbar);
	    menuView.setVisibility(View.VISIBLE); //show button bar first
    	
	    // An out-of-range saved index falls back to the cover inside showPage(int).
	    showPage(currentChapter);
	    // changeBkColor ends with showPage(currentChapter), so at startup the chapter is loaded a
	    // second time after the background is set.
	    restoreSettings();
	    	    
	    bindListener();

	    //restore reading position once the page has been drawn
	    webView.setPictureListener(new WebView.PictureListener() {
	    	@Override
	    	public void onNewPicture(WebView view, Picture picture) {
	    		Log.d("ONRESTORE", "justsavedstate:"+justSavedState);
	    		// Redraws happen often. Restoring only after a state restore, or while still at
	    		// the top, stops later redraws from pulling the reader back once they have
	    		// scrolled.
	    		if (justSavedState || webView.getScrollY() == 0) {
	    			restorePosition();
	    			justSavedState = false;
	    		}
	    	}
	    });
	    Log.d("ONRESTORE", "saving: py="+py+"swidth="+swidth+"justSavedState:"+justSavedState);
	}

	//read last setting from preferences
	private void restoreState() {
	    // The detector is built here so it exists before dispatchTouchEvent can receive the first
	    // touch.
	    detector = new GestureDetector(this,this);  
	    mPrefs = getPreferences(MODE_PRIVATE);
	    // Despite the key name, the value is a chapter index. The keys here must match the ones
	    // written in onPause.
	    currentChapter=mPrefs.getInt("currentUrl", 0);
	    jfmode=mPrefs.getInt("jfmode", 2);
	    color=mPrefs.getInt("color", 5);
	    scale=mPrefs.getInt("scale", 0); 
	    
	    py=mPrefs.getInt("py", 0);
	    swidth=mPrefs.getInt("swidth", 0);
	    Log.d("ONPAUSE", "restored py="+py+"swidth="+swidth);

	}

	
	//retrieving chapter list
	private void prepareData(){
	    // The non-greedy group stops at the first closing quote, so each anchor gives one match.
	    // Case is already lowered when the text is read.
	    Pattern htmltag = Pattern.compile("<a href=\"(.*?)\"", Pattern.CASE_INSENSITIVE);
	    // Matches the whole tag text, so matcher.group() is the same as tagmatch.group().
	    Pattern link=Pattern.compile(".*", Pattern.CASE_INSENSITIVE);
	    InputStream is, jf, fj ; 	    
	    
	    try {
	        Matcher tagmatch, matcher;
		    am=getResources().getAssets();
		    is = am.open("toc.html");
		    jf = am.open("jf_map_utf8.properties");
		    fj = am.open("fj_map_utf8.properties");

		    String line;
		    String filename;
		    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		    StringBuilder sb = new StringBuilder();
		    while((line = reader.readLine()) != null) {
		        // Lines are trimmed and joined with no separator, and lowercasing makes every
		        // collected file name lower case.
		        sb.append(line.toLowerCase().trim());
		    }  
		    chineseJF =CJFBeanFactory.getChineseJF(jf,fj); //load mapping
		    is.close();
	        	    
		    tagmatch = htmltag.matcher(sb.toString());
		    
		    //get toc, no matter Chinese character or English, 
		    //filename must contain all lower case letters
		    chapters.add("toc.html"); //add cover page
		    while (tagmatch.find()){
 	        	matcher = link.matcher(tagmatch.group());
 	        	matcher.find();
 	        	// The href prefix and the closing quote are removed. For example, <a
 	        	// href="./ch01.html" becomes ./ch01.html.
 	        	line= matcher.group().replaceFirst("<a href=\"", "").replaceFirst("\"","");
 	        	// The pattern is a regex, so any one character followed by a slash is removed. For
 	        	// example, ./ch01.html becomes ch01.html.
 	        	filename=line.replaceAll("./", "");                    
 	        	chapters.add(filename);
	        	}
		    Log.d("PARSING URL", "total toc url obtained: "+chapters.size());

		} catch(IOException e1) {
		   e1.printStackTrace();
				}
	}
	
	@Override
	protected void onPause() {

		//remember settings in preferences
		super.onPause();
		SharedPreferences.Editor ed=mPrefs.edit();
		ed.putInt("currentUrl", currentChapter);
		 
		ed.putInt("color", color);
		ed.putInt("jfmode", jfmode);
		ed.putInt("scale", scale);
	    ed.putInt("swidth", swidth);
	    ed.putInt("py", py);
		//save it now! do not use async now
		ed.commit();
		// Logs the values just committed.
		Log.d("ONPAUSE", "dumping state, URL:"+currentChapter+" color:"+color+" jfmode:"+jfmode+" scale:"+scale+" py:"+py);
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater mi=getMenuInflater();
		// The items of hw_menu are handled in onOptionsItemSelected.
		mi.inflate(R.menu.hw_menu, menu);
		return true;	 
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
		ContextMenu.ContextMenuInfo menuInfo) {
	super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater mi=getMenuInflater();
		mi.inflate(R.menu.con_menu, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    // bkColor and exit open the same dialogs as the bottom buttons. Unknown ids go to the
	    // superclass.
	    switch (item.getItemId()) {
	        case R.id.next:
	            return true;
	        case R.id.bkColor:
	            bkChange();
	            return true;  
	        case R.id.exit:
	            goExit();
	            return true;
	        default:
	            return super.onContextItemSelected(item);
	    }
	}
	
	/**
	 * py is the vertical scroll offset and swidth the WebView width, both taken in onScroll. The
	 * width lets restorePosition rescale the offset when the view width changes.
	 */
	private int py;
	private int swidth;
	/**
	 * Set when instance state comes back, so the next drawn picture applies py even if the view is
	 * not at the top.
	 */
	private boolean justSavedState = false;
	
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("py", py);
		savedInstanceState.putInt("swidth", swidth);
		// Always stores true, so after the activity is recreated the picture listener restores the
		// position once.
		savedInstanceState.putBoolean("justSavedState", true);
		Log.d("ONRESTORE", "saving: py="+py+"swidth="+swidth+"justSavedState:"+justSavedState);
		
	}
	
	@Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		py=savedInstanceState.getInt("py");
		swidth= savedInstanceState.getInt("swidth");
		justSavedState = savedInstanceState.getBoolean("justSavedState");
	}
	
	protected void restorePosition() { 
	    int width=webView.getWidth();
	    int y=py; 
	    // Rescales when the width differs, using integer division. For example, py=1000,
	    // swidth=480 and width=800 give y=600. With equal widths y stays py.
	    if(swidth!=width) {y=py*swidth/width;}
	    Log.d("ONRESTORE","py: "+py+"swidth: "+swidth+"width="+width+ " y="+y);
	    webView.scrollTo(0, y);
	    }
  
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// TOC shows the cover without changing currentChapter, so Next afterwards continues from
		// the chapter read before.
		boolean toc = false;
        switch(item.getItemId()){	
			case R.id.next:
				py=0; //restore to begin of page
				// Clamps at the last index. With 10 entries, index 9 stays 9.
				if (currentChapter<chapters.size()-1) {currentChapter++;} 
				break;
			case R.id.pre:
				py=0;
				currentChapter--;
				if (currentChapter<0) {currentChapter=0;} 
				break;
			case R.id.toc:
				py=0;
				toc=true;
				break;
			case R.id.setting:
				bkChange();
				break;
			// Exit returns at once and skips the page reload below.
			case R.id.exit:
				goExit();
				return true;
        	}
        if (toc) {
        	showPage(TOC);      	
        } else {
        	showPage(currentChapter);
        }
		return false;
	}

	
	/**
	 * The filename can be a plain asset name or a full URL passed on from ReaderWebClient.
	 */
	private void showPage(String filename) {
		String page;
	    Log.d("ONRESTORE", "loading: "+filename);

		if(jfmode == 1 ) {
			try {
				// In mode 1 the asset goes through both chineseJF conversions. The result is
				// loaded with the asset base URL so that relative links and images resolve inside
				// the assets.
				page=chineseJF.chineseFan2Jan(chineseJF.chineseJan2Fan(am.open(filename), "utf-8","utf-8"));
				webView.loadDataWithBaseURL(ASTR, page,"text/html","utf-8",null);
			} 
			catch (IOException e) {
                // A read failure shows the cover but leaves currentChapter unchanged.
                webView.loadUrl(ASTR+"toc.html"); //show front cover!
                e.printStackTrace();
			}
		} else {
			webView.loadUrl(ASTR+filename.replaceFirst(".+/",""));
		}
	}

	private void showPage(int index) {
		// Catches -1 from indexOf in ReaderWebClient and indexes past the end.
		if (index<0|| index>=chapters.size()) index=TOC;
		showPage(chapters.get(index));	
	}
	private AssetManager am=null;
	private int scale=0;
	
	private void restoreSettings(){
	    // scale holds the percentage computed by the zoom buttons, and 0 comes from the preference
	    // default.
	    webView.setInitialScale(scale);
	    changeBkColor(color);
	}

	private void bkChange() {
		 // The order matters: indexes 0 to 5 go straight to changeBkColor as colour codes, and 6
		 // and 7 set jfmode.
		 final CharSequence[] items = {"灰色", "暗绿", "暗蓝", "暗黄", "白色","旧纸", "简体", "繁体"};
	     AlertDialog.Builder builder = new AlertDialog.Builder(this);	
	     //set title for dialog
         builder.setTitle("选背景色");	            
         //setSingleChoiceItems is called to select an item
         builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int item) {
            	 Log.d("BACKCHANGE", "color item: "+item);
            	 if(item<=5) {
    		        changeBkColor(item);
            	 } else if (item == 6) {
            		 jfmode = 1;
            		 showPage(currentChapter);
            	 } else if (item == 7) {
            		 jfmode = 2;
            		 showPage(currentChapter);
            	 }
            	
              }
         });
         
         //press OK at last, just close the dialog
         builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {  
             @Override
             public void onClick(DialogInterface dialog, int which) {  
              
             }  
         }); 

         AlertDialog alert = builder.create();
         alert.show();
	}
	
	private void changeBkColor(int color) {
		 // Codes outside 0 to 5 leave the background as it is, but they are still stored below.
		 switch (color){
			 case 0:
				 webView.setBackgroundColor(Color.parseColor("#BFBFBF")); 
				 break;										
			 case 1:	
				 webView.setBackgroundColor(Color.parseColor("#99CC33")); 
				 break;										
			 case 2:
				 webView.setBackgroundColor(Color.parseColor("#6699FF")); 
				 break;										
			 case 3:
				 webView.setBackgroundColor(Color.parseColor("#FFCC00")); 
				 break;
			 case 4:
				 webView.setBackgroundColor(Color.parseColor("#FFFFFF")); 
				 break;
			 case 5:
				 webView.setBackgroundResource(R.drawable.background); 
				 break;
			 default:
				 break;
			 }
		 // Stored so that onPause saves it. The reload shows the current chapter again.
		 this.color=color;
		 showPage(currentChapter);	 
	}
	
	private void goExit() {
		//exit? yes or no
		AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle("退出").setPositiveButton("退出",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Finishing triggers onPause, so the settings are saved.
						finish();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create();
		alertDialog.show();	
	}

	//set listener for bottom button	    
	private void bindListener(){
	    ImageButton tocbutton  = findViewById(R.id.toc_button);
	    tocbutton.setOnClickListener(new ImageButton.OnClickListener(){
        	@Override
        	public void onClick(View view){
	        	// Each navigation button clears py, so the new page starts at the top instead of a
	        	// stale offset.
	        	py=0; //restore to begin of page
        		showPage(TOC); 
        	}
	    });
	    
	    ImageButton  prebutton  = findViewById(R.id.pre_button);
	    prebutton.setOnClickListener(new ImageButton.OnClickListener(){
        	@Override
        	public void onClick(View view){
	        	py=0;
        		// Same clamping as the pre menu item: the cover index 0 is the lowest.
        		currentChapter--;
        		if (currentChapter<0) {currentChapter=0;} 
        		showPage(currentChapter);       
        	}
	    });
	    
	    ImageButton nextbutton  = findViewById(R.id.next_button);
	    nextbutton.setOnClickListener(new ImageButton.OnClickListener(){
        	@Override
        	public void onClick(View view){
	        	py=0; //restore to begin of page
        		if (currentChapter<chapters.size()-1) {currentChapter++;} 
        		showPage(currentChapter); 
        		Log.d("RESTORE", "progress: "+Integer.toString(webView.getProgress()));
        	}
	    });
	    
	    ImageButton exitbutton=findViewById(R.id.exit_button);
	    exitbutton.setOnClickListener(new ImageButton.OnClickListener(){
        	@Override
        	public void onClick(View view){
        		goExit();
        	}
	    });

	    ImageButton settingbutton=findViewById(R.id.setting_button);
	    settingbutton.setOnClickListener(new ImageButton.OnClickListener(){
        	@Override
        	public void onClick(View view){
        		bkChange();
        	}
	    });
	    
	    ImageButton inbutton  = findViewById(R.id.in_button);
	    inbutton.setOnClickListener(new ImageButton.OnClickListener(){
        	@Override
        	public void onClick(View view){
        		webView.zoomIn();
        		// Stores the zoom as a percentage. For example, getScale 1.5 gives 150, which is
        		// saved in onPause and passed to setInitialScale on the next start.
        		scale=(int) (100*(webView.getScale()));
        	}
	    });

	    ImageButton outbutton  = findViewById(R.id.out_button);
	    outbutton.setOnClickListener(new ImageButton.OnClickListener(){
        	@Override
        	public void onClick(View view){
        		webView.zoomOut();	
        		scale=(int) (100*(webView.getScale()));
        	}
	    });

	}

	
	//handles links clicked inside the webview
	private class ReaderWebClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {			
			super.onPageFinished(view, url);	
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			py=0; //restore to begin of page
			// Links clicked inside pages are handled here, and returning true stops the WebView
			// from navigating by itself.
			showPage(url); //try to retrieve original URL
			Log.d("BEREPLACE", url);
			Log.d("REPLACE", url.replaceFirst(".+/",""));
			showPage(url.replaceFirst(".+/",""));
			// Looks up the stripped name, so ch03.html finds its list position. A name that is not
			// in the list gives -1, which showPage(int) later maps to the cover.
			currentChapter=chapters.indexOf(url.replaceFirst(".+/",""));
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			// Errors are only logged, and no fallback page is loaded.
			Log.d("restore","error code: "+ errorCode + " description=" + description);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {  
	    //gesture processing if not being consumed in the following
	    detector.onTouchEvent(me);  
	    return super.onTouchEvent(me);  
	} 
	
	@Override
	public boolean dispatchTouchEvent (MotionEvent me) {
	    //gesture processing if not being consumed in the previous
	    detector.onTouchEvent(me); 
		// Every touch reaches the detector here before the WebView takes it, so gestures work over
		// the page.
		return super.dispatchTouchEvent(me);
		
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		Log.d("Gesture", "onDown: "+e.toString());
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		Log.d("Gesture", "onShowPress: "+e.toString());
	}

	@Override
	public void onLongPress(MotionEvent e) {
		Log.d("Gesture", "onLongPress: "+e.toString());
	}


	@Override
	public boolean onDoubleTap(MotionEvent e) {
	    Log.d("Gesture", "onDoubleTap: "+e.toString());
        // visible tracks the button bar, which starts shown in onCreate. Each double tap flips it
        // between VISIBLE and GONE.
        if (visible) {
            menuView.setVisibility(View.GONE);
            visible = false;
        	} else {
        	menuView.setVisibility(View.VISIBLE); 
        	visible = true;
        }
	    return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		Log.d("Gesture", "onSingleTapUp: "+e.toString());
		return false;
	}


	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		Log.d("Gesture", "onDoubleTapEvent: "+e.toString());
		
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Each scroll updates the offset and width that onPause and onSaveInstanceState later
		// save.
		py = webView.getScrollY();
		swidth= webView.getWidth();
		Log.d("ONSCROLL", "py="+py+"swidth="+swidth);
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// Only logs the offset and height, and navigation is unchanged.
		Log.d("ONSINGLETAP","going to: "+ webView.getScrollY() + " + "+webView.getHeight());
		return false;	
	}
}
