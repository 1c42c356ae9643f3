/*
 * Static helpers for Android view code: converting between dp, sp and pixels with the display
 * density of a Context's resources, building layout parameters for linear and relative layouts,
 * creating fixed-height filler views, finding a view id not yet used under a parent, and loading a
 * bitmap off the UI thread. The methods keep no state of their own; the one static field is a
 * public flag that none of them read.
 */
package com.ixvatro.common.util.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixvatro.common.R;
import com.ixvatro.common.util.ImageHelper;

public class UIHelper {
	
	public static boolean UI_DEBUGGING_ENABLED = false;

	/**
	 * Multiplies by the display density, so 16 dp on a display with density 2.0 gives 32.0 px.
	 */
	public static float convertDpToPixel(float dp, Context context) {
		float px = dp * context.getResources().getDisplayMetrics().density;
		return px;
	}
	
	public static int convertDpToPixelAsInt(float dp, Context context){
		// The cast truncates toward zero rather than rounding: 1.5 dp at density 1.5 is 2.25 px
		// and becomes 2.
		return (int) convertDpToPixel(dp, context);
	}

	public static float convertPixelsToDp(float px, Context context) {
		float dp = px / context.getResources().getDisplayMetrics().density;
		return dp;
	}
	
	public static int convertPixelsToDpAsInt(float px, Context context){
		return (int) convertPixelsToDp(px, context);
	}
	
	/**
	 * Uses scaledDensity, which also follows the user's font-size setting, so the result can
	 * differ from convertDpToPixel for the same input.
	 */
	public static float convertSpToPixel(float dp, Context context) {
		float px = dp * context.getResources().getDisplayMetrics().scaledDensity;
		return px;
	}

	/**
	 * Counts down from Integer.MAX_VALUE - 1 until findViewById on the parent finds nothing, so
	 * the first id tried is MAX_VALUE - 1. Only the given parent's hierarchy is searched.
	 */
	public static int findUnusedId(ViewGroup parent) {
		int viaTextLastId = Integer.MAX_VALUE;
		do{
			viaTextLastId--;
		}while(parent.findViewById(viaTextLastId) != null);
		return viaTextLastId;
	}
	
	public static LinearLayout.LayoutParams generateLLParamsMatchParentWrapContent(){
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		return lp;
	}
	
	public static LinearLayout.LayoutParams generateLLParamsWrapContentMatchParent(){
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		return lp;
	}
	
	public static LinearLayout.LayoutParams generateLLParamsWrapContentWrapContent(){
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		return lp;
	}
	
	public static RelativeLayout.LayoutParams generateRLParamsMatchParentMatchParent() {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		return lp;
	}
	
	public static RelativeLayout.LayoutParams generateRLParamsMatchParentWarpContent() {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		return lp;
	}
	
	public static RelativeLayout.LayoutParams generateRLParamsWrapContentWarpContent() {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		return lp;
	}
	
	public static ImageView generateSeparatorView( Context context) {
		ImageView separatorView = new ImageView(context);
		// Setting both the minimum and the maximum height to 1 keeps the separator one pixel tall.
		separatorView.setMinimumHeight(1);
		separatorView.setMaxHeight(1);
		separatorView.setBackgroundColor(context.getResources().getColor(R.color.separator_view_background_color));
		return separatorView;
	}
	
	public static ImageView generateTransparentView( Context context, int height) {
		ImageView transparentView = new ImageView(context);
		// height is in pixels and is applied as both the minimum and the maximum height.
		transparentView.setMinimumHeight(height);
		transparentView.setMaxHeight(height);
		transparentView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
		return transparentView;
	}
	
	public static float getContainerPadding(Context context){
		// getDimension returns the dimension already converted to pixels for the current display.
		float wDp = context.getResources().getDimension(R.dimen.container_margin);
		return wDp;
	}
	
	/**
	 * Loads the bitmap on a new thread, then posts setImageBitmap to the view's queue so the view
	 * is only changed on the UI thread. When loading gives null, nothing is posted and the view
	 * keeps its current image.
	 */
	public static void loadBitmapAsynchronously(final ImageView iv, final String url){
		Thread th = new Thread(new Runnable() {
			
			@Override
			public void run() {
					final Bitmap b = ImageHelper.loadBitmap(url);
					if (b != null) {
						iv.post(new Runnable() {
							
							@Override
							public void run() {
								iv.setImageBitmap(b);
							}
						});
					}	
			}
		});
		th.start();
	}
	

}
