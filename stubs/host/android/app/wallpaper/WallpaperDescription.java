/*
 * Stand-in for an Android 16 class that Robolectric 4.18.1's WallpaperManager shadow names in
 * its methods but Android 15 (SDK 35, the host here) lacks; without it WallpaperManager cannot
 * load. Nothing uses it.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
