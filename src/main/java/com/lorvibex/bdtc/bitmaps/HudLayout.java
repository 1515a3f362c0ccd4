/*
 * Positions the heads-up display on a screen of the given size. Each element takes its size from
 * the matching BitmapCache bitmap and its place from the screen edges, from fractions of the
 * board, or from scale factors against a reference resolution. layout() rewrites the shared Rect
 * and Point fields in place, and the getters return those same instances. So their values mean
 * something only after layout() has run, and they change under callers when it runs again. Wheel
 * rects from placeRect are made new on each call and stay centered until layout() sets
 * wheelRadius.
 */
package com.lorvibex.bdtc.bitmaps;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

public final class HudLayout {
	
	private int width;
	private int height;
	private BitmapCache bitmapProvider;
	private double wheelRadius;
	
	private final Rect boardRect = new Rect();
	
	private final Rect heartRect = new Rect();
	private final Rect diamondRect = new Rect();
	// enlarged, drawn just after a diamond is collected
	private final Rect enlargedDiamondRect = new Rect();
	
	private final Rect clockRect = new Rect();
	
	private final Point livesPoint = new Point();
	private final Point diamondsPoint = new Point();
	private final Point timePoint = new Point();
	private final Point scorePoint = new Point();
	
	private final Rect panelRect = new Rect();
	private final Rect zoomPlusButtonRect = new Rect();
	private final Rect zoomMinusButtonRect = new Rect();
	
	private final Rect arrowUpRect = new Rect();
	private final Rect arrowDownRect = new Rect();
	
	private final Rect arrowLeftRect = new Rect();
	private final Rect arrowRightRect = new Rect();
	
	private final Rect bombIconRect = new Rect();
	private final Rect hammerIconRect = new Rect();
	private final Rect rotationIconRect = new Rect();
	
	private final Point itemCountOffset = new Point();
	private final Rect selectedItemRect = new Rect();
	
	public HudLayout(int width, int height, BitmapCache bitmaps) {
		this.width = width;
		this.height = height;
		this.bitmapProvider = bitmaps;
	}
	
	/**
	 * Places an inventory-button-sized rect on a spiral. rotationTime scales both the distance
	 * from the screen center and the size, and turns the angle by rotationTime times pi. Angle 0
	 * points up because y subtracts the cosine. With offset 0: at 1 the angle is 2 pi, so the rect
	 * sits wheelRadius above center at full size; at 0.5 it is half a radius left of center at
	 * half size; at 0 it has zero size at the center.
	 */
	private Rect placeRect(final double rotationTime, final double angleOffset) {
		final double rotationAngle = rotationTime * Math.PI;
		final double angle = rotationAngle + Math.PI + angleOffset;
		final double distance = wheelRadius * rotationTime;
		// width/2 is integer division, so an odd width drops half a pixel.
		final int x = (int) (width/2 + distance*Math.sin(angle));
		final int y = (int) (height/2 - distance*Math.cos(angle));
		Bitmap b = bitmapProvider.getInventoryPushButton();
		int w = (int) (b.getWidth() * rotationTime);
		int h = (int) (b.getHeight() * rotationTime);
		Rect r = new Rect();
		r.left = x - w/2;
		r.right = r.left + w;
		r.top = y - h/2;
		r.bottom = r.top + h;
		
		return r;
	}
	
	public final int getWidth() {
		return width;
	}
	
	public final int getHeight() {
		return height;
	}
	
	/**
	 * The six slots are 60 degrees apart; at rotationTime 1 this one is up and right of center, at
	 * x plus 0.87 radius and y minus 0.5 radius.
	 */
	public final Rect getUpperRect(double rotationTime) {
		return placeRect(rotationTime, Math.PI / 3.0);
	}
	
	/**
	 * At rotationTime 1, straight above center.
	 */
	public final Rect getCenterRect(double rotationTime) {
		return placeRect(rotationTime, 0.0);
	}
	
	/**
	 * At rotationTime 1, down and right: x plus 0.87 radius, y plus 0.5 radius.
	 */
	public final Rect getLowerRect(double rotationTime) {
		return placeRect(rotationTime, 2* Math.PI / 3.0);
	}
	
	/**
	 * At rotationTime 1, straight below center.
	 */
	public final Rect getLeftRect(double rotationTime) {
		return placeRect(rotationTime, Math.PI);
	}
	
