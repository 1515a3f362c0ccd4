/*
 * Loads the game's drawable resources into a map keyed by resource id, one image per loadNext
 * call, and hands them out through typed getters, many of which pick a retro or normal variant
 * from a flag. setScreenSize must run before loading finishes. It derives a text scale from the
 * screen size, builds the shared text paints and creates the HudLayout, whose layout() runs either
 * at once, when images are already loaded, or in the loadNext call that follows the last image.
 * Each decoded image reports a step to the Callback until loading completes. setPalette later
 * reloads a fixed set of sprites and recolours four reference colours to a caller's palette, and
 * reset empties the map so loading can start over.
 */
package com.lorvibex.bdtc.bitmaps;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.util.Log;

import com.lorvibex.bdtc.R;
import com.lorvibex.bdtc.net.Callback;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class BitmapCache
{
	/**
	 * Order in which loadNext decodes resources. Its length is loadCount, and every map key comes
	 * from this array, so a getter can only return a bitmap for an id listed here.
	 */
	private static final int[] loadOrder = {
		R.drawable.hud_background, R.drawable.hud_icon_clock,
		R.drawable.hud_icon_clock_disabled, R.drawable.hud_icon_diamond,
		R.drawable.hud_icon_heart, R.drawable.button_pause,
		R.drawable.button_play, R.drawable.button_item_placeholder,
		R.drawable.button_zoom_plus, R.drawable.button_zoom_minus,
		R.drawable.virtual_key_up, R.drawable.virtual_key_up_pressed,
		R.drawable.virtual_key_down, R.drawable.virtual_key_down_pressed,
		R.drawable.virtual_key_left, R.drawable.virtual_key_left_pressed,
		R.drawable.virtual_key_right, R.drawable.virtual_key_right_pressed,
		R.drawable.arrow_up, R.drawable.arrow_down,
		R.drawable.arrow_left, R.drawable.arrow_right,
		R.drawable.icon_bomb, R.drawable.icon_hammer,
		R.drawable.icon_rotation, R.drawable.inventory_button_bomb,
		R.drawable.inventory_button_bomb_selected, R.drawable.inventory_button_bomb_disabled,
		R.drawable.inventory_button_hammer, R.drawable.inventory_button_hammer_disabled,
		R.drawable.inventory_button_hammer_selected, R.drawable.inventory_button_kick,
		R.drawable.inventory_button_kick_disabled, R.drawable.inventory_button_kick_selected,
		R.drawable.inventory_button_push, R.drawable.inventory_button_push_selected,
		R.drawable.inventory_button_rotation, R.drawable.inventory_button_rotation_disabled,
		R.drawable.inventory_button_rotation_selected, R.drawable.inventory_button_selfdestruct,
		R.drawable.inventory_button_selfdestruct_selected,
		R.drawable.rockford_static, R.drawable.rockford_walking_left,
		R.drawable.rockford_walking_right, R.drawable.rockford_walking_up,
		R.drawable.rockford_walking_down, R.drawable.rockford_hammering_left,
		R.drawable.rockford_hammering_right, R.drawable.rockford_hammering_up,
		R.drawable.rockford_hammering_down, R.drawable.rockford_kicking_left,
		R.drawable.rockford_kicking_right, R.drawable.rockford_pushing_left,
		R.drawable.rockford_pushing_right, R.drawable.rockford_jumping,
		R.drawable.crystal_static, 
		
		R.drawable.tileframe, R.drawable.tilemask,
		R.drawable.tile_space, R.drawable.tile_dirt,
		R.drawable.tile_boulder, R.drawable.tile_amoeba,
		R.drawable.tile_butterfly, R.drawable.tile_firefly,
		R.drawable.tile_brick_wall, R.drawable.tile_steel_wall,
		R.drawable.tile_explosion, R.drawable.tile_diamond,
		R.drawable.tile_magic_wall, R.drawable.tile_expanding_wall_h,
		R.drawable.tile_expanding_wall_v, R.drawable.tile_bomb,
		R.drawable.tile_item_bomb, R.drawable.tile_item_hammer,
		R.drawable.tile_item_rotation, R.drawable.tile_outbox_closed,
		R.drawable.tile_outbox_opened,
		
		R.drawable.button_back, R.drawable.button_forward,
		R.drawable.crystal_waving, R.drawable.rockford_grabbing_left,
		R.drawable.rockford_grabbing_right, R.drawable.rockford_grabbing_up,
		R.drawable.rockford_grabbing_down,
		R.drawable.huge_heart, R.drawable.aftercave_portrait,
		R.drawable.aftercave_landscape,
		
		R.drawable.tile_amoeba1, R.drawable.tile_amoeba2, R.drawable.tile_amoeba3,
		R.drawable.tile_slime, R.drawable.tile_nothing, R.drawable.tile_space_abstractshit,
		R.drawable.arrow360, R.drawable.diamond_box,
		
		R.drawable.tile_dirt_disappearing,
		R.drawable.virtual_dpad, R.drawable.virtual_dpad_north,
		R.drawable.virtual_dpad_south, R.drawable.virtual_dpad_east,
		R.drawable.virtual_dpad_west, R.drawable.tile_diamond2,
		
		R.drawable.retro_rockford_static, R.drawable.retro_rockford_walking_left,
		R.drawable.retro_rockford_walking_right, R.drawable.retro_rockford_pushing_left,
		R.drawable.retro_rockford_pushing_right, R.drawable.retro_tile_amoeba,
		R.drawable.retro_tile_boulder, R.drawable.retro_tile_brick_wall,
		R.drawable.retro_tile_butterfly, R.drawable.retro_tile_diamond,
		R.drawable.retro_tile_diamond2, R.drawable.retro_tile_dirt,
		R.drawable.retro_tile_explosion, R.drawable.retro_tile_firefly,
		R.drawable.retro_tile_magic_wall, R.drawable.retro_tile_outbox_closed,
		R.drawable.retro_tile_outbox_opened, R.drawable.retro_tile_steel_wall,
		R.drawable.retro_tile_slime, R.drawable.retro_tilemask,
		R.drawable.retro_tile_dashes,
		R.drawable.retro_rockford_blinking, R.drawable.retro_rockford_tapping,
		R.drawable.retro_rockford_waiting,
		R.drawable.retro_rockford_grabbing_left, R.drawable.retro_rockford_grabbing_right,
		R.drawable.retro_rockford_grabbing_up, R.drawable.retro_rockford_grabbing_down,
		
		R.drawable.rockford_blinking, R.drawable.rockford_tapping,
		R.drawable.rockford_scratching, R.drawable.rockford_waiting,
		R.drawable.out_of_cave
	};
	
	/**
	 * Number of loadNext calls that each decode one image. One more call marks loading complete,
	 * so a caller needs loadCount + 1 calls before isLoaded() is true.
	 */
	public static final int loadCount = BitmapCache.loadOrder.length;
	/**
	 * Raw map from boxed resource id to Bitmap. An optional image that failed to load is stored as
	 * a null value, so its getter returns null.
	 */
	private final Map bitmaps = new HashMap();
	/**
	 * Position in loadOrder of the next image to decode. Only reset sets it back to 0.
	 */
	private int loadIndex;
	private Resources resources;
	private HudLayout metrics;
	/**
	 * Receives one onLoadingStep per decoded image. It is cleared when loading completes, so
	 * images decoded later by setPalette report no steps.
	 */
	private Callback listener;
	/**
	 * Set by the loadNext call after the last image, right before the HUD is laid out, and cleared
	 * by reset.
	 */
	private boolean loaded;
	
	private TextPaint labelPaint;
	private TextPaint dimPaint;
	private TextPaint redPaint;
	private TextPaint centerPaint;
	/**
	 * Ink height in pixels of a capital X drawn with centerPaint; computed in setScreenSize and 0
	 * before that.
	 */
	private int textHeight;
	private TextPaint smallPaint;
	private TextPaint monospacePaint;
	private TextPaint sansPaint;
	
	/**
	 * Palette the recoloured sprites currently show, as four RGB triples. It starts equal to the
	 * reference colours in setPalette, so passing those same values changes nothing.
	 */
	private int[] palette = 
	{
		255, 255, 255,
		163, 110, 48,
		84, 84, 84,
		0, 0, 0
	};
	
	/**
	 * Only stores the arguments. setScreenSize must be called before the final loadNext call,
	 * which lays out the HudLayout that setScreenSize creates.
	 */
	public BitmapCache(Resources resources, Callback listener)
	{
		this.resources = resources;
		this.listener = listener;
	}
	
	public final void setScreenSize(int width, int height)
	{
		// A screen with either side at least 1024 px uses the larger reference widths 1280 or 800,
		// and other screens use 800 or 480. The divisor follows orientation, but the numerator is
		// always the width. Example: 1920x1080 is hd and landscape, so scale = 1920/1280 = 1.5 and
		// labelPaint gets 24 px text. A 480x800 screen is not hd and is portrait, so scale =
		// 480/480 = 1.0.
		boolean hd = width >= 1024 || height >= 1024;
		float scale;
		
		if (hd)
		{
			scale = width > height ? width / 1280.0f : width / 800.0f;
		}
		else
		{
			scale = width > height ? width / 800.0f : width / 480.0f;
		}
		
		// Right-aligned white text with a black glow. dimPaint, centerPaint and smallPaint are
		// copied from it and keep its alignment and shadow unless they override them.
		labelPaint = new TextPaint();
		labelPaint.setTextSize(scale * 16.0f);
		labelPaint.setTextAlign(Align.RIGHT);
		labelPaint.setColor(Color.WHITE);
		labelPaint.setShadowLayer(3.0f, 0.0f, 0.0f, Color.BLACK);
		
		dimPaint = new TextPaint(labelPaint);
		dimPaint.setColor(Color.GRAY);
		
		// Copied from dimPaint rather than labelPaint; only the colour is replaced, so the result
		// is labelPaint drawn in red.
		redPaint = new TextPaint(dimPaint);
		redPaint.setColor(Color.RED);
		
		centerPaint = new TextPaint(labelPaint);
		centerPaint.setTextAlign(Align.CENTER);
		centerPaint.setTextSize(scale * 40.0f);
		// Only the text size follows the scale. The shadow radius and the 16-pixel offset stay
		// fixed on every screen.
		centerPaint.setShadowLayer(8.0f, 16.0f, 16.0f, Color.BLACK);
		
		Rect box = new Rect();
		// The end index 1 measures only the first character, so textHeight is the height of "X" at
		// centerPaint's size, not of "Xyp" with its descenders.
		centerPaint.getTextBounds("Xyp", 0, 1, box);
		textHeight = box.bottom - box.top;
		
		smallPaint = new TextPaint(labelPaint);
		smallPaint.setTextSize(scale * 30.0f);
		
		// Built from a new TextPaint, so this paint and sansPaint inherit nothing from labelPaint.
		// Each sets its own shadow, alignment and anti-aliasing.
		monospacePaint = new TextPaint();
		monospacePaint.setTypeface(Typeface.MONOSPACE);
		monospacePaint.setAntiAlias(true);
		monospacePaint.setColor(0xFFFF9000);
		monospacePaint.setShadowLayer(3.0f, 0.0f, 0.0f, Color.BLACK);
		monospacePaint.setTextAlign(Align.CENTER);
		monospacePaint.setTextSize(scale * 38.0f);
		
		sansPaint = new TextPaint();
		sansPaint.setTypeface(Typeface.SANS_SERIF);
		sansPaint.setAntiAlias(true);
		sansPaint.setColor(Color.WHITE);
		sansPaint.setShadowLayer(3.0f, 0.0f, 0.0f, Color.BLACK);
		sansPaint.setTextAlign(Align.LEFT);
		sansPaint.setTextSize(scale * 25.0f);
		
		// Each call replaces the HudLayout. It is laid out here only when images are already
		// loaded; otherwise the loadNext call that completes loading does it.
		metrics = new HudLayout(width, height, this);
		
		if (loaded)
		{
			metrics.layout();
		}
	}
	
	// loads one bitmap per call; once all are loaded, lays out the HUD
	public final void loadNext()
	{
		// Calls after completion do nothing, because loadIndex stays at the array length and
		// loaded stays true until reset.
		if (loadIndex < loadOrder.length)
		{
			int resId = loadOrder[loadIndex];
			// needsAlpha is true for every id except a short list of opaque images, so most images
			// decode as ARGB_4444.
			boolean argb4444 = BitmapCache.needsAlpha(resId);
			Bitmap bitmap;
			
			// Optional sprites go through loadOptionalBitmap and yield null instead of failing. A
			// mandatory image that can't be decoded throws out of this method with loadIndex
			// unchanged, so the next call tries the same image again.
			if (isOptionalSprite(resId))
			{
				bitmap = loadOptionalBitmap(resId, argb4444);
			}
			else
			{
				bitmap = loadBitmap(resId, argb4444);
			}
			
			// Stored even when null, so every processed id has a map entry and loadIndex advances
			// past optional failures.
			bitmaps.put(resId, bitmap);
			loadIndex++;
		}
		else if (!loaded)
		{
			Log.d("BDTC", "loading completed");
			loaded = true;
			// metrics must exist by now, so setScreenSize has to have been called at least once
			// before this final call.
			metrics.layout();
			// Dropped here so that images decoded later, in setPalette, no longer report progress.
			listener = null;
		}
	}
	
	public final Bitmap loadBitmap(int resId, boolean argb4444)
	{
		// Any Throwable from decoding, including errors such as OutOfMemoryError, is kept as the
		// cause instead of propagating directly.
		Throwable cause = null;
		Bitmap bitmap = null;
		
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// bitmaps with transparency keep an alpha channel
			options.inPreferredConfig = argb4444 ?
					Bitmap.Config.ARGB_4444 :
					Bitmap.Config.RGB_565;
			options.inDither = false;
			// decodeResource returns null when the data can't be decoded. Both that case and a
			// caught throwable leave bitmap null for the check below.
			bitmap = BitmapFactory.decodeResource(resources, resId, options);
		}
		catch (Throwable e)
		{
			cause = e;
		}
		// Only mandatory ids fail here; an optional id falls through, still reports a step and
		// returns null. The throw keyword in front of sneakyThrow just tells the compiler the
		// statement ends, since sneakyThrow never returns.
		if (bitmap == null && !isOptionalSprite(resId))
		{
			// thrown as a checked exception without declaring it
			throw BitmapCache.<RuntimeException>sneakyThrow(
					new Exception("mandatory bitmap can't be loaded: " + resId, cause));
		}
		// Non-null only during the first loading, so each resource processed by loadNext counts
		// one step, optional nulls included. A mandatory failure throws first and reports no step.
		if (listener != null)
		{
			listener.onLoadingStep();
		}
		
		return bitmap;
	}

	/**
	 * Calls loadBitmap and swallows any exception it raises. A null result is logged as a warning
	 * and returned instead of thrown.
	 */
	private Bitmap loadOptionalBitmap(int resId, boolean argb4444)
	{
		Bitmap bitmap = null;
		
		try
		{
			bitmap = loadBitmap(resId, argb4444);
		}
		catch (Exception e)
		{
		}
		if (bitmap == null)
		{
			Log.w("BDTC", "optional bitmap can't be loaded: " + resId);
		}
		return bitmap;
	}
	
	/**
	 * Ids whose absence is tolerated. The same list decides which load path loadNext and
	 * setPalette take and whether loadBitmap may return null.
	 */
	private static boolean isOptionalSprite(int resId)
	{
		return R.drawable.rockford_blinking == resId ||
				R.drawable.rockford_waiting == resId ||
				R.drawable.rockford_scratching == resId ||
				R.drawable.rockford_tapping == resId ||
				R.drawable.retro_rockford_blinking == resId ||
				R.drawable.retro_rockford_waiting == resId ||
				R.drawable.retro_rockford_tapping == resId ||
				R.drawable.out_of_cave == resId;
	}
	
	/**
	 * Returns false, selecting RGB_565 without alpha, only for the ids listed here. Every other id
	 * decodes as ARGB_4444.
	 */
	private static boolean needsAlpha(int resId)
	{
		return R.drawable.tilemask != resId &&
				R.drawable.tile_space != resId &&
				R.drawable.tile_brick_wall != resId &&
				R.drawable.tile_steel_wall != resId &&
				R.drawable.tile_magic_wall != resId &&
				R.drawable.tile_expanding_wall_h != resId &&
				R.drawable.tile_expanding_wall_v != resId &&
				R.drawable.tile_space_abstractshit != resId &&
				R.drawable.out_of_cave != resId &&
				R.drawable.retro_tilemask != resId &&
				R.drawable.retro_tile_brick_wall != resId &&
				R.drawable.retro_tile_steel_wall != resId &&
				R.drawable.retro_tile_magic_wall != resId &&
				R.drawable.retro_tile_dashes != resId;
	}
	
	/**
	 * Height of the ink bounds of the whole string. An empty string leaves the Rect at zero, and
	 * Math.max keeps the result non-negative.
	 */
	public static int measureTextHeight(String text, Paint paint)
	{
		Rect box = new Rect();
		paint.getTextBounds(text, 0, text.length(), box);
		
		return Math.max(0, box.bottom - box.top);
	}
	
	/**
	 * getTextBounds covers drawn pixels only, so a leading or trailing space would add no width.
	 * Each is swapped for a narrow 'i' so that it counts. An empty string returns 0.
	 */
	public static int measureTextWidth(String text, Paint paint)
	{
		int textWidth = 0;
		int trailingIndex = text.length();
		
		// trailingIndex is read before any swap and stays valid, because each swap keeps the
		// length. Example: " 42 " is measured as "i42i". A single " " becomes "i" in the first
		// check and is left alone by the second, since its last character is no longer a space.
		if (trailingIndex > 0)
		{
			// fixes problem with spaces at string beginning
			if (' ' == text.charAt(0))
			{
				text = "i" + text.substring(1, trailingIndex);
			}
			// same here at string end, with trailing 'i'...
			if (' ' == text.charAt(trailingIndex - 1))
			{
				text = text.substring(0, trailingIndex - 1) + "i";
			}
			Rect box = new Rect();
			paint.getTextBounds(text, 0, text.length(), box);
		
			textWidth = Math.max(0, box.right - box.left);
		}
		return textWidth;
	}
	
	/**
	 * With inJustDecodeBounds set, only the image header is read and no pixels are allocated.
	 * decodeResource returns no bitmap, and the width arrives through options.outWidth.
	 */
	public static int decodeWidth(Resources resources, int resId)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(resources, resId, options);
		
		return options.outWidth;
	}
	
	/**
	 * Expects at least 12 values: four RGB triples in the order of the reference colours below. It
	 * acts only when the manufacturer isn't HTC or the model is HTC Desire, and only when the
	 * array differs from the current palette.
	 */
	public final void setPalette(int[] palette)
	{
		if (!"HTC".equals(Build.MANUFACTURER) || "HTC Desire".equals(Build.MODEL))
		{
			if (!Arrays.equals(palette, this.palette))
			{
				// Reference colours as they appear in the resource images. Every call reloads the
				// images before recolouring, so matching is always against these and never against
				// a palette applied earlier.
				int[] original =
				{
					255, 255, 255,
					163, 110, 48,
					84, 84, 84,
					0, 0, 0
				};
				// Colours are compared with the low four bits of each channel cleared. For
				// example, 163,110,48 is 0xA36E30 and masks to 0xA06030; a pixel 0xA56B3C also
				// masks to 0xA06030 and is replaced. The alpha byte is kept because ~lowBits leaves
				// the top byte set.
				int lowBits = 0xf0f0f; // low four bits of each colour channel, ignored when matching colours
				int colA = ~lowBits & ((original[0] << 16) | (original[1] << 8) | original[2]);
				int colB = ~lowBits & ((original[3] << 16) | (original[4] << 8) | original[5]);
				int colC = ~lowBits & ((original[6] << 16) | (original[7] << 8) | original[8]);
				int colD = ~lowBits & ((original[9] << 16) | (original[10] << 8) | original[11]);
				// Replacements are masked as well, so they lose the low four bits of each channel.
				// A palette white of 255,255,255 is written as 0xF0F0F0, which is 240,240,240.
				int repA = ~lowBits & ((palette[0] << 16) | (palette[1] << 8) | (palette[2]));
				int repB = ~lowBits & ((palette[3] << 16) | (palette[4] << 8) | (palette[5]));
				int repC = ~lowBits & ((palette[6] << 16) | (palette[7] << 8) | (palette[8]));
				int repD = ~lowBits & ((palette[9] << 16) | (palette[10] << 8) | (palette[11]));
				
				// Ids that are reloaded and recoloured, including four non-retro rockford sprites.
				// An id with no bitmap in the map is skipped with a warning.
				int[] retroGfx =
				{
					R.drawable.retro_rockford_static, R.drawable.retro_rockford_walking_left,
					R.drawable.retro_rockford_walking_right, R.drawable.retro_rockford_pushing_left,
					R.drawable.retro_rockford_pushing_right, R.drawable.retro_tile_amoeba,
					R.drawable.retro_tile_boulder, R.drawable.retro_tile_brick_wall,
					R.drawable.retro_tile_butterfly, R.drawable.retro_tile_diamond,
					R.drawable.retro_tile_diamond2, R.drawable.retro_tile_dirt,
					R.drawable.retro_tile_explosion, R.drawable.retro_tile_firefly,
					R.drawable.retro_tile_magic_wall, R.drawable.retro_tile_outbox_closed,
					R.drawable.retro_tile_outbox_opened, R.drawable.retro_tile_steel_wall,
					R.drawable.retro_tile_slime, R.drawable.retro_tilemask,
					R.drawable.retro_rockford_blinking, R.drawable.retro_rockford_tapping,
					R.drawable.retro_rockford_waiting,
					R.drawable.retro_rockford_grabbing_left, R.drawable.retro_rockford_grabbing_right,
					R.drawable.retro_rockford_grabbing_up, R.drawable.retro_rockford_grabbing_down,
					R.drawable.rockford_blinking, R.drawable.rockford_tapping,
					R.drawable.rockford_scratching, R.drawable.rockford_waiting
				};
				
				for (int resId : retroGfx)
				{
					try
					{
						Bitmap bitmap = (Bitmap) bitmaps.get(resId);
						
						if (null == bitmap)
						{
							Log.w("BDTC", "repaintRetroGfx: can't get bitmap: " + resId);
							
							continue;
						}
						// The cached copy is freed and dropped before reloading, so the recolour
						// starts from the unmodified resource.
						bitmap.recycle();
						bitmaps.remove(resId);
						boolean argb4444 = BitmapCache.needsAlpha(resId);
						
						// Same load path as loadNext. A throwable from the reload or from using
						// its result is caught below, logged, and the loop moves on to the next
						// id.
						if (isOptionalSprite(resId))
						{
							bitmap = loadOptionalBitmap(resId, argb4444);
						}
						else
						{
							bitmap = loadBitmap(resId, argb4444);
						}
						int width = bitmap.getWidth();
						int height = bitmap.getHeight();
						Bitmap repainted;
						
						// firefly and outbox tiles are repainted pixel by pixel, the rest in one array
						if (R.drawable.retro_tile_firefly != resId &&
							R.drawable.retro_tile_outbox_closed != resId &&
							R.drawable.retro_tile_outbox_opened != resId)
						{
							int[] pixels = new int[width * height];
							int[] repaintedPixels = new int[width * height];
							
							bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
							for (int i = 0; i < pixels.length; i++)
							{
								// The mask is applied before comparing and is never undone, so
								// matched and unmatched pixels alike leave with their low four
								// bits cleared. An unmatched 0x123456 comes out as 0x103050.
								int color = pixels[i] & ~lowBits;
								// The shift may sign-extend a high alpha, but & 0xFF keeps just
								// the alpha byte.
								int alpha = (color >> 24) & 0xFF;
								color &= 0x00FFFFFF;
								if (color == colA)
								{
									color = repA;
								}
								else if (color == colB)
								{
									color = repB;
								}
								else if (color == colC)
								{
									color = repC;
								}
								else if (color == colD)
								{
									color = repD;
								}
								// Colours were compared without alpha, so a partly transparent
								// pixel in a reference colour is also replaced and keeps its own
								// alpha.
								color |= alpha << 24;
								repaintedPixels[i] = color;
							}
							// The result is ARGB_8888, whatever config the source was decoded
							// with.
							repainted = Bitmap.createBitmap(repaintedPixels, width, height,
									Bitmap.Config.ARGB_8888);
						}
						else
						{
							// Same mapping as the array path above, applied one pixel at a time
							// with getPixel and setPixel.
							repainted = Bitmap.createBitmap(width, height,
									Bitmap.Config.ARGB_8888);
							for (int y = 0; y < height; y++)
							{
								for (int x = 0; x < width; x++)
								{
									int color = bitmap.getPixel(x, y) & ~lowBits;
									int alpha = (color >> 24) & 0xFF;
									color &= 0x00FFFFFF;
									if (color == colA)
									{
										color = repA;
									}
									else if (color == colB)
									{
										color = repB;
									}
									else if (color == colC)
									{
										color = repC;
									}
									else if (color == colD)
									{
										color = repD;
									}
									color |= alpha << 24;
									repainted.setPixel(x, y, color);
								}
							}
						}
						// The new bitmap replaces the map entry, and the freshly decoded source is
						// freed because only the copy is kept.
						bitmaps.put(resId, repainted);
						bitmap.recycle();
					}
					catch (Throwable e)
					{
						// A failure on one id is logged and the loop continues with the next. The
						// palette below is stored even if some ids failed.
						Log.e("BDTC", "error repainting retro gfx resource: " + resId, e);
					}
				}
				// The caller's array is kept as the current palette, and later calls compare
				// against it.
				this.palette = palette;
			}
		}
	}
	
	/**
	 * Empties the map without recycling the bitmaps. Getters return null until loadNext has loaded
	 * the images again from the first.
	 */
	public final void reset()
	{
		// loadNext then starts again from index 0 and lays out the HUD on completion. If the first
		// loading already finished, the listener is null and no steps are reported.
		loaded = false;
		loadIndex = 0;
		bitmaps.clear();
	}
	
	public final Bitmap getTileMask(boolean retroLook)
	{
		// Like most getters, this returns null before its image is loaded or after reset.
		return (Bitmap) bitmaps.get(retroLook ? R.drawable.retro_tilemask : R.drawable.tilemask);
	}

	public final Bitmap getSpaceTile()
	{
		return (Bitmap) bitmaps.get(R.drawable.tile_space);
	}
	
	public final Bitmap getVirtualKeyUp(boolean pressed)
	{
		return (Bitmap) bitmaps.get(pressed ? R.drawable.virtual_key_up_pressed : R.drawable.virtual_key_up);
	}

	public final Bitmap getVirtualKeyDown(boolean pressed)
	{
		return (Bitmap) bitmaps.get(pressed ? R.drawable.virtual_key_down_pressed : R.drawable.virtual_key_down);
	}

	public final Bitmap getVirtualKeyLeft(boolean pressed)
	{
		return (Bitmap) bitmaps.get(pressed ? R.drawable.virtual_key_left_pressed : R.drawable.virtual_key_left);
	}

	public final Bitmap getVirtualKeyRight(boolean pressed)
	{
		return (Bitmap) bitmaps.get(pressed ? R.drawable.virtual_key_right_pressed : R.drawable.virtual_key_right);
	}
	
	public final Bitmap getDirtTile(boolean retroLook)
	{
		return (Bitmap) bitmaps.get(retroLook ? R.drawable.retro_tile_dirt : R.drawable.tile_dirt);
	}

	public final Bitmap getBoulderTile(boolean retroLook)
	{
		return (Bitmap) bitmaps.get(retroLook ? R.drawable.retro_tile_boulder : R.drawable.tile_boulder);
	}

	public final Bitmap getSlimeTile(boolean retroLook)
	{
		return (Bitmap) bitmaps.get(retroLook ? R.drawable.retro_tile_slime : R.drawable.tile_slime);
	}

	public final Bitmap getDashesTile()
	{
		return (Bitmap) bitmaps.get(R.drawable.retro_tile_dashes);
	}

	public final Bitmap getAmoebaTile(boolean retroLook)
	{
		return (Bitmap) bitmaps.get(retroLook ? R.drawable.retro_tile_amoeba : R.drawable.tile_amoeba);
	}
	
	/**
	 * In retro mode all three amoeba frames map to the single retro amoeba image.
	 */
	public final Bitmap getAmoebaTile1(boolean retroLook)
	{
		return (Bitmap) bitmaps.get(retroLook ? R.drawable.retro_tile_amoeba : R.drawable.tile_amoeba1);
	}

	public final Bitmap getAmoebaTile2(boolean retroLook)
	{
		return (Bitmap) bitmaps.get(retroLook ? R.drawable.retro_tile_amoeba : R.drawable.tile_amoeba2);
	}

	public final Bitmap getAmoebaTile3(boolean retroLook)
	{
		return (Bitmap) bitmaps.get(retroLook ? R.drawable.retro_tile_amoeba : R.drawable.tile_amoeba3);
	}

	public final Bitmap getDiamondTile(boolean retroLook)
	{
		return (Bitmap) bitmaps.get(retroLook ? R.drawable.retro_tile_diamond : R.drawable.tile_diamond);
	}
	
	public final Bitmap getDiamond2Tile(boolean retroLook)
	{
		return (Bitmap) bitmaps.get(retroLook ? R.drawable.retro_tile_diamond2 : R.drawable.tile_diamond2);
	}

	public final Bitmap getFireflyTile(boolean retroLook)
	{
		return (Bitmap) bitmaps.get(retroLook ? R.drawable.retro_tile_firefly : R.drawable.tile_firefly);
	}

	public final Bitmap getButterflyTile(boolean retroLook)
	{
		return (Bitmap) bitmaps.get(retroLook ? R.drawable.retro_tile_butterfly : R.drawable.tile_butterfly);
	}
	
	public final Bitmap getDisappearingDirtTile()
	{
		return (Bitmap) bitmaps.get(R.drawable.tile_dirt_disappearing);
	}
	
	public final Bitmap getAbstractSpaceTile()
	{
		return (Bitmap) bitmaps.get(R.drawable.tile_space_abstractshit);
	}
	
	/**
	 * In retro mode both expanding-wall getters return the retro brick wall image.
	 */
	public final Bitmap getExpandingWallHTile(boolean retroLook)
	{
		return (Bitmap) bitmaps.get(retroLook ? R.drawable.retro_tile_brick_wall : R.drawable.tile_expanding_wall_h);
	}

	public final Bitmap getExpandingWallVTile(boolean retroLook)
	{
		return (Bitmap) bitmaps.get(retroLook ? R.drawable.retro_tile_brick_wall : R.drawable.tile_expanding_wall_v);
	}
	
	public final Bitmap getBrickWallTile(boolean retroLook)
	{
		return (Bitmap) bitmaps.get(retroLook ? R.drawable.retro_tile_brick_wall : R.drawable.tile_brick_wall);
	}

	public final Bitmap getSteelWallTile(boolean retroLook)
	{
		return (Bitmap) bitmaps.get(retroLook ? R.drawable.retro_tile_steel_wall : R.drawable.tile_steel_wall);
	}

	public final Bitmap getBombTile()
	{
		return (Bitmap) bitmaps.get(R.drawable.tile_bomb);
	}
	
	public final Bitmap getMagicWallTile(boolean retroLook)
	{
		return (Bitmap) bitmaps.get(retroLook ? R.drawable.retro_tile_magic_wall : R.drawable.tile_magic_wall);
	}

	public final Bitmap getBombItem()
	{
		return (Bitmap) bitmaps.get(R.drawable.tile_item_bomb);
	}

	public final Bitmap getHammerItem()
	{
		return (Bitmap) bitmaps.get(R.drawable.tile_item_hammer);
	}

	public final Bitmap getRotationItem()
	{
		return (Bitmap) bitmaps.get(R.drawable.tile_item_rotation);
	}

	public final Bitmap getExplosionTile(boolean retroLook)
	{
		return (Bitmap) bitmaps.get(retroLook ? R.drawable.retro_tile_explosion : R.drawable.tile_explosion);
	}
	
	public final Bitmap getOutboxClosedTile(boolean retroLook)
	{
		return (Bitmap) bitmaps.get(retroLook ? R.drawable.retro_tile_outbox_closed : R.drawable.tile_outbox_closed);
	}

	public final Bitmap getOutboxOpenedTile(boolean retroLook)
	{
		return (Bitmap) bitmaps.get(retroLook ? R.drawable.retro_tile_outbox_opened : R.drawable.tile_outbox_opened);
	}
	
	// Rockford
	public final Bitmap getRockfordStatic(boolean retroLook)
	{
		return (Bitmap) bitmaps.get(retroLook ? R.drawable.retro_rockford_static : R.drawable.rockford_static);
	}

	public final Bitmap getRockfordBlinking(boolean retroLook)
	{
		// Blinking, tapping and waiting are optional sprites in both looks, so this and the next
		// two getters can return null.
		return (Bitmap) bitmaps.get(retroLook ? R.drawable.retro_rockford_blinking : R.drawable.rockford_blinking);
	}

	public final Bitmap getRockfordTapping(boolean retroLook)
	{
		return (Bitmap) bitmaps.get(retroLook ? R.drawable.retro_rockford_tapping : R.drawable.rockford_tapping);
	}

	public final Bitmap getRockfordWaiting(boolean retroLook)
	{
		return (Bitmap) bitmaps.get(retroLook ? R.drawable.retro_rockford_waiting : R.drawable.rockford_waiting);
	}

	public final Bitmap getRockfordWalkingLeft(boolean retroLook)
	{
		return (Bitmap) bitmaps.get(retroLook ? R.drawable.retro_rockford_walking_left : R.drawable.rockford_walking_left);
	}

	public final Bitmap getRockfordWalkingRight(boolean retroLook)
	{
		return (Bitmap) bitmaps.get(retroLook ? R.drawable.retro_rockford_walking_right : R.drawable.rockford_walking_right);
	}

	public final Bitmap getRockfordPushingLeft(boolean retroLook)
	{
		return (Bitmap) bitmaps.get(retroLook ? R.drawable.retro_rockford_pushing_left : R.drawable.rockford_pushing_left);
	}

	public final Bitmap getRockfordPushingRight(boolean retroLook)
	{
		return (Bitmap) bitmaps.get(retroLook ? R.drawable.retro_rockford_pushing_right : R.drawable.rockford_pushing_right);
	}

	public final Bitmap getRockfordGrabbingLeft(boolean retroLook)
	{
		return (Bitmap) bitmaps.get(retroLook ? R.drawable.retro_rockford_grabbing_left : R.drawable.rockford_grabbing_left);
	}

	public final Bitmap getRockfordGrabbingRight(boolean retroLook)
	{
		return (Bitmap) bitmaps.get(retroLook ? R.drawable.retro_rockford_grabbing_right : R.drawable.rockford_grabbing_right);
	}

	public final Bitmap getRockfordGrabbingUp(boolean retroLook)
	{
		return (Bitmap) bitmaps.get(retroLook ? R.drawable.retro_rockford_grabbing_up : R.drawable.rockford_grabbing_up);
	}

	public final Bitmap getRockfordGrabbingDown(boolean retroLook)
	{
		return (Bitmap) bitmaps.get(retroLook ? R.drawable.retro_rockford_grabbing_down : R.drawable.rockford_grabbing_down);
	}

	/**
	 * From here on the Rockford getters have no retro variant and ignore the look. Scratching,
	 * below, is also optional and may be null.
	 */
	public final Bitmap getRockfordJumping()
	{
		return (Bitmap) bitmaps.get(R.drawable.rockford_jumping);
	}

	public final Bitmap getRockfordScratching()
	{
		return (Bitmap) bitmaps.get(R.drawable.rockford_scratching);
	}

	public final Bitmap getRockfordWalkingUp()
	{
		return (Bitmap) bitmaps.get(R.drawable.rockford_walking_up);
	}

	public final Bitmap getRockfordWalkingDown()
	{
		return (Bitmap) bitmaps.get(R.drawable.rockford_walking_down);
	}
	
	public final Bitmap getRockfordKickingLeft()
	{
		return (Bitmap) bitmaps.get(R.drawable.rockford_kicking_left);
	}
	
	public final Bitmap getRockfordKickingRight()
	{
		return (Bitmap) bitmaps.get(R.drawable.rockford_kicking_right);
	}

	public final Bitmap getRockfordHammeringUp()
	{
		return (Bitmap) bitmaps.get(R.drawable.rockford_hammering_up);
	}

	public final Bitmap getRockfordHammeringDown()
	{
		return (Bitmap) bitmaps.get(R.drawable.rockford_hammering_down);
	}
	
	public final Bitmap getRockfordHammeringLeft()
	{
		return (Bitmap) bitmaps.get(R.drawable.rockford_hammering_left);
	}
	
	public final Bitmap getRockfordHammeringRight()
	{
		return (Bitmap) bitmaps.get(R.drawable.rockford_hammering_right);
	}

	public final Bitmap getHudBackground()
	{
		return (Bitmap) bitmaps.get(R.drawable.hud_background);
	}
	
	public final Bitmap getHudClock()
	{
		return (Bitmap) bitmaps.get(R.drawable.hud_icon_clock);
	}
	
	public final Bitmap getHudClockDisabled()
	{
		return (Bitmap) bitmaps.get(R.drawable.hud_icon_clock_disabled);
	}
	
	public final Bitmap getHudDiamond()
	{
		return (Bitmap) bitmaps.get(R.drawable.hud_icon_diamond);
	}
	
	public final Bitmap getHudHeart()
	{
		return (Bitmap) bitmaps.get(R.drawable.hud_icon_heart);
	}
	
	public final Bitmap getInventoryBombButton()
	{
		return (Bitmap) bitmaps.get(R.drawable.inventory_button_bomb);
	}
	
	public final Bitmap getInventoryBombSelectedButton()
	{
		return (Bitmap) bitmaps.get(R.drawable.inventory_button_bomb_selected);
	}
	
	public final Bitmap getInventoryBombDisabledButton()
	{
		return (Bitmap) bitmaps.get(R.drawable.inventory_button_bomb_disabled);
	}
	
	public final Bitmap getInventoryHammerButton()
	{
		return (Bitmap) bitmaps.get(R.drawable.inventory_button_hammer);
	}
	
	public final Bitmap getInventoryHammerSelectedButton()
	{
		return (Bitmap) bitmaps.get(R.drawable.inventory_button_hammer_selected);
	}
	
	public final Bitmap getInventoryHammerDisabledButton()
	{
		return (Bitmap) bitmaps.get(R.drawable.inventory_button_hammer_disabled);
	}
	
	public final Bitmap getInventoryKickButton()
	{
		return (Bitmap) bitmaps.get(R.drawable.inventory_button_kick);
	}
	
	public final Bitmap getInventoryKickSelectedButton()
	{
		return (Bitmap) bitmaps.get(R.drawable.inventory_button_kick_selected);
	}
	
	public final Bitmap getInventoryKickDisabledButton()
	{
		return (Bitmap) bitmaps.get(R.drawable.inventory_button_kick_disabled);
	}

	public final Bitmap getInventoryPushButton()
	{
		return (Bitmap) bitmaps.get(R.drawable.inventory_button_push);
	}
	
	public final Bitmap getInventoryPushSelectedButton()
	{
		return (Bitmap) bitmaps.get(R.drawable.inventory_button_push_selected);
	}

	public final Bitmap getInventoryRotationButton()
	{
		return (Bitmap) bitmaps.get(R.drawable.inventory_button_rotation);
	}
	
	public final Bitmap getInventoryRotationSelectedButton()
	{
		return (Bitmap) bitmaps.get(R.drawable.inventory_button_rotation_selected);
	}

	public final Bitmap getInventoryRotationDisabledButton()
	{
		return (Bitmap) bitmaps.get(R.drawable.inventory_button_rotation_disabled);
	}

	public final Bitmap getInventorySelfdestructButton()
	{
		return (Bitmap) bitmaps.get(R.drawable.inventory_button_selfdestruct);
	}
	
	public final Bitmap getInventorySelfdestructSelectedButton()
	{
		return (Bitmap) bitmaps.get(R.drawable.inventory_button_selfdestruct_selected);
	}
	
	/**
	 * Optional image; null when it failed to load.
	 */
	public final Bitmap getOutOfCaveBitmap()
	{
		return (Bitmap) bitmaps.get(R.drawable.out_of_cave);
	}
	
	public final Bitmap getArrowUp()
	{
		return (Bitmap) bitmaps.get(R.drawable.arrow_up);
	}
	
	public final Bitmap getArrowDown()
	{
		return (Bitmap) bitmaps.get(R.drawable.arrow_down);
	}
	
	public final Bitmap getArrowLeft()
	{
		return (Bitmap) bitmaps.get(R.drawable.arrow_left);
	}
	
	public final Bitmap getArrowRight()
	{
		return (Bitmap) bitmaps.get(R.drawable.arrow_right);
	}
	
	public final Bitmap getArrow360()
	{
		return (Bitmap) bitmaps.get(R.drawable.arrow360);
	}
	
	public final Bitmap getDiamondBox()
	{
		return (Bitmap) bitmaps.get(R.drawable.diamond_box);
	}
	
	public final Bitmap getTileFrame()
	{
		return (Bitmap) bitmaps.get(R.drawable.tileframe);
	}
	
	public final Bitmap getItemPlaceholderButton()
	{
		return (Bitmap) bitmaps.get(R.drawable.button_item_placeholder);
	}
	
	public final Bitmap getPauseButton()
	{
		return (Bitmap) bitmaps.get(R.drawable.button_pause);
	}
	
	public final Bitmap getPlayButton()
	{
		return (Bitmap) bitmaps.get(R.drawable.button_play);
	}
	
	public final Bitmap getZoomPlusButton()
	{
		return (Bitmap) bitmaps.get(R.drawable.button_zoom_plus);
	}
	
	public final Bitmap getZoomMinusButton()
	{
		return (Bitmap) bitmaps.get(R.drawable.button_zoom_minus);
	}
	
	public final Bitmap getCrystalStatic()
	{
		return (Bitmap) bitmaps.get(R.drawable.crystal_static);
	}
	
	public final Bitmap getCrystalWaving()
	{
		return (Bitmap) bitmaps.get(R.drawable.crystal_waving);
	}
	
	public final Bitmap getHugeHeart()
	{
		return (Bitmap) bitmaps.get(R.drawable.huge_heart);
	}
	
	public final Bitmap getIconBomb()
	{
		return (Bitmap) bitmaps.get(R.drawable.icon_bomb);
	}
	
	public final Bitmap getIconHammer()
	{
		return (Bitmap) bitmaps.get(R.drawable.icon_hammer);
	}
	
	public final Bitmap getIconRotation()
	{
		return (Bitmap) bitmaps.get(R.drawable.icon_rotation);
	}
	
	public final Bitmap getAftercaveBitmap()
	{
		// The landscape image is used only when the HUD width exceeds its height, so a square
		// screen gets the portrait one. It needs setScreenSize to have created metrics.
		return (Bitmap) bitmaps.get(metrics.getWidth() > metrics.getHeight() ?
				R.drawable.aftercave_landscape : R.drawable.aftercave_portrait);
	}
	
	public final Bitmap getVirtualDpad()
	{
		return (Bitmap) bitmaps.get(R.drawable.virtual_dpad);
	}
	
	public final Bitmap getVirtualDpadNorth()
	{
		return (Bitmap) bitmaps.get(R.drawable.virtual_dpad_north);
	}
	
	public final Bitmap getVirtualDpadSouth()
	{
		return (Bitmap) bitmaps.get(R.drawable.virtual_dpad_south);
	}
	
	public final Bitmap getVirtualDpadEast()
	{
		return (Bitmap) bitmaps.get(R.drawable.virtual_dpad_east);
	}
	
	public final Bitmap getVirtualDpadWest()
	{
		return (Bitmap) bitmaps.get(R.drawable.virtual_dpad_west);
	}
	
	public final int getSpaceTileWidth()
	{
		// Dereferences the cached bitmap, so it needs the space tile loaded; before that, or after
		// reset, the lookup is null and this throws.
		return getSpaceTile().getWidth();
	}
	
	public final int getDirtTileWidth()
	{
		return getDirtTile(false).getWidth();
	}
	
	public final int getTileSize()
	{
		// Tile size is the width of the normal dirt tile, taken even when the retro look is drawn.
		return getDirtTileWidth();
	}
	
	public final int getRockfordStaticWidth()
	{
		return getRockfordStatic(false).getWidth();
	}
	
	public final int getRockfordStaticHeight()
	{
		return getRockfordStatic(false).getHeight();
	}
	
	public final int getDefaultTileWidth()
	{
		// Same value as getSpaceTileWidth.
		return getSpaceTile().getWidth();
	}
	
	public final int getTextHeight()
	{
		return textHeight;
	}
	
	public final TextPaint getSansPaint()
	{
		// This and the other paint getters return null until setScreenSize has run.
		return sansPaint;
	}
	
	public final TextPaint getMonospacePaint()
	{
		return monospacePaint;
	}
	
	public final TextPaint getSmallPaint()
	{
		return smallPaint;
	}
	
	public final TextPaint getLabelPaint()
	{
		return labelPaint;
	}
	
	public final TextPaint getRedPaint()
	{
		return redPaint;
	}
	
	public final TextPaint getCenterPaint()
	{
		return centerPaint;
	}
	
	public final HudLayout getMetrics()
	{
		// Null until setScreenSize has run; replaced on each later call.
		return metrics;
	}
	
	public final boolean isLoaded()
	{
		return loaded;
	}
	
	/**
	 * Throws any Throwable without declaring it. The cast to T is erased at run time, so nothing
	 * is checked, and with T inferred as RuntimeException at the call site the compiler requires
	 * no throws clause. It never returns normally.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
