/*
 * Declares no members of its own and behaves exactly as MyTab.
 */
package com.lanlanix.gano.bbhd3;

public class MyLatestTab extends MyTab {
}
