/*
 * Shows an about page in a WebView, with a menu button, a share button and a logo button. The page
 * text is Norwegian when the stored language is "no" and English otherwise. The customer name is
 * filled in and a privacy policy link is appended. The views are looked up in onCreateView, and
 * onActivityCreated and onResume both rely on them. onActivityCreated loads the page and wires the
 * buttons. Each onResume loads the page again, starts a background download and reloads once that
 * download succeeds.
 */
package com.melnebex.hseq.info;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.melnebex.hseq.HSEQFragment;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.NetworkService;

import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.views.ASImageButton;

public class InfoFragment extends HSEQFragment {

    private ASImageButton buttonMenu, buttonShare, logoButton;
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view returned by the base class is discarded; only the layout inflated on the next
        // line is used and returned.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.about, container, false);

        super.setTopColor(view);

        buttonMenu = (ASImageButton) view.findViewById(R.id.menu);
        webView = (WebView) view.findViewById(R.id.webView);
        buttonShare = (ASImageButton) view.findViewById(R.id.ImageButtonShare);
        logoButton = (ASImageButton) view.findViewById(R.id.ImageButtonLogo);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The download is started on every resume. The load right after it shows content at once
        // instead of waiting for the network.
        downloadInfoText();
        loadWebviewContent();
    }

    /**
     * Exceptions thrown while starting the download are caught and printed. onError does nothing,
     * so a failed download leaves the page as it was already loaded.
     */
    private void downloadInfoText() {
        try {
            NetworkService.getInstance().downloadInfotext(getActivity(), new NetworkService.OnInfoTextDownloadedListener() {
                @Override
                public void onSuccess() {
                    loadWebviewContent();
                }

                @Override
                public void onError(String message) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The language is read once, when the activity is created, and captured by the share
        // listener. A later language change only affects the share text after this method runs
        // again.
        final String language = sph.getValue(SharedPreferencesHelper.LANGUAGE);

        loadWebviewContent();

        // The cast requires the host activity to be a MasterActivity; any other host throws
        // ClassCastException on click.
        buttonMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MasterActivity)getActivity()).toggle();
            }
        });

        buttonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");

                // Add data to the intent, the receiving app will decide
                // what to do with it.
                if(language != null && language.equals("no")) {
                    share.putExtra(Intent.EXTRA_SUBJECT, "En app for HMS og kvalitet!");
                    // Html.fromHtml turns the string into a styled CharSequence before it is
                    // stored as the shared text. Only an exact "no" selects Norwegian; null or any
                    // other value falls to the English branch.
                    share.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("Ta en titt på denne appen som heter HSEQ – vi kan også bestille vår egen skreddersydde versjon! HSEQ ( https://play.google.com/store/apps/details?id=com.example.hseq.free ) "));
                }
                else {
                    share.putExtra(Intent.EXTRA_SUBJECT, "An app for HSE and Quality!");
                    share.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("Take a look at this HSEQ-app – we can even get it customized!  HSEQ ( https://play.google.com/store/apps/details?id=com.example.hseq.free ) "));
                }

                // The chooser makes the user pick a receiving app on every share, rather than
                // reusing a default.
                startActivity(Intent.createChooser(share, "HSEQ"));
            }
        });
        logoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URI is handed to whatever app handles ACTION_VIEW for it, usually a browser.
                Uri uri = Uri.parse("http://www.acme-software.example");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }

    /**
     * The settings are reapplied on every call, which is harmless because this method runs several
     * times. Any exception, including one thrown while building the content, is printed and leaves
     * the WebView unchanged.
     */
    private void loadWebviewContent(){
        try {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDefaultTextEncodingName("utf-8");
            // The regex turns each newline into an HTML break, so "a\nb" becomes "a<br>b". A null
            // base URL means relative links have no origin to resolve against.
            webView.loadDataWithBaseURL(null, getContent().replaceAll("\n", "<br>"), "text/html; charset=utf-8", "utf-8", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The text is rebuilt from the stored language on every call, so each reload follows the
     * current preference.
     */
    private String getContent() {

        final String language = sph.getValue(SharedPreferencesHelper.LANGUAGE);

        String content;
        if(language != null && language.equals("no")) {
            content = "Dette er **COMPANY_NAME** sin app til bruk ved innrapportering av HMS-hendelser og kvalitetsrelaterte saker. " +
                    "Appen inneholder systematikk for å sende melding om avvik, observasjoner, nestenulykker, ulykker og forbedringsforslag, " +
                    "samt en egen modul for dokumentasjon av gjennomførte sikker-jobb analyser / risikoanalyser og en annen for " +
                    "vernerunder/inspeksjoner og revisjoner.<br><br>Appen er strippet for alle unødvendige funksjoner og knapper " +
                    "for å gjøre den mest mulig brukervennlig. Likevel er det et komplett rapporteringsverktøy som oppfyller alle våre krav og behov, " +
                    "og vi anser forbedringsmulighetene ved å bruke appen i bedriften vår for store.<br><br>Vi i **COMPANY_NAME** tror på KIS-prinsippet. Keep It Simple. " +
                    "Alt for mange organisasjoner lager HMSK-systemene sine for kompliserte, noe som resulterer i underrapportering og en mengde byråkratisk rot.<br>" +
                    "Vår app, som er en skreddersøm av den originale «HSEQ Free» fra Acme Software AS (www.acme-software.example), skal skape HMSK-entusiasme!<br><br>" +
                    "Du vil trenge brukernavn og passord for å kunne bruke appen til rapportering.";
        }
        else {
            content = "This is **COMPANY_NAME** app for use when reporting safety events and quality related matters. The application contains " +
                "the systematically to notify about deviations, observations, near misses, accidents and improvement, as well as a module for the documentation of job safety analysis, " +
                "risk analysis, safety inspections and various audits.<br><br>Our app is designed to be easy to use and without all not necessary features and buttons. However, " +
                "the app fulfills all our HSEQ-reporting requirements and we consider the possibilities for improvement when introducing it in our company to be HUGE!<br><br>We believe in the KIS-principle. Keep It Simple. " +
                "Too many organizations make their HSEQ-system way too complicated, resulting in lack of reporting and just a lot of bureaucratic mess. " +
                "Our app, which is a customization of the original \"HSEQ Free\" from Acme Software AS shall create HSEQ enthusiasm!<br><br>You will need your username and password to use the app for reporting.";
        }

        // String.replace substitutes every occurrence. The Norwegian text has two placeholders and
        // the English text has one, so both are replaced.
        content = content.replace("**COMPANY_NAME**", AppConfiguration.CUSTOMER_NAME);
        // The link is appended after the language branch, so it appears in both languages.
        content += "<Br><Br> <a href='http://www.acme-software.example/privacy-policy/?lang=en'><h4> Click to read the app’s Privacy Policy <h4></a><Br>";

        return content;
    }

}
