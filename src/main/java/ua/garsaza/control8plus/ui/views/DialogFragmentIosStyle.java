/*
 * Abstract dialog fragment that inflates a fixed layout with a title, a description and three
 * buttons. After the views exist, it looks up each one and hands it to a subclass hook in the
 * order title, description, button 1, 2, 3. Subclasses fill in text and click handling in those
 * hooks, and the BUTTON_ constants tell onButtonCreated which button it received.
 */
package ua.garsaza.control8plus.ui.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ua.garsaza.control8plus.R;

public abstract class DialogFragmentIosStyle extends DialogFragment {

    public static final String TAG = "Dialog";
    public static final int BUTTON_1 = 1;
    public static final int BUTTON_2 = 2;
    public static final int BUTTON_3 = 3;

    private TextView title;
    private TextView description;
    private TextView button1;
    private TextView button2;
    private TextView button3;

    public DialogFragmentIosStyle() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_ios_style, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        title = view.findViewById(R.id.title);
        onTitleCreated(title);
        description = view.findViewById(R.id.description);
        onDescriptionCreated(description);
        button1 = view.findViewById(R.id.button1);
        onButtonCreated(BUTTON_1, button1);
        button2 = view.findViewById(R.id.button2);
        onButtonCreated(BUTTON_2, button2);
        button3 = view.findViewById(R.id.button3);
        onButtonCreated(BUTTON_3, button3);
    }

    protected abstract void onTitleCreated(TextView title);

    protected abstract void onDescriptionCreated(TextView description);

    /**
     * buttonId is one of BUTTON_1, BUTTON_2 or BUTTON_3, matching the view passed with it.
     */
    protected abstract void onButtonCreated(int buttonId, TextView view);

}
