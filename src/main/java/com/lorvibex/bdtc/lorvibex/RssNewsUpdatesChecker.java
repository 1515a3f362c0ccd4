package com.lorvibex.bdtc.lorvibex;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.lorvibex.bdtc.BDTC;
import com.lorvibex.bdtc.config.AppConfig;
import com.lorvibex.bdtc.storage.SaveFiles;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Checks the news RSS feed for updates, at most once an hour, and remembers
 * when the news were last updated and last read.
 */
public class RssNewsUpdatesChecker implements Serializable {

	/**
	 * The task is its own SAX handler and writes the outer checker's timestamps from the
	 * background thread. An AsyncTask runs once, so checkUpdates creates a new one per check.
	 */
	private final class FeedFetchTask extends AsyncTask implements ContentHandler {
		private transient String currentElement;

		private final transient StringBuilder elementText = new StringBuilder();

		private Boolean fetchFeed() {
			boolean hasUpdates = false;

			try {
				final SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
				final SAXParser saxParser = saxParserFactory.newSAXParser();

				final XMLReader xmlReader = saxParser.getXMLReader();
				// do not resolve external entities of the downloaded feed
				try {
					xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (final SAXException e) {
					// parser does not support these features
				}
				xmlReader.setContentHandler(this);
				final InputStream in = BDTC.httpFetcher.fetch(AppConfig.newsServerUrl + "/feed/");
				xmlReader.parse(new InputSource(in));

				// newsReadTimestamp is local epoch time from markNewsRead. If the feed had no
				// parsable lastBuildDate, the earlier newsUpdateTimestamp is compared.
				hasUpdates = newsUpdateTimestamp > newsReadTimestamp;

				// Set only after a successful parse, so after a failure the next checkUpdates call
				// fetches again.
				lastCheckTime = SystemClock.elapsedRealtime();
				Log.d("BDTC", "acme: hasUpdates=" + hasUpdates);
				Log.d("BDTC", "newsUpdateTimestamp: " + newsUpdateTimestamp);
				Log.d("BDTC", "newsReadTimestamp:   " + newsReadTimestamp);
			} catch (final Exception e) {
				Log.e("BDTC", "error", e);
			} finally {
				// Runs even when opening or parsing the stream fails.
				BDTC.httpFetcher.releaseEntity();
			}

			// False on any error.
			return hasUpdates;
		}

		@Override
		public final void characters(final char[] ch, final int start, final int length) {
			if ("lastBuildDate".equals(currentElement)) {
				// A parser may deliver one element's text in several chunks, so they are appended.
				elementText.append(ch, start, length);
			}
		}

		@Override
		protected final Object doInBackground(final Object[] params) {
			return fetchFeed();
		}

		@Override
		public final void endDocument() {
			// empty
		}

		@Override
		public final void endElement(final String uri, final String localName, final String qName) {
			if ("lastBuildDate".equals(currentElement)) {
				final String text = elementText.toString();
				try {
					final Date parsed =
							DateUtils.parseDate(text, new String[] { "EEE, dd MMM yyyy HH:mm:ss zzz", // "Thu, 21 Jan 2010 09:36:11 +0000",
									"EEEE, dd-MMM-yy HH:mm:ss zzz", // "Thursday, 21-Jan-10 09:36:11 GMT",
									"EEE MMM d HH:mm:ss yyyy", // "Thu Jan 21 09:36:11 2010"
							});
					// Each lastBuildDate in the document overwrites the previous value, so the
					// last one wins.
					newsUpdateTimestamp = parsed.getTime();
					Log.d("BDTC", "parsed news timestamp: " + newsUpdateTimestamp + " (" + parsed.toGMTString() + ")");
				} catch (final DateParseException e) {
					Log.e("BDTC", "can't parse date: " + text);
				}
			}
			// Every end tag clears this, so text after a nested element closes is not collected.
			currentElement = null;
		}

		@Override
		public final void endPrefixMapping(final String prefix) {
			// empty
		}

		@Override
		public final void ignorableWhitespace(final char[] ch, final int start, final int length) {
			// empty
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// Never null, because fetchFeed returns a boxed boolean.
			final Boolean hasUpdates = (Boolean) result;
			if (null != listener) {
				listener.onCheckFinished(hasUpdates);
			}
		}

		@Override
		public final void processingInstruction(final String target, final String data) {
			// empty
		}

		@Override
		public final void setDocumentLocator(final Locator locator) {
			// empty
		}

		@Override
		public final void skippedEntity(final String name) {
			// empty
		}

		@Override
		public final void startDocument() {
			// empty
		}

		@Override
		public final void startElement(final String uri, final String localName, final String qName, final Attributes attributes) {
			currentElement = qName;
			if ("lastBuildDate".equals(currentElement)) {
				// Start each lastBuildDate with an empty buffer so earlier text does not carry
				// over.
				elementText.setLength(0);
			}
		}

		@Override
		public final void startPrefixMapping(final String prefix, final String uri) {
			// empty
		}
	}

