package com.lorvibex.bdtc.text;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorvibex.bdtc.BDTC;
import com.lorvibex.bdtc.R;
import com.lorvibex.bdtc.bitmaps.BitmapCache;
import com.lorvibex.bdtc.layout.LayoutXmlParser;

import java.io.IOException;
import java.io.InputStream;

/**
 * A page of text, tiles and images from a raw XML page, shown in the textPage view of the main
 * layout with its caption, and back and forward buttons as the navigation flags say (1 back, 2
 * forward, 3 both). It is made on the game thread, so all view work is posted to BDTC.handler.
 */
public class TextPage extends LayoutXmlParser
{
	private final View			pageView;
	private final TextView		captionView;
	private final ScrollView	scrollView;
	private final String		title;

	public TextPage(Activity activity, BitmapCache source, String title, InputStream xml, int nav)
	{
		this(activity, source, title, xml, nav, 0);
	}

	/**
	 * @param style R.style.AboutText sets the texts in the about style
	 */
	public TextPage(Activity activity, BitmapCache source, String title, final InputStream xml, int nav, int style)
	{
		super((ViewGroup) activity.findViewById(R.id.textContent), source, style);
		this.pageView		= activity.findViewById(R.id.textPage);
		this.captionView	= (TextView) pageView.findViewById(R.id.textCaption);
		this.scrollView		= (ScrollView) pageView.findViewById(R.id.textScroll);
		this.title			= title;
		setFlags(nav);

		// The content view is shared by all pages, so the last page's views are removed first.
		BDTC.handler.post(new Runnable()
		{
			public void run()
			{
				getParentLayout().removeAllViews();
				try
				{
					parse(xml);
				}
				catch (Exception e)
				{
					Log.e("BDTC", "error", e);
				}
				finally
				{
					try
					{
						xml.close();
					}
					catch (IOException e)
					{
						Log.e("BDTC", "error", e);
					}
				}
			}
		});
	}

	/**
	 * Shows the page from its top, in place of the menu.
	 */
	public void show()
	{
		BDTC.handler.post(new Runnable()
		{
			public void run()
			{
				final ViewGroup root = (ViewGroup) pageView.getRootView();
				captionView.setText(title);
				root.findViewById(R.id.menuFrame).setVisibility(View.GONE);
				pageView.setVisibility(View.VISIBLE);
				updateButtons(root);
				scrollView.scrollTo(0, 0);
				// Focus on the scroll view lets the D-pad scroll the page.
				scrollView.requestFocus();
			}
		});
	}

	public void close()
	{
		BDTC.handler.post(new Runnable()
		{
			public void run()
			{
				pageView.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * The textPage view, which holds the textScroll scroll view.
	 */
	public View getView()
	{
		return pageView;
	}

	/**
	 * Nothing to redo: the page has no parts that depend on the orientation, and its views are
	 * laid out again for the new size.
	 */
	public void onConfigChanged(Configuration newConfig)
	{
		Log.d("BDTC", "text page: configuration changed");
	}
}
