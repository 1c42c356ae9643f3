/*
 * Collects static text utilities: reading resources, assets and streams into strings or line
 * lists, checking and stripping HTML, splitting on a separator with optional right-to-left marks,
 * and wrapping text to pixel widths. All wrapText overloads end in the five-argument form. That
 * form measures candidate lines with the given Paint and hands words containing a hyphen or slash
 * that overflow to splitWord. The methods keep no state between calls, but split reads the global
 * Layout_RTL flag on every call.
 */
package com.ixvatro.common.util;

import android.content.Context;
import android.graphics.Paint;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class TextHelper {

	/**
	 * Right-to-left mark, put in front of each piece split returns when the layout is
	 * right-to-left.
	 */
	public static final String RTL_MARK_UNICODE = "\u200f";

	public static String fixEncodingWorkaround(String html) {
		// we replace the "invalid" character with its valid HTML entity to make
		// the WebView render Umlaut characters
		// correctly
		html = html.replace("\u00e4", "&#228;");
		html = html.replace("\u00f6", "&#246;");
		html = html.replace("\u00fc", "&#252;");
		html = html.replace("\u00c4", "&#196;");
		html = html.replace("\u00d6", "&#214;");
		html = html.replace("\u00dc", "&#220;");
		html = html.replace("\u00df", "&#223;");
		html = html.replace("\u0080", "&#8364;");
		return html;
	}

	public static boolean isHtmlLink(String attachmentLink) {
		return attachmentLink != null && (attachmentLink.startsWith("http://") || attachmentLink.startsWith("https://") || attachmentLink.startsWith("<a href="));
	}

	/**
	 * Load and returns the given resourceId as an string
	 *
	 * @param resourceId the resource id (e.g. R.raw.direction)
	 * @return the resource of <code>resourceId</code> as a string
	 */
	public static String loadResToString(int resourceId, Context context) {
		// Stays null if opening or reading the resource fails, so callers must handle a null
		// result.
		String s = null;

		try {
			InputStream is = context.getResources().openRawResource(resourceId);
			byte[] buffer = new byte[4096];

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int len = -1;
			while ((len = is.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
			}
			baos.close();
			is.close();

			// Decodes the bytes with the platform default charset.
			s = baos.toString();

			Log.i("TextHelper", "ResourceUtils loaded resource to string:" + s);
		} catch (Exception e) {
			Log.e("TextHelper", "ResourceUtils failed to load resource to string", e);
		}

		return s;
	}

	/**
	 * Returns the whole asset as decoded by readFully, or an empty string when the asset is
	 * missing or cannot be opened.
	 */
	public static String readAssetTextFile(Context mContext, String resourceName) {
	    BufferedReader reader = null;
	    String content = "";
		try {
	        InputStream is = mContext.getAssets().open(resourceName);
	        
	        content = readFully(is);
	         
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        if (reader != null) {
	             try {
	                 reader.close();
	             } catch (IOException e) {
	                 e.printStackTrace();
	             }
	        }
	    }
	    
	    return content;
	}
	
	/**
	 * Decodes with the platform default charset; an I/O error ends reading and the lines read so
	 * far are returned. The caller owns the stream, which is not closed here.
	 */
	public static ArrayList<String> readByLine(InputStream is) {
		ArrayList<String> retVal = new ArrayList<String>();
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    try {
			String line = reader.readLine();
			while (line != null) {
			    retVal.add (line);
			    line = reader.readLine();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	    return retVal;
	}
	
	/**
	 * An unknown encoding name throws UnsupportedEncodingException, which is an IOException, so
	 * the result is then an empty list.
	 */
	public static ArrayList<String> readByLine(InputStream is, String encoding) {
		ArrayList<String> retVal = new ArrayList<String>();
	    
	    try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, encoding));
			String line = reader.readLine();
			while (line != null) {
			    retVal.add (line);
			    line = reader.readLine();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	    return retVal;
	}

	/**
	 * Reads in 1 KB chunks until end of stream; on an I/O error the loop stops and the bytes
	 * gathered so far are still decoded with the default charset.
	 */
	public static String readFully(InputStream is) {
		String content = "";
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
	    int bytesRead = 0;
	    while (bytesRead != -1) {
	 		 try {
				bytesRead = is.read(b);
				if (bytesRead > 0)
					baos.write(b, 0, bytesRead);
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
	     }
		content = new String(baos.toByteArray());
		return content; 
	}
	
	@Deprecated
	public static String rectifyLink(String link) {
		String retVal = "";
		if (link == null) {
			return "";
		} else {
			retVal = link;
			if (link.endsWith("$"))
				retVal = retVal.substring(0, retVal.length() - 1);
			if (retVal.startsWith("www"))
				retVal = "http://" + retVal;
		}
		return retVal;
	}

	/**
	 * Splits a text into an List of strings which can be split by the given
	 * expression
	 * 
	 * @param text
	 * @param expression
	 * @return List(String)
	 */
	public static List<String> split(String text, String expression) {
		List<String> words = new ArrayList<String>();

		// Unlike String.split, empty trailing pieces are kept: "a,b," with "," gives "a", "b" and
		// "". Null text throws.
		String trimmedText = text.trim();
		int lastindex = 0;
		int currentCharIndex = -1;

		while ((currentCharIndex = trimmedText.indexOf(expression, lastindex)) > -1) {
			if(AppConfig.getInstance().Layout_RTL){
				words.add(RTL_MARK_UNICODE + trimmedText.substring(lastindex, currentCharIndex));	
			}
			else{
				words.add(trimmedText.substring(lastindex, currentCharIndex));
			}
			// Resumes one character after the match start, which skips exactly a one-character
			// separator.
			lastindex = currentCharIndex + 1;
		}
		if(AppConfig.getInstance().Layout_RTL){
			words.add(RTL_MARK_UNICODE + trimmedText.substring(lastindex));	
		}
		else{
			words.add(trimmedText.substring(lastindex));
		}
		return words; 
	}

	/**
	 * Returns {head, rest}: head holds the leading pieces, each followed by its separator, that
	 * fit within width after offsetX pixels, and rest joins the remaining pieces with the
	 * separator. The loop runs once per character in characterToSplitBy.
	 */
	protected static String[] splitWord(Paint paint, String word,
			String characterToSplitBy, int width, int offsetX) {
		String lineOfLastElement = "";
		String firstElement = "";
		for (int i = 0; i < characterToSplitBy.length(); i++) {
			String c = characterToSplitBy.charAt(i) + "";
			String[] split = word.split(c);
			// A word without the separator becomes the rest unchanged and leaves head empty.
			if (split.length == 1) {
				firstElement = word;
			} else if (split.length >= 2) {
				int p = 0;
				while ((offsetX + paint.measureText(lineOfLastElement) + paint
						.measureText(split[p] + c)) <= width) {
					lineOfLastElement += split[p] + c;
					p++;
				}
				for (int o = p; o < split.length; o++) {
					firstElement += split[o];
					if (o < split.length - 1)
						firstElement += c;
				}
			}
		}
		String[] parts = { lineOfLastElement, firstElement };
		return parts;
	}

	public static String stripHTML(String html) {
		if (html == null) return "";
		String p = html;
		// First removes everything from '<' to the next '>', then everything from '&' to the
		// nearest ';', so "a &amp; <b>b</b>" becomes "a  b".
		p = p.replaceAll("\\<[^>]*>", "");
		p = p.replaceAll("\\&.*?\\;", "");
		return p;
	}

	public static ArrayList<String> wrapText(String text, Paint paint,
			int width) {
		return wrapText(text, paint, width, false);
	}

	public static ArrayList<String> wrapText(String text, Paint paint,
			int width, boolean isRTL) {
		// Uses the same width for the first line and for every later line.
		ArrayList<String> lines = wrapText(text, paint, width, width, isRTL);
		return lines;
	}

	public static ArrayList<String> wrapText(String text, Paint paint,
			int firstLinewidth, int otherLinesWidth) {
		return wrapText(text, paint, firstLinewidth, otherLinesWidth, false);
	}

	public static ArrayList<String> wrapText(String text, Paint paint,
			int firstLinewidth, int otherLinesWidth, boolean isRTL) {
		ArrayList<String> lines = new ArrayList<String>();
		if (text != null) {
			String[] paragraphs = text.split("\n");
			for (int p = 0; p < paragraphs.length; p++) {
				String[] words = paragraphs[p].split(" ");
				String line = "";
				for (int i = 0; i < words.length; i++) {

					// The first-line width applies only while no line has been emitted; with
					// widths 50 and 100, every line after the first is measured against 100.
					int width = lines.size() == 0 ? firstLinewidth : otherLinesWidth;
					// In RTL mode words are taken from the end of the paragraph backwards, so "a b
					// c" is assembled as "c b a".
					int index = isRTL ? (words.length - i - 1) : i;
					String word = words[index];
					// Measures with a leading space even for the first word, so the first word
					// must fit together with one space.
					if (paint.measureText(line + " " + word) <= width) {
						if (i == 0) {
							line = word;
						} else {
							line += " " + word;
						}
					} else {
						// A hyphenated or slashed word that overflows is broken at its separators:
						// the head that fits completes the current line and the rest starts the
						// next line.
						if (word.contains("-")) {
							String[] parts = splitWord(paint, word, "-", width,
									(int) paint.measureText(line + " "));
							lines.add(line + " " + parts[0]);
							line = parts[1];
						} else if (word.contains("/")) {
							String[] parts = splitWord(paint, word, "/", width,
									(int) paint.measureText(line + " "));
							lines.add(line + " " + parts[0]);
							line = parts[1];
						} else {
							// An empty current line is emitted only when the two widths differ.
							// This lets a too-narrow first line stay empty, so later words are
							// measured against otherLinesWidth.
							if (line.length() > 0 || (firstLinewidth != otherLinesWidth))
								lines.add(line);
							line = word;
						}

					}
				}
				// Each paragraph from "\n" ends its own line, and an empty paragraph adds nothing.
				if (line.length() > 0)
					lines.add(line);
			}
		}
		return lines;
	}
}
