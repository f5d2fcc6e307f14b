/*
 * Inflates R.layout.fragment_success as this fragment's view, passing false so the view is not
 * attached to the container, because the fragment manager adds it itself.
 */
package cn.telvilia.certification.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.telvilia.certification.R;

public class SuccessFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_success, container, false);
	}
}
