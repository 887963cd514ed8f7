/*
 * Receives the taps on ComponentBuilder's buttons; MainActivity implements it.
 */
package com.brarovio.mrshopemart.model;

/**
 * Told of a tap on an item of a menu built by ComponentBuilder.
 */
public interface MenuListener {
    void onMenuItemClick(int menuId, MenuData.Item item);
}
