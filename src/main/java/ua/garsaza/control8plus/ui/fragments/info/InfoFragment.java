/*
 * Shows a fixed list of info entries and turns a tap into one of three actions: opening the about
 * screen over the whole activity, opening the terms link in an external viewer, or showing the
 * support screen in the main container. Taps are dispatched by comparing the tapped title with
 * localized strings, so each title in the array must match its string resource exactly or the tap
 * does nothing.
 */
package ua.garsaza.control8plus.ui.fragments.info;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Arrays;

import ua.garsaza.control8plus.NovaApp;
import ua.garsaza.control8plus.R;
import ua.garsaza.control8plus.ui.fragments.NovaFragment;
import ua.garsaza.control8plus.ui.fragments.about.AboutFragment;
import ua.garsaza.control8plus.ui.fragments.drawer.MenuDrawerController;
import ua.garsaza.control8plus.ui.fragments.support.NovaSupportFragment;

public class InfoFragment extends NovaFragment implements AdapterView.OnItemClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        // The array is copied into an ArrayList because Arrays.asList is fixed-size, and any
        // ArrayAdapter add or remove call on it would throw.
        listView.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.info_list_item, R.id.info_item_title, new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.info_list_titles)))));
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(this);
        return listView;
    }

    @Override
    public void onResume() {
        // Set on every resume rather than once, so the subtitle is restored whenever this screen
        // comes back to the foreground.
        TextView subtitle = getActivity().findViewById(R.id.toolbar_subtitle);
        subtitle.setText(R.string.info);
        super.onResume();
    }

    @Override
    protected MenuDrawerController.Group getDrawerGroup() {
        return MenuDrawerController.Group.INFO;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) parent.getAdapter();
        String item = adapter.getItem(position);
        if (getString(R.string.about).equals(item)) {
            // Added over android.R.id.content rather than the main container, so it covers the
            // whole activity; the back-stack entry lets Back remove it with the reverse animation.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.down_up, R.anim.up_down, R.anim.down_up, R.anim.up_down)
                    .add(android.R.id.content, new AboutFragment())
                    .addToBackStack("about")
                    .commit();
        } else if (getString(R.string.terms_of_use).equals(item)) {
            String link = NovaApp.getInstance().getTermsOfServiceLink();
            // With no link available the tap is ignored.
            if (link != null) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(link));
                startActivity(i);
            }
        } else if (getString(R.string.connect_with_tiras).equals(item)) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            // If the support screen is already present, popping with flag 0 removes only the
            // entries above its back-stack entry and leaves it showing, so no second copy is
            // stacked.
            if(fragmentManager.findFragmentByTag("NovaSupportFragment") != null){
                fragmentManager.popBackStack("NovaSupportFragment", 0);
            } else {
                fragmentManager.beginTransaction()
                        .addToBackStack("NovaSupportFragment")
                        .replace(R.id.main_fragment, new NovaSupportFragment(), "NovaSupportFragment")
                        .commit();
            }
        }
    }

}
