/*
 * Parses a status page into six integer counters and a song title, or returns null when the page
 * lacks that shape. It takes the body element's content when present, strips tags, and splits the
 * text on commas into at most seven fields, so commas inside the title stay in it. Only the title
 * has HTML entities decoded, and it is not trimmed.
 */
package unnamed;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The SHOUTcast v1 status line of /7.html: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE. */
public class StreamInfo {
	/**
	 * Counters all 0 and title "", one object returned by every empty() call.
	 */
	private static final StreamInfo EMPTY = new StreamInfo();
	/**
	 * The lazy group with DOTALL takes the body content up to the first </body>, or to the end of
	 * the text when the closing tag is missing.
	 */
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)(?:</body>|$)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern TAG = Pattern.compile("<[^>]*>");
	private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");

	public int currentListeners, status, peakListeners, maxListeners, uniqueListeners, bitrate;
	private String title = "";

	public String getTitle() {
		return title;
	}

	/** The shared "no stream data" instance. */
	public static StreamInfo empty() {
		return EMPTY;
	}

	/** Parses a 7.html body; null if it is not a status page. */
	public static StreamInfo parse(String body) {
		if (body == null) {
			return null;
		}
		Matcher matcher = BODY.matcher(body);
		String text = matcher.find() ? matcher.group(1) : body;
		// Example: "<html><body>12,1,40,500,9,128,Artist - A, B</body></html>" gives 12, 1, 40,
		// 500, 9 and 128, and the title "Artist - A, B". The limit of 7 keeps the title's comma.
		String[] fields = TAG.matcher(text).replaceAll("").trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		StreamInfo info = new StreamInfo();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			// A non-numeric or out-of-range counter rejects the whole page rather than leaving
			// that field 0.
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		info.title = decodeEntities(fields[6]);
		return info;
	}

	/**
	 * Decodes decimal and hex references and six named entities, with names matched
	 * case-insensitively. Unknown names keep their text. Numbers too large for int, or outside
	 * Unicode, also keep it, since both NumberFormatException and Character.toChars throw
	 * IllegalArgumentException. Example: "&#65;" and "&#x41;" both give "A".
	 */
	private static String decodeEntities(String text) {
		Matcher matcher = ENTITY.matcher(text);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			String entity = matcher.group(1);
			String replacement = matcher.group();
			try {
				if (entity.startsWith("#x") || entity.startsWith("#X")) {
					replacement = new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
				} else if (entity.startsWith("#")) {
					replacement = new String(Character.toChars(Integer.parseInt(entity.substring(1))));
				} else {
					String name = entity.toLowerCase(Locale.US);
					if (name.equals("amp")) {
						replacement = "&";
					} else if (name.equals("lt")) {
						replacement = "<";
					} else if (name.equals("gt")) {
						replacement = ">";
					} else if (name.equals("quot")) {
						replacement = "\"";
					} else if (name.equals("apos")) {
						replacement = "'";
					} else if (name.equals("nbsp")) {
						replacement = "\u00a0";
					}
				}
			} catch (IllegalArgumentException e) {
				// not a valid code point: keep the text as it is
			}
			// quoteReplacement is needed because a decoded "$" or "\" would otherwise be read by
			// appendReplacement as a group reference or an escape.
			matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(result);
		return result.toString();
	}
}
