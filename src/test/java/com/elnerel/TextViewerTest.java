/*
 * Robolectric tests for TextViewer: each test builds the activity from an intent whose string
 * extras name a file, a zip entry or a URL, and lets its work finish. It then checks what the
 * shadowed WebView was asked to load, the window title, or the view that replaced the page.
 * AsyncTask work runs inline and the main looper is idled, so results are in place before any
 * assertion.
 */
package com.elnerel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class TextViewerTest {
	@Rule public TemporaryFolder dir = new TemporaryFolder();
	private ActivityController<TextViewer> controller;

	/**
	 * Runs paused AsyncTasks on the calling thread, so loading finishes inside setup rather than
	 * on a background executor.
	 */
	@Before
	public void runTasksAtOnce() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Starts the viewer with extras given as name, value pairs, and lets its tasks finish. */
	private TextViewer open(String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TextViewer.class);
		// Extras come in name, value pairs; an odd count would read past the end of the array and
		// throw.
		for(int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		controller = Robolectric.buildActivity(TextViewer.class, intent).setup();
		// Drains messages posted to the main looper so their effects are visible to the
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	private static ShadowWebView web(TextViewer v) {
		return shadowOf(v.web_view);
	}

	/**
	 * Null when the viewer never called loadDataWithBaseURL, which the zip and default-document
	 * tests rely on.
	 */
	private static ShadowWebView.LoadDataWithBaseURL data(TextViewer v) {
		return web(v).getLastLoadDataWithBaseURL();
	}

	private String file(String name, byte[] bytes) throws Exception {
		File f = dir.newFile(name);
		Files.write(f.toPath(), bytes);
		return f.getPath();
	}

	@Test
	public void textFileIsLinkifiedHtmlWithFileTitle() throws Exception {
		TextViewer v = open("filename", file("a.txt", "see www.example.com or me@example.org".getBytes("us-ascii")));
		assertEquals("text/html", data(v).mimeType);
		assertTrue(data(v).data, data(v).data.contains("href=\"http://www.example.com\""));
		assertTrue(data(v).data.contains("href=\"mailto:me@example.org\""));
		assertEquals("a.txt", v.getTitle().toString());
		// A title reported by the WebView is combined with the file name in brackets.
		web(v).getWebChromeClient().onReceivedTitle(v.web_view, "Page");
		assertEquals("Page [a.txt]", v.getTitle().toString());
	}

	@Test
	public void byteOrderMarkOverridesEncoding() throws Exception {
		// Each array starts with a byte order mark (UTF-8, UTF-16 big endian, UTF-16 little
		// endian) and encodes h then U+00E9, which is 233; the iso-8859-5 extra must be ignored
		// for all three.
		byte[][] files = {
			{ (byte)0xef, (byte)0xbb, (byte)0xbf, 'h', (byte)0xc3, (byte)0xa9 },
			{ (byte)0xfe, (byte)0xff, 0, 'h', 0, (byte)0xe9 },
			{ (byte)0xff, (byte)0xfe, 'h', 0, (byte)0xe9, 0 },
		};
		for(byte[] bytes : files) {
			TextViewer v = open("filename", file("bom" + bytes[0] + ".txt", bytes), "encoding", "iso-8859-5");
			assertTrue(data(v).data, data(v).data.contains("h&#233;"));
		}
		// With no mark and no encoding extra, the lone 0xe9 byte is expected to come out as
		// U+FFFD, 65533.
		TextViewer v = open("filename", file("plain.txt", new byte[]{ 'h', (byte)0xe9 }));
		assertTrue(data(v).data, data(v).data.contains("h&#65533;"));
	}

	@Test
	public void longTextIsPlain() throws Exception {
		// 4 chars times 25000 lines is 100000 chars; text this long is expected as text/plain and
		// unescaped, so the '<' stays literal.
		String text = "a<b\n".repeat(25000);
		TextViewer v = open("filename", file("long.txt", text.getBytes("us-ascii")));
		assertEquals("text/plain", data(v).mimeType);
		assertEquals(text, data(v).data);
	}

	@Test
	public void htmlFileLoadsByAddress() throws Exception {
		String path = file("page.htm", "<p>x</p>".getBytes());
		assertEquals("file://" + path, web(open("filename", path)).getLastLoadedUrl());
	}

	@Test
	public void zipEntries() throws Exception {
		File zip = dir.newFile("docs.zip");
		try(ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("doc.html"));
			out.write("<p>hi</p>".getBytes());
			out.putNextEntry(new ZipEntry("notes.txt"));
			out.write("read www.example.com".getBytes());
		}
		TextViewer v = open("zip", zip.getPath(), "filename", "doc.html");
		assertEquals("<p>hi</p>", data(v).data);
		assertEquals("text/html", data(v).mimeType);
		v = open("zip", zip.getPath(), "filename", "notes.txt");
		assertTrue(data(v).data.contains("href=\"http://www.example.com\""));
		// A missing entry of either kind, or a zip path that does not exist, must leave the
		// WebView with no data load.
		assertNull(data(open("zip", zip.getPath(), "filename", "gone.html")));
		assertNull(data(open("zip", zip.getPath(), "filename", "gone.txt")));
		assertNull(data(open("zip", zip.getPath() + ".none", "filename", "doc.html")));
	}

	@Test
	public void urlGetsSchemeAndTitle() {
		TextViewer v = open("url", "example.com/a");
		assertEquals("http://example.com/a", web(v).getLastLoadedUrl());
		assertEquals("example.com/a", v.getTitle().toString());
		assertEquals("http://example.com/b", web(open("url", "http://example.com/b")).getLastLoadedUrl());
		assertEquals("example.com/b", controller.get().getTitle().toString());
		assertEquals("https://example.com/c", web(open("url", "https://example.com/c")).getLastLoadedUrl());
		// A title extra takes precedence over the address.
		assertEquals("Mine", open("url", "example.com", "title", "Mine").getTitle().toString());
	}

	@Test
	public void loadErrorReplacesPage() throws Exception {
		TextViewer v = open("url", "example.com");
		web(v).getWebViewClient().onReceivedError(v.web_view, -2, "no network", "http://example.com");
		// The WebView client's error callback swaps the page for a TextView holding the failing
		// URL and the description.
		assertEquals("Error loading url http://example.com\nError: no network", text(v));
		String path = file("page.html", "<p>x</p>".getBytes());
		v = open("filename", path);
		web(v).getWebViewClient().onReceivedError(v.web_view, -1, "bad", "file://" + path);
		assertEquals("Error loading file " + path + "\nError: bad", text(v));
	}

	private static String text(TextViewer v) {
		ViewGroup content = v.findViewById(android.R.id.content);
		return ((TextView)content.getChildAt(0)).getText().toString();
	}

	@Test
	public void scaleStoredAtPause() {
		Context app = RuntimeEnvironment.getApplication();
		// A stored 150 must be overwritten at pause by the WebView's current scale.
		app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putInt("scale", 150).commit();
		open("url", "example.com");
		controller.pause();
		// Robolectric's WebView reports a scale of 0.
		assertEquals(0, app.getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("scale", -1));
	}

	@Test
	public void doubleTapHintOff() {
		open("url", "example.com");
		// Opening the viewer is expected to set this WebView preference to 0; the default of 1
		// would show that it never ran.
		assertEquals(0, RuntimeEnvironment.getApplication().getSharedPreferences("WebViewSettings", Context.MODE_PRIVATE).getInt("double_tap_toast_count", 1));
	}

	@Test
	public void noExtrasOpensDefaultDocument() {
		TextViewer v = open();
		// With no extras the viewer falls back to a document titled doc.xml without loading
		// anything into the WebView.
		assertEquals("doc.xml", v.getTitle().toString());
		assertNull(data(v));
		assertNull(web(v).getLastLoadedUrl());
	}
}
