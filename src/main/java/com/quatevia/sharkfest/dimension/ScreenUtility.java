/*
 * Reports screen sizes in pixels for a requested page orientation, plus density, smallest width in
 * dp and a full-screen size key. The orientation-aware methods first refresh the resources' shared
 * DisplayMetrics from the activity's default display. When those metrics do not already match the
 * orientation, they swap width and height and move the soft navigation bar height from one side to
 * the other. The getDimensions variants cast the Context to FlipletActivity, so they need an
 * activity of that type. On API 16 and above, getRealDimensionString writes the full physical size
 * into that same DisplayMetrics, and later readers see it until the next refresh.
 */
package com.quatevia.sharkfest.dimension;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.quatevia.sharkfest.FlipletActivity;
import com.quatevia.sharkfest.enums.PageOrientation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ScreenUtility
{
	/**
	 * Returns {width, height}. Portrait needs height above width. Landscape, Both and None all
	 * take the else branch and need width above height. Equal sides count as a mismatch, and a
	 * null pageOrientation throws.
	 */
	@SuppressLint("NewApi")
	public static int[] getDimensions(Context context, PageOrientation pageOrientation)
	{
        WindowManager wm = ((FlipletActivity) context).getWindowManager();
        Display display = wm.getDefaultDisplay();
        // refreshes the resources' display metrics with the current display values
        display.getMetrics(context.getResources().getDisplayMetrics());

		// Stays 0 when the device has a hardware menu or back key, so the swap below is then a
		// plain exchange of the two sides.
		int navigationBarSize = 0;
		
		if(hasSoftNavigationBar(context)){ 
		    navigationBarSize = getNavigationBarSize(context, pageOrientation);
		}
		
		int width;
		int height;
		
		if(pageOrientation.equals(PageOrientation.Portrait))
		{
			if(context.getResources().getDisplayMetrics().heightPixels > context.getResources().getDisplayMetrics().widthPixels)
			{
				height = context.getResources().getDisplayMetrics().heightPixels;
				width = context.getResources().getDisplayMetrics().widthPixels;
			}
			else
			{
				// Example: metrics 1920 wide by 1080 high, Portrait requested, bar 126, gives
				// height = 1920 - 126 = 1794 and width = 1080 + 126 = 1206.
				height = context.getResources().getDisplayMetrics().widthPixels - navigationBarSize;
				width = context.getResources().getDisplayMetrics().heightPixels + navigationBarSize;
			}
		}
		else
		{
			if(context.getResources().getDisplayMetrics().widthPixels > context.getResources().getDisplayMetrics().heightPixels)
			{
				height = context.getResources().getDisplayMetrics().heightPixels;
				width = context.getResources().getDisplayMetrics().widthPixels;
			}
			else
			{
				height = context.getResources().getDisplayMetrics().widthPixels - navigationBarSize;
				width = context.getResources().getDisplayMetrics().heightPixels + navigationBarSize;
			}
		}

		int[] size = new int[2];
		size[0] = width;
		size[1] = height;
		return size;
	}
	
	/**
	 * Uses the same orientation logic as getDimensions, but navigationBarSize stays 0. A
	 * mismatched orientation therefore just exchanges the sides: 1920x1080 asked for Portrait
	 * gives width 1080 and height 1920.
	 */
	@SuppressLint("NewApi")
	public static int[] getDimensionsWithoutSoftNavigationBar(Context context, PageOrientation pageOrientation)
	{
        WindowManager wm = ((FlipletActivity) context).getWindowManager();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(context.getResources().getDisplayMetrics());

		int navigationBarSize = 0;
		
		int width;
		int height;
		
		if(pageOrientation.equals(PageOrientation.Portrait))
		{
			if(context.getResources().getDisplayMetrics().heightPixels > context.getResources().getDisplayMetrics().widthPixels)
			{
				height = context.getResources().getDisplayMetrics().heightPixels;
				width = context.getResources().getDisplayMetrics().widthPixels;
			}
			else
			{
				height = context.getResources().getDisplayMetrics().widthPixels - navigationBarSize;
				width = context.getResources().getDisplayMetrics().heightPixels + navigationBarSize;
			}
		}
		else
		{
			if(context.getResources().getDisplayMetrics().widthPixels > context.getResources().getDisplayMetrics().heightPixels)
			{
				height = context.getResources().getDisplayMetrics().heightPixels;
				width = context.getResources().getDisplayMetrics().widthPixels;
			}
			else
			{
				height = context.getResources().getDisplayMetrics().widthPixels - navigationBarSize;
				width = context.getResources().getDisplayMetrics().heightPixels + navigationBarSize;
			}
		}

		int[] size = new int[2];
		size[0] = width;
		size[1] = height;
		return size;
	}
	
	/**
	 * Returns the refreshed width and height as they are, with no orientation handling.
	 */
	@SuppressLint("NewApi")
	public static int[] getDimensions(Context context)
	{
        WindowManager wm = ((FlipletActivity) context).getWindowManager();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(context.getResources().getDisplayMetrics());

        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;

        int[] size = new int[2];
        size[0] = width;
        size[1] = height;
        return size;
	}
	
	/**
	 * Reads whatever the shared DisplayMetrics hold now, without refreshing them first.
	 */
	public static float getDensity(Context context){
		return context.getResources().getDisplayMetrics().density;
	}
	
	@SuppressLint("NewApi")
	private static int[] getRealDimensions(Context context) {
		int realWidth = 0;
		int realHeight = 0;
		
	    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    Display display = windowManager.getDefaultDisplay();
	    
	    // On this branch getRealMetrics overwrites the shared DisplayMetrics that the other
	    // methods read.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
	        display.getRealMetrics(context.getResources().getDisplayMetrics());
	        realWidth = context.getResources().getDisplayMetrics().widthPixels;
	        realHeight = context.getResources().getDisplayMetrics().heightPixels;
	    }
	    else{
	        // Below API 16 the size comes from Display methods looked up by reflection. Any
	        // failure prints a stack trace and leaves the unread sides at 0.
	        try {
	        	Method mGetRawH = Display.class.getMethod("getRawWidth");
	        	Method mGetRawW = Display.class.getMethod("getRawHeight");
		        realWidth = (Integer) mGetRawW.invoke(display);
		        realHeight = (Integer) mGetRawH.invoke(display);
	        } catch (NoSuchMethodException e) {
	            e.printStackTrace();
	        } catch (IllegalArgumentException e) {
	            e.printStackTrace();
	        } catch (IllegalAccessException e) {
	            e.printStackTrace();
	        } catch (InvocationTargetException e) {
	            e.printStackTrace();
	        }
	    }
	    
	    int[] size = new int[2];
	    size[0] = realWidth;
	    size[1] = realHeight;
	    return size;
	}
	
	public static String getRealDimensionString(Context context) {
		int[] size = getRealDimensions(context);
		// The longer side comes first, so 1080 by 1920 gives "1920_1080". Equal sides give the
		// same string either way.
		return size[0] > size[1] ? size[0] + "_" + size[1] : size[1] + "_" + size[0];
	}
	
	/**
	 * Returns the platform navigation bar height in pixels, or 0 when there is no soft bar or no
	 * matching dimen resource. Landscape tries the landscape-specific name first. getIdentifier
	 * returns 0 for a missing name, which falls back to the general height.
	 */
	@SuppressLint("NewApi")
	private static int getNavigationBarSize(Context context, PageOrientation pageOrientation) {
        WindowManager wm = ((FlipletActivity) context).getWindowManager();
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        if(hasSoftNavigationBar(context))
        {
            int resourceId = 0;
            if(pageOrientation.equals(PageOrientation.Landscape))
            {
            	resourceId = context.getResources().getIdentifier("navigation_bar_height_landscape", "dimen", "android");
            }
            if (resourceId <= 0)
            {
                resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            }
            if (resourceId > 0)
            {
                return context.getResources().getDimensionPixelSize(resourceId);
            }
        }
        return 0;
    }
	
    /**
     * True only when the device reports neither a permanent menu key nor a hardware back key.
     */
    @SuppressLint("NewApi")
	private static boolean hasSoftNavigationBar(Context context) {
        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        return !hasMenuKey && !hasBackKey;
    }
    
    /**
     * smallestScreenWidthDp is an int here, widened to float.
     */
    @SuppressLint("NewApi")
	public static float getMinimumScreenWidthDp(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp;
    }
}
