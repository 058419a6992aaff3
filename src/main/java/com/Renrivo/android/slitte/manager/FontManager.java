/*
 * Applies the user's chosen app font. initialize stores the context, getFontName maps the font
 * setting from SettingsManager to a font file in the assets, and overrideFont loads that file.
 * overrideFont then publishes NORMAL and BOLD variants and replaces Typeface's static SERIF field
 * by reflection, so views using the serif family draw with the chosen font. initialize must run
 * before getFontName, which reads the stored context.
 */
package com.Renrivo.android.slitte.manager;

import android.content.Context;
import android.graphics.Typeface;

import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.lang.reflect.Field;

public class FontManager {

	private final static String TAG = FontManager.class.getName();

	/**
	 * Set by initialize and passed by getFontName to SettingsManager, so it must be set before any
	 * font lookup.
	 */
	private static Context context;

	/**
	 * Null until overrideFont succeeds, and left unchanged if the asset cannot be loaded.
	 */
	public static Typeface NORMAL;
	public static Typeface BOLD;


	private static FontManager INSTANCE;
	public static void initialize(Context context){

		FontManager.context = context;

		overrideFont(context, "SERIF", getFontName());
	}

	/**
	 * Lazily creates an instance on the first call, without synchronisation. All other members are
	 * static and do not need it.
	 */
	public static FontManager getINSTANCE(){
		if(INSTANCE == null)
			INSTANCE = new FontManager();

		return INSTANCE;
	}

	private static final int normal_idx = 0;
	private static final int sans_idx = 1;
	private static final int serif_idx = 2;
	private static final int monospace_idx = 3;

	/**
	 * Maps the selected font setting to the font file name in the assets.
	 * @return the asset file name of the font
	 */
	public static String getFontName(){
		String name = "Roboto-Light.ttf";

		// Settings 2 to 27 each pick their own asset file. Setting 1, zero, negatives and anything
		// above 27 all give the same light Roboto file. For example, setting 8 yields
		// "NotoSerif-Regular.ttf".
		switch (SettingsManager.getINSTANCE(context).getFont()){

			case 1:
				name = "Roboto-Light.ttf"; //default
				break;
			case 2:
				name = "OpenSans-Regular.ttf";
				break;
			case 3:
				name = "Lato-Regular.ttf";
				break;
			case 4:
				name = "SourceSansPro-Regular.ttf";
				break;
			case 5:
				name = "Ubuntu-Regular.ttf";
				break;
			case 6:
				name = "Cabin-Regular.ttf";
				break;
			case 7:
				name = "Merriweather-Regular.ttf";
				break;
			case 8:
				name = "NotoSerif-Regular.ttf";
				break;
			case 9:
				name = "PT_Serif-Web-Regular.ttf";
				break;
			case 10:
				name = "DroidSerif.ttf";
				break;

			case 11:
				name = "Muli.ttf";
				break;
			case 12:
				name = "Poppins.ttf";
				break;
			case 13:
				name = "Roboto_Condensed.ttf";
				break;
			case 14:
				name = "Anton.ttf";
				break;
			case 15:
				name = "Architects_Daughter.ttf";
				break;
			case 16:
				name = "DM_Serif_Display.ttf";
				break;
			case 17:
				name = "Pacifico.ttf";
				break;
			case 18:
				name = "Permanent_Marker.ttf";
				break;
			case 19:
				name = "Questrial.ttf";
				break;
			case 20:
				name = "Roboto_Slab.ttf";
				break;
			case 21:
				name = "Shadows_Into_Light_Two.ttf";
				break;
			case 22:
				name = "Waiting_for_the_Sunrise.ttf";
				break;

			case 23:
				name = "Roboto-Medium.ttf";
				break;
			case 24:
				name = "TobitHeadline.ttf";
				break;
			case 25:
				name = "Roboto-Bold.ttf";
				break;

			case 26:
				name = "Roboto-Regular.ttf";
				break;

			case 27:
				name = "Inter-VariableFont_slnt,wght.ttf";
				break;

			default:
				name = "Roboto-Light.ttf";
		}
		return name;
	}

	public static void overrideFont(Context context, String defaultFontNameToOverride, String customFontFileNameInAssets) {
		try {
			final Typeface customFontTypeface = Typeface.createFromAsset(context.getAssets(), customFontFileNameInAssets);

			NORMAL = Typeface.create(customFontTypeface, Typeface.NORMAL);
			BOLD = Typeface.create(customFontTypeface, Typeface.BOLD);

			// Looks up the static field named by defaultFontNameToOverride, such as "SERIF", and
			// overwrites it using a null receiver. A missing asset or field only logs an error.
			// When the failure comes from the field lookup, NORMAL and BOLD have already been
			// replaced with the new font.
			final Field defaultFontTypefaceField = Typeface.class.getDeclaredField(defaultFontNameToOverride);
			defaultFontTypefaceField.setAccessible(true);
			defaultFontTypefaceField.set(null, customFontTypeface);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Can not set custom font instead of default font", new LogData()
					.add("customFontFileNameInAssets", customFontFileNameInAssets)
					.add("defaultFontNameToOverride", defaultFontNameToOverride)
			);
		}
	}
}
