package com.Renrivo.android.slitte

import com.Renrivo.android.slidernine.SliderNineActivity

/**
 * The image slider as the page's image viewer call opens it ("images", "startIndex").
 */
class ImageSliderActivity : SliderNineActivity()
