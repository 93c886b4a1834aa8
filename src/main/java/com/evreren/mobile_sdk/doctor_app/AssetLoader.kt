/*
 * Loads the Doctor's drawables into images and reports the outcome through a callback.
 */
package com.evreren.mobile_sdk.doctor_app

import android.content.Context
import android.graphics.drawable.Drawable
import com.evreren.mobile_sdk.R

/**
 * Loads the Doctor's images
 */
class AssetLoader(private val context: Context) {
    var images: List<Drawable> = listOf()

    /**
     * Calls completion with false when an image can't be loaded
     */
    fun load(completion: (Boolean) -> Unit) {
        // On failure, images keeps its earlier value; completion runs once either way.
        images = try {
            listOf(R.drawable.doctor_popup_thumbnail).map { context.resources.getDrawable(it, context.theme) }
        } catch (e: Exception) {
            completion(false)
            return
        }
        completion(true)
    }
}
