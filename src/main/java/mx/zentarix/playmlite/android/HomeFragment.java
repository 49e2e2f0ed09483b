/*
 * Builds a home screen of five horizontal lists. Four catalogue sections are filled from one HTTP
 * catalogue request, and a fifth list of partly watched items is read from the Firebase Realtime
 * Database under users/<usr>/pelis. onCreateView pairs recyclers with headers and then either
 * rebuilds the sections from static catalogues left by an earlier instance or fetches.
 * setSecciones filters the fetched Ficha list into sections and stores each result in the static
 * catalogues. The fifth list comes from a chain of three single-value reads ending in getPelis,
 * which also prunes entries from the database.
 */
package mx.zentarix.playmlite.android;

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

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import fr.arnaudguyon.xmltojsonlib.XmlToJson;

import java.util.ArrayList;

import mx.zentarix.playmlite.android.data.ObtRecursos;
import mx.zentarix.playmlite.android.models.Ficha;
import mx.zentarix.playmlite.android.utils.Consts;
import mx.zentarix.playmlite.android.utils.Format;
import mx.zentarix.playmlite.android.utils.Fuentes;
import mx.zentarix.playmlite.android.utils.MultiViewTypeAdapter;
import mx.zentarix.playmlite.android.utils.MyProgressDialog;
import mx.zentarix.playmlite.android.utils.Widget;

public class HomeFragment extends Fragment {
    /**
     * Bundle keys shared by newInstance and onCreate; both sides must use the same key for the
     * parameters to survive fragment recreation.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    private Context mContext;

    /**
     * Adapters for sections four, two and three, while section one uses the adapter field; each is
     * replaced on every setSecciones run that yields a nonempty list.
     */
    private MultiViewTypeAdapter cua_adapter, dos_adapter,
            tres_adapter;
    /**
     * Adapter of the fifth list, set in getPelis; onResume refreshes only once it exists.
     */
    MultiViewTypeAdapter seguirViendoAdapter;

    /**
     * Scheme prefix that cargar joins with the host and query to form the request URL.
     */
    private String server = "https";

    /**
     * mRecyclerView_1 to _4 hold the four catalogue sections and mRecyclerView the fifth list.
     */
    private RecyclerView mRecyclerView, mRecyclerView_1, mRecyclerView_2,
            mRecyclerView_3, mRecyclerView_4;
    private MultiViewTypeAdapter adapter;
    private MyProgressDialog mpd;
    ProgressBar pbInit;

    private TextView textView, textView_1, textView_2, textView_3, textView_4;



    /**
     * Static, so the catalogues outlive this instance and a new HomeFragment in the same process
     * can skip the request. Each holds the last nonempty list its section showed.
     */
    private static ArrayList<? extends Ficha> catalogo1, catalogo2, catalogo3,
            catalogo4;



    /**
     * Index i holds the recycler of section i+1 and index 4 the fifth list; this order must match
     * tvs so that index i pairs a recycler with its header.
     */
    private ArrayList<RecyclerView> rvsView = new ArrayList<>();
    /**
     * Full parsed catalogue that every setSecciones case filters; replaced after each request that
     * parses to a non-null list.
     */
    ArrayList<Ficha> misFichas = new ArrayList<>();

