/*
 * Fetches a list of entries for the stored session and shows them in three horizontal rows
 * (series, movies, documentaries), each under a header with its count. onCreateView pairs three
 * RecyclerViews with three TextViews by index and configures them. It then either rebuilds the
 * rows from the static catalogo lists it already holds (cargaLigera) or shows the progress dialog
 * and posts a request (cargarLista, then cargar). The XML reply is turned into JSON and parsed
 * into Ficha objects. setSecciones filters them per section, attaches adapters and saves each
 * non-empty list into the static catalogo fields, so later views of this fragment can skip the
 * network.
 */
package mx.zentarix.playmlite.android.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import fr.arnaudguyon.xmltojsonlib.XmlToJson;

import java.util.ArrayList;

import mx.zentarix.playmlite.android.R;
import mx.zentarix.playmlite.android.data.ObtRecursos;
import mx.zentarix.playmlite.android.models.Ficha;
import mx.zentarix.playmlite.android.utils.Consts;
import mx.zentarix.playmlite.android.utils.Format;
import mx.zentarix.playmlite.android.utils.Fuentes;
import mx.zentarix.playmlite.android.utils.MultiViewTypeAdapter;
import mx.zentarix.playmlite.android.utils.MyProgressDialog;
import mx.zentarix.playmlite.android.utils.Widget;

