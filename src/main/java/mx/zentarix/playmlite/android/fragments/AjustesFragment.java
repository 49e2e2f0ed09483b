/*
 * Runs a settings screen whose radio-button pairs and triples mirror stored preferences for
 * language, link protocol ("http"), player style and download order, and which also shows the app
 * version, storage figures and the chosen default server. onCreateView binds the views,
 * getPreferents checks buttons from stored values, setElements fills the labels and attaches
 * listeners, and setPreferents writes the visible choices back. Each later radio change re-runs
 * setPreferents, so the keys lang, http, player and dworden stay in step with the buttons. The
 * server dialog and the tutorial button write their own preferences directly through Widget.
 */
package mx.zentarix.playmlite.android.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;

import mx.zentarix.playmlite.android.R;
import mx.zentarix.playmlite.android.utils.Utils;
import mx.zentarix.playmlite.android.utils.Widget;

/**
 * Host activities may implement OnFragmentInteractionListener to receive onButtonPressed calls;
 * hosts that don't are still accepted.
 */
public class AjustesFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Set only while attached to a host that implements the interface, and null otherwise.
     */
    private OnFragmentInteractionListener mListener;
    private RadioButton mCastellano;
    private RadioButton mHttps;
    private RadioButton mHttp;
    private RadioButton mRecientes;
    private RadioButton mAntiguas;
    private RadioButton mLatino;
    private RadioButton mIngles;
    private RadioButton mClasico;
    private RadioButton mLigero;
    private TextView mServers;
    private TextView mVersion;
    private TextView mTotalStrorage;
    private TextView mFreeStorage;
    private TextView mUsedStorage;
    private Button mTutorial;

    /**
     * Stores both strings in the argument bundle so they survive re-creation, where the empty
     * constructor is used and onCreate reads them back.
     */
    public static AjustesFragment newInstance(String param1, String param2) {
        AjustesFragment fragment = new AjustesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public AjustesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each RadioButton field must be bound before getPreferents, which calls setChecked on all
        // of them.
        View view = inflater.inflate(R.layout.fragment_ajustes, container, false);
        mCastellano = (RadioButton) view.findViewById(R.id.radioButton);
        mHttps = (RadioButton) view.findViewById(R.id.radioButtonYES);
        mHttp = (RadioButton) view.findViewById(R.id.radioButtonNo);
        mRecientes = (RadioButton) view.findViewById(R.id.radioButtonR);
        mAntiguas = (RadioButton) view.findViewById(R.id.radioButtonA);

        mLatino = (RadioButton) view.findViewById(R.id.radioButton3);
        mIngles = (RadioButton) view.findViewById(R.id.radioButton2);

        mClasico = (RadioButton) view.findViewById(R.id.radioButtonClasico);
        mLigero = (RadioButton) view.findViewById(R.id.radioButtonLigero);

        mServers = (TextView) view.findViewById(R.id.textView32);
        mVersion = (TextView) view.findViewById(R.id.version);
        mTotalStrorage = (TextView) view.findViewById(R.id.capacidad);
        mFreeStorage = (TextView) view.findViewById(R.id.disponible);
        mUsedStorage = (TextView) view.findViewById(R.id.app);

        mTutorial = (Button) view.findViewById(R.id.tutorialcheck);
        // Order matters: getPreferents checks buttons before setElements attaches the change
        // listeners, so loading does not trigger a save for every button. setPreferents then runs
        // once to store what is shown, so groups whose key matched no case get their default
        // written.
        getPreferents();
        setElements();
        setPreferents();

        mTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes false for five tour keys; the button is then relabelled and disabled so
                // it can be pressed only once per view.
                Widget.setTutorials(getActivity(), false, new String[]{"tour_catalogo","tour_home",
                        "tour_enlaces","tour_ficha","tour_ficha_n"});
                mTutorial.setText("APLICADO");
                mTutorial.setEnabled(false);
            }
        });

        return view;
    }

    /**
     * Shows device total and free space from Utils.getStorageInfo plus the size of the app's
     * external Downloads folder, each formatted by Formatter.formatShortFileSize into short units
     * such as "1.2 GB".
     */
    private void setMemInfo() {
        Context context = getActivity();
        HashMap<String, Long> hash = Utils.getStorageInfo();
        // String concatenation turns the File into its path so a fresh File can be built for
        // getDirSize.
        String store = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "";
        long dir = Utils.getDirSize(new File(store));
        String used = Formatter.formatShortFileSize(context, dir);
        // Assigning the map value to a long unboxes it, so the map must contain both "total" and
        // "free" or a NullPointerException is thrown.
        long total = hash.get("total");
        mTotalStrorage.setText(getString(R.string.set_total) + ": " + Formatter.formatShortFileSize(context, total));
        long free = hash.get("free");
        mFreeStorage.setText(getString(R.string.set_free) + ": " + Formatter.formatShortFileSize(context, free));
        mUsedStorage.setText(getString(R.string.app_name_copy) + ": " + used);
    }

    /**
     * Maps each stored value onto its group, checking one button and unchecking the rest by hand,
     * which also sets the right state for buttons the layout may not group together.
     */
    private void getPreferents(){
        String lang = Widget.getDataPref(getActivity(), "lang");
        // When the stored language equals the urlDefault string, no case runs and the language
        // buttons keep the state the layout gave them.
        if (!lang.equals(getString(R.string.urlDefault))){
            switch (lang){
                case "Castellano":
                    mCastellano.setChecked(true);
                    mLatino.setChecked(false);
                    mIngles.setChecked(false);
                    break;
                case "Español latino":
                    mLatino.setChecked(true);
                    mCastellano.setChecked(false);
                    mIngles.setChecked(false);
                    break;
                case "Inglés":
                    mIngles.setChecked(true);
                    mLatino.setChecked(false);
                    mCastellano.setChecked(false);
                    break;
                // Any value outside the three known names falls back to Castellano, the same as an
                // explicit "Castellano".
                default:
                    mCastellano.setChecked(true);
                    mLatino.setChecked(false);
                    mIngles.setChecked(false);
                    break;
            }
        }
        // "PML1" maps to the https button and "PML2" to the http one; any other value, unset
        // included, selects https.
        switch (Widget.getDataPref(getActivity(), "http")){
            case "PML1":
                mHttps.setChecked(true);
                mHttp.setChecked(false);
                break;
            case "PML2":
                mHttp.setChecked(true);
                mHttps.setChecked(false);
                break;
            default:
                mHttps.setChecked(true);
                mHttp.setChecked(false);
                break;

        }
        // Only "L" selects the light player; everything else selects the classic one.
        switch (Widget.getDataPref(getActivity(), "player")){
            case "L":
                mLigero.setChecked(true);
                mClasico.setChecked(false);
                break;
            case "C":
                mClasico.setChecked(true);
                mLigero.setChecked(false);
                break;
            default:
                mClasico.setChecked(true);
                mLigero.setChecked(false);
                break;
        }
        // "A" selects oldest first; "R" and any unknown value select most recent first.
        switch (Widget.getDataPref(getActivity(), "dworden")){
            case "R":
                mRecientes.setChecked(true);
                mAntiguas.setChecked(false);
                break;
            case "A":
                mAntiguas.setChecked(true);
                mRecientes.setChecked(false);
                break;
            default:
                mRecientes.setChecked(true);
                mAntiguas.setChecked(false);
                break;
        }
    }

    /**
     * Writes one value per checked button, checked in a fixed order, so if two buttons of a group
     * are checked at once the later one wins: with both https and http checked, "http" ends up as
     * "PML2". A group with nothing checked keeps its previous stored value.
     */
    private void setPreferents(){
        Context context = getActivity();
        if (mHttps.isChecked()){
            Widget.putDataPref(context, "http", "PML1");
        }
        if (mHttp.isChecked()){
            Widget.putDataPref(context, "http", "PML2");
        }
        if (mLigero.isChecked()){
            Widget.putDataPref(context, "player", "L");
        }
        if (mClasico.isChecked()){
            Widget.putDataPref(context, "player", "C");
        }
        if (mRecientes.isChecked()){
            Widget.putDataPref(context, "dworden", "R");
        }
        if (mAntiguas.isChecked()){
            Widget.putDataPref(context, "dworden", "A");
        }
        if (mCastellano.isChecked()){
            Widget.putDataPref(context, "lang", "Castellano");
        }
        if (mLatino.isChecked()){
            Widget.putDataPref(context, "lang", "Español latino");
        }
        if (mIngles.isChecked()){
            Widget.putDataPref(context, "lang", "Inglés");
        }
    }

    private void setElements(){
        // Joins version name and code with a dot: a name of 2.0 and a code of 14 shows "v2.0.14".
        mVersion.setText(getString(R.string.set_version) + ": v" + Utils.getAppVersion("name") +
        "." + Utils.getAppVersion("code"));
        setMemInfo();
        // The label shows the stored server name in brackets and is refreshed after a choice in
        // showSupportServers.
        mServers.setText(getString(R.string.ser_supp) + " (" + Widget.getDataPref(getActivity(), "defserver") + ")");
        mServers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSupportServers();
            }
        });
        // Every button calls setPreferents instead of writing its own key, so all groups are saved
        // together. The listener fires on uncheck as well as check, so one switch can run it
        // twice; the last run, after the group has unchecked the old button, writes the final values.
        mHttps.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setPreferents();
            }
        });
        mHttp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setPreferents();
            }
        });
        mLigero.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setPreferents();
            }
        });
        mClasico.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setPreferents();
            }
        });
        mRecientes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setPreferents();
            }
        });
        mAntiguas.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setPreferents();
            }
        });
        mCastellano.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setPreferents();
            }
        });
        mLatino.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setPreferents();
            }
        });
        mIngles.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setPreferents();
            }
        });
    }

    /**
     * Lists seven fixed server names; choosing one stores it as "defserver", while OK only closes
     * the dialog without changing anything.
     */
    private void showSupportServers() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        builder.setTitle(getString(R.string.ser_supp));
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.select_dialog_item);
        arrayAdapter.add("streamcloud");
        arrayAdapter.add("openload");
        arrayAdapter.add("streamango");
        arrayAdapter.add("gamovideo");
        arrayAdapter.add("nowvideo");
        arrayAdapter.add("rapidvideo");
        arrayAdapter.add("vidoza");
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any exception from dismiss is ignored so the choice below is still saved and
                // shown.
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                }
                // which is the tapped row's position in the adapter, so getItem returns the name
                // exactly as it was added.
                Widget.putDataPref(getActivity(), "defserver", arrayAdapter.getItem(which));
                // Reads the preference back rather than using the chosen item, so the label shows
                // what Widget actually returns for "defserver".
                mServers.setText(getString(R.string.ser_supp) + " (" + Widget.getDataPref(getActivity(), "defserver") + ")");
            }
        });
        builder.show();
    }

    /**
     * Does nothing unless a listener host is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves mListener null instead of throwing,
        // so onButtonPressed simply does nothing.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the field stops the fragment from keeping a reference to the host it was
        // detached from.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