    private ArrayList<TextView> tvs;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment HomeFragment.
     */
    public static HomeFragment newInstance(String param1, String param2) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist only when the fragment was built through newInstance or setArguments;
        // otherwise both parameters stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }
    @Override
    public void onSaveInstanceState(Bundle svi) {
        super.onSaveInstanceState(svi);
        // Any exception while storing the four catalogues is dropped, so saving state never aborts
        // here.
        try {
            svi.putParcelableArrayList("catalogo1", catalogo1);
            svi.putParcelableArrayList("catalogo2", catalogo2);
            svi.putParcelableArrayList("catalogo3", catalogo3);
            svi.putParcelableArrayList("catalogo4", catalogo4);
        } catch (Exception e) {

        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // On a first start savedInstanceState is null, so the first getter throws and the empty
        // catch leaves the static catalogues as they were. onCreateView has already run by this
        // point, so restored values only affect views built later.
        try {
            catalogo1 = savedInstanceState
                    .getParcelableArrayList("catalogo1");
            catalogo2 = savedInstanceState
                    .getParcelableArrayList("catalogo2");
            catalogo3 = savedInstanceState
                    .getParcelableArrayList("catalogo3");
            catalogo4 = savedInstanceState
                    .getParcelableArrayList("catalogo4");
        } catch (Exception e) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // The dialog is created per view and is neither cancelable nor dismissed by touch, so it
        // stays until cargar's callbacks or onStop dismiss it.
        mContext = getContext();
        mpd = new MyProgressDialog(mContext, R.mipmap.ic_launcher);
        mpd.setCancelable(false);
        mpd.setCanceledOnTouchOutside(false);
        mRecyclerView_1 = (RecyclerView) view.findViewById(R.id.recycler_home_1);
        mRecyclerView_2 = (RecyclerView) view.findViewById(R.id.recycler_home_2);
        mRecyclerView_3 = (RecyclerView) view.findViewById(R.id.recycler_home_3);
        mRecyclerView_4 = (RecyclerView) view.findViewById(R.id.recycler_home_4);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_home);
        textView_1 = (TextView) view.findViewById(R.id.textView10);
        textView_2 = (TextView) view.findViewById(R.id.textView11);
        textView_3 = (TextView) view.findViewById(R.id.textView12);
        textView_4 = (TextView) view.findViewById(R.id.textView13);
        textView = (TextView) view.findViewById(R.id.textView);

        pbInit = (ProgressBar) view.findViewById(R.id.progressBar4);

        // Cleared first so a recreated view does not append a second set of recyclers after the
        // old ones and shift every index.
        rvsView.clear();
        rvsView.add(mRecyclerView_1);
        rvsView.add(mRecyclerView_2);
        rvsView.add(mRecyclerView_3);
        rvsView.add(mRecyclerView_4);
        rvsView.add(mRecyclerView);

        // Built in the same order as rvsView, so tvs.get(i) is the header of rvsView.get(i); index
        // 4 is the header of the fifth list.
        tvs = new ArrayList<>();
        tvs.add(textView_1);
        tvs.add(textView_2);
        tvs.add(textView_3);
        tvs.add(textView_4);
        tvs.add(textView);

        // All headers start invisible; a section shows its header only when its list is nonempty,
        // and getPelis shows the fifth.
        setVisibility(false);

        setFont();

        recyclerConfig();

        // The fifth list loads through Firebase on its own, whichever path the catalogue sections
        // take.
        setSeguirViendo("pelis");

        // Only the first two catalogues decide the path: if either holds items, all four sections
        // are rebuilt from memory and no request is made, so a section whose catalogue is null or
        // empty stays hidden.
        if ((catalogo1 != null && catalogo1.size() > 0) ||
                (catalogo2 != null && catalogo2.size() > 0)) {
            cargaLigera();
        } else {
            cargarLista(view);
        }

        return view;
    }

    /**
     * Number of catalogue sections; the fifth list is handled outside these loops.
     */
    private static final int secciones = 4;
    private static int seccion = 1;

    // Rebuilds the sections from the cached catalogues without a new request
    private void cargaLigera() {
        // i indexes tvs and the switch, while recycler is the 1-based position for
        // recyclerConfigSetter; for i = 2 both tvs.get(2) and rvsView.get(2) belong to section
        // three.
        for (int i = 0; i < secciones; i++) {
            int recycler = i + 1;
            switch (i) {
                case 0:
                    if (catalogo1 != null && catalogo1.size() > 0) {
                        tvs.get(i).setVisibility(View.VISIBLE);
                        // The cast is needed because the static fields have a wildcard element
                        // type; the adapter flags match those in setSecciones so both paths build
                        // their lists the same way.
                        recyclerConfigSetter(new MultiViewTypeAdapter((ArrayList<Ficha>) catalogo1, mContext,
                                mpd, false, null, null, false, true), recycler);
                    }
                    break;
                case 1:
                    if (catalogo2 != null && catalogo2.size() > 0) {
                        tvs.get(i).setVisibility(View.VISIBLE);
                        recyclerConfigSetter(new MultiViewTypeAdapter((ArrayList<Ficha>) catalogo2, mContext,
                                mpd, false, null, null, false, true), recycler);
                    }
                    break;
                case 2:
                    //Películas aleatorias
                    if (catalogo3 != null && catalogo3.size() > 0) {
                        tvs.get(i).setVisibility(View.VISIBLE);
                        recyclerConfigSetter(new MultiViewTypeAdapter((ArrayList<Ficha>) catalogo3, mContext,
                                mpd, false, null, null, false, true), recycler);
                    }
                    break;
                case 3:
                    if (catalogo4 != null && catalogo4.size() > 0) {
                        tvs.get(i).setVisibility(View.VISIBLE);
                        recyclerConfigSetter(new MultiViewTypeAdapter((ArrayList<Ficha>) catalogo4, mContext,
                                mpd, false, null, null, false, true), recycler);
                    }
                    break;

            }
        }
    }

