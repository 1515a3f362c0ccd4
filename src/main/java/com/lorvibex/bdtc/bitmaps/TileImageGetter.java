/*
 * Turns tile names, compared without regard to case, into bitmaps from the BitmapCache and wraps
 * them as a TileView, an ImageView, or an AnimatedTileDrawable for Html image tags. Every entry
 * point first checks that the cache is present and loaded, and returns null otherwise. loadBitmap
 * picks the bitmap and getTileHeight the height handed on with it, so the framed variants take the
 * tile frame, the bitmap and that height together.
 */
package com.lorvibex.bdtc.bitmaps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.lorvibex.bdtc.R;
import com.lorvibex.bdtc.view.AnimatedTileDrawable;
import com.lorvibex.bdtc.view.ImageView;
import com.lorvibex.bdtc.view.TileView;

/**
 * Creates a viewable Tile or
 * an animated Drawable tile.
 * 
 * Returns null if the {@link BitmapCache} is not loaded.
 */
public final class TileImageGetter implements Html.ImageGetter {
	
    private BitmapCache sprites;
	/**
	 * The style resource given to every TileView and ImageView, fixed to R.style.Tile.
	 */
	private int tileStyle;
	
	/**
	 * @param bitmapCache {@link BitmapCache} instance
	 */
	public TileImageGetter(BitmapCache bitmapCache) {
		this.sprites = bitmapCache;
		this.tileStyle = R.style.Tile;
	}
    
	private int getTileHeight(String name) {
		// The height handed to the views along with the bitmap: the default tile width, except for
		// rockford and crystal, which use the static rockford height. It is 0 when the cache isn't
		// loaded.
		int tileHeight = 0;
        if (sprites != null && sprites.isLoaded()) {
            tileHeight = sprites.getDefaultTileWidth();
            if ("rockford".equalsIgnoreCase(name) || "crystal".equalsIgnoreCase(name)) {
                tileHeight = sprites.getRockfordStaticHeight();
            }
        }
        return tileHeight;
	}
	
    private Bitmap loadBitmap(String name) {
    	// Names not listed leave ret null, as does an unloaded cache. Crystal takes the waving
    	// crystal bitmap, while getTileHeight gives it rockford's height; bomb, space, crystal and
    	// the inventory buttons are the lookups that take no argument.
    	Bitmap ret = null;
    	if(sprites != null && sprites.isLoaded()) {
			if ("rockford".equalsIgnoreCase(name)) {
	                ret = sprites.getRockfordStatic(false);
	        } else if ("crystal".equalsIgnoreCase(name)) {
	            ret = sprites.getCrystalWaving();
	        } else if ("amoeba".equalsIgnoreCase(name)) {
	                ret = sprites.getAmoebaTile(false);
	        } else if ("bomb".equalsIgnoreCase(name)) {
	                ret = sprites.getBombTile();
	        } else if ("boulder".equalsIgnoreCase(name)) {
	                ret = sprites.getBoulderTile(false);
	        } else if ("brick_wall".equalsIgnoreCase(name)) {
	                ret = sprites.getBrickWallTile(false);
	        } else if ("butterfly".equalsIgnoreCase(name)) {
	                ret = sprites.getButterflyTile(false);
	        } else if ("diamond".equalsIgnoreCase(name)) {
	                ret = sprites.getDiamondTile(false);
	        } else if ("dirt".equalsIgnoreCase(name)) {
	                ret = sprites.getDirtTile(false);
	        } else if ("expanding_wall_horizontal".equalsIgnoreCase(name)) {
	                ret = sprites.getExpandingWallHTile(false);
	        } else if ("expanding_wall_vertical".equalsIgnoreCase(name)) {
	                ret = sprites.getExpandingWallVTile(false);
	        } else if ("explosion".equalsIgnoreCase(name)) {
	                ret = sprites.getExplosionTile(false);
	        } else if ("firefly".equalsIgnoreCase(name)){
	                ret = sprites.getFireflyTile(false);
	        } else if ("item_bomb".equalsIgnoreCase(name)) {
	                ret = sprites.getInventoryBombButton();
	        } else if ("item_hammer".equalsIgnoreCase(name)) {
	                ret = sprites.getInventoryHammerButton();
	        } else if ("item_rotation".equalsIgnoreCase(name)) {
	                ret = sprites.getInventoryRotationButton();
	        } else if ("item_kick".equalsIgnoreCase(name)) {
	                ret = sprites.getInventoryKickButton();
	        } else if ("item_push".equalsIgnoreCase(name)) {
	                ret = sprites.getInventoryPushButton();
	        } else if ("item_self_destruct".equalsIgnoreCase(name)) {
	                ret = sprites.getInventorySelfdestructButton();
	        } else if ("magic_wall".equalsIgnoreCase(name)) {
	                ret = sprites.getMagicWallTile(false);
	        } else if ("outbox_closed".equalsIgnoreCase(name)) {
	                ret = sprites.getOutboxClosedTile(false);
	        } else if ("outbox_opened".equalsIgnoreCase(name)) {
	                ret = sprites.getOutboxOpenedTile(false);
	        } else if ("space".equalsIgnoreCase(name)) {
	                ret = sprites.getSpaceTile();
	        } else if ("steel_wall".equalsIgnoreCase(name)) {
	                ret = sprites.getSteelWallTile(false);
	        } else if ("slime".equalsIgnoreCase(name)) {
	                ret = sprites.getSlimeTile(false);
	        }
    	}
    	return ret;
    }
    
    /**
     * @param context Context for the view
     * @param name unique String of a tile
     * @return {@link TileView}
     */
	public final TileView createTileView(Context context, String name) {
		// Unlike getDrawable, this does not check the bitmap, so an unknown name builds the
		// TileView with a null tile bitmap.
		TileView ret = null;
        if (sprites != null && sprites.isLoaded()) {
            Bitmap frame = sprites.getTileFrame();
            Bitmap tile = loadBitmap(name);
            int tileHeight = getTileHeight(name);
            ret = new TileView(context, tileStyle, frame, tile, tileHeight);
        }
        return ret;
	}
	
	/**
	 * @param context Context for the view
	 * @param name unique String of a tile
	 * @return {@link ImageView}
	 */
	public final ImageView createImageView(Context context, String name) {
		// The unframed variant gets no frame or tile height, only the looked-up bitmap, which is
		// null for an unknown name.
		ImageView ret = null;
		if(sprites != null && sprites.isLoaded()) {
			Bitmap tile = loadBitmap(name);
            ret = new ImageView(context, tileStyle, tile);
		}
		return ret;
	}

	/**
	 * Html calls this with an img tag's source as the name. It returns null for an unknown name as
	 * well as for an unloaded cache; the bounds are set to the frame's size, not the tile's.
	 */
	@Override
	public final Drawable getDrawable(String name) {
		AnimatedTileDrawable drawable = null;
        if(sprites != null && sprites.isLoaded()) {
	        Bitmap frame = sprites.getTileFrame();
	        Bitmap tile = loadBitmap(name);
	        int tileHeight = getTileHeight(name);
	        if (tile != null) {
	            drawable = new AnimatedTileDrawable(frame, tile, tileHeight);
	            drawable.setBounds(0, 0, frame.getWidth(), frame.getHeight());
	        }
        }
        return drawable;
    }
}
