/*
 * Declares the app's Glide module for Glide's annotation processor.
 */
package com.priretor.warehouseapp

import com.bumptech.glide.annotation.GlideModule

@GlideModule
class AppGlideModule : com.bumptech.glide.module.AppGlideModule()
