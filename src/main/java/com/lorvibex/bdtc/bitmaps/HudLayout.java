package com.lorvibex.bdtc.bitmaps;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

public final class HudLayout {
	
	private int width;
	private int height;
	private BitmapCache bitmapProvider;
	private double scale;
	
	private final Rect boardRect = new Rect();
	
	private final Rect headerRect = new Rect();
	private final Rect headerButtonRect = new Rect();
	// enlarged so it is easy to hit
	private final Rect headerButtonHitRect = new Rect();
	
	private final Rect logoRect = new Rect();
	
	private final Point pointA = new Point();
	private final Point pointB = new Point();
	private final Point pointC = new Point();
	private final Point pointD = new Point();
	
	private final Rect panelRect = new Rect();
	private final Rect soundButtonRect = new Rect();
	private final Rect pauseButtonRect = new Rect();
	
	private final Rect bannerRect = new Rect();
	private final Rect footerRect = new Rect();
	
	private final Rect sideRect = new Rect();
	private final Rect rightRect = new Rect();
	
	private final Rect wheelRect = new Rect();
	private final Rect wheelRect2 = new Rect();
	private final Rect wheelRect3 = new Rect();
	
	private final Point centerPoint = new Point();
	private final Rect contentRect = new Rect();
	
	public HudLayout(int width, int height, BitmapCache bitmaps) {
		this.width = width;
		this.height = height;
		this.bitmapProvider = bitmaps;
	}
	
