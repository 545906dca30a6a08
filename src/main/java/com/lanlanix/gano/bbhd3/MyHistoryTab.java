/*
 * An empty MyTab subclass that keeps only what MyTab itself holds.
 */
package com.lanlanix.gano.bbhd3;

public class MyHistoryTab extends MyTab {
}
