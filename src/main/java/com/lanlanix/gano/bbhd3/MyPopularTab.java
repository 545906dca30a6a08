/*
 * Adds no fields or methods, so MyTab defines all its behaviour.
 */
package com.lanlanix.gano.bbhd3;

public class MyPopularTab extends MyTab {
}
