/*
 * Adds nothing to MyTab and inherits all its state and behaviour.
 */
package com.lanlanix.gano.bbhd3;

public class MyFavoriteTab extends MyTab {
}