    /**
     * Switches only between VISIBLE and INVISIBLE; a bar that is GONE is left unchanged in either
     * direction.
     */
    private void setParticularProgressVisibility(ProgressBar g, Boolean cond) {
        if (cond) {
            if (g.getVisibility() == View.INVISIBLE)
                g.setVisibility(View.VISIBLE);
        } else {
            if (g.getVisibility() == View.VISIBLE)
                g.setVisibility(View.INVISIBLE);
        }
    }

    private void setFont() {
        Fuentes f = new Fuentes(mContext);
        f.setFonts_tv(textView_1, textView_2, textView_3, textView_4, textView);
    }

    private void recyclerConfig() {
        // Every list, the fifth included, gets its own horizontal LinearLayoutManager with nested
        // scrolling off, a fixed size, and a cache of 20 item views.
        for (int i = 0; i < rvsView.size(); i++) {
            LinearLayoutManager mLayoutManager =
                    new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
            rvsView.get(i).setLayoutManager(mLayoutManager);
            rvsView.get(i).setNestedScrollingEnabled(false);
            rvsView.get(i).setHasFixedSize(true);
            rvsView.get(i).setItemViewCacheSize(20);
            rvsView.get(i).setDrawingCacheEnabled(true);
            rvsView.get(i).setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        }
    }

    // recycler is 1-based
    private void recyclerConfigSetter(MultiViewTypeAdapter adapter,
                                      int recycler) {
        // Example: recycler 1 sets rvsView.get(0) and 5 sets index 4; any value outside 1 to 5
        // throws IndexOutOfBoundsException.
        rvsView.get(recycler - 1).setAdapter(adapter);
    }

    /**
     * Last list shown by each section; each is also assigned to the matching static catalogue.
     */
    private ArrayList<Ficha> defFichas, dos_defFichas, tres_defFichas,
            cua_defFichas;

    private void setSecciones() {
        // Every case filters the same misFichas; an empty result leaves that section's header
        // hidden and its earlier adapter and catalogue untouched.
        for (int i = 0; i < secciones; i++) {
            int recycler = i + 1;
            switch (recycler) {
                case 1: {
                    ArrayList<Ficha> list = Format
                            .filtrarVistos(misFichas);
                    if (list.size() > 0) {
                        tvs.get(i).setVisibility(View.VISIBLE);
                        defFichas = list;
                        adapter = new MultiViewTypeAdapter(defFichas, mContext,
                                mpd, false, null, null, false, true);
                        recyclerConfigSetter(adapter, recycler);
                        // Caching the list here is what lets cargaLigera rebuild this section
                        // later without a request.
                        catalogo1 = defFichas;
                    }
                    break;
                }
                case 2: {
                    ArrayList<Ficha> list = Format
                            .filtrarPuntuacion(misFichas);
                    if (list.size() > 0) {
                        tvs.get(i).setVisibility(View.VISIBLE);
                        dos_defFichas = list;
                        dos_adapter = new MultiViewTypeAdapter(dos_defFichas, mContext,
                                mpd, false, null, null, false, true);
                        recyclerConfigSetter(dos_adapter, recycler);
                        catalogo2 = dos_defFichas;
                    }
                    break;
                }
                case 3: {
                    //Películas aleatorias
                    ArrayList<Ficha> list = Format
                            .filtroAleatorio(Format.filtrarPeliculas(misFichas));
                    if (list.size() > 0) {
                        tvs.get(i).setVisibility(View.VISIBLE);
                        tres_defFichas = list;
                        tres_adapter = new MultiViewTypeAdapter(tres_defFichas, mContext,
                                mpd, false, null, null, false, true);
                        recyclerConfigSetter(tres_adapter, recycler);
                        catalogo3 = tres_defFichas;
                    }
                    break;
                }
                case 4: {
                    ArrayList<Ficha> list = Format
                            .filtrarSeries(misFichas);
                    if (list.size() > 0) {
                        tvs.get(i).setVisibility(View.VISIBLE);
                        cua_defFichas = list;
                        cua_adapter = new MultiViewTypeAdapter(cua_defFichas, mContext,
                                mpd, false, null, null, false, true);
                        recyclerConfigSetter(cua_adapter, recycler);
                        catalogo4 = cua_defFichas;
                    }
                    break;
                }
            }
        }
    }