	private static final long serialVersionUID = -8523656411947247109L;

	/** update check frequency: one hour */
	private static final long PERIOD = 60L * 60L * 1000L;

	/**
	 * Not persisted; one PERIOD before boot after construction, so the first check runs at once.
	 */
	private transient long lastCheckTime = -PERIOD;

	private transient Context appContext;

	private transient UpdateCheckListener listener;

	private long newsUpdateTimestamp;

	private long newsReadTimestamp;

	public RssNewsUpdatesChecker(final Context appContext, final UpdateCheckListener listener) {
		this.appContext = appContext;
		this.listener = listener;

		// read state from a persistent file
		ObjectInputStream in = null;
		try {
			in = SaveFiles.openInput(appContext, "lorvibex-rss.state");
			// Only the two timestamps are copied; transient fields are not restored.
			final RssNewsUpdatesChecker loadedUpdateChecker = (RssNewsUpdatesChecker) in.readObject();
			newsUpdateTimestamp = loadedUpdateChecker.newsUpdateTimestamp;
			newsReadTimestamp = loadedUpdateChecker.newsReadTimestamp;
		} catch (final FileNotFoundException e) {
			// no saved state
		} catch (final Exception e) {
			Log.e("BDTC", "error", e);
		} finally {
			if (null != in) {
				try {
					in.close();
				} catch (final IOException e) {
					Log.e("BDTC", "error", e);
				}
			}
		}
	}

	/**
	 * Start a task to fetch and parse the RSS feed over the network, using a
	 * stream parser.
	 * <p>
	 * Must be called on UI thread.
	 * <p>
	 * Do nothing if period did not reach a pre-defined time span.
	 */
	public void checkUpdates() {
		// elapsedRealtime is not affected by wall-clock changes.
		if (SystemClock.elapsedRealtime() - lastCheckTime > PERIOD) {
			new FeedFetchTask().execute();
		}
	}

	/**
	 * Update the timestamp of the news read "set", if any news update is
	 * known.
	 */
	public void markNewsRead() {
		// With no known update, nothing is recorded and newsReadTimestamp stays as it was.
		if (0 != newsUpdateTimestamp) {
			newsReadTimestamp = System.currentTimeMillis();
		}
		Log.d("BDTC", "marked news read");
	}

	public void save() {
		// persist object info to a file
		ObjectOutputStream out = null;
		try {
			out = SaveFiles.openOutput(appContext, "lorvibex-rss.state");
			// Writes only the two timestamps; context, listener and lastCheckTime are transient.
			out.writeObject(this);
			out.flush();
		} catch (final Exception e) {
			Log.e("BDTC", "error", e);
		} finally {
			if (null != out) {
				try {
					out.close();
				} catch (final IOException e) {
					Log.e("BDTC", "error", e);
				}
			}
		}
	}

}
