// Stand-in: Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 class in its method signatures, and
// android-all for SDK 35 lacks it, so WallpaperManager could not even load (robolectric issue 11520). Only its
// name is needed; nothing creates one.
package android.app.wallpaper

class WallpaperDescription
