/*
 * Declares no members, so it has exactly MyTab's state and behaviour.
 */
package com.lanlanix.gano.bbhd3;

public class MyCategoryTab extends MyTab {
}
