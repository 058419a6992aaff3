/*
 * Swaps a bottom navigation item's title for a custom icon container. It hides the title, applies
 * the layout params, attaches the container to the item if needed, shows it, and puts the bitmap
 * into its menuItemIcon child.
 */
package com.Renrivo.android.slitte

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.google.android.material.bottomnavigation.BottomNavigationItemView

internal class SlitteActivityChangeBottomMenuItemIconClosure(private val itemTitle: ImageView?, private val rlMenuItemIcon: View, private val layoutParams: ViewGroup.LayoutParams, private val navItem: BottomNavigationItemView?, private val icon: Bitmap?): Runnable {
                        override fun run() {
                            try {
                                itemTitle?.setVisibility(View.GONE)
                                rlMenuItemIcon.layoutParams = layoutParams
                                // The container is attached only when it has no parent, because
                                // adding a view that already has one throws. This lets the
                                // runnable run again for the same item.
                                if (rlMenuItemIcon.parent == null) {
                                    navItem?.addView(rlMenuItemIcon)
                                }
                                rlMenuItemIcon.visibility = View.VISIBLE
                                val view: ImageView? = rlMenuItemIcon.findViewById(R.id.menuItemIcon)
                                if (view != null) {
                                    view.setImageBitmap(icon)
                                }
                            } catch (e: Exception) {
                                // Exceptions are printed and swallowed, so a failure leaves the
                                // item partly updated.
                                e.printStackTrace()
                            }
                        }

                    }
