/*
 * Five package-private modes: four pair crop with scroll on or off, plus CONTACT_ICON.
 */
package com.lanlanix.gano.bbhd3.crop;

//--- クロップ・スクロール設定モードの定義
enum SetMode
{
    CROP_SCROLL,
    CROP_NONSCROLL,
    NONCROP_SCROLL,
    NONCROP_NONSCROLL,
    CONTACT_ICON,
}