	/**
	 * At rotationTime 1, down and to the left.
	 */
	public final Rect getLowerLeftRect(double rotationTime) {
		return placeRect(rotationTime, 4* Math.PI / 3.0);
	}
	
	/**
	 * At rotationTime 1, up and to the left.
	 */
	public final Rect getTopLeftRect(double rotationTime) {
		return placeRect(rotationTime, 5* Math.PI / 3.0);
	}
	
	public final Rect getBoardRect() {
		return boardRect;
	}
	
	public final Rect getHeartRect() {
		return heartRect;
	}
	
	public final Rect getDiamondRect() {
		return diamondRect;
	}
	
	public final Rect getEnlargedDiamondRect(){
		return enlargedDiamondRect;
	}
	
	public final Rect getClockRect() {
		return clockRect;
	}
	
	public final Point getLivesPoint() {
		return livesPoint;
	}
	
	public final Point getDiamondsPoint() {
		return diamondsPoint;
	}
	
	public final Point getTimePoint() {
		return timePoint;
	}
	
	public final Point getScorePoint() {
		return scorePoint;
	}
	
	public final Rect getPanelRect() {
		return panelRect;
	}
	
	public final Rect getZoomPlusButtonRect() {
		return zoomPlusButtonRect;
	}
	
	public final Rect getZoomMinusButtonRect() {
		return zoomMinusButtonRect;
	}
	
	public final Rect getBombIconRect() {
		return bombIconRect;
	}
	
	public final Rect getHammerIconRect() {
		return hammerIconRect;
	}
	
	public final Rect getRotationIconRect() {
		return rotationIconRect;
	}
	
	public final Point getItemCountOffset() {
		return itemCountOffset;
	}
	
	public final Rect getSelectedItemRect() {
		return selectedItemRect;
	}
	