	private Rect placeRect(final double degRadius, final double degDelta) {
		final double radius = degRadius * Math.PI;
		final double sum = radius + Math.PI + degDelta;
		final double radiant = scale * degRadius;
		final int x = (int) (width/2 + radiant*Math.sin(sum));
		final int y = (int) (height/2 - radiant*Math.cos(sum));
		Bitmap b = bitmapProvider.getInventoryPushButton();
		int w = (int) (b.getWidth() * degRadius);
		int h = (int) (b.getHeight() * degRadius);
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
	
	public final Rect getUpperRect(double degRadius) {
		return placeRect(degRadius, Math.PI / 3.0);
	}
	
	public final Rect getCenterRect(double degRadius) {
		return placeRect(degRadius, 0.0);
	}
	
	public final Rect getLowerRect(double degRadius) {
		return placeRect(degRadius, 2* Math.PI / 3.0);
	}
	
	public final Rect getLeftRect(double degRadius) {
		return placeRect(degRadius, Math.PI);
	}
	
	public final Rect getLowerLeftRect(double degRadius) {
		return placeRect(degRadius, 4* Math.PI / 3.0);
	}
	
	public final Rect getTopLeftRect(double degRadius) {
		return placeRect(degRadius, 5* Math.PI / 3.0);
	}
	
	public final Rect getBoardRect() {
		return boardRect;
	}
	
	public final Rect getHeaderRect() {
		return headerRect;
	}
	
	public final Rect getHeaderButtonRect() {
		return headerButtonRect;
	}
	
	public final Rect getHeaderButtonHitRect(){
		return headerButtonHitRect;
	}
	
	public final Rect getLogoRect() {
		return logoRect;
	}
	
	public final Point getPointA() {
		return pointA;
	}
	
	public final Point getPointB() {
		return pointB;
	}
	
	public final Point getPointC() {
		return pointC;
	}
	
	public final Point getPointD() {
		return pointD;
	}
	
	public final Rect getPanelRect() {
		return panelRect;
	}
	
	public final Rect getSoundButtonRect() {
		return soundButtonRect;
	}
	
	public final Rect getPauseButtonRect() {
		return pauseButtonRect;
	}
	
	public final Rect getWheelRect() {
		return wheelRect;
	}
	
	public final Rect getWheelRect2() {
		return wheelRect2;
	}
	
	public final Rect getWheelRect3() {
		return wheelRect3;
	}
	
	public final Point getCenterPoint() {
		return centerPoint;
	}
	
	public final Rect getContentRect() {
		return contentRect;
	}
	
	public final void layout() {
		final boolean isBigScreen = (width >= 1024 || height >= 1024);
		final boolean isLandscape = (width > height);
		// xScaleFactor follows the short side, yScaleFactor the long side
		double xScaleFactor;
		double yScaleFactor;
		
		if(isLandscape) {
			Log.d("BDTC", "landscape: "+width+"x"+height);
			if(isBigScreen) {
				xScaleFactor = (double) height / 800.0;
				yScaleFactor = (double) width / 1280.0;
			}else{
				xScaleFactor = (double) height / 480.0;
				yScaleFactor = (double) width / 800.0;
			}
			
			Bitmap bkgg = bitmapProvider.getHudBackground();
			boardRect.left = (int) (width - bkgg.getWidth()) / 2;
			boardRect.right = boardRect.left + bkgg.getWidth();
			boardRect.top = 0;
			boardRect.bottom = boardRect.top + bkgg.getHeight();
		}else{
			Log.d("BDTC", "portrait: "+width+"x"+height);
			if(isBigScreen){
				xScaleFactor = (double) width / 800.0;
				yScaleFactor = (double) height / 1280.0;
			}else{
				xScaleFactor = (double) width / 480.0;
				yScaleFactor = (double) height / 800.0;
			}
			
			Bitmap bkgg = bitmapProvider.getHudBackground();
			// 6 pixel margin
			boardRect.left = (int) Math.round(6 * xScaleFactor);
			boardRect.right = boardRect.left + bkgg.getWidth();
			boardRect.top = 0;
			boardRect.bottom = boardRect.top + bkgg.getHeight();;
		}
		
		final int boardWidth = boardRect.width();
		final int boardHeight = boardRect.height();
		
		Bitmap headerH = bitmapProvider.getHudHeart();
		headerRect.left = (int) (boardRect.left + 0.023 * (double)boardWidth);
		headerRect.right = headerRect.left + headerH.getWidth();
		headerRect.top = (int) (boardRect.top + 0.096153846 * (double)boardHeight);
		headerRect.bottom = headerRect.top + headerH.getHeight();
		
		Bitmap headerDia = bitmapProvider.getHudDiamond();
		headerButtonRect.left = (int) (boardRect.left + 0.18 * (double)boardWidth);
		headerButtonRect.right = headerButtonRect.left + headerDia.getWidth();
		headerButtonRect.top = headerRect.top;
		headerButtonRect.bottom = headerButtonRect.top + headerDia.getHeight();
		
		headerButtonHitRect.left = (headerButtonRect.left - headerDia.getWidth()/8);
		headerButtonHitRect.right = (headerButtonRect.right + headerDia.getWidth()/8);
		headerButtonHitRect.top = (headerButtonRect.top - headerDia.getHeight()/8);
		headerButtonHitRect.bottom = (headerButtonRect.bottom + headerDia.getHeight()/8);
		
		Bitmap clock = bitmapProvider.getHudClock();
		logoRect.left = (int) (boardRect.left + 0.443786982 * (double)boardWidth);
		logoRect.right = logoRect.left + clock.getWidth();
		logoRect.top = headerRect.top;
		logoRect.bottom = logoRect.top + clock.getHeight();
		
		// vertically align
		int diffH = (logoRect.height() - headerRect.height()) / 2;
		logoRect.top -= diffH;
		logoRect.bottom -= diffH;
		
		pointA.x = (int) (boardRect.left + 0.2 * (double)boardWidth);
		pointA.y = (int) (boardRect.top + 0.5 * (double)boardHeight);
		
		pointB.x = (int) (boardRect.left + 0.43 * (double)boardWidth);
		pointB.y = pointA.y;
		
		pointC.x = (int) (boardRect.left + 0.67 * (double)boardWidth);;
		pointC.y = pointA.y;
		
		pointD.x = (int) (boardRect.left + 0.93 * (double)boardWidth);;
		pointD.y = pointA.y;
		
		Bitmap pause = bitmapProvider.getPauseButton();
		panelRect.right = width;
		panelRect.left = panelRect.right - pause.getWidth();
		panelRect.top = (int) (-12.0 * yScaleFactor);
		panelRect.bottom = panelRect.top + pause.getHeight();
		
		final double scx = panelRect.left + (panelRect.right - panelRect.left)/2.0;
		final double scy = panelRect.top + (panelRect.bottom - panelRect.top)/2.0;
		final double dist = pause.getHeight()/2.0;
		// icons placed on a circle around the panel center
		Bitmap b = bitmapProvider.getIconBomb();
		int x = (int) (scx+dist*Math.sin(Math.PI*3.0/2.0));
		int y = (int) (scy-dist*Math.cos(Math.PI*3.0/2.0));
		wheelRect.left = x - b.getWidth()/2;
		wheelRect.right = wheelRect.left + b.getWidth();
		wheelRect.top = y - b.getHeight()/2;
		wheelRect.bottom = wheelRect.top + b.getHeight();
		
		b = bitmapProvider.getIconHammer();
		x = (int) (scx+dist*Math.sin(Math.PI*5.0/4.0));
		y = (int) (scy-dist*Math.cos(Math.PI*5.0/4.0));
		wheelRect2.left = x - b.getWidth()/2;
		wheelRect2.right = wheelRect2.left + b.getWidth();
		wheelRect2.top = y - b.getHeight()/2;
		wheelRect2.bottom = wheelRect2.top + b.getHeight();
		
		b = bitmapProvider.getIconRotation();
		x = (int) (scx + dist*Math.sin(Math.PI*2.0/2.0));
		y = (int) (scy - dist*Math.cos(Math.PI*2.0/2.0));
		wheelRect3.left = x - b.getWidth()/2;
		wheelRect3.right = wheelRect3.left + b.getWidth();
		wheelRect3.top = y - b.getHeight()/2;
		wheelRect3.bottom = wheelRect3.top + b.getHeight();
		
		Bitmap zoomOut = bitmapProvider.getZoomMinusButton();
		pauseButtonRect.right = (width - (int) (76.0 * xScaleFactor));
		pauseButtonRect.left = pauseButtonRect.right - zoomOut.getWidth();
		pauseButtonRect.bottom = (height - (int) (30.0 * yScaleFactor));
		pauseButtonRect.top = pauseButtonRect.bottom - zoomOut.getHeight();
		
		Bitmap zoomIn = bitmapProvider.getZoomPlusButton();
		if(isLandscape) {
			soundButtonRect.right = pauseButtonRect.left + pauseButtonRect.right - width;
			soundButtonRect.left = soundButtonRect.right - zoomIn.getWidth();
			soundButtonRect.top = pauseButtonRect.top;
			soundButtonRect.bottom = pauseButtonRect.bottom;
		}else{
			soundButtonRect.left = pauseButtonRect.left;
			soundButtonRect.right = pauseButtonRect.right;
			soundButtonRect.bottom = pauseButtonRect.top;
			soundButtonRect.top = soundButtonRect.bottom - zoomIn.getHeight();
		}
		
		Bitmap up = bitmapProvider.getArrowUp();
		bannerRect.left = (width - up.getWidth()) / 2;
		bannerRect.right = bannerRect.left + up.getWidth();
		bannerRect.top = 0;
		bannerRect.bottom = bannerRect.top + up.getHeight();
		
		Bitmap down = bitmapProvider.getArrowDown();
		footerRect.left = bannerRect.left;
		footerRect.right = bannerRect.right;
		footerRect.bottom = height;
		footerRect.top = footerRect.bottom - down.getHeight();
		
		Bitmap left = bitmapProvider.getArrowLeft();
		sideRect.left = 0;
		sideRect.right = sideRect.left + left.getWidth();
		sideRect.top = (height - left.getHeight()) / 2;
		sideRect.bottom = sideRect.top + left.getHeight();
		
		Bitmap right = bitmapProvider.getArrowRight();
		rightRect.right = width;
		rightRect.left = rightRect.right - right.getWidth();
		rightRect.top = sideRect.top;
		rightRect.bottom = sideRect.bottom;
		
		scale = 100.0 * yScaleFactor;
		
		Bitmap bomb = bitmapProvider.getInventoryBombButton();
		centerPoint.x = bomb.getWidth()/2;
		centerPoint.y = bomb.getHeight() - (int) (10.0 * yScaleFactor);
		// extra offset on big screens
		if(isBigScreen) centerPoint.y += 6;
		
		int offsetx = (panelRect.right - panelRect.left - bomb.getWidth()) / 2;
		int offsety = (panelRect.bottom - panelRect.top - bomb.getHeight()) / 2;
		contentRect.left = offsetx + panelRect.left;
		contentRect.right = contentRect.left + bomb.getWidth();
		contentRect.top = offsety + panelRect.top;
		contentRect.bottom = contentRect.top + bomb.getHeight();
	}
}
