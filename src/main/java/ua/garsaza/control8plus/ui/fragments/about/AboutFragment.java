/*
 * Builds the about screen. Link views open their URLs with ACTION_VIEW, share sends the store URL
 * through a chooser, rate opens that URL, and a version label is filled in. Each time the fragment
 * starts, it asks the Play Core review manager for a review flow. If that request succeeds and the
 * fragment is still attached to an activity, the flow is launched.
 */
package ua.garsaza.control8plus.ui.fragments.about;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import ua.garsaza.control8plus.R;
import ua.garsaza.control8plus.ui.fragments.NovaFragment;
import ua.garsaza.control8plus.ui.fragments.drawer.MenuDrawerController;

public class AboutFragment extends NovaFragment implements View.OnClickListener{

	private ReviewManager reviewManager;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Created in onCreate so it exists before onStart asks for a review flow.
		reviewManager = ReviewManagerFactory.create(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.fragment_about, container, false);
		view.findViewById(R.id.url_facebook).setOnClickListener(this);
		view.findViewById(R.id.url_youtube).setOnClickListener(this);
		// Sends the store URL as plain text and lets the user pick the app that receives it.
		view.findViewById(R.id.share_container).setOnClickListener(view1 -> {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    getString(R.string.url_play_nova));
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent,
                    getResources().getText(R.string.send_to)));
        });
		view.findViewById(R.id.rate_container).setOnClickListener(view12 -> {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getString(R.string.url_play_nova)));
            startActivity(intent);
        });

		((TextView)view.findViewById(R.id.url_tiras)).setOnClickListener(this);

		// Fills the version_n format with a version name and a build number.
		final String version = getString(R.string.version_n, "1.9.3", 287);
		((TextView)view.findViewById(R.id.version)).setText(version);
		return view;
	}

	@Override
	public void onStart(){
		super.onStart();
		Task<ReviewInfo> request = reviewManager.requestReviewFlow();
		// The result arrives asynchronously, by which time the fragment may be detached. That is
		// why getActivity is checked before launching the flow.
		request.addOnCompleteListener(task -> {
			if (task.isSuccessful()) {
				ReviewInfo reviewInfo = task.getResult();
				FragmentActivity activity = getActivity();
				if (activity != null) {
					reviewManager.launchReviewFlow(activity, reviewInfo);
				}
			}
		});
	}

	@Override
	public void onClick(View view) {
		final Uri uri;
		final int id = view.getId();
        if(id == R.id.url_facebook){
		    uri = Uri.parse(getString(R.string.url_facebook));
        }else if(id == R.id.url_tiras){
            uri = Uri.parse("https://" + getString(R.string.url_tiras));
        }else if(id == R.id.url_youtube){
		    uri = Uri.parse(getString(R.string.url_youtube));
        }else{
		    // Any other clicked view gets an empty Uri.
		    uri = Uri.EMPTY;
        }
		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		browserIntent.setData(uri);
		startActivity(browserIntent);
	}

	@Override
	protected MenuDrawerController.Group getDrawerGroup(){
		// Highlights the INFO group in the drawer whenever this screen resumes.
		return MenuDrawerController.Group.INFO;
	}

}
