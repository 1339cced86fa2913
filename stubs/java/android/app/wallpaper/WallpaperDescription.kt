// Stand-in: android.app.wallpaper.WallpaperDescription is an SDK 36 class that Robolectric 4.18.1's
// ShadowWallpaperManager names in its fields; android-all for SDK 35 lacks it, so WallpaperManager
// could not be used at all under Robolectric. This empty class lets the shadow load.
package android.app.wallpaper

class WallpaperDescription
