/*
 * Builds Android views inside a parent layout from a layout XML stream, acting as its own SAX
 * content handler. startElement creates a view for each text, tile or image element, and
 * endElement adds that view to the parent through addCurrentView. Any other element except xml is
 * written back as markup into a shared text buffer, along with character data in which @string/
 * references are replaced by resource strings. When a text element closes, the buffer is rendered
 * as HTML into its text view and cleared. Placement in a RelativeLayout depends on the ids of the
 * last text, tile and image views.
 */
package com.lorvibex.bdtc.layout;

import android.content.res.Resources;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvibex.bdtc.BDTC;
import com.lorvibex.bdtc.R;
import com.lorvibex.bdtc.bitmaps.BitmapCache;
import com.lorvibex.bdtc.bitmaps.TileImageGetter;
import com.lorvibex.bdtc.view.ImageView;
import com.lorvibex.bdtc.view.NavigationControls;
import com.lorvibex.bdtc.view.TileView;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class LayoutXmlParser extends NavigationControls implements ContentHandler
{
	/**
	 * Receives every created view; only RelativeLayout and LinearLayout parents are handled.
	 */
	private ViewGroup 			parentLayout;
	private BitmapCache			source;
	private TileImageGetter		factory;
	private int					style;
	/**
	 * View created by the most recent text, tile or image start tag; it is added when the matching
	 * end tag arrives.
	 */
	private View				currentView;
	/**
	 * Previous view added to a RelativeLayout parent; null at document start, so the first view is
	 * added without placement rules.
	 */
	private View				lastView;
	/**
	 * Collects text and re-serialized inline markup for the open text element; cleared when that
	 * element ends.
	 */
	private final StringBuilder textBuffer	= new StringBuilder();
	/**
	 * Ids of the last text, image and tile views, used as anchors for the next view's placement
	 * rules; zero means no anchor of that kind.
	 */
	private int 				textViewId;
	private int 				imageViewId;	
	/**
	 * Static, so ids keep increasing across all parser instances.
	 */
	private static int			nextViewId;

	private int tileViewId;
	
	public LayoutXmlParser(ViewGroup parentLayout, BitmapCache source, int style)
	{
		this.parentLayout	= parentLayout;
		this.source			= source;
		this.style			= style;
		this.factory		= new TileImageGetter(source);
	}

	/**
	 * Gives currentView a fresh id and adds it to the parent. In a RelativeLayout, a view that
	 * follows a tile or image goes beside it: right of that tile or image and below the last text
	 * view, with a minimum height 15 more than the tile frame or bomb button. Any other view goes
	 * below the anchors. LinearLayout parents simply append the view, and other parent types raise
	 * an exception.
	 */
	private void addCurrentView() throws Exception
	{
		final View v 					= currentView;
		// generate a unique view id
		nextViewId 						= ++nextViewId	& 0x3FFFFFFF;
		if(nextViewId < 4096)
		{
			nextViewId					= 4096;
		}
		v.setId(nextViewId);

		if(parentLayout instanceof RelativeLayout)
		{
			final RelativeLayout layout				= (RelativeLayout) parentLayout;

			if(lastView == null)
			{
				layout.addView(v);
			}
			else
			{
				boolean putBelow = true;
				
				if(lastView instanceof TileView)
				{
					v.setMinimumHeight(source.getTileFrame().getHeight() + 15);
					putBelow = false;
				}
				else if(lastView instanceof ImageView)
				{
					v.setMinimumHeight(source.getInventoryBombButton().getHeight() + 15);
					putBelow = false;
				}
				

				// The new params start as a copy of the parent's own layout params.
				final RelativeLayout.LayoutParams relLayout = new RelativeLayout.LayoutParams(parentLayout.getLayoutParams());
				
				if(putBelow)
				{
					if(tileViewId > 0)
					{
						relLayout.addRule(RelativeLayout.BELOW, tileViewId);
					}
					if(imageViewId > 0)
					{
						relLayout.addRule(RelativeLayout.BELOW, imageViewId);
					}
					if(textViewId > 0)
					{
						relLayout.addRule(RelativeLayout.BELOW, textViewId);
					}
					// After a view is placed below, the tile and image anchors are dropped, so a
					// later beside-placement anchors only to the last text view.
					imageViewId = 0;
					tileViewId = 0;
				}
				else
				{
					relLayout.addRule(RelativeLayout.BELOW, textViewId);					
					if(imageViewId > 0)
					{					
						relLayout.addRule(RelativeLayout.RIGHT_OF, imageViewId);						
					}
					else if(tileViewId > 0)
					{
						relLayout.addRule(RelativeLayout.RIGHT_OF, tileViewId);											
					}
				}
				layout.addView(v, relLayout);
			}

			// Record this view's id by its type so the next view can anchor to it.
			if(currentView instanceof TextView)
			{
				textViewId = currentView.getId();
			}
			else if(currentView instanceof TileView)
			{
				tileViewId = currentView.getId();
			}
			else if(currentView instanceof ImageView)
			{
				imageViewId = currentView.getId();
			}

			lastView = currentView;
		}
		else if(parentLayout instanceof LinearLayout)
		{
			((LinearLayout) parentLayout).addView(v);
		}
		else
		{
			throw new Exception("unsupported layout: "+parentLayout);
		}
	}
	
	/**
	 * Runs synchronously with this object receiving all SAX events; views are added to the parent
	 * during parsing, as each element closes.
	 */
	public final void parse(InputStream in) throws IOException, ParserConfigurationException, SAXException
	{
		Log.d("BDTC", "parsing xml...");
		final SAXParserFactory spf 	= SAXParserFactory.newInstance();
		// Without namespace processing, SAX leaves the local names the handler reads empty.
		spf.setNamespaceAware(true);
		final SAXParser sp 			= spf.newSAXParser();
		final XMLReader xr 			= sp.getXMLReader();
		// Validation is off, so no DTD is required.
		xr.setFeature("http://xml.org/sax/features/validation", false);
		try
		{
			// external entities are not needed for layout xml
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (SAXException e)
		{
			// parser does not support these features
		}
		
		xr.setContentHandler(this);
		xr.parse(new InputSource(in));
		Log.d("BDTC", "done parsing xml");
	}

	public void characters(char[] chars, int start, int length)
	{			
		final String s = new String(chars, start, length);
		
		int stringItemStart = s.indexOf("@string/");
		
		if(stringItemStart >= 0)
		{
			if(stringItemStart > 0)
			{
				textBuffer.append(s.substring(0, stringItemStart));
			}
			int paramStart = stringItemStart + "@string/".length();
			int paramEnd = s.indexOf(' ', paramStart);
			
			String parameter;
			
			if(paramEnd > paramStart)
			{
				parameter = s.substring(paramStart, paramEnd);
			}
			else
			{
				parameter = s.substring(paramStart);
			}
			
			final Resources res = parentLayout.getResources();			
			
			textBuffer.append(res.getString(res.getIdentifier(parameter, "string", "com.lorvibex.bdtc")));
			 
			// paramEnd indexes s, which begins at chars[start], so the remainder starts at start +
			// paramEnd.
			if(paramEnd > paramStart)
			{
				// the rest may hold further references
				characters(chars, start + paramEnd, length - paramEnd);
			}			
		}
		else
		{
			textBuffer.append(s);
		}
	}

	public void endDocument()
	{
	}

	/**
	 * Closing a text, tile or image element adds currentView; closing any other element except xml
	 * appends its end tag to the buffer. Exceptions from adding a view are wrapped in SAXException
	 * so they propagate out of parse.
	 */
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{		
		try
		{
			if("text".equalsIgnoreCase(localName))
			{				
				String s = textBuffer.toString().trim();
				
				// On circle-keyboard devices, bold × and bold ○ swap places; the TEMP placeholder
				// keeps the second replacement from undoing the first.
				if(BDTC.hasCircleKeyboard)
				{
					s = s
						.replaceAll("<b>\u00d7</b>", "TEMP")
						.replaceAll("<b>\u25cb</b>", "<b>\u00d7</b>")
						.replaceAll("TEMP", "<b>\u25cb</b>");
				}
				
				textBuffer.setLength(0);
				// currentView is the TextView inflated by the matching startElement.
				final TextView tv = (TextView) currentView;
				tv.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
				tv.setText(Html.fromHtml(s), TextView.BufferType.SPANNABLE);

				addCurrentView();
			}
			else if("tile".equalsIgnoreCase(localName))
			{
				addCurrentView();
			}
			else if("image".equalsIgnoreCase(localName))
			{
				addCurrentView();
			}			
			else if(!"xml".equalsIgnoreCase(localName))
			{
				textBuffer.append("</");
				textBuffer.append(localName);
				textBuffer.append('>');
			}
		}
		catch (Exception e) 
		{
			throw new SAXException(e);
		}
	}

	public void endPrefixMapping(String prefix)
	{
		
	}

	public void ignorableWhitespace(char[] chars, int start, int length){}

	public void processingInstruction(String target, String data){}

	public void setDocumentLocator(Locator locator){}

	public void skippedEntity(String name){}

	public void startDocument()
	{
		lastView = null;
		currentView = null;
	}

	public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
	{
		if("text".equalsIgnoreCase(localName))
		{
			// The AboutText style selects a different text layout.
			currentView = BDTC.layoutInflater.inflate(R.style.AboutText == style ? R.layout.inflated_text_about_text : R.layout.inflated_text_text, null);
		}
		else if("tile".equalsIgnoreCase(localName))
		{
			// The element's id attribute selects which tile or image the factory builds.
			currentView = factory.createTileView(parentLayout.getContext(), atts.getValue("id"));
		}
		else if("image".equalsIgnoreCase(localName))
		{
			currentView = factory.createImageView(parentLayout.getContext(), atts.getValue("id"));
		}
		else if(!"xml".equalsIgnoreCase(localName))
		{
			// Other elements, such as inline HTML tags inside a text element, are written back as
			// a start tag with all attributes so Html.fromHtml can render them later.
			textBuffer.append('<');
			textBuffer.append(localName);
			
			for(int i = 0; i < atts.getLength(); i++)
			{
				final String attName = atts.getLocalName(i);
				final String attValue = atts.getValue(i);
				textBuffer.append(' ');
				textBuffer.append(attName);
				textBuffer.append("=\"");
				textBuffer.append(attValue);
				textBuffer.append('"');
			}
			textBuffer.append('>');		
		}
	}

	public void startPrefixMapping(String prefix, String uri){}
	
	protected final ViewGroup getParentLayout()
	{
		return parentLayout;
	}	
}