/**
 * Fragment that shows the user's own entries split into series, movies and documentaries.
 * Use the {@link TusFichasFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TusFichasFragment extends Fragment {
    /**
     * Bundle keys used by newInstance and read back in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * URL scheme; cargar builds the request address by appending the host and query to this value.
     */
    private String server = "https";
    private static int seccion;
    private String mParam1;
    private String mParam2;

    /**
     * Number of sections. Every loop over tvs and rvsView uses it, so both lists must hold at
     * least this many entries.
     */
    private static final int secciones = 3;
    /**
     * Static, so these lists outlive any one fragment instance: a new view of the fragment finds
     * them filled and takes the cargaLigera path without a request. Index 1 is series, 2 movies, 3
     * documentaries.
     */
    private static ArrayList<? extends Ficha> catalogo1;
    private static ArrayList<? extends Ficha> catalogo2;
    private static ArrayList<? extends Ficha> catalogo3;

    /**
     * Headers in section order: index 0 series, 1 movies, 2 documentaries, matching rvsView at the
     * same index.
     */
    private ArrayList<TextView> tvs;
    /**
     * Filled in onCreateView in the same order as tvs, and cleared first so a recreated view does
     * not append a second set.
     */
    private ArrayList<RecyclerView> rvsView = new ArrayList<>();

    private TextView textView;
    private TextView textView1;
    private TextView textView2;
    private RecyclerView mRecyclerView;
    private RecyclerView mRecyclerView1;
    private RecyclerView mRecyclerView2;
    private MultiViewTypeAdapter _adapter;
    /**
     * Movies adapter only; onResume refreshes it.
     */
    private MultiViewTypeAdapter adapter;
    ProgressBar pbInit;
    private MyProgressDialog mpd;

    private OnFragmentInteractionListener mListener;
    private ArrayList<Ficha> defFichas;

    /**
     * Full parsed reply; setSecciones filters it into the three sections.
     */
    ArrayList<Ficha> misFichas = new ArrayList<>();

    public TusFichasFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment TusFichasFragment.
     */
    public static TusFichasFragment newInstance(String param1, String param2) {
        // Arguments go through a Bundle so the framework can restore them when it recreates the
        // fragment with the empty constructor.
        TusFichasFragment fragment = new TusFichasFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is built with the plain constructor instead of
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Any exception while storing the lists is swallowed, so the state is saved without them.
        try {
            outState.putParcelableArrayList("catalogo1", catalogo1);
            outState.putParcelableArrayList("catalogo2", catalogo2);
            outState.putParcelableArrayList("catalogo3", catalogo3);
        } catch (Exception e) {
        }

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // On a first creation savedInstanceState is null; the exception is swallowed and the
        // static lists keep their values. This runs after onCreateView, so what it restores only
        // affects later views.
        try {

            catalogo1 = savedInstanceState.getParcelableArrayList("catalogo1");
            catalogo2 = savedInstanceState.getParcelableArrayList("catalogo2");
            catalogo3 = savedInstanceState.getParcelableArrayList("catalogo3");
        } catch (Exception e) {
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_peliculas, container, false);

        // The dialog cannot be dismissed by the user; only cargar's callbacks and onStop close it.
        mpd = new MyProgressDialog(getActivity(), R.mipmap.ic_launcher);
        mpd.setCancelable(false);
        mpd.setCanceledOnTouchOutside(false);
        mRecyclerView1 = (RecyclerView) view.findViewById(R.id.recycler_home_1);
        mRecyclerView2 = (RecyclerView) view.findViewById(R.id.recycler_home_2);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_home);
        textView1 = (TextView) view.findViewById(R.id.textView10);
        textView2 = (TextView) view.findViewById(R.id.textView11);
        textView = (TextView) view.findViewById(R.id.textView);
        pbInit = (ProgressBar) view.findViewById(R.id.progressBar4);
        rvsView.clear();
        rvsView.add(mRecyclerView);
        rvsView.add(mRecyclerView1);
        rvsView.add(mRecyclerView2);
        tvs = new ArrayList<>();
        tvs.add(textView);
        tvs.add(textView1);
        tvs.add(textView2);
        // Headers start INVISIBLE and appear only once data is ready; they keep their layout
        // space.
        setVisibility(false);
        setFont();
        recyclerConfig();
        // Only series and movies decide the path, so a cache holding only documentaries still
        // triggers a fresh request.
        if ((catalogo1 != null && catalogo1.size() > 0) || (catalogo2 != null && catalogo2.size() > 0)) {
            cargaLigera();
        } else {
            cargarLista(view);
        }

        return view;
    }

    /**
     * Rebuilds the rows from the static lists without a request. All three headers are shown. An
     * empty or null list gets a "(0)" header and no adapter, so that row stays blank.
     */
    private void cargaLigera() {


        for (int i = 0; i < secciones; i++) {
            tvs.get(i).setVisibility(View.VISIBLE);

            switch (i) {
                case 0:
                    if (catalogo1 != null && catalogo1.size() > 0) {
                        tvs.get(i).setText(getString(R.string.m_shw) + " (" + catalogo1.size() + ")");
                        // The raw cast lets the wildcard-typed list be passed to the adapter's
                        // constructor.
                        MultiViewTypeAdapter adapter = new MultiViewTypeAdapter((ArrayList) catalogo1, getActivity(), mpd, false, null, null, false, true);
                recyclerConfigSetter(adapter, i);
                    } else {
                        tvs.get(i).setText(getString(R.string.m_shw) + " (0)");

                    }

                    break;
                case 1:

                    if (catalogo2 != null && catalogo2.size() > 0) {
                        tvs.get(i).setText(getString(R.string.m_movie) + " (" + catalogo2.size() + ")");

                        MultiViewTypeAdapter adapter = new MultiViewTypeAdapter((ArrayList) catalogo2, getActivity(), mpd, false, null, null, false, true);
                recyclerConfigSetter(adapter, i);
                    } else {
                        tvs.get(i).setText(getString(R.string.m_movie) + " (0)");

                    }

                    break;
                case 2:
                    if (catalogo3 != null && catalogo3.size() > 0) {
                        tvs.get(i).setText(getString(R.string.m_docu) + " (" + catalogo3.size() + ")");
                        MultiViewTypeAdapter adapter = new MultiViewTypeAdapter((ArrayList) catalogo3, getActivity(), mpd, false, null, null, false, true);
                recyclerConfigSetter(adapter, i);
                    } else {
                        tvs.get(i).setText(getString(R.string.m_docu) + " (0)");

                    }

                    break;
            }
        }


    }


    private void setFont() {
        Fuentes fuentes = new Fuentes(getActivity());
        fuentes.setFonts_tv(textView1, textView2, textView);
    }

    /**
     * Gives each row its own horizontal LinearLayoutManager; a layout manager cannot be shared
     * between RecyclerViews.
     */
    private void recyclerConfig() {
        for (int i = 0; i < rvsView.size(); i++) {
            LinearLayoutManager llmR = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);

            rvsView.get(i).setLayoutManager(llmR);
            rvsView.get(i).setNestedScrollingEnabled(false);
            rvsView.get(i).setHasFixedSize(true);
            rvsView.get(i).setItemViewCacheSize(20);
            rvsView.get(i).setDrawingCacheEnabled(true);
            rvsView.get(i).setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        }
    }

    /**
     * Index i picks the row in rvsView, so callers must pass the section index from 0 to 2.
     */
    private void recyclerConfigSetter(MultiViewTypeAdapter a, int i) {

        rvsView.get(i).setAdapter(a);

    }

    /**
     * Splits misFichas into the three sections with the Format filters. Each header shows its
     * count: for 4 series it reads the m_shw text followed by " (4)". Only a non-empty section
     * gets an adapter and overwrites its static catalogo list. An empty section leaves the old
     * cached list in place.
     */
    private void setSecciones() {
        for (int i = 0; i < secciones; i++) {

            switch (i) {
                case 0: {
                    ArrayList series = Format.filtrarTusSeries(misFichas);

                    tvs.get(i).setText(getString(R.string.m_shw) + " (" + series.size() + ")");


                    if (series.size() > 0) {
                        recyclerConfigSetter(new MultiViewTypeAdapter(series, getActivity(), mpd, false, null, null, false, true), i);
                        catalogo1 = series;
                    }
                    break;
                }

                case 1: {
                    ArrayList peliculas = Format.filtrarTusPeliculas(misFichas);

                    tvs.get(i).setText(getString(R.string.m_movie) + " (" + peliculas.size() + ")");

                    if (peliculas.size() > 0) {
                        // The movies list is kept in defFichas, and its adapter in the field, so
                        // onResume can refresh that row.
                        defFichas = peliculas;

                        adapter = new MultiViewTypeAdapter(defFichas, getActivity(), mpd, false, null, null, false, true);
                        recyclerConfigSetter(adapter, i);
                        catalogo2 = defFichas;
                    }

                    break;
                }
                case 2: {
                    ArrayList documentales = Format.filtrarTusDocumentales(misFichas);


                    tvs.get(i).setText(getString(R.string.m_docu) + " (" + documentales.size() + ")");

                    if (documentales.size() > 0) {
                        recyclerConfigSetter(new MultiViewTypeAdapter(documentales, getActivity(), mpd, false, null, null, false, true), i);
                        catalogo3 = documentales;
                    }


                    break;
                }
            }
        }

    }

    /**
     * Posts the list request asynchronously. Callbacks come back on the UI thread, and each first
     * checks isAdded so nothing touches the view after the fragment is detached. The caller has
     * already shown mpd, and each completed path here dismisses it.
     */
    private void cargar() {

        final AsyncHttpClient client = new AsyncHttpClient();


        final ObtRecursos obtRecursos = new ObtRecursos();
        // The query carries a value from Consts.getCCC and the stored "sid" preference; its other
        // parameters are fixed.
        String url = server + "://playmax.mx/tusfichas.php?fichas_in_new_structure=1&folder=1&apikey=" + Consts.getCCC(getActivity()) + "&sid=" + Widget.getDataPref(getActivity(), "sid") + "&ordenar=5";
        // Both timeouts are 50000 ms (50 s).
        client.setConnectTimeout(50000);
        client.setResponseTimeout(50000);
        client.post(url, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (!isAdded()) return;  // the user left the screen; it loads again when shown
                if (statusCode == 200) {
                    String response = new String(responseBody);

                    XmlToJson xmlToJson = new XmlToJson.Builder(response).build();
                    // The reply is converted from XML to JSON before being parsed into Ficha
                    // objects. A null result is treated as a connection error.
                    ArrayList<Ficha> fichas = obtRecursos.obtTusFichasJSON(xmlToJson.toJson(), 1);
                    mpd.dismiss();
                    if (fichas != null) {

                        // With at least one entry all headers become visible and setSecciones
                        // fills the rows. With none, only the first header is shown, and its text
                        // becomes the no_record message.
                        if (fichas.size() > 0) {
                            for (int j = 0; j < secciones; j++) {
                                tvs.get(j).setVisibility(View.VISIBLE);
                            }
                            misFichas = fichas;

                            setSecciones();
                        } else {
                            tvs.get(0).setText(getString(R.string.no_record));
                            tvs.get(0).setVisibility(View.VISIBLE);
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The check comes first because getString and getActivity need the fragment to be
                // attached.
                if (!isAdded()) return;
                Toast.makeText(getActivity(), getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();

                mpd.dismiss();
            }
        });


    }


    /**
     * Shows the blocking dialog before the request starts; cargar's callbacks close it.
     */
    private void cargarLista(View view) {
        mpd.show();
        cargar();

    }

    /**
     * Hiding uses INVISIBLE rather than GONE, so the layout does not shift when the headers
     * appear.
     */
    private void setVisibility(Boolean visible) {
        for (TextView t : tvs) {
            if (visible) {
                t.setVisibility(View.VISIBLE);
            } else {
                t.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is set only when the host activity implements the interface, and it is
        // cleared in onDetach. onButtonPressed does nothing while it is null.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the dialog when the screen stops so it does not outlive the visible activity.
        mpd.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the movies row on return, in case its list changed while the fragment was
        // paused.
        if (catalogo2 != null) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Callback for interaction events from this fragment, used when the
     * attached activity implements it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
