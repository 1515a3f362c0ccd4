package com.lorvibex.bdtc.hints;

import android.util.Log;

import com.lorvibex.bdtc.R;
import com.lorvibex.bdtc.cavepacks.ItemSource;
import com.lorvibex.bdtc.model.ControlType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * The hints of every cave pack, read once from res/raw/triggers. That file is plain text, one
 * entry a line; a line starting with # is a comment:
 * <pre>
 * pack &lt;identifier&gt;                 the cave pack (ItemSource.getIdentifier) of what follows
 * trigger &lt;number&gt; [&lt;difficulty&gt;]    the pages for a trigger number of the caves, for one
 *                                    difficulty or, without it, for all
 * page [&lt;control type&gt; ...]         a new page; with ControlType names, only for those
 * text &lt;align&gt; &lt;string name&gt;        a text of the page: an Align name and a string resource
 * </pre>
 */
public final class HintLibrary {
	
	private final Map<String, HintSet> packs = new HashMap<String, HintSet>();
	private final HintSet noHints = new HintSet();
	private boolean loaded;
	
	public final boolean isLoaded() {
		return loaded;
	}
	
	public final void load(InputStream input) {
		HintSet pack = null;
		HintManager pages = null;
		HintCatalog page = null;
		try {
			final BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				final String[] words = line.trim().split("\\s+");
				if ("pack".equals(words[0])) {
					pack = new HintSet();
					packs.put(words[1], pack);
				} else if ("trigger".equals(words[0])) {
					pages = new HintManager(words.length > 2 ? Integer.parseInt(words[2]) : -1);
					pack.put(Integer.parseInt(words[1]), pages);
				} else if ("page".equals(words[0])) {
					page = new HintCatalog();
					for (int i = 1; i < words.length; i++) {
						page.addControl(ControlType.valueOf(words[i]));
					}
					pages.addPage(page);
				} else if ("text".equals(words[0])) {
					final HintText text = new HintText();
					text.setAlign(Align.valueOf(words[1]));
					try {
						text.setText(R.string.class.getField(words[2]).getInt(null));
						page.addText(text);
					} catch (Exception e) {
						Log.e("BDTC", "no hint string " + words[2], e);
					}
				}
			}
			reader.close();
		} catch (IOException e) {
			Log.e("BDTC", "reading the hint triggers failed", e);
		}
		loaded = true;
	}
	
	/**
	 * A pack without hints gets an empty set.
	 */
	public final HintSet getHintsForPack(ItemSource pack) {
		final HintSet hints = packs.get(pack.getIdentifier());
		return null == hints ? noHints : hints;
	}
}
