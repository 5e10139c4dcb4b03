/*
 * Shows a document in a full-window WebView, chosen by intent extras: a web address, an HTML file
 * on disk or inside a zip archive, or any other file read as text. Web pages and HTML files go to
 * the WebView directly. Other files are read off the UI thread by LoadFileAsync through OpenFile,
 * then turned into HTML with clickable links by LinkifyAsync. The window progress bar is shared:
 * reading fills the first 40%, page rendering the rest. Zoom is saved on pause and restored as the
 * initial scale on the next start.
 */
package com.elnerel;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class TextViewer extends Activity {
	WebView web_view = null;
    public static String EXTRA_FILENAME = "filename";
	public static String EXTRA_ENCODING = "encoding";
	public static String EXTRA_ZIP = "zip";
	public static String EXTRA_URL = "url";
	public static String EXTRA_TITLE = "title";
	
    String filename = null;		// filename with full path
    String filename_base = null;
	String url = null;
	SharedPreferences prefs;
	
	/**
	 * Decides whether a file is loaded straight into the WebView or read as text; only the .html
	 * and .htm suffixes count, compared case-sensitively.
	 */
	private static final boolean IsHtml(String filename) {
		return (
			filename.endsWith(".html") ||
			filename.endsWith(".htm")
		);
	}
	@Override
	protected void onPause() {
		super.onPause();
		if(web_view != null) {
			SharedPreferences.Editor ed = prefs.edit();
			// The scale is stored as a percentage, the unit setInitialScale expects in onCreate; a
			// scale of 1.5 is saved as 150.
			int scl = (int)(web_view.getScale() * 100);
			ed.putInt("scale", scl);
			ed.commit();
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(web_view != null) {				
		
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_PROGRESS);

        SharedPreferences wvprefs = getSharedPreferences("WebViewSettings", Activity.MODE_PRIVATE);
        prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        int toast_count = wvprefs.getInt("double_tap_toast_count", 1);
        if(toast_count > 0) {
        	wvprefs.edit().putInt("double_tap_toast_count", 0).commit();
        }
		web_view = new WebView(this);
		web_view.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT
		));
		setContentView(web_view);
		
        Intent intent = getIntent();
        if(intent != null) {
        	filename = intent.getStringExtra(EXTRA_FILENAME);
        	url = intent.getStringExtra(EXTRA_URL);
        	if(filename == null && url == null) {				
				filename = "/sdcard/Docs/doc.xml";
			}
	        String encoding = intent.getStringExtra(EXTRA_ENCODING);
			
			String title = intent.getStringExtra(EXTRA_TITLE);
			if(title != null)
				setTitle(title);
			else if(filename != null) {
				filename_base = filename.substring( filename.lastIndexOf('/') + 1 );
				setTitle(filename_base);
			}else if(url != null) {
				String t = url;
				if(url.startsWith("http://"))
					t = url.substring(7);
				setTitle(t);
			}
			WebSettings ws = web_view.getSettings();
    		int scl = prefs.getInt("scale", 100);
    		web_view.setInitialScale(scl);
			ws.setFixedFontFamily(ws.getSansSerifFontFamily());
    		ws.setBuiltInZoomControls(true);
    		String zip_fn = intent.getStringExtra(EXTRA_ZIP);
    		web_view.setWebChromeClient(new WebChromeClient() {
    			public void onProgressChanged(WebView view, int newProgress) {
    				// page loading fills the last 60% of the progress bar
    				int p = newProgress * (100 - 40) / 100 + 40;
    				// Window progress runs from 0 to 10000, so the percentage is multiplied by
    				// 100; a page at 50% gives 50*60/100+40 = 70, set as 7000.
    				setProgress(p * 100);
    			}
    			public void onReceivedTitle(WebView view, String title) {
    				if(filename_base != null)
    					setTitle(String.format("%s [%s]", title, filename_base));
    				else
    					setTitle(title);
    				TextView tv = findViewById(android.R.id.title);
    				if(tv != null) {
    					// Hack - this causes TextView to scroll the text
    					tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
    					tv.setMarqueeRepeatLimit(1);
    					tv.setFocusableInTouchMode(true);
    					tv.requestFocus();
    				}
    			}
    		});    		
    		web_view.setWebViewClient(new WebViewClient() {
    			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    				// On a load error the WebView is replaced by a plain TextView naming the file
    				// or URL and the reported description, and the progress bar is ended and
    				// hidden.
    				view.stopLoading();
    				setProgress(Window.PROGRESS_END);
    				setProgressBarVisibility(false);
    				TextView tv = new TextView(TextViewer.this);
    				setContentView(tv);
    				String err = "";
    				if(filename != null)
    					err = "Error loading file " + filename;
    				else if(url != null)
    					err = "Error loading url " + url; 
    				tv.setText(err + "\nError: " + description);
    			}
    			public void onPageFinished(WebView view, String url) {
    				super.onPageFinished(view, url);
    			}
    		});
    		
    		// Any other file goes to LoadFileAsync with filename, encoding and archive name in
    		// that order, matching OpenFile's first three parameters.
    		if(url != null || IsHtml(filename)) {
	    		// A zipped HTML entry is read on the UI thread by OpenFile with no loader, hence
	    		// no progress, and loaded as an HTML string; nothing is shown if reading fails.
	    		if(zip_fn != null) {
	    			String s = OpenFile(filename, encoding, zip_fn, null);
	    			if(s != null)
	    				web_view.loadDataWithBaseURL(null, s, "text/html", null, null);
	    		}else if(url != null) {
					if(!url.startsWith("http://") && !url.startsWith("https://"))
						url = "http://" + url;
    				web_view.loadUrl(url);
    			}else
    				web_view.loadUrl("file://" + filename);
    		}else
    			new LoadFileAsync().execute(filename, encoding, zip_fn);
        }
    }
    protected void displayContent(String s, boolean is_html) {
		web_view.loadDataWithBaseURL(null, s, is_html ? "text/html" : "text/plain", null, null);
    }
    /**
     * Reads a whole file, or an archive entry when zip_fn is set, into a String. It returns null
     * when the file or entry cannot be opened, no usable charset is found, reading throws, or the
     * loader is cancelled. With a loader it checks cancellation and reports progress after each
     * chunk of up to 4096 chars.
     */
    private static String OpenFile(String filename, String encoding, String zip_fn, LoadFileAsync loader) {
    	long beg_time = SystemClock.uptimeMillis();
		InputStream fis;
		ZipFile zf = null;
		if(encoding == null)
			encoding = "us-ascii";

		if(zip_fn != null) {
			try {
				zf = new ZipFile(zip_fn);
				ZipEntry ze = zf.getEntry(filename);
				if(ze == null) {
					zf.close();
					return null;
				}
				fis = zf.getInputStream(ze);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}else{
			try {
				fis = new FileInputStream(filename);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			}
		}
		InputStream fis_wrap = new BufferedInputStream(fis);
		byte bom[] = new byte[3];
		// The mark lets reset push the probed bytes back, so the reader still sees the stream from
		// its first byte.
		fis_wrap.mark(4);

		int totalLen = 1;
		try {
			totalLen = fis.available();
			// detect the encoding from a byte order mark
			int n = fis_wrap.read(bom);
			if(n>=2) {
				// EF BB BF selects UTF-8, FE FF big-endian UTF-16, and FF FE "utf-16"; a file
				// shorter than two bytes keeps the given or default US-ASCII encoding.
				if(n>=3 && bom[0] == (byte)0xef && bom[1] == (byte)0xbb && bom[2] == (byte)0xbf)
					encoding = "utf-8";
				else if(bom[0] == (byte)0xfe && bom[1] == (byte)0xff)
					encoding = "utf-16be";
				else if(bom[0] == (byte)0xff && bom[1] == (byte)0xfe)
					encoding = "utf-16";
			}
			fis_wrap.reset();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		InputStreamReader isr;
		try {
			isr = new InputStreamReader(fis_wrap, encoding);
		} catch (UnsupportedEncodingException e) {
			try {
				isr = new InputStreamReader(fis_wrap, "utf-8");
			} catch (UnsupportedEncodingException e2) {
				e2.printStackTrace();
				return null;
			}
		}
		String clean = null;
		StringBuilder sb = new StringBuilder();
		try {
			char buf[] = new char[4096];
			int len, progressPos = 0;
			while((len=isr.read(buf)) > 0) {
				progressPos += len;
				if(loader != null) {
					if(loader.isCancelled())
						return null;
					// Progress is chars read against the byte estimate from available(); 2048
					// chars of an 8192-byte file report 25.
					loader.publishProgress(progressPos*100 / totalLen);
				}
				sb.append(buf, 0, len);
			}
			clean = sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				isr.close();
				if(zf != null)
					zf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Log.i("LCG", "File loaded in " + (SystemClock.uptimeMillis() - beg_time) + " ms");
		return clean;
    }
    protected void displayString(String s) {
		// Texts of 100000 chars or more skip link detection and go straight to the view as plain text.
		if(s.length() < 100000)
			new LinkifyAsync().execute(s);
		else
			displayContent(s, false);
	}
    
    /**
     * Runs OpenFile on a background thread and hands a non-null result to displayString on the UI
     * thread.
     */
    class LoadFileAsync extends AsyncTask<String, Integer, String> {
    	@Override
    	protected String doInBackground(String... params) {
    		return OpenFile(params[0], params[1], params[2], this);
    	}
    	@Override
    	protected void onProgressUpdate(Integer... progress) {
    		// file loading fills the first 40% of the progress bar
    		setProgress(progress[0] * 40);    		
    	}
		@Override
		protected void onPostExecute(String s) {
			if(s != null)
				displayString(s);
		}
		/**
		 * A package-visible overload so the static OpenFile can report progress through the task;
		 * the int is passed on to AsyncTask's publishProgress, which delivers it to
		 * onProgressUpdate on the UI thread.
		 */
		void publishProgress(int val) {
			super.publishProgress(val);
		}
    };
    class LinkifyAsync extends AsyncTask<String, Integer, String> {
    	@Override
    	protected String doInBackground(String... params) {
    		
    		// Linkify marks web and e-mail addresses with URL spans, and Html.toHtml writes those
    		// spans as anchors, so the text shows in the WebView with clickable links.
    		Spannable sp = new SpannableString(params[0]);
    		Linkify.addLinks(sp, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
    		if(isCancelled())
    			return null;
    		return Html.toHtml(sp);
    	}
		@Override
		protected void onPostExecute(String s) {
	        displayContent(s, true);
		}
    };
}
