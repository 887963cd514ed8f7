/*
 * Parses a menu's title and its items' titles and actions from a JSON object; MainActivity reads
 * each action to choose a screen.
 */
package com.brarovio.mrshopemart.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One menu of the app view: its title and its items, each naming the screen it opens. Serializable
 * so that a menu fragment keeps it in its arguments.
 */
public class MenuData implements Serializable {
    public String title;
    public ArrayList<Item> items = new ArrayList<>();

    public MenuData(JSONObject jsonObject) throws JSONException {
        this.title = jsonObject.getString("title");
        // A missing title or items throws, as does any item without title or action, so one bad
        // item drops the whole menu instead of being skipped.
        JSONArray jsonItems = jsonObject.getJSONArray("items");
        for (int i = 0; i < jsonItems.length(); i++) {
            JSONObject jsonItem = jsonItems.getJSONObject(i);
            items.add(new Item(jsonItem.getString("title"), jsonItem.getString("action")));
        }
    }

    /**
     * Serializable like MenuData, since the items list is serialized with its menu and would fail
     * otherwise.
     */
    public static class Item implements Serializable {
        public final String title;
        public final String action;

        public Item(String title, String action) {
            this.title = title;
            this.action = action;
        }
    }
}
