/*
 * Turns a MenuData into a vertical layout of a title TextView and one styled Button per item, each
 * button calling back the given MenuListener.
 */
package com.brarovio.mrshopemart.hlp;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarovio.mrshopemart.model.MenuData;
import com.brarovio.mrshopemart.model.MenuListener;

/**
 * Builds the views of the app view's components.
 */
public class ComponentBuilder {
    /**
     * A menu: its title over one button per item; a tap tells the listener the menu id and the
     * item.
     */
    public static View buildView(Context context, ViewGroup parent, MenuData menu, int menuId, final MenuListener listener) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Full width, and as high as the title and buttons need.
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView title = new TextView(context);
        title.setText(menu.title);
        layout.addView(title);

        // Buttons follow the items' order; a menu with no items gives the title alone.
        for (final MenuData.Item item : menu.items) {
            Button button = new Button(context);
            button.setText(item.title);
            AppUtils.styleButton(context, button);
            // The parameter is copied into a final local so the anonymous listener can capture it;
            // every button of this menu reports the same id.
            final int id = menuId;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onMenuItemClick(id, item);
                }
            });
            layout.addView(button);
        }
        return layout;
    }
}