	public final void layout() {
		// Either side at 1024 or more picks the 1280 by 800 reference instead of 800 by 480.
		final boolean isBigScreen = (width >= 1024 || height >= 1024);
		final boolean isLandscape = (width > height);
		// xScaleFactor follows the short side, yScaleFactor the long side
		double xScaleFactor;
		double yScaleFactor;
		
		if(isLandscape) {
			Log.d("BDTC", "landscape: "+width+"x"+height);
			if(isBigScreen) {
				// Example: 1920 by 1080 gives xScaleFactor 1080/800 = 1.35 and yScaleFactor
				// 1920/1280 = 1.5.
				xScaleFactor = height / 800.0;
				yScaleFactor = width / 1280.0;
			}else{
				xScaleFactor = height / 480.0;
				yScaleFactor = width / 800.0;
			}
			
			Bitmap background = bitmapProvider.getHudBackground();
			// The board keeps the background bitmap's own size, centered horizontally at the top;
			// no scaling is applied here.
			boardRect.left = (width - background.getWidth()) / 2;
			boardRect.right = boardRect.left + background.getWidth();
			boardRect.top = 0;
			boardRect.bottom = boardRect.top + background.getHeight();
		}else{
			Log.d("BDTC", "portrait: "+width+"x"+height);
			if(isBigScreen){
				xScaleFactor = width / 800.0;
				yScaleFactor = height / 1280.0;
			}else{
				xScaleFactor = width / 480.0;
				yScaleFactor = height / 800.0;
			}
			
			Bitmap background = bitmapProvider.getHudBackground();
			// 6 pixel margin
			boardRect.left = (int) Math.round(6 * xScaleFactor);
			boardRect.right = boardRect.left + background.getWidth();
			boardRect.top = 0;
			boardRect.bottom = boardRect.top + background.getHeight();
		}
		
		// The heart, diamond, clock and text positions below are fractions of the board, so they
		// follow its bitmap size.
		final int boardWidth = boardRect.width();
		final int boardHeight = boardRect.height();
		
		Bitmap heart = bitmapProvider.getHudHeart();
		heartRect.left = (int) (boardRect.left + 0.023 * boardWidth);
		heartRect.right = heartRect.left + heart.getWidth();
		heartRect.top = (int) (boardRect.top + 0.096153846 * boardHeight);
		heartRect.bottom = heartRect.top + heart.getHeight();
		
		Bitmap diamond = bitmapProvider.getHudDiamond();
		diamondRect.left = (int) (boardRect.left + 0.18 * boardWidth);
		diamondRect.right = diamondRect.left + diamond.getWidth();
		// The diamond and the clock start from the heart's top.
		diamondRect.top = heartRect.top;
		diamondRect.bottom = diamondRect.top + diamond.getHeight();
		
		// Grows by an eighth of the bitmap on each side: a 32-pixel diamond gains 4 pixels each
		// way, 40 in all.
		enlargedDiamondRect.left = (diamondRect.left - diamond.getWidth()/8);
		enlargedDiamondRect.right = (diamondRect.right + diamond.getWidth()/8);
		enlargedDiamondRect.top = (diamondRect.top - diamond.getHeight()/8);
		enlargedDiamondRect.bottom = (diamondRect.bottom + diamond.getHeight()/8);
		
		Bitmap clock = bitmapProvider.getHudClock();
		clockRect.left = (int) (boardRect.left + 0.443786982 * boardWidth);
		clockRect.right = clockRect.left + clock.getWidth();
		clockRect.top = heartRect.top;
		clockRect.bottom = clockRect.top + clock.getHeight();
		
		// vertically align
		int diffH = (clockRect.height() - heartRect.height()) / 2;
		// Moves the clock by half the height difference so its center matches the heart's. A
		// 40-pixel clock beside a 30-pixel heart moves up 5; a shorter clock gets a negative
		// difference and moves down.
		clockRect.top -= diffH;
		clockRect.bottom -= diffH;
		
		// The text points share the board's vertical middle, at 20, 43, 67 and 93 percent across.
		livesPoint.x = (int) (boardRect.left + 0.2 * boardWidth);
		livesPoint.y = (int) (boardRect.top + 0.5 * boardHeight);
		
		diamondsPoint.x = (int) (boardRect.left + 0.43 * boardWidth);
		diamondsPoint.y = livesPoint.y;
		
		timePoint.x = (int) (boardRect.left + 0.67 * boardWidth);
		timePoint.y = livesPoint.y;
		
		scorePoint.x = (int) (boardRect.left + 0.93 * boardWidth);
		scorePoint.y = livesPoint.y;
		
		Bitmap pause = bitmapProvider.getPauseButton();
		// The panel hugs the right edge with its top 12 scaled pixels above the screen, so part of
		// it is cut off.
		panelRect.right = width;
		panelRect.left = panelRect.right - pause.getWidth();
		panelRect.top = (int) (-12.0 * yScaleFactor);
		panelRect.bottom = panelRect.top + pause.getHeight();
		
		final double scx = panelRect.left + (panelRect.right - panelRect.left)/2.0;
		final double scy = panelRect.top + (panelRect.bottom - panelRect.top)/2.0;
		// The icons below center on a circle of half the pause height around the panel center.
		final double dist = pause.getHeight()/2.0;
		// icons placed on a circle around the panel center
		Bitmap b = bitmapProvider.getIconBomb();
		// Angle 3 pi/2: sine -1 and cosine about 0, so one radius left of center.
		int x = (int) (scx+dist*Math.sin(Math.PI*3.0/2.0));
		int y = (int) (scy-dist*Math.cos(Math.PI*3.0/2.0));
		bombIconRect.left = x - b.getWidth()/2;
		bombIconRect.right = bombIconRect.left + b.getWidth();
		bombIconRect.top = y - b.getHeight()/2;
		bombIconRect.bottom = bombIconRect.top + b.getHeight();
		
		b = bitmapProvider.getIconHammer();
		// Angle 5 pi/4: sine and cosine are both about -0.71, so down and to the left.
		x = (int) (scx+dist*Math.sin(Math.PI*5.0/4.0));
		y = (int) (scy-dist*Math.cos(Math.PI*5.0/4.0));
		hammerIconRect.left = x - b.getWidth()/2;
		hammerIconRect.right = hammerIconRect.left + b.getWidth();
		hammerIconRect.top = y - b.getHeight()/2;
		hammerIconRect.bottom = hammerIconRect.top + b.getHeight();
		
		b = bitmapProvider.getIconRotation();
		// Angle pi: cosine -1, so one radius straight below center.
		x = (int) (scx + dist*Math.sin(Math.PI*2.0/2.0));
		y = (int) (scy - dist*Math.cos(Math.PI*2.0/2.0));
		rotationIconRect.left = x - b.getWidth()/2;
		rotationIconRect.right = rotationIconRect.left + b.getWidth();
		rotationIconRect.top = y - b.getHeight()/2;
		rotationIconRect.bottom = rotationIconRect.top + b.getHeight();
		
		Bitmap zoomOut = bitmapProvider.getZoomMinusButton();
		// Inset from the bottom-right corner by 76 scaled pixels across and 30 up.
		zoomMinusButtonRect.right = (width - (int) (76.0 * xScaleFactor));
		zoomMinusButtonRect.left = zoomMinusButtonRect.right - zoomOut.getWidth();
		zoomMinusButtonRect.bottom = (height - (int) (30.0 * yScaleFactor));
		zoomMinusButtonRect.top = zoomMinusButtonRect.bottom - zoomOut.getHeight();
		
		Bitmap zoomIn = bitmapProvider.getZoomPlusButton();
		if(isLandscape) {
			// Minus right is width less the inset, so this is minus left less that same inset,
			// leaving a gap of that size between the buttons. Example: width 1920, inset 102 and
			// minus from 1700 to 1818 give plus right 1598.
			zoomPlusButtonRect.right = zoomMinusButtonRect.left + zoomMinusButtonRect.right - width;
			zoomPlusButtonRect.left = zoomPlusButtonRect.right - zoomIn.getWidth();
			zoomPlusButtonRect.top = zoomMinusButtonRect.top;
			zoomPlusButtonRect.bottom = zoomMinusButtonRect.bottom;
		}else{
			// Portrait stacks the plus button directly above the minus button, with the same
			// horizontal span.
			zoomPlusButtonRect.left = zoomMinusButtonRect.left;
			zoomPlusButtonRect.right = zoomMinusButtonRect.right;
			zoomPlusButtonRect.bottom = zoomMinusButtonRect.top;
			zoomPlusButtonRect.top = zoomPlusButtonRect.bottom - zoomIn.getHeight();
		}
		
		Bitmap up = bitmapProvider.getArrowUp();
		arrowUpRect.left = (width - up.getWidth()) / 2;
		arrowUpRect.right = arrowUpRect.left + up.getWidth();
		arrowUpRect.top = 0;
		arrowUpRect.bottom = arrowUpRect.top + up.getHeight();
		
		Bitmap down = bitmapProvider.getArrowDown();
		// The down arrow takes the up arrow's horizontal span, so its width follows the up bitmap.
		arrowDownRect.left = arrowUpRect.left;
		arrowDownRect.right = arrowUpRect.right;
		arrowDownRect.bottom = height;
		arrowDownRect.top = arrowDownRect.bottom - down.getHeight();
		
		Bitmap left = bitmapProvider.getArrowLeft();
		arrowLeftRect.left = 0;
		arrowLeftRect.right = arrowLeftRect.left + left.getWidth();
		arrowLeftRect.top = (height - left.getHeight()) / 2;
		arrowLeftRect.bottom = arrowLeftRect.top + left.getHeight();
		
		Bitmap right = bitmapProvider.getArrowRight();
		arrowRightRect.right = width;
		arrowRightRect.left = arrowRightRect.right - right.getWidth();
		// The right arrow copies the left arrow's vertical span, so its height follows the left
		// bitmap.
		arrowRightRect.top = arrowLeftRect.top;
		arrowRightRect.bottom = arrowLeftRect.bottom;
		
		// Set here, so placeRect uses radius 0 until layout() runs; a 1920 by 1080 landscape
		// screen gives 150.
		wheelRadius = 100.0 * yScaleFactor;
		
		Bitmap bomb = bitmapProvider.getInventoryBombButton();
		itemCountOffset.x = bomb.getWidth()/2;
		// Example: a 96-pixel-tall button with yScaleFactor 1.5 gives 96 - 15 = 81, plus 6 on big
		// screens for 87.
		itemCountOffset.y = bomb.getHeight() - (int) (10.0 * yScaleFactor);
		// extra offset on big screens
		if(isBigScreen) itemCountOffset.y += 6;
		
		// Centers the bomb button in the panel; a button larger than the panel gets negative
		// offsets and overhangs evenly.
		int offsetx = (panelRect.right - panelRect.left - bomb.getWidth()) / 2;
		int offsety = (panelRect.bottom - panelRect.top - bomb.getHeight()) / 2;
		selectedItemRect.left = offsetx + panelRect.left;
		selectedItemRect.right = selectedItemRect.left + bomb.getWidth();
		selectedItemRect.top = offsety + panelRect.top;
		selectedItemRect.bottom = selectedItemRect.top + bomb.getHeight();
	}
}
