package com.Renrivo.android.colors

import android.graphics.Color

/**
 * The colour scheme of the app: every colour is the main colour of the site mixed with the background
 * of the colour mode.
 */
class ColorManager(private val mainColor: Int, var mode: MODE) : Cloneable {

    enum class MODE { LIGHT, DARK, PURE }

    enum class COLORS(val color: Int) {
        WHITE(Color.WHITE),
        BLACK(Color.BLACK),
        BACKGROUND10(Color.rgb(26, 26, 26))
    }

    /** implemented by the application, which initializes the colour manager */
    interface IColorInitialize {
        fun initializeColorManager()
    }

    /**
     * This is computed on every read, so changing mode changes every derived colour. PURE uses
     * white like LIGHT.
     */
    private val background: Int
        get() = if (mode == MODE.DARK) COLORS.BACKGROUND10.color else COLORS.WHITE.color

    /** mixes color with alpha parts and secondaryColor with the rest */
    fun calculateColor(alpha: Float, color: Int, secondaryColor: Int): Int {
        // This is a linear mix per channel. With alpha .8, 200 and 0 give 160. alpha must stay
        // within 0..1 to keep channels in 0..255.
        fun mix(c: Int, s: Int) = Math.round(c * alpha + s * (1 - alpha))
        // The result is always opaque, and the alpha channels of both inputs are ignored.
        return Color.rgb(
            mix(Color.red(color), Color.red(secondaryColor)),
            mix(Color.green(color), Color.green(secondaryColor)),
            mix(Color.blue(color), Color.blue(secondaryColor))
        )
    }

    /** the main colour with the given share on the background of the mode */
    fun getColor(alpha: Float): Int = calculateColor(alpha, mainColor, background)

    val toolbar: Int get() = mainColor
    /**
     * This darkens the main colour by 20 %. Gray 110 gives 88 on each channel.
     */
    val statusBar: Int get() = calculateColor(.8f, mainColor, COLORS.BLACK.color)
    val tappBackground: Int
        get() = when (mode) {
            // Gray 110 on white gives round(7.7 + 237.15) = 245 on each channel.
            MODE.LIGHT -> getColor(.07f)
            MODE.DARK -> getColor(.1f)
            MODE.PURE -> COLORS.WHITE.color
        }
    /**
     * In DARK mode this gives round(.05 * 255 + .95 * 26) = 37 on each channel.
     */
    val entryBackground: Int get() = if (mode == MODE.DARK) calculateColor(.05f, COLORS.WHITE.color, background) else COLORS.WHITE.color
    val bodyText: Int get() = if (mode == MODE.DARK) Color.rgb(230, 230, 230) else Color.rgb(34, 34, 34)
    val title: Int get() = if (mode == MODE.DARK) COLORS.WHITE.color else mainColor
    val login: Int get() = title
    val waitcursor: Int get() = if (mode == MODE.DARK) COLORS.WHITE.color else mainColor
    val progressBarBackground: Int get() = getColor(.3f)
    val chaynsIDTappBackground: Int get() = getColor(.1f)

    val menuActiveIcon: Int get() = title
    val menuActiveText: Int get() = title
    val menuActiveBackground: Int get() = getColor(.1f)
    val menuInActiveIcon: Int get() = getColor(.5f)
    val menuInActiveBackground: Int get() = tappBackground
    val menuGroupExpandBackground: Int get() = getColor(.05f)
    val menuGroupArrow: Int get() = title
    val menuAdminOnlyText: Int get() = getColor(.5f)
    val menuListDivider: Int get() = getColor(.2f)

    val dialogBackground: Int get() = background
    val dialogButtonBackgroundActive: Int get() = mainColor
    val dialogButtonBackgroundInActive: Int get() = getColor(.8f)
    val dialogButtonIcon: Int get() = COLORS.WHITE.color
    val dialogButtonText: Int get() = COLORS.WHITE.color
    val dialogListBackgroundActive: Int get() = getColor(.1f)
    val dialogListDivider: Int get() = getColor(.2f)
    val dialogListIcon: Int get() = title

    /**
     * mainColor and the mode are plain values, so changing mode on the clone leaves the original
     * unchanged.
     */
    public override fun clone(): Any = super.clone()

    companion object {
        private var INSTANCE: ColorManager? = null
        private var m_mainColor = Color.rgb(110, 110, 110)
        private var m_mode = MODE.LIGHT

        /** the manager of the last initialized colour and mode */
        @JvmStatic
        fun getINSTANCE(): ColorManager {
            // Before any initialize, this is gray 110 in LIGHT mode. Later it uses the last
            // initialize values.
            return INSTANCE ?: ColorManager(m_mainColor, m_mode).also { INSTANCE = it }
        }

        @JvmStatic
        fun initialize(mainColor: Int, mode: MODE): ColorManager {
            m_mainColor = mainColor
            m_mode = mode
            // Managers obtained earlier keep their old colours.
            INSTANCE = ColorManager(mainColor, mode)
            return INSTANCE!!
        }

        @JvmStatic
        fun clearInstance() {
            // The next getINSTANCE rebuilds from the last initialize values, not the defaults.
            INSTANCE = null
        }
    }
}
