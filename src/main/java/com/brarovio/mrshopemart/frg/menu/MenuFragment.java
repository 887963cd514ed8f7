package com.brarovio.mrshopemart.frg.menu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brarovio.mrshopemart.R;
import com.brarovio.mrshopemart.hlp.ComponentBuilder;
import com.brarovio.mrshopemart.model.MenuData;
import com.brarovio.mrshopemart.model.MenuListener;

/**
 * Create only through newInstance: menu and menuId go into the arguments, so that a fragment the
 * system re-creates keeps them, and the callback into a field, which a re-created fragment takes
 * from its host. onCreateView hands all three to ComponentBuilder.buildView.
 */
public class MenuFragment extends Fragment {
    private static final String TAG = MenuFragment.class.getSimpleName();

    private View view;
    private MenuData menu;
    private int menuId;
    private MenuListener callback;

    public static MenuFragment newInstance(MenuData menu, int menuId, MenuListener callback)
    {
        MenuFragment frg = new MenuFragment();
        Bundle args = new Bundle();
        args.putSerializable("menu", menu);
        args.putInt("menu_id", menuId);
        frg.setArguments(args);
        frg.callback = callback;

        return frg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.view = inflater.inflate(R.layout.frg_menu_view, container, false);
        menu = (MenuData) getArguments().getSerializable("menu");
        menuId = getArguments().getInt("menu_id");
        if (callback == null && getActivity() instanceof MenuListener) callback = (MenuListener) getActivity();

        // Render menu component view
        FrameLayout componentView = view.findViewById(R.id.component_view);
        // Clear the container so it holds exactly one built component, whatever the inflated
        // layout put there.
        componentView.removeAllViews();
        componentView.addView(ComponentBuilder.buildView(getContext(), componentView, menu, menuId, callback));

        return this.view;
    }
}
