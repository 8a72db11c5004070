/*
 * Connects a native game engine to the Android activity through static methods and declared native
 * callbacks. The constructor stores the activity in the static msActivity, and onDestroy clears
 * it. Almost every entry point returns early while no activity is set. Methods that touch views or
 * services post a Runnable with runOnUiThread and check msActivity again inside it, because the
 * activity can be destroyed before the post runs. Results come back through native methods, with
 * the caller's long handle passed through unchanged. Text rendering needs initFonts to fill
 * msFonts first: renderText lays out lines into the shared msLineInfos buffer, draws into the
 * reusable msTextBitmap and passes that bitmap to onRenderTextComplete.
 */
package com.evriren;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * All state is static, so every instance and every static call shares the same activity, fonts,
 * paint and text bitmap.
 */
public class AMTRoot
{
	/**
	 * A newer instance overwrites the activity stored by an earlier one, so the most recent
	 * constructor call wins.
	 */
	public AMTRoot ( AMTActivity _activity )
	{
		msActivity = _activity;

	}

	/**
	 * State is cleared only when the dying activity is the one currently stored. If an older
	 * activity is destroyed after a newer one has registered, the newer activity's state is left
	 * alone. The text bitmap is recycled here, and renderText allocates a new one on its next
	 * successful call.
	 */
	public void onDestroy( AMTActivity _activity ) {

		if (msActivity == _activity) {
			msActivity = null;
			msFonts = null;
			if (msTextBitmap != null) {
				msTextBitmap.recycle();
			}
			msTextBitmap = null;
		}

	}

	/**
	 * Each asset under "fonts" is keyed by its file name up to the last dot, so "fonts/Title.ttf"
	 * is stored as "Title", and a later file with the same base name replaces an earlier one. A
	 * name with no dot makes substring(0, -1) throw. The catch then ends the loop, leaving only
	 * the fonts loaded before that file. If listing fails, msFonts keeps its previous value.
	 */
	public static void initFonts (final AssetManager assets) {

		try {
			String files [] = assets.list("fonts");
			msFonts = new Hashtable<String, Typeface> (files.length);
			for (String filename : files) {
				Typeface tf = Typeface.createFromAsset(assets, "fonts/" + filename);
				int dot = filename.lastIndexOf('.');
				String key = filename.substring(0, dot);
				msFonts.put(key, tf);
			}
		} catch (Exception e) {
			AMTActivity.log ("AMTRoot", "initFonts failed: " + e.getMessage());
		}
	}

