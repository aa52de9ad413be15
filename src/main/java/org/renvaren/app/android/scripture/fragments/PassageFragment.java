/*
 * Shows one popup's HTML in a CustomisedWebView and passes each tapped link, chosen by its id
 * prefix, to the hosting activity. The text, links and owning PopupWindow are put straight into
 * fields by newInstance, not into arguments, so an instance the system re-creates has no window
 * and removes itself. Once its view exists it announces itself through
 * Listener.onPassageFragmentReady; link taps go out through LinkListener and ReferenceListener,
 * all of which the activity must implement.
 */
package org.renvaren.app.android.scripture.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import org.renvaren.app.android.common.components.CustomisedWebView;
import org.renvaren.app.android.common.components.ReaderEventListener;
import org.renvaren.app.lib.scripture.model.BookCollection;
import org.renvaren.app.lib.scripture.model.LinkTarget;
import org.renvaren.app.lib.scripture.model.PopupLinks;
import org.renvaren.app.lib.scripture.model.Reference;

/**
 * Popup text (footnotes, cross-references, passages, notes) shown inside PassagePopup. Its links
 * index the PopupLinks the text was built with.
 */
public class PassageFragment extends BaseViewerFragment
{
	public interface Listener
	{
		void onPassageFragmentReady(PassageFragment fragment);

		void onReferenceOpened(Reference reference);
	}

	public interface LinkListener
	{
		void onSectionItemSelected(BookCollection collection, int position, PopupLinks links);

		void onSectionTextSelected(BookCollection collection, int position, PopupLinks links);

		void onSectionNoteSelected(BookCollection collection, int position, PopupLinks links);

		void onImageClicked(int index, PopupLinks links);
	}

	private String html = "";
	private PopupLinks links = new PopupLinks();
	/**
	 * Dismissed before a cross-reference opens elsewhere; null marks an instance re-created
	 * without newInstance.
	 */
	private PopupWindow window;

	public static PassageFragment newInstance(String html, PopupLinks links, PopupWindow window)
	{
		PassageFragment fragment = new PassageFragment();
		fragment.html = html;
		fragment.links = links;
		fragment.window = window;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Re-created after a turn of the device: its popup went with the old activity.
		if (window == null)
		{
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		CustomisedWebView view = new CustomisedWebView(getActivity());
		view.setListener(new ReaderEventListener()
		{
			@Override
			public void onLinkClicked(String url)
			{
				openLink(getLinkId(url));
			}
		});
		view.loadHtml(html);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		((Listener) getActivity()).onPassageFragmentReady(this);
	}

	private void openLink(String linkId)
	{
		Activity activity = getActivity();
		BookCollection collection = getLibrary().getCurrentCollection();
		LinkListener listener = (LinkListener) activity;
		// One index is computed before the prefix is known and serves every kind of link; links is
		// passed along so the receiver can resolve it.
		int index = getLinkIndex(linkId);
		// An id with none of the four prefixes is ignored.
		if (linkId.startsWith("fn:"))
		{
			listener.onSectionItemSelected(collection, index, links);
		}
		else if (linkId.startsWith("xr:"))
		{
			LinkTarget target = links.getReferenceTarget(index);
			// A cross-reference with a target reference closes the popup and opens it; one without
			// falls back to showing its text as a section.
			if (target != null && target.getReference() != null)
			{
				// Origin 1 (a popup): "scripture-refs-display-from-popup" chooses the viewer or the popup.
				window.dismiss();
				((ReferenceListener) activity).onReferenceSelected(collection, target.getReference(), 1);
			}
			else
			{
				listener.onSectionTextSelected(collection, index, links);
			}
		}
		else if (linkId.startsWith("note:"))
		{
			listener.onSectionNoteSelected(collection, index, links);
		}
		else if (linkId.startsWith("img:"))
		{
			listener.onImageClicked(index, links);
		}
	}
}