    private void cargar() {
        // A new client per call; connect and response timeouts are both 50000 ms.
        final AsyncHttpClient client = new AsyncHttpClient();
        final ObtRecursos obtR = new ObtRecursos();
        // The query carries the key from Consts.getCCC and the stored sid preference, and caps the
        // catalogue at 100 entries, which bounds what setSecciones filters.
        String url = server + "://playmax.mx/catalogo.php?api_in_" +
                "new_structure=1&apikey="
                + Consts.getCCC(mContext)
                + "&sid=" + Widget.getDataPref(mContext, "sid")
                + "&order=novedades" + "&limit=100"
                + "&con_dis=1";
        client.setConnectTimeout(50000);
        client.setResponseTimeout(50000);
        client.post(url, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Only a 200 response is parsed. The body is decoded with the platform default
                // charset, converted from XML to JSON, and passed to obtFichaHomeJSON.
                if (statusCode == 200) {
                    XmlToJson xmlToJson = new XmlToJson.Builder(
                            new String(responseBody)).build();
                    ArrayList<Ficha> hfList = obtR
                            .obtFichaHomeJSON(
                                    xmlToJson.toJson(), 1);
                    // Dismissed before the sections are built, whether or not parsing produced a
                    // list.
                    mpd.dismiss();
                    // A null list gets the same connection error toast as a failed request, and
                    // the sections stay hidden.
                    if (hfList != null) {
                        misFichas = hfList;
                        setSecciones();
                    } else {
                        Toast.makeText(
                                mContext,
                                mContext.getString(
                                        R.string.ser_conn_err),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On failure the error toast appears and the dialog is dismissed; the catalogues
                // and sections keep whatever they already had.
                Toast.makeText(mContext,
                        mContext.getString(R.string.ser_conn_err),
                        Toast.LENGTH_LONG).show();
                mpd.dismiss();
            }
        });
    }

    private void cargarLista(View view) {
        // The dialog is shown before the request starts so the callbacks in cargar have one to
        // dismiss.
        mpd.show();
        cargar();
    }

    private void setVisibility(Boolean visible) {
        // Sets every header in tvs, the fifth included, to VISIBLE or INVISIBLE; INVISIBLE keeps
        // the space the header takes in the layout.
        for (TextView textView : tvs) {
            if (visible) {
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.INVISIBLE);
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
        // Activities that do not implement the listener are accepted; onButtonPressed then does
        // nothing.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment no longer references the activity.
        mListener = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissed so the non-cancelable dialog does not stay on screen after the fragment stops;
        // a callback arriving later dismisses it again.
        mpd.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only after catalogo2 exists and getPelis has built an adapter once.
        // notifyDataSetChanged acts on the adapter held now, and the reload installs a new one
        // when getPelis finishes.
        if (catalogo2 != null && seguirViendoAdapter != null) {
            setSeguirViendo("pelis");
            seguirViendoAdapter.notifyDataSetChanged();
        }
    }
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


    private void setSeguirViendo(final String type) {
        // The bar stays visible until one of the chain's end points hides it.
        pbInit.setVisibility(View.VISIBLE);
        DatabaseReference mDR = FirebaseDatabase.getInstance().getReference()
                .child("users");
        String usr = Widget.getDataPref(mContext, "usr");
        // If building or registering the read on the usr key throws, the catch repeats it with the
        // usrhashed preference.
        try {
            mDR.child(usr).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // This read only confirms that the user node loaded; its snapshot is ignored,
                    // and getUserFichasPelis reads the node again. Any other type does nothing,
                    // leaving the bar visible.
                    if (type.equals("pelis")) {
                        getUserFichasPelis();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        } catch (Exception e) {
            // Fall back to the hashed user key
            try {
                final String usrHashed = Widget.getDataPref(mContext, "usrhashed");
                mDR.child(usrHashed).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Stores the hashed key as usr so that getUserFichasPelis and getPelis,
                        // which both read usr, address the same node.
                        Widget.putDataPref(mContext, "usr", usrHashed);
                        if (type.equals("pelis")) {
                            getUserFichasPelis();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
            } catch (Exception e2) {
                // When both keys fail, the fifth header and the progress bar are hidden.
                textView.setVisibility(View.INVISIBLE);
                pbInit.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void getUserFichasPelis() {
        DatabaseReference mDR = FirebaseDatabase.getInstance().getReference()
                .child("users");
        String usr = Widget.getDataPref(mContext, "usr");
        mDR.child(usr).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Without a pelis child there is nothing to continue, so the header and bar are
                // hidden and getPelis is not called.
                if (dataSnapshot.hasChild("pelis")) {
                    getPelis();
                } else {
                    textView.setVisibility(View.INVISIBLE);
                    pbInit.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Cancellation hides only the bar; the header keeps its current visibility.
                pbInit.setVisibility(View.INVISIBLE);
            }
        });
    }
    private void getPelis() {
        DatabaseReference mDR = FirebaseDatabase.getInstance().getReference()
                .child("users");
        String usr = Widget.getDataPref(mContext, "usr");
        mDR.child(usr).child("pelis").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Rebuilt from scratch on every load, so entries deleted from the database
                // disappear on the next read.
                ArrayList<Ficha> seguirViendo = new ArrayList<>();
                for (DataSnapshot snap : dataSnapshot.getChildren()) {
                    // Any exception drops only the current entry. Examples are a required child
                    // that is missing, so getValue returns null and toString throws, or a
                    // non-numeric duracion or time.
                    try {
                        if (snap.hasChild("id")) {
                            if (snap.child("id").getValue() != null) {
                                String id = "", titulo = "", poster = "",
                                        fondo = "", punt = "", serie = "",
                                        dur = "", time = "", fecha = "", visto = "";
                                // poster and fondo start with a default prefix and punt with a
                                // marker. The marker is replaced only when poster is present and
                                // non-empty, and puntuacion and fondo are read only in that case.
                                poster = "http";
                                fondo = "http";
                                punt = "@";
                                id = snap.child("id").getValue().toString();
                                titulo = snap
                                        .child("titulo").getValue().toString();
                                if (snap.hasChild("poster")) {
                                    if (snap.child("poster").getValue() != null) {
                                        if (!snap.child("poster").getValue().equals("")) {
                                            poster = snap.child("poster")
                                                    .getValue().toString();
                                            punt = snap.child("puntuacion")
                                                    .getValue().toString();
                                            fondo = snap.child("fondo").getValue().toString();
                                        }
                                    }
                                }
                                serie = snap.child("serie").getValue().toString();
                                visto = snap.child("visto").getValue().toString();
                                dur = snap.child("duracion").getValue().toString();
                                time = snap.child("time").getValue().toString();
                                fecha = snap.child("fecha").getValue().toString();
                                // An entry still holding the marker is deleted from the database
                                // and left out of the list.
                                if (punt.equals("@")) {
                                    dataSnapshot.getRef().child(id).removeValue();
                                    continue;
                                } else {
                                    // Remove finished entries from the stored list
                                    if (serie.equals("1")) {
                                        if (visto.equals("1")) {
                                            dataSnapshot.getRef().child(id).removeValue();
                                        }
                                    } else {
                                        // Worked: duracion 5400000 and time 4900000 give 500000 /
                                        // 1000 = 500 seconds left, which is at most 600, so the
                                        // entry is removed. Integer division counts 600999 ms left
                                        // as 600, which is also removed.
                                        if (((Integer.parseInt(dur) - Integer
                                                .parseInt(time)) / 1000) <= 600) {
                                            dataSnapshot.getRef().child(id).removeValue();
                                        }
                                    }
                                }
                                // Entries deleted just above still reach this list and appear
                                // until the next load; serie and visto become true only for the
                                // string 1.
                                Ficha f = new Ficha(id, titulo, poster, fondo, punt,
                                        serie.equals("1"), visto.equals("1"), time, dur, fecha);
                                seguirViendo.add(f);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                // The header is shown even when no entry survived the loop.
                textView.setVisibility(View.VISIBLE);
                pbInit.setVisibility(View.INVISIBLE);
                // The list goes through Format.filtrarFecha first; this adapter differs from the
                // section adapters only in its seventh argument being true.
                seguirViendoAdapter = new MultiViewTypeAdapter(Format.filtrarFecha(seguirViendo),
                        mContext, mpd, false, null, null, true, true);
                // Position 5 is mRecyclerView, paired in tvs with textView.
                recyclerConfigSetter(seguirViendoAdapter, 5);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Cancellation hides only the bar, and the fifth recycler keeps any adapter it
                // already had.
                pbInit.setVisibility(View.INVISIBLE);
            }
        });
    }
}
