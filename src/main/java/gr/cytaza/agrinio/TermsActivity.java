/*
 * Builds the terms text by joining the string resources terms1 to terms20 in that order and shows
 * it, parsed as HTML, in a single TextView. The lifecycle overrides only call through to the
 * superclass.
 */
package gr.cytaza.agrinio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TermsActivity extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ApiHelper.setupContext(getActivity());
        View root = inflater.inflate(R.layout.activity_terms, container, false);

        // The pieces are joined with no separator, so any spacing between them has to come from
        // the resources. Parsing happens only after joining, so a tag may be split across two
        // pieces.
        String terms = getResources().getString(R.string.terms1);
        terms += getResources().getString(R.string.terms2);
        terms += getResources().getString(R.string.terms3);
        terms += getResources().getString(R.string.terms4);
        terms += getResources().getString(R.string.terms5);
        terms += getResources().getString(R.string.terms6);
        terms += getResources().getString(R.string.terms7);
        terms += getResources().getString(R.string.terms8);
        terms += getResources().getString(R.string.terms9);
        terms += getResources().getString(R.string.terms10);
        terms += getResources().getString(R.string.terms11);
        terms += getResources().getString(R.string.terms12);
        terms += getResources().getString(R.string.terms13);
        terms += getResources().getString(R.string.terms14);
        terms += getResources().getString(R.string.terms15);
        terms += getResources().getString(R.string.terms16);
        terms += getResources().getString(R.string.terms17);
        terms += getResources().getString(R.string.terms18);
        terms += getResources().getString(R.string.terms19);
        terms += getResources().getString(R.string.terms20);

        TextView termsText = root.findViewById(R.id.termsText);
        // Html.fromHtml turns the markup into styled text and treats raw line breaks as
        // whitespace, so visible breaks need tags such as <br> or <p> in the resources.
        termsText.setText(Html.fromHtml(terms));

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returns true only when an active network exists and reports itself connected; a null active
     * network gives false.
     */
    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