	/**
	 * Returns true only when at least one line of text was laid out and drawn. Each pass of the
	 * do-while sets a font size, splits the text into lines that fit wrap_width and measures the
	 * total height. When the height is over truncate_height, the pass either cuts the text with an
	 * ellipsis (when truncate_size is set and it fits) or retries one point smaller. The finished
	 * bitmap, and the area actually used, go to onRenderTextComplete.
	 */
	public static boolean renderText (final byte[] string, final boolean utf32, final int wrap_width, final String font_name, final int font_size,
	                                  final int color, final int underline, final int truncate_height, final boolean centered,
	                                  final boolean alpha4, final boolean truncate_size, final boolean raise_pot) {

		if (msActivity == null)
			return false;

		if (msFonts == null)
			return false;

		if (msTextPaint == null)
			return false;

		// An unknown font name leaves the shared paint with whatever typeface the previous call
		// set, so results can depend on earlier calls.
		Typeface font = msFonts.get(font_name);
		if (font != null)
			msTextPaint.setTypeface(font);

		msTextPaint.setAntiAlias(true);
		msTextPaint.setSubpixelText(true);
		// Only the low 24 bits of color are used, and alpha is always forced to 255. For example,
		// 0x80FF0000 draws opaque red.
		msTextPaint.setARGB(255, (color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff);
		msTextPaint.setUnderlineText(underline > 0);
		// The bytes are decoded as UTF-32LE when utf32 is set, and as UTF-8 otherwise. All later
		// indices count UTF-16 chars of this string.
		String text = new String (string, utf32 ? msUTF32Charset : msUTF8Charset);

		// A truncate_height of zero or less means a fixed limit of 1024 pixels.
		float truncate_text_height = 1024.f;
		if (truncate_height > 0)
			truncate_text_height = truncate_height;

		float widths[] = new float [text.length()];

		int bw = 0;
		int bh = 0;
		int new_count = 0;
		float lh = 0.f;
		int text_size = font_size;

		// shrink the font until the text fits into the truncate height
		if (text.length() > 0) {
			// The size is decremented right after it is applied, so the loop ends once a pass fits
			// or text_size reaches 0. For example, at font_size 20 with 3 lines at 25 px spacing
			// (75 px) and a limit of 60, passes continue at 19, 18 and so on until 3 lines ×
			// spacing is at most 60.
			do {

				msTextPaint.setTextSize(text_size);
				text_size--;
				lh = msTextPaint.getFontSpacing();
				int numwidths = msTextPaint.getTextWidths(text, widths);

				bw = 0;
				bh = 0;
				new_count = 0;

				// Each outer step consumes one line, from chunk_start up to i. Worked example with
				// every char 10 px wide, text "ab cd" and wrap_width 35: the space at index 2 is
				// recorded with word_col 20. Adding 'c' gives 40, which is over 35, so the scan
				// backs up to index 2, skips the space and stops at 'c'. Trimming then gives line
				// [0,2) with width 20. The next line is "cd", also 20 px wide.
				for (int i = 0; i < numwidths; ) {
					// measure block and word ranges
					int chunk_start = i;
					int word_start = -1;
					float col = 0f;
					float word_col = 0f; // column at word_start
					for (; i < numwidths; ++i) {
						char c = text.charAt(i);
						// The newline's width is never added to col, and i moves past it so the
						// next line starts after it.
						if (c == '\n') {
							i++;
							break;
						} else if (c == ' ')  {
							word_start = i;
							word_col = col;
						}
						float new_col = col + widths[i];
						// Width is compared after truncating to int. A wrap_width of zero or less
						// turns wrapping off, so lines break only at newlines.
						if (((int)new_col) > wrap_width && wrap_width > 0) {
							if (word_start >= 0) {
								// line breaks at 'word_start' skip spaces
								i = word_start;
								col = word_col;
								// Skips the run of spaces at the break, and one newline, so the
								// next line starts at visible text. The widths of the skipped
								// spaces are added to col here and removed again by the trailing
								// trim below.
								for (; i < numwidths; ++i) {
									c = text.charAt(i);
									if (c == '\n') {
										i++;
										break;
									}
									else if (c == ' ')
										col += widths [i];
									else
										break;
								}
							} else {
								// no space in segment. if empty, take one character anyway
								if (col == 0f) {
									i++;
									col = wrap_width;
								}
							}
							break;
						} else
							col = new_col;
					}

					// nothing consumed
					if (i == chunk_start) {
						// Setting text_size to -1 both ends the do-while and sends the call to the
						// failure path below, so no bitmap is produced.
						text_size = -1;
						break;
					}

					// Text needing more than MaxTextLinesCount lines fails outright, without
					// retrying at a smaller size.
					if (new_count >= MaxTextLinesCount) {
						Log.e("text", "Too many lines in text");
						text_size = -1;
						break;
					}

					{
						// trim at start
						if (centered)
							for (int ni = chunk_start; ni < i; ++ni) {
								if (text.charAt(ni) != ' ') {
									break;
								} else {
									col -= widths [ni];
									chunk_start++;
								}
							}
						// Walks back from the line end past trailing spaces and newlines. Space
						// widths are subtracted from col, but newline widths are not, because they
						// were never added.
						int j = i;
						for (; chunk_start < j; --j) {
							char c = text.charAt (j - 1);
							if (c == ' ') {
								col -= widths [j - 1];
							} else if ( c == '\n') {
								// we dont care about newline
							} else
								break;
						}

						// Each line stores three ints: start index, end index (exclusive) and
						// width in whole pixels, rounded up.
						msLineInfos[new_count * 3] = chunk_start;
						msLineInfos[new_count * 3 + 1] = j;
						msLineInfos[new_count * 3 + 2] = (int)Math.ceil(col);

						bw = Math.max(bw, msLineInfos[new_count * 3 + 2]);
						new_count++;
					}
				}

				// Height is line count × font spacing, rounded up. For example, 3 lines at 18.4 px
				// give 56.
				bh = (int)Math.ceil(new_count * lh);

				// truncate text if needed
				if (truncate_size && bh > truncate_text_height) {
					// max_lines is the number of whole lines that fit. For example, a 60 px limit
					// at 25 px spacing gives 2. It is always below new_count here, because the
					// full text was too tall. The last kept line is then filled char by char,
					// starting from the ellipsis width, for as long as the total stays within
					// wrap_width.
					int max_lines = (int)(truncate_text_height / lh);
					if (max_lines > 0) {
						// measure width of truncated line
						float cur_width = msTextPaint.measureText(EllipsisText);
						int chunk_start = msLineInfos[(max_lines - 1) * 3];
						int chunk_end = msLineInfos[(max_lines - 1) * 3 + 1];
						int i;
						for (i = chunk_start; i < chunk_end; ++i) {
							float new_col = cur_width + widths[i];
							if (wrap_width < new_col)
								break;
							cur_width = new_col;
						}
						// The cut is used only if the ellipsis plus the kept chars fit. Otherwise
						// the loop carries on and shrinks the font.
						if (cur_width <= wrap_width) {
							msLineInfos[(max_lines - 1) * 3 + 1] = i;
							msLineInfos[(max_lines - 1) * 3 + 2] = (int)Math.ceil(cur_width);
							new_count = max_lines;
							bh = (int)Math.ceil(new_count * lh);
							bw = 0;
							for (i = 0; i < new_count; ++i)
								bw = Math.max(bw, msLineInfos[i * 3 + 2]);
							// The width is negated only after bw has been computed. The draw loop
							// reads the negative value as the mark for the line that gets the
							// ellipsis.
							msLineInfos[(max_lines - 1) * 3 + 2] = -msLineInfos[(max_lines - 1) * 3 + 2];
							break;
						}
					}
				}
			} while (bh > truncate_text_height && text_size > 0);
		}

		if (text_size < 0) {
			Log.e("text", "Couldn't render text");
			bw = bh = 0;
		}

		if (bw > 0 && bh > 0) {

			// With raise_pot set, each side is rounded up to a power of two. For example, bw 100
			// gives log2 ≈ 6.64, rounded up to 7, so 128. Without it, the exact size is used. bw
			// and bh are still passed on, so the receiver knows which part of the bitmap holds
			// text.
			int pot_w = (int)(raise_pot ? Math.pow(2, Math.ceil (Math.log(bw) / Math.log(2))) : Math.ceil(bw));
			int pot_h = (int)(raise_pot ? Math.pow(2, Math.ceil (Math.log(bh) / Math.log(2))) : Math.ceil(bh));

			// The existing bitmap is reused whenever its width and height match. Otherwise it is
			// recycled and replaced.
			if (msTextBitmap == null || msTextBitmap.getWidth() !=pot_w || msTextBitmap.getHeight() != pot_h) {

				if (msTextBitmap != null)
					msTextBitmap.recycle();
				msTextBitmap = Bitmap.createBitmap (pot_w, pot_h, alpha4 ? Bitmap.Config.ARGB_4444 : Bitmap.Config.ARGB_8888);
			}

			Canvas canvas = new Canvas(msTextBitmap);
			// Clears the bitmap to transparent, because a reused bitmap still holds the previous
			// text.
			msTextBitmap.eraseColor (0x00000000);
			// The first baseline sits at -ascent, so the tops of glyphs start at y = 0. Each later
			// line is lh lower.
			float y = - msTextPaint.ascent();

			for (int i = 0; i < new_count; ++i) {
				int chunk_start = msLineInfos[i * 3];
				int chunk_end = msLineInfos[i * 3 + 1];
				float col = msLineInfos[i * 3 + 2];
				// a negative width marks the line that gets the ellipsis
				boolean end_cut = (col < 0.f);
				if (end_cut) col = -col;
				// Empty lines, such as a blank line between two newlines, draw nothing but still
				// take up a row, because y is computed from i.
				if (chunk_end > chunk_start || end_cut) {
					float x = 0;
					if (centered) {
						// Centers each line within the widest line, not within the whole bitmap.
						x = (bw - col) * 0.5f;
					}
					if (end_cut) {
						String truncated = text.substring(chunk_start, chunk_end) + EllipsisText;
						canvas.drawText (truncated, 0, truncated.length(), x, y + lh * i, msTextPaint);
					} else {
						canvas.drawText (text, chunk_start, chunk_end, x, y + lh * i, msTextPaint);
					}
				}
			}

			// The same bitmap object is kept in msTextBitmap, so the next renderText or onDestroy
			// may erase or recycle it.
			onRenderTextComplete (msTextBitmap, bw, bh);
			return true;
		}
		return false;
	}

	/**
	 * A callback of 0 shows a dialog whose OK button only closes it. A non-zero callback runs
	 * onMessageBoxClosed on the game thread when OK is pressed. The dialog cannot be cancelled, so
	 * OK is the only way to close it and the callback fires on close. While the game center UI is
	 * visible and a callback is given, no dialog is shown and the callback is sent straight away.
	 */
	public static void showMessageBox (final String title, final String message, final long callback) {

		if (msActivity == null) {
			return;
		}

		msActivity.runOnUiThread (new Runnable() {
			public void run() {

				// Checked on the UI thread because the activity may have been destroyed between
				// posting and running.
				if (msActivity != null && !msActivity.isDestroying()) {

					AlertDialog.Builder builder = new AlertDialog.Builder(msActivity);
					builder.setTitle(title);
					builder.setMessage(message);
					builder.setCancelable(false);

					if (callback == 0) {
						builder.setPositiveButton("OK", null);
					} else {
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								if (msActivity == null)
									return;
								msActivity.runInGameThread(new Runnable() {
									public void run() {
										onMessageBoxClosed(callback);
									}
								});
							}
						});
					}
					if (msActivity.getGameCenter() != null && msActivity.getGameCenter().isUIVisible() && callback != 0) {
						msActivity.runInGameThread(new Runnable() {
							public void run() {
								onMessageBoxClosed(callback);
							}
						});
					} else {
						builder.show();
					}
				}
			}
		});
	}

	/**
	 * The download task is created and started on the UI thread. loaded, total and data are handed
	 * to DownloadTask unchanged.
	 */
	public static void loadDataFromURLAsync ( final String url, final long loaded, final long total, final long data, final String localPath ) {

		if (msActivity == null) {
			return;
		}

		msActivity.runOnUiThread (new Runnable() {
			public void run() {
				(new DownloadTask(url, loaded, total, data, localPath)).execute();
			}
		});
	}


	public static void requestDataSizeFromURLAsync( final String url, final long callback ) {

		if (msActivity == null) {
			return;
		}

		msActivity.runOnUiThread (new Runnable() {
			public void run() {
				(new RequestDataSizeTask(url, callback)).execute();
			}
		});
	}

	public static void sendDataAsync( final String url, final byte[] data, final long callback ) {

		if (msActivity == null) {
			return;
		}

		msActivity.runOnUiThread (new Runnable() {
			public void run() {
				(new SendTask(url, data, callback)).execute();
			}
		});
	}

	/**
	 * Errors while starting the view intent are caught and logged. For example, startActivity
	 * throws when no app can handle the URL.
	 */
	public static void openURL(String url) {

		try {
			if (msActivity == null)
				return;

			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			msActivity.startActivity(i);

		} catch (Exception e) {
			AMTActivity.log("AMTRoot", "Fail to open URL: " + e.getLocalizedMessage());
		}

	}

	/**
	 * Returns true once the chooser has been started, not when a message is sent. The
	 * message/rfc822 type limits the chooser to apps that accept email.
	 */
	public static boolean sendEmail(String to, String subject, String message) {

		if (msActivity == null)
			return false;

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");

		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, message);

		msActivity.startActivity(Intent.createChooser(intent, "Select email application."));
		return true;
	}

	public static void onInitialLoadingComplete() {
		if (msActivity != null)
			msActivity.onInitialLoadingComplete();
	}

	public static void onInitialLoadingProgress(int percentage) {
		if (msActivity != null) {
			msActivity.onInitialLoadingProgress(percentage);
		}
	}

	public static void hideSplashScreen() {
		if (msActivity != null) {
			msActivity.hideSplashScreen();
		}
	}

	/**
	 * Runs on the UI thread, posted by createTextField. A font name missing from msFonts passes a
	 * null Typeface to MyTextField. The field is added to the layout found by the resource name
	 * "mainLayout", with the requested width and its own content height, at margins x and y.
	 */
	public static void createTextFieldImpl(final int x, final int y, final int width, final int height, final String fontName, final int fontSize, final int color, final String strText, final int maxChars, final long cbIndex, final int type, boolean isMultiline, boolean isPassword, boolean isBorderLess) {
		if (msActivity == null)
			return;
		
		if (msFonts == null)
			return;
		
		final Typeface font = msFonts.get(fontName);
		final MyTextField tv = new MyTextField(msActivity, font, fontSize, color, strText, maxChars, cbIndex, type, isMultiline, isPassword, isBorderLess);
		RelativeLayout ll = msActivity.findViewById(msActivity.getResources().getIdentifier("mainLayout","id",msActivity.getPackageName()));
		
		final RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		llp.leftMargin = x;
		llp.topMargin = y;
		ll.addView(tv, llp);
		final ViewTreeObserver observer = tv.getViewTreeObserver();
		// After the first layout, the field is moved down by half the difference between the
		// requested and the real height. For example, height 60 with a real height of 40 gives
		// topMargin y + 10. The listener removes itself, because setLayoutParams causes another
		// layout that would otherwise shift the field again.
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout()
			{
				// center the field vertically within the requested height
				int realHeight = tv.getHeight();
				llp.topMargin += (height - realHeight) / 2;
				tv.setLayoutParams(llp);
				observer.removeGlobalOnLayoutListener(this);
			}
        });

        // The no-argument Handler binds to the current thread's looper, which is the UI thread
        // here. After 200 ms, a synthetic down and up at the field's local (0,0) are dispatched,
        // then all its text is selected. 500 ms after that, the field is raised above its
        // siblings.
        new Handler().postDelayed(
			new Runnable(){
				public void run(){
					try
					{
						// simulate a tap on the field, then select its text
						MotionEvent eventDown = MotionEvent.obtain (SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0,0, 0 );
						tv.dispatchTouchEvent(eventDown);
						MotionEvent eventUp = MotionEvent.obtain (SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0,0, 0 );
						tv.dispatchTouchEvent(eventUp);
						tv.selectAll();

						new Handler().postDelayed(new Runnable() { public void run() { tv.bringToFront(); } }, 500);
					}
					catch (Exception e) { AMTActivity.log("AMTRoot", "Exception was accoured in dispatchTouchEvent: " + e.getLocalizedMessage()); }
				}
			}, 200 );
	}

	/**
	 * Returns true as soon as the removal is posted, and false only when there is no activity.
	 */
	public static boolean removeTextFieldForced () {
		
		if (msActivity == null)
			return false;
		
		msActivity.runOnUiThread (new Runnable() {
			public void run() {
				MyTextField.removeForced();
			}
		});
		return true;
	}

	/**
	 * Returns true when creation is posted, not when it succeeds: createTextFieldImpl can still
	 * stop early if fonts were never loaded.
	 */
	public static boolean createTextField (final int x, final int y, final int width, final int height, final String fontName, final int fontSize, final int color, final String strText, final int maxChars, final long cbIndex, final int type, boolean isMultiline, boolean isPassword, boolean isBorderLess, boolean isIgnoreCloseOnOutside)
	{
		if (msActivity == null)
			return false;
		
		msActivity.runOnUiThread (() -> AMTRoot.createTextFieldImpl (x, y, width, height, fontName, fontSize, color, strText, maxChars, cbIndex, type, isMultiline, isPassword, isBorderLess));
		return true;
	}

	
	/**
	 * Each purchase call follows the same pattern. It returns false only when there is no
	 * activity, and otherwise posts the work and returns true. The outcome arrives later through
	 * the native purchase callbacks, with the given handle.
	 */
	public static boolean purchaseRequestProductInfo( final String[] pids, final String[] pids_types, final long callback) {
		
		if (msActivity == null)
			return false;
		
		msActivity.runOnUiThread (new Runnable() {
			public void run() {
				if (msActivity != null)
					msActivity.getPurchaseCenter().requestProductInfo(pids, pids_types, callback);
			}
		});
		return true;
	}

	public static boolean purchaseStart( final String pid, final String payload, final long callback) {
		if (msActivity == null)
			return false;
		
		msActivity.runOnUiThread (new Runnable() {
			public void run() {
				if (msActivity != null)
					msActivity.getPurchaseCenter().startPurchase(pid, payload, callback);
			}
		});
		return true;
	}

	public static boolean purchaseConsume(final String pid, final String token, final long callback) {
		
		if (msActivity == null)
			return false;
		
		msActivity.runOnUiThread (new Runnable() {
			public void run() {
				if (msActivity != null)
					msActivity.getPurchaseCenter().consumePurchase(pid, token, callback);
			}
		});
		return true;
	}

	public static boolean purchaseRestore(final long callback) {
		
		if (msActivity == null)
			return false;
		
		msActivity.runOnUiThread (new Runnable() {
			public void run() {
				if (msActivity != null)
					msActivity.getPurchaseCenter().restorePurchases(callback);
			}
		});
		return true;
	}

	public static boolean purchaseSubscribe(final String pid, final String old_pid, final String payload, final long callback) {
		
		if (msActivity == null)
			return false;
		
		msActivity.runOnUiThread (new Runnable() {
			public void run() {
				if (msActivity != null)
					msActivity.getPurchaseCenter().startSubscribe(pid, old_pid, payload, callback);
			}
		});
		return true;
	}

	public static boolean purchaseCollectForgotten(final long callback) {
		
		if (msActivity == null)
			return false;
		
		msActivity.runOnUiThread (new Runnable() {
			public void run() {
				if (msActivity != null)
					msActivity.getPurchaseCenter().collectForgotten(callback);
			}
		});
		return true;
	}

	/**
	 * Unlike the posted purchase calls, the three support checks below run on the caller's thread
	 * and return the purchase center's answer directly.
	 */
	public static boolean purchaseIsSubscriptionSupported() {
		
		if (msActivity == null)
			return false;
		
		return msActivity.getPurchaseCenter().isSubscriptionSupported();
	}

	public static boolean purchaseIsSubscriptionUpdateSupported() {
		if (msActivity == null)
			return false;
		
		return msActivity.getPurchaseCenter().isSubscriptionUpdateSupported();
	}

	public static boolean purchaseOpenSubscriptionSettings() {
		if (msActivity == null)
			return false;
		
		return msActivity.getPurchaseCenter().openSubscriptionSettings();
	}
	
	/**
	 * Posts the sleep-mode change to the UI thread, and does nothing when there is no activity.
	 */
	public static void deviceBGModeEnable(final boolean enable) {
		
		if (msActivity == null)
			return;

		msActivity.runOnUiThread (new Runnable() {
			public void run() {
				if (msActivity != null)
					msActivity.setSleepModeEnable(enable);
			}
		});
		
	}
	
	/**
	 * Returns a NetworkType ordinal. WiFi and WiMAX map to ntWiFi, mobile and mobile DUN map to
	 * nt3G, and any other connected type maps to ntUnknown. No activity, no active network or an
	 * exception all give ntNoNet. ntLAN is never returned here.
	 */
	public static int getNetType() {
		
		if (msActivity != null) {
			try {
				ConnectivityManager cm =
					(ConnectivityManager)msActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				if (activeNetwork == null || activeNetwork.isConnectedOrConnecting() == false)
					return NetworkType.ntNoNet.ordinal();
				int nt = activeNetwork.getType();
				switch (nt) {
					case ConnectivityManager.TYPE_WIFI:
					case ConnectivityManager.TYPE_WIMAX:
						return NetworkType.ntWiFi.ordinal();
					case ConnectivityManager.TYPE_MOBILE:
					case ConnectivityManager.TYPE_MOBILE_DUN:
						return NetworkType.nt3G.ordinal();
					default:
						return NetworkType.ntUnknown.ordinal();
				}
			} catch (Exception e) {
				AMTActivity.log("AMTRoot", "Exception occured while retreiving network type: " + e.getLocalizedMessage());
			}
		}

		return NetworkType.ntNoNet.ordinal();
	}
	
	/**
	 * The isFinishing check keeps finish() from being called again on an activity that is already
	 * closing.
	 */
	public static void exitApp() {
		
		if (msActivity == null || msActivity.isFinishing())
			return;
		msActivity.finish();
	}


	/**
	 * Codes 0 to 8 each select one value, and any other code returns "". Parentheses are swapped
	 * for square brackets, so a model "X (2)" becomes "X [2]". For code 4, the raw offset ignores
	 * daylight saving and is truncated to whole hours. +5:30 gives "+5", -3:30 gives "-3" and UTC
	 * gives "+0". For code 6, a failure returns "Error:" followed by the exception text instead of
	 * throwing.
	 */
	public static String getPlatformParam ( long param_type ) {
		String ret = "";
		if ( param_type == 0 ) {	// device_model
			ret = android.os.Build.MODEL;
		} else if ( param_type == 1 )	{	// os type
			ret = "androidOS";
		} else if ( param_type == 2 ) {	// os version
			ret = android.os.Build.VERSION.RELEASE;
		} else if ( param_type == 3 ) {	// time zone
			ret = TimeZone.getDefault().getID();
		} else if ( param_type == 4 ) {	// UTC offset

			int offset = TimeZone.getDefault().getRawOffset();
			int hours = (int)TimeUnit.HOURS.convert(offset, TimeUnit.MILLISECONDS);
			ret = String.format("%s%d", hours >= 0 ? "+" : "", hours);
		} else if ( param_type == 5 ) {	// language identifier
			ret = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
		} else if ( param_type == 6 ) {	// bundle id
			try {
				ret = AMTActivity.get().getAppParams().bundleId;
			} catch (Exception e) {
				AMTActivity.log("AMTRoot", "Fail to get platform param for Bundle ID: " + e.toString());
				ret = "Error:" + e.toString();
			}
		} else if ( param_type == 7 ) {
			ret = android.os.Build.MANUFACTURER;
		} else if ( param_type == 8 ) {
			ret = Locale.getDefault().getCountry();
		}

		if ( ret != null ) {
			ret = ret.replace('(', '[');
			ret = ret.replace(')', ']');
		}
		return ret;
	}

	/**
	 * prepareAd and showAd are posted to the UI thread and report back through the ad callbacks.
	 * hasAd answers right away on the caller's thread.
	 */
	public static void prepareAd ( final int service, final String unitId, final long callback ) {

		if (msActivity == null)
			return;

		msActivity.runOnUiThread (new Runnable() {
			public void run() {
				if (msActivity != null)
					msActivity.getAdCenter().prepareAd( service, unitId, callback );
			}
		});
	}

	public static boolean hasAd ( final int service, final String unitId ) {
		if (msActivity == null)
			return false;

		return msActivity.getAdCenter().hasAd( service, unitId );
	}

	public static void showAd ( final int service, final String unitId, final long callback ) {

		if (msActivity == null)
			return;

		msActivity.runOnUiThread (new Runnable() {
			@Override
			public void run() {

				if (msActivity == null)
					return;

				msActivity.getAdCenter().showAd(service, unitId, callback);
			}
		});
	}


	
	/**
	 * The login, logout and share calls are each posted to the UI thread. Their results come back
	 * through the callback address.
	 */
	public static void facebookLogin (final long callbackAddress) {
		
		if (msActivity == null)
			return;
		msActivity.runOnUiThread (new Runnable() {
			public void run() {
				if (msActivity != null)
					msActivity.getFacebookManager().doLogin(callbackAddress);
			}
		});
	}
	
	
	public static void facebookLogout (final long callbackAddress) {
		
		if (msActivity == null)
			return;
		msActivity.runOnUiThread (new Runnable() {
			public void run() {
				if (msActivity != null)
					msActivity.getFacebookManager().doLogout(callbackAddress);
			}
		});
	}
	
	
	public static void facebookShare(final String commentToShare, final String urlToShare, final long callbackAddress) {
		
		if (msActivity == null)
			return;
		msActivity.runOnUiThread (new Runnable() {
			public void run() {
				if (msActivity != null)
					msActivity.getFacebookManager().doShare(commentToShare, urlToShare, callbackAddress);
			}
		});
	}
	
	/**
	 * Both tracking calls go straight to static AdCenter methods, with no activity check.
	 */
	public static String getTrackingUID ( ) {
		return AdCenter.getTrackingUID();
	}

	public static void getTrackingAttribution ( final long callback ) {
		AdCenter.getTrackingAttributionData( callback );
	}
	
	
	public static void setWaitDialogVisible (final boolean visible) {
		
		if (msActivity == null)
			return;
		msActivity.runOnUiThread (new Runnable() {
			public void run() {
				if (msActivity != null) {
					msActivity.setWaitDialogVisible(visible);
				}
			}
		});
	}
	
	
	public static String getLanguage () {
		return Locale.getDefault().getLanguage();
	}
	
	
	/**
	 * createContextForLoading and releaseContextForLoading create and release a shared GL context
	 * through the activity. Both return false when no activity is set.
	 */
	public static boolean createContextForLoading () {
		if (msActivity == null)
			return false;
		return msActivity.createSharedGLContext();
	}
	
	public static boolean releaseContextForLoading () {
		if (msActivity == null)
			return false;
		return msActivity.releaseSharedGLContext();
	}

	/**
	 * Push registration is posted to the UI thread. The outcome comes back through
	 * onRegisterPushNotification.
	 */
	public static void registerForPushNotification ( final long callback ) {
		if (msActivity == null) {
			return;
		}

		msActivity.runOnUiThread (new Runnable() {
			public void run() {
				if (msActivity != null) {
					msActivity.getNotificationCenter().push_register( callback );
				}
			}
		});
	}

	/**
	 * Runs synchronously, using the application context rather than the activity, and returns the
	 * notification center's result.
	 */
	public static boolean scheduleLocalNotification( final String title,
	                                                 final String alertBody,
	                                                 final int time,
	                                                 final int datemask,
	                                                 final boolean turnOn,
	                                                 final boolean save,
	                                                 final String save_title ) {
		if (msActivity == null) {
			return false;
		}

		return msActivity.getNotificationCenter().local_schedule( msActivity.getApplicationContext(), alertBody, time, datemask, turnOn, save, save_title);
	}


	/**
	 * The cancel calls run on the caller's thread and are silently dropped when no activity is
	 * set.
	 */
	public static void cancelLocalNotification ( int id ) {
		if (msActivity != null) {
			msActivity.getNotificationCenter().local_cancel( id );
		}
	}


	public static void cancelAllLocalNotifications () {
		if (msActivity != null) {
			msActivity.getNotificationCenter().local_cancelAll( );
		}
	}



	// GAME CENTER



	public static void gameCenterSetStatusChecker(final long callbackAddress) {
		if (msActivity == null)
			return;
		msActivity.runOnUiThread (new Runnable() {
			public void run() {
				if (msActivity != null && msActivity.getGameCenter() != null)
					msActivity.getGameCenter().setLoggedInStatusCallbackAddress(callbackAddress);
			}
		});
	}

	public static void gameCenterLogin() {
		if (msActivity == null)
			return;
		msActivity.runOnUiThread (new Runnable() {
			public void run() {
				if (msActivity != null && msActivity.getGameCenter() != null)
					msActivity.getGameCenter().login();
			}
		});
	}

	public static void gameCenterSilentLogin() {
		if (msActivity == null)
			return;
		msActivity.runOnUiThread (new Runnable() {
			public void run() {
				if (msActivity != null && msActivity.getGameCenter() != null)
					msActivity.getGameCenter().silentLogin();
			}
		});
	}

	public static void gameCenterLogout() {
		if (msActivity == null)
			return;
		msActivity.runOnUiThread (new Runnable() {
			public void run() {
				if (msActivity != null && msActivity.getGameCenter() != null)
					msActivity.getGameCenter().logout();
			}
		});
	}

	public static boolean gameCenterIsLoggedIn() {
		if (msActivity == null || msActivity.getGameCenter() == null)
			return false;
		return msActivity.getGameCenter().isLoggedIn();
	}

	public static boolean gameCenterIsSupported() {
		if (msActivity == null || msActivity.getGameCenter() == null)
			return false;
		return msActivity.getGameCenter().isSupported();
	}

	public static String gameCenterGetPlayerName() {
		if (msActivity == null || msActivity.getGameCenter() == null)
			return "";
		return msActivity.getGameCenter().getPlayerName();
	}

	public static String gameCenterGetPlayerId() {
		if (msActivity == null || msActivity.getGameCenter() == null)
			return "";
		return msActivity.getGameCenter().getPlayerId();
	}

	public static String gameCenterGetPlayerEmail() {
		if (msActivity == null || msActivity.getGameCenter() == null)
			return "";
		return msActivity.getGameCenter().getPlayerEmail();
	}

	public static boolean gameCenterGetFriends(final long callbackAddress) {
		if (msActivity == null || msActivity.getGameCenter() == null)
			return false;
		return msActivity.getGameCenter().requestFriends(callbackAddress);
	}

	public static boolean gameCenterLoadAchievements(final long callbackAddress) {
		if (msActivity == null || msActivity.getGameCenter() == null)
			return false;
		return msActivity.getGameCenter().loadAchievements(callbackAddress);
	}

	public static boolean gameCenterUpdateAchievementProgress(final String id, final double progress, final long callbackAddress) {
		if (msActivity == null || msActivity.getGameCenter() == null)
			return false;
		return msActivity.getGameCenter().updateAchievementProgress(id, progress, callbackAddress);
	}

	public static boolean gameCenterShowAchievementsUI() {
		if (msActivity == null || msActivity.getGameCenter() == null)
			return false;
		return msActivity.getGameCenter().showAchievementsUI();
	}

	public static boolean gameCenterShowSettingsUI() {
		if (msActivity == null || msActivity.getGameCenter() == null)
			return false;
		return msActivity.getGameCenter().showSettingsUI();
	}

	public static boolean gameCenterSubmitScoreToLeaderboard(final long score, final String leaderboardId) {
		if (msActivity == null || msActivity.getGameCenter() == null)
			return false;
		return msActivity.getGameCenter().submitScoreToLeaderboard(score, leaderboardId);
	}

	public static boolean gameCenterShowLeaderboardsUI(final String leaderboardId) {
		if (msActivity == null || msActivity.getGameCenter() == null)
			return false;
		return msActivity.getGameCenter().showLeaderboardsUI(leaderboardId);
	}

	public static boolean gameCenterShowReviewUI() {
		if (msActivity == null || msActivity.getGameCenter() == null)
			return false;
		return msActivity.getGameCenter().showReviewUI();
	}

	public static boolean gameCenterSaveGame(final byte[] data, final String metadata, final long callbackAddress) {
		if (msActivity == null || msActivity.getGameCenter() == null)
			return false;
		return msActivity.getGameCenter().saveData(data, metadata, callbackAddress);
	}

	public static boolean gameCenterLoadGame(final String metadata, final long callbackAddress) {
		if (msActivity == null || msActivity.getGameCenter() == null)
			return false;
		return msActivity.getGameCenter().loadData(metadata, callbackAddress);
	}


	/**
	 * Reads the first line of /proc/meminfo, for example "MemTotal:     3809036 kB". Splitting on
	 * " kB" and then on spaces leaves "3809036" as the last word, which is parsed as kB. Only an
	 * IOException falls back to the fixed value.
	 */
	public static long getTotalRAMkB() {

		long mem;

		try {
			RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
			String line = reader.readLine();

			Log.w("memory", line);
			String[] split_parts = line.split(" kB");
			String[] words = split_parts[0].split(" ");
			String last_part = words[words.length - 1];
			int size = Integer.parseInt(last_part);

			mem = size;
			reader.close();
		} catch (IOException ex) {
			AMTActivity.log("AMTRoot", "Fail to get RAM size!!! Default size is 1GB.");
			mem = 716800;
		}

		return mem;
	}

	/**
	 * Returns the first line of the kernel's cpuinfo_max_freq for CPU 0, which the kernel gives in
	 * kHz. Any exception leaves "", and an empty file gives null from readLine.
	 */
	public static String getCpuFrequency() {

		String value = "";
		try {
			RandomAccessFile reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq" +
				"/cpuinfo_max_freq", "r");
			value = reader.readLine();
			reader.close();
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		return value;
	}


	/**
	 * Returns the free bytes available to the app at path, or -1 on any error. The older branch
	 * casts to long before multiplying, so large volumes do not overflow. For example, 1,000,000
	 * blocks × 4096 is 4.096e9, which is past the int range.
	 */
	public static long getAvailableStorageSpace (String path) {

		long result = -1;

		try {

			StatFs stat = new StatFs (path);
			if (Build.VERSION.SDK_INT >= 18)
				result = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
			else result = ((long)stat.getAvailableBlocks()) * stat.getBlockSize();

		} catch (Exception e) {
			e.printStackTrace();
			AMTActivity.log ("AMTRoot", "Exception occured while getting available storage space: " + e.toString());
		}

		return result;
	}


	/**
	 * The analytics calls run on the caller's thread and are silently dropped when the activity or
	 * its analytics center is missing.
	 */
	public static void analyticsLogEvent (int serviceId, final String event, final String params) {
		if (msActivity != null && msActivity.getAnalyticsCenter() != null) {
			msActivity.getAnalyticsCenter().logEvent(serviceId, event, params);
		}
	}

	public static void analyticsLogPurchase (int serviceId, String title, String productId, double price, String currency, String orderId ) {
		if (msActivity != null && msActivity.getAnalyticsCenter() != null) {
			msActivity.getAnalyticsCenter().logPurchase(serviceId, title, productId, price, currency, orderId);
		}
	}

	public static void analyticsSetCustomParam (int serviceId, String key, String value ) {
		if (msActivity != null && msActivity.getAnalyticsCenter() != null) {
			msActivity.getAnalyticsCenter().setCustomParam(serviceId, key, value);
		}
	}

	public static void crashlyticsSetParams (String params) {
		if (msActivity != null && msActivity.getAnalyticsCenter() != null) {
			msActivity.getAnalyticsCenter().setCrashlyticsParams(params);
		}
	}

	public static void crashlyticsLogMessage (String message) {
		if (msActivity != null && msActivity.getAnalyticsCenter() != null) {
			msActivity.getAnalyticsCenter().logCrashlyticsMessage(message);
		}
	}

	/**
	 * Does nothing.
	 */
	public static void nativeCrashed () {
	}

	
	/**
	 * Returns a new random UUID string on each call, or "" if generation throws.
	 */
	public static String getUUID () {
		
		String uniqueID = "";
		try {
			uniqueID = UUID.randomUUID().toString();
		} catch (Exception e) {
			AMTActivity.log ("AMTRoot", "Exception occured while getting UUID string: " + e.toString());
		}	
		return uniqueID;
	}

	/**
	 * The native methods from here down are implemented in native code. Java calls them to deliver
	 * events and results, and hands the long callback or data handles back unchanged.
	 */
	public static native void onAdReward ( int service, int reward, long data );

	public static native void onAdPrepared ( int service, String unit, boolean success, long data );

	public static native void onTrackingAttributionDataReceived (final String data, final long callback );

	public static native void onSurfaceChanged(final int width, final int height);

	public static native void onActivate ();

	public static native void onDeactivate ();
	
	public static native void shutdown ();
	
	public static native void onEnterBackground ();

	public static native void onResumeForeground ();

	/**
	 * Unlike its neighbours, this callback is implemented in Java and forwards straight to
	 * GSProtocolRequest.onFinished.
	 */
	public static void onGSRequestFinished(final int requestID, final boolean gsError, final String result) {
		GSProtocolRequest.onFinished(requestID, gsError, result);
	}
        
	public static native void onTextEntered (final String text, final long callback, final boolean isFinished);

	public static native boolean init (final AssetManager assets, final String documentsDir, final String savedGamesDir, final String cacheDir, final String internalDir, final String strBundle, final String strVersion, final String strParam, final float retinaScale, final int screenWidth, final int screenHeight);

	public static native void onInputEvent (final float[]x, final int xCount, final float[]y, final int yCount, final int type);

	public static native void onReceivePushNotification( final String payload );

	public static native void onReceiveLocalNotification( final int notification_id	);

	public static native void onBackBtnPressed();

	public static native void	cancelGSRequest( int requestID );

	public static native int	makeGSRequest( String method, String data );

	public static native void	onGameCenterAchievementUpdated(boolean gsError, String achievementId, long callbackAddress);

	public native static void	onMessageBoxClosed (final long callbackAddress);

	public static native void	onGameCenterSaveGameFinished( boolean error, final String name, long callbackAddress);

	public static native void	onGameCenterLoadGameFinished( final byte[] data, final String name, long callbackAddress);

	public static native void	onGameCenterLoggedInStatusChanged(boolean gsError, boolean login, long callbackAddress);

	public static native void	onGameCenterGetFriendsComplete(final String data, long callbackAddress);

	public static native void	onGameCenterLoadAchievementsComplete(boolean gsError, final String[] id, final String[] title, final String[] desc, final double[] completedPercent, final boolean[] revealed, final boolean[] earned, long callbackAddress);

	/**
	 * Receives the shared msTextBitmap together with the used width and height, which can be
	 * smaller than the bitmap.
	 */
	public static native void onRenderTextComplete(Bitmap b, int bw, int bh);

	public static native void onRegisterPushNotification( boolean success, final String tokens, final long callback );

	public static native void onPurchaseFinish(final String[] purchase_info_data, final int[] purchase_status, final String[] purchase_error
		, final byte[][] purchase_error_data, final String[] purchase_signature, final long callback, final int responseCode);

	public static native void onPurchaseConsumed(final String advID, final boolean succeed, final String signature, final long callback, final int responseCode);

	public static native void onPurchaseRequestProductInfoFinish(final String[] pids, final String[] title, final String[] price, final boolean[] success, final long callback);

	public static native void onTapjoyUpdateCurrency();
	public static native void onTapjoySpendCurrency( long amount, int error );
	public static native String getTapjoyParams();

	public static native void onDownloadComplete ( final String data, final long callback, final byte[] temp_path, final int status );

	public static native boolean onDownloadProgress ( final String data, final long callback, final int loaded, final int total );

	public static native boolean onDownloadStreaming ( final String data, final long callback, final byte [] buff, final int buf_size );
	public static native void onSendComplete ( final byte[] temp_path, final int status, final long callback );
	public static native void onRequestDataSizeComplete ( final String data, final long callback, final int status );
	public static native void process();

	public static native void onFacebookResult(final boolean success, final long callback, final byte[] data, final int task_id);

	public static native int	multiplayerNeedRunInBg();

	public static native String getAdServiceParams(int service);

	/**
	 * Caps the number of lines renderText lays out and sizes msLineInfos at three ints per line.
	 * That buffer is static, so overlapping renderText calls would overwrite each other's layout.
	 */
	private static final int MaxTextLinesCount = 128;
	/**
	 * Appended to the last kept line when text is truncated. Its measured width is reserved before
	 * the line's chars are added back.
	 */
	private static final String EllipsisText = "...";
	// start, end and width of each text line
	private static final int [] msLineInfos = new int [MaxTextLinesCount * 3];

	/**
	 * One paint shared by every renderText call. Typeface, size, color and underline carry over
	 * until the next call changes them.
	 */
	private static final TextPaint msTextPaint = new TextPaint();
	private static Hashtable<String, Typeface> msFonts = null;
	private static AMTActivity msActivity = null;
	private static Bitmap msTextBitmap = null;
	
	private static final Charset msUTF8Charset = StandardCharsets.UTF_8;
	/**
	 * Used when renderText is asked for UTF-32, so the bytes are read in little-endian order.
	 */
	private static final Charset msUTF32Charset = Charset.forName("UTF-32LE");


	/**
	 * Returns only the names, not full paths, of entries under sPath that cannot be opened as
	 * files, treating those as directories. Returns null when there is no activity or when listing
	 * fails.
	 */
	public static String[]  obtainAssetDirs(final String sPath) {

		if (msActivity == null)
			return null;

		try {
			ArrayList<String> asDirs = new ArrayList<String>();
			final AssetManager am = msActivity.getAssets();
			final String[] sList = am.list(sPath);
			for(final String sResFile : sList) {
				boolean bIsDirectory = true;
				try {
					// Opening and then closing at once only tests whether the entry is a file.
					// Directories throw, which leaves bIsDirectory true.
					am.open(sPath + "/" + sResFile, AssetManager.ACCESS_UNKNOWN).close();
					bIsDirectory = false;
				} catch(Exception e) {
					// only files can be opened
				}
				if(bIsDirectory) {
					asDirs.add(sResFile);
				}
			}

			return asDirs.toArray(new String[0]);

		} catch (Exception e) {
			return null;
		}
	}


	/**
	 * getNetType returns these ordinals, so reordering the constants changes the numbers callers
	 * receive.
	 */
	public enum NetworkType {
		ntNoNet,
		ntWiFi,
		nt3G,
		ntUnknown,
		ntLAN,
		numNetTypes
	}

	/**
	 * The four offer calls below run on the caller's thread and return false when the activity or
	 * its ad center is missing.
	 */
	public static boolean showTapjoy () {
		if (msActivity != null && msActivity.getAdCenter() != null)
			return msActivity.getAdCenter().showTapjoy();
		return false;
	}

	public static boolean isTapjoyReady () {
		if (msActivity != null && msActivity.getAdCenter() != null)
			return msActivity.getAdCenter().isTapjoyReady();
		return false;
	}

	public static boolean isTapjoyReadyToSpend () {
		if (msActivity != null && msActivity.getAdCenter() != null)
			return msActivity.getAdCenter().isTapjoyReadyToSpend();
		return false;
	}


	public static boolean spendTapjoy (long amount ) {
		if (msActivity != null && msActivity.getAdCenter() != null)
			return msActivity.getAdCenter().spendTapjoy( amount );
		return false;
	}

}
