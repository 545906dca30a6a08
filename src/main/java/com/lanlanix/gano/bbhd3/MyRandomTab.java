/*
 * An empty subclass whose state and behaviour all come from MyTab.
 */
package com.lanlanix.gano.bbhd3;

public class MyRandomTab extends MyTab {
}
